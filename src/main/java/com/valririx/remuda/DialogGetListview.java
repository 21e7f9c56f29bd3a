package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A dialog that provides a listview and explanation of information to get.
 */
public class DialogGetListview extends DialogFragment {
	/**
	 * Callback used to notify events happening within the Listview dialog.
	 */
	public interface DialogGetListviewListener {
		/**
		 * Callback used to notify the caller that a selection was made without cancelling the dialog.
		 */
		void onSelected(String selection);

		/**
		 * Callback used to notify the caller that a selection was accepted with the positive button.
		 */
		void onOK(String selection);

		/**
		 * Sent by the negative button, and also by the positive button when no row was tapped.
		 */
		void onCancel();
	}

	/**
	 * Title text describing information in the dialog
	 */
	private String mTitle;

	/**
	 * Text displayed in popup positive button describing operation
	 */
	private String mPosLabel;

	/**
	 * Text displayed in popup cancel button
	 */
	private String mNegLabel;

	/**
	 * Callback to notify selection events.
	 */
	private DialogGetSpinner.DialogGetSpinnerListener mListener;

	/**
	 * Text displayed in popup describing information to get
	 */
	private String mPrompt;

	/**
	 * Object array of strings containing items placed in listview
	 */
	ArrayAdapter<String> mChoices;

	/**
	 * Position in listview that activates positive button
	 */
	private int mListviewSelectedPosition;

	/**
	 * Current choice when dialog is invoked.
	 */
	private String mCurChoice;

	/*
	 * Dismissed with positive button or any cancelling event.
	 */
	private AlertDialog mDialog = null;

	/**
	 * Listview constructor.
	 *
	 * @param title     The text to display as the dialog title
	 * @param prompt    The text to display as the search prompt.
	 * @param posLabel  Label of positive button
	 * @param negLabel  Label of cancel button
	 * @param choices   Object array containing items placed in listview
	 * @param curChoice Name of current selection (if used)
	 * @param l         Listener to notify changes made
	 */
	public DialogGetListview(String title,
							 String prompt,
							 String posLabel,
							 String negLabel,
							 ArrayAdapter<String> choices,
							 String curChoice,
							 DialogGetSpinner.DialogGetSpinnerListener l) {
		// The listener is a DialogGetSpinner listener; it has the same onSelected, onOK and
		// onCancel callbacks.
		mTitle = title;
		mPrompt = prompt;
		mChoices = choices;
		mPosLabel = posLabel;
		mNegLabel = negLabel;
		mListener = l;
		mCurChoice = curChoice;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_get_listview, null);

		ListView listView = (ListView) v.findViewById(R.id.choices_listview);
		// The caller's adapter is used as is, so later changes to it show in this list.
		listView.setAdapter(mChoices);

		// Reset each time the dialog is built: -1 means no row has been tapped yet.
		mListviewSelectedPosition = -1;

		// Provide listener if user clicks an item in the listview
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembers the last tapped row for the positive button. onSelected is sent on
				// every tap, so it may fire several times before OK.
				mListviewSelectedPosition = position;
				mListener.onSelected(listView.getItemAtPosition(position).toString());
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
				.setTitle(mTitle)
				.setMessage(mPrompt)
				.setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDialog.dismiss();

						// OK with no row tapped is reported as a cancel, not as an empty
						// selection.
						if (mListviewSelectedPosition != -1) {
							mListener.onOK(listView.getItemAtPosition(mListviewSelectedPosition).toString());
						} else {
							mListener.onCancel();
						}
					}
				})
				.setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDialog.dismiss();
						mListener.onCancel();
					}
				});
		// Stored so the button handlers can dismiss it; they only run after this assignment.
		return mDialog = builder.create();
	}
}
