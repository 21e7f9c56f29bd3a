/*
 * Asks for a pedal name in a dialog prefilled with the current name, and reports the chosen name
 * through a listener when Save is pressed. The constructor stores the old name and the listener
 * and builds the TextWatcher. onCreateDialog sets the soft-keyboard mode, inflates the layout,
 * fills the field and attaches the watcher, then wires Save and Cancel. On Save an empty field is
 * replaced by the pedal_name_hint string, so the listener never receives an empty name.
 */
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
import android.view.WindowManager;
import android.widget.EditText;

public class DialogSavePedal extends DialogFragment
{

    private DialogSavePedalListener mListener;
    /**
     * The name at opening; it is the field's initial text and is passed unchanged as oldName to
     * onOK.
     */
    private String mName;
    TextWatcher mNameWatcher;  // watches the name field

    public interface DialogSavePedalListener
    {
        /**
         * name is the text to save, never empty; oldName is the name the dialog was opened with.
         */
        void onOK(String name, String oldName);
    }

    public DialogSavePedal()
    {
    }

    public DialogSavePedal(String name, DialogSavePedalListener listener)
    {
        mName = name;
        mListener = listener;

        mNameWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This sets the mode on the activity's window rather than on the dialog, so the setting
        // stays in force after the dialog closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_save_pedal, null);

        ((EditText) layout.findViewById(R.id.pedal_save_name)).setHint(getString(R.string.pedal_name_hint));
        ((EditText) layout.findViewById(R.id.pedal_save_name)).setText(mName);
        ((EditText) layout.findViewById(R.id.pedal_save_name)).addTextChangedListener(mNameWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout)
                .setTitle(getString(R.string.pedal_save_title))
                .setMessage(getString(R.string.pedal_save_prompt))
                .setPositiveButton(getString(R.string.btn_save_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        EditText editText = (EditText) layout.findViewById(R.id.pedal_save_name);

                        String name = editText.getText().toString();
                        // A length of 0, as when the user clears the field, falls back to the hint
                        // string, so the hint doubles as the default name.
                        if (name.length() <= 0) {
                            name = getString(R.string.pedal_name_hint);
                        }
                        mListener.onOK(name, mName);
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel_text), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        return builder.create();
    }

}
