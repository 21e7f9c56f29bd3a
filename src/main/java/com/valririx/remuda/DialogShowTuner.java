/*
 * Shows the chromatic tuner in a dialog that neither Back nor an outside touch can close, so its
 * single button is the way out, and that button switches the tuner off. onCreateDialog casts the
 * host activity to MainActivity, which means it must be hosted there. It hides the soft keyboard,
 * builds the dialog and then lets the Tuner bind its controls to the inflated layout.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class DialogShowTuner extends DialogFragment
{
    private static final String TAG = "TUNER";
    private String mPrompt;
    private String mPosLabel;
    private String mNegLabel;
    private Tuner mTuner;
    public View mLayout;
    private AlertDialog mDialog;
    private MainActivity mActivity;

    public DialogShowTuner()
    {
    }

    public DialogShowTuner(String prompt, String poslabel, String neglabel, Tuner tuner)
    {
        mPrompt = prompt;
        mPosLabel = poslabel;
        mNegLabel = neglabel;
        mTuner = tuner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mLayout = inflater.inflate(R.layout.dialog_show_tuner, null);

        mActivity = (MainActivity) getActivity();
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(mLayout)
                .setTitle("Chromatic Tuner")
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        mTuner.activateTuner(false);
                    }
                });

        mDialog = builder.create();

        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // Runs after the dialog is built, so the Tuner binds to the same view the dialog displays;
        // mLayout stays public and keeps that view.
        mTuner.setupControls(mLayout);
        return mDialog;
    }
}
