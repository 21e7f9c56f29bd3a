package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Dialog providing an informational dialog with an OK/Cancel type operation.
 */
public class DialogGetConfirmation extends DialogFragment {
	/**
	 * Callback used to notify events happening with the Confirmation dialog.
	 */
	public interface DialogGetConfirmationListener {
		/**
		 * Callback used to notify the caller that the dialog was accepted with the positive button.
		 */
		void onOK();

		/**
		 * Callback used to notify the caller that the dialog was cancelled with the negative button.
		 */
		void onCancel();
	}

	/**
	 * Title text describing information in the dialog
	 */
	private String mTitle;

	/**
	 * Text displayed in popup describing information to display
	 */
	private String mPrompt;

	/**
	 * Text displayed in popup positive button describing operation
	 */
	private String mPosLabel;

	/**
	 * Text displayed in popup cancel button
	 */
	private String mNegLabel;

	/**
	 * Callback to notify dialog event.
	 */
	private DialogGetConfirmationListener mListener;

	/**
	 * Confirmation dialog constructor.
	 *
	 * @param title    The text to display as the dialog title
	 * @param prompt   The text to display as the confirmation prompt.
	 * @param posLabel Label of positive button.
	 * @param negLabel Label of cancel button (no cancel button if null).
	 * @param l        Listener to notify changes made to confirmation
	 */
	public DialogGetConfirmation(String title, String prompt,
						  String posLabel, String negLabel,
						  DialogGetConfirmationListener l) {
		mTitle = title;
		mPrompt = prompt;
		mPosLabel = posLabel;
		mNegLabel = negLabel;
		mListener = l;
	}

	/**
	 * Builds the dialog from the inflated layout, the stored title and prompt, and one or two
	 * buttons.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_get_confirmation, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
				.setTitle(mTitle)
				.setMessage(mPrompt)
				.setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog is dismissed before the listener runs, so onOK is called with
						// the dialog already closing.
						dialog.dismiss();
						mListener.onOK();
					}
				});
		// A null label adds no negative button, so onOK is then the only callback a button can
		// send.
		if (mNegLabel != null) {
			builder.setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onCancel();
				}
			});
		}

		return builder.create();
	}
}
