/*
 * Shows a non-cancelable dialog while a RunnableTask runs on a new thread, and closes the dialog
 * when the task reports completion. onCreateDialog registers this fragment as the task's listener
 * and then starts the thread, so the task can reach onComplete, which dismisses the dialog.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DialogRunTask extends DialogFragment
        implements RunnableTask.RunnableTaskListener
{
    private RunnableTask mTask = null;
    private String mTitle = "";
    private AlertDialog mDialog;
    public Thread mTaskThread;

    public DialogRunTask()
    {
    }

    public DialogRunTask(String title, RunnableTask task)
    {
        mTitle = title;
        mTask = task;
    }

    /**
     * With the no-argument constructor this must be called before the dialog is created, because
     * onCreateDialog uses mTask at once.
     */
    public void setTask( RunnableTask task ) {
        mTask = task;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_run_task, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout)
                .setTitle(mTitle);

        mDialog = builder.create();

        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        // kick off the task's thread
        mTask.mListener = this;
        mTaskThread = new Thread(mTask);
        mTaskThread.start();

        return mDialog;
    }

    @Override
    public void onComplete()
    {
        dismiss();
    }
}
