/*
 * Shows a modal text-entry dialog prefilled with a current value and a hint, and hands the edited
 * text back through a listener when the positive button is pressed. The constructor only stores
 * captions, the starting value and the listener. onCreateDialog inflates the layout, fills the
 * field and wires both buttons.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class DialogGetString extends DialogFragment
{
    /**
     * Must be non-null by the time the positive button is pressed, because onOK is invoked on it
     * directly.
     */
    private DialogGetStringListener mListener;
    private String mTitle;
    private String mPrompt;
    private String mHint;
    private String mPosLabel;
    private String mNegLabel;
    /**
     * Used twice: as the field's starting text and as the second argument to onOK, where it still
     * holds the value the dialog opened with whatever the user typed.
     */
    private String mCurrent;

    public interface DialogGetStringListener
    {
        /**
         * arg is the field's text at the moment of the click and may be empty; current is the
         * value the dialog was opened with.
         */
        void onOK(String arg, String current);
    }

    public DialogGetString(String title, String prompt, String hint, String poslabel,
                           String neglabel, String current, DialogGetStringListener listener)
    {

        mTitle = title;
        mPrompt = prompt;
        mHint = hint;
        mPosLabel = poslabel;
        mNegLabel = neglabel;
        mCurrent = current;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Kept final so the positive-button handler can read the EditText at click time, after the
        // user has edited it.
        final View layout = inflater.inflate(R.layout.dialog_get_string, null);
        ((EditText)layout.findViewById(R.id.result)).setHint(mHint);
        ((EditText)layout.findViewById(R.id.result)).setText(mCurrent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout)
            .setTitle(mTitle)
            .setMessage(mPrompt)
            .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    EditText editText = (EditText)layout.findViewById(R.id.result);
                    if (editText != null) {
                        mListener.onOK(editText.getText().toString(), mCurrent);
                    }
                }
            })
            .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

        return builder.create();
    }

}
