package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Basic dialog to get user text input to create new preset or overwrite current one.
 */
public class DialogGetPresetInfo extends DialogFragment {
	/**
	 * Callback used to notify that the user accepted the preset info.
	 */
	public interface DialogGetPresetInfoListener {
		/**
		 * @param presetName Name of preset to use for a new preset or existing preset
		 * @param oldName Existing name of a preset to overwrite
		 * @param presetSlot Slot of preset to use for a new preset or existing preset
		 * @param oldSlot Existing slot of a preset to overwrite
		 */
		void onOK (final String presetName, int presetSlot, final String oldName, int oldSlot);
	}

	/**
	 * Title text describing information in the dialog
	 */
	private String mTitle;

	/**
	 * Text displayed in popup describing information to input
	 */
	private String mPrompt;

	/**
	 * Default name of preset
	 */
	private String mName;

	/**
	 * Default slot of preset
	 */
	private int mSlot;

	/**
	 * Text displayed in popup positive button describing operation
	 */
	private String mPosLabel;

	/**
	 * Text displayed in popup cancel button
	 */
	private String mNegLabel;

	/**
	 * Callback to get user input and notify changes.
	 */
	private DialogGetPresetInfoListener mListener;

	/**
	 * Preset Info constructor.
	 *
	 * @param title			Title of the popup dialog
	 * @param prompt		Prompt indicating way for user to input preset name and slot
	 * @param presetName	Name of preset to use as default for a new preset or existing preset
	 * @param presetSlot	Slot of preset to use as default for a new preset or existing preset
	 * @param posLabel		Text used in positive button of confirmation dialog
	 * @param negLabel		Text used in negative button to dismiss confirmation dialog
	 * @param l				(Callback) listener for confirmation events
	 */
	public DialogGetPresetInfo(final String title, final String prompt,
						final String presetName, int presetSlot,
						final String posLabel, final String negLabel,
						final DialogGetPresetInfoListener l) {
		// mName and mSlot are the defaults shown in the fields, and are also passed back to onOK
		// as the old name and slot.
		mTitle = title;
		mPrompt = prompt;
		mName = presetName;
		mSlot = presetSlot;
		mPosLabel = posLabel;
		mNegLabel = negLabel;
		mListener = l;
	}

	/**
	 * Watchers which determine when user input text has completed changing.
	 * Also used to monitor validity of input text.
	 */
	TextWatcher mNameWatcher = new TextWatcher() {
		public void afterTextChanged(Editable e) {
			String s;
			s = e.toString();

			if (s.length() > 0 ) {
				// Until amp is ready the upper bound is 100, which gives slots 0..99; after that
				// it is mNumPresets.
				int max = 100;

				if (MainActivity.amp.isReady()) {
					max = MainActivity.amp.mNumPresets;
				}

				// Integer.parseInt throws NumberFormatException on non-numeric text, so this field
				// is expected to hold digits only.
				if ((Integer.parseInt(s) > (max-1)) || (Integer.parseInt(s) < 0)) {
					s = "" + mSlot;
					e.replace(0, e.length(), s);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start,int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Watchers which determine when user input text has completed changing.
	 * Also used to monitor validity of input text.
	 */
	TextWatcher mSlotWatcher = new TextWatcher() {
		// Keeps the slot in 0..max-1. With max 100, "99" is kept and "100" is replaced by the
		// default slot. Empty text is left alone so the user can delete all digits.
		public void afterTextChanged(Editable e) {
			String s;

			s = e.toString();

			if (s.length() > 0 ) {
				int max = 100;

				if (MainActivity.amp.isReady()) {
					max = MainActivity.amp.mNumPresets;
				}

				if ((Integer.parseInt(s) > (max-1)) || (Integer.parseInt(s) < 0)) {
					// Replacing the text re-enters this watcher. The new text is mSlot, which must
					// lie in 0..max-1 for that pass to leave it unchanged.
					s = "" + mSlot;
					e.replace(0, e.length(), s);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start,int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Basic onCreateDialog override which creates and displays the popup dialog.
	 *
	 * @param savedInstanceState Bundle provided by Android Activity managing popup
	 * @return The dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// This hides the onscreen keyboard by default
		// This changes the soft input mode of the activity's window, not the dialog's, so the
		// setting stays after the dialog closes.
		final Window w = getActivity().getWindow();
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Each field gets its default as both text and hint, so the old value still shows if the
		// field is cleared. The slot watcher is added after setText, so the initial value is not
		// checked.
		final View v = inflater.inflate(R.layout.dialog_get_preset_info, null);
		((EditText)v.findViewById(R.id.get_preset_info_name)).setHint(mName);
		((EditText)v.findViewById(R.id.get_preset_info_name)).setText(mName);
		((EditText)v.findViewById(R.id.get_preset_info_slot)).setHint("" + mSlot);
		((EditText)v.findViewById(R.id.get_preset_info_slot)).setText("" + mSlot);
		((EditText)v.findViewById(R.id.get_preset_info_slot)).addTextChangedListener(mSlotWatcher);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
			.setTitle(mTitle)
			.setMessage(mPrompt)
			.setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					String name;
					int slot;

					EditText t = (EditText)v.findViewById(R.id.get_preset_info_name);
					EditText s = (EditText)v.findViewById(R.id.get_preset_info_slot);
					name = t.getText().toString();
					String buffer = s.getText().toString();

					// An empty name falls back to the default name, and an empty slot falls back
					// to the default slot.
					if (name.length() <= 0) {
						name = mName;
					}

					if (buffer.length() > 0 ) {
						slot = Integer.parseInt(buffer);
					} else {
						slot = mSlot;
					}
					// Both the new and the original values are sent, so the listener can tell a
					// rename or move from an overwrite.
					mListener.onOK(name, slot, mName, mSlot);
				}
			})
			.setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
				// Cancel only dismisses the dialog; the listener has no cancel callback.
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		return builder.create();
	}
}
