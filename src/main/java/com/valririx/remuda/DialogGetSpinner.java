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
import android.widget.Spinner;

/**
 * A dialog that provides a spinner and explanation of information to get.
 */
public class DialogGetSpinner extends DialogFragment {
	/**
	 * Callback used to notify events happening within the Spinner combo box.
	 */
	public interface DialogGetSpinnerListener {
		/**
		 * Callback used to notify the caller that a selection was made without cancelling the dialog.
		 */
		void onSelected(String selection);

		/**
		 * Callback used to notify the caller that a selection was accepted with the positive button.
		 */
		void onOK(String selection);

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
	private DialogGetSpinnerListener mListener;

	/**
	 * Text displayed in popup describing information to get
	 */
	private String mPrompt;

	/**
	 * Object array of strings containing items placed in spinner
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
	 * Spinner constructor.
	 *
	 * @param title     The text to display as the dialog title
	 * @param prompt    The text to display as the search prompt.
	 * @param posLabel  Label of positive button
	 * @param negLabel  Label of cancel button
	 * @param choices   Object array containing items placed in spinner
	 * @param curChoice Name of current choice (if used)
	 * @param l         Listener to notify changes made
	 */
	public DialogGetSpinner(String title,
							String prompt,
							String posLabel,
							String negLabel,
							ArrayAdapter<String> choices,
							String curChoice,
							DialogGetSpinnerListener l) {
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
		View v = inflater.inflate(R.layout.dialog_get_spinner, null);

		final Spinner select = (Spinner) v.findViewById(R.id.choices_spinner);
		select.setAdapter(mChoices);

		// If valid name was passed in display it as visible selection
		if (!mCurChoice.equals("")) {
			ArrayAdapter<String> myAdap = (ArrayAdapter<String>) select.getAdapter(); //cast to an ArrayAdapter
			// getPosition returns -1 when curChoice is not in the adapter.
			select.setSelection(myAdap.getPosition(mCurChoice));
		}

		// The disabled state marks the first onItemSelected, raised by the spinner's initial
		// layout, so it only enables the spinner and sends no onSelected. For example, if the
		// dialog opens on "B", the first callback enables the spinner; if the user then picks "C",
		// onSelected("C") is sent.
		select.setEnabled(false);
		select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				select.setSelection(position);
				if (!select.isEnabled()) {
					select.setEnabled(true);
				} else {
					mListener.onSelected(select.getSelectedItem().toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Having nothing selected, such as when the adapter becomes empty, is treated as a
				// cancel.
				mDialog.dismiss();
				mListener.onCancel();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
				.setTitle(mTitle)
				.setMessage(mPrompt)
				.setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDialog.dismiss();
						// Reports whatever item is shown, whether or not onSelected was ever sent
						// for it.
						mListener.onOK(select.getSelectedItem().toString());
					}
				})
				.setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDialog.dismiss();
						mListener.onCancel();
					}
				});
		// Stored so the selection and button handlers can dismiss it; they run only after this
		// assignment.
		return mDialog = builder.create();
	}
}
