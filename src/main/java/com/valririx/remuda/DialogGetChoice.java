/*
 * Shows a list of strings in a RecyclerView inside an alert dialog, with an optional filter field
 * that asks the listener for a new list on each edit. Taps on an item reach the listener's
 * onSelected through GetChoiceItemAdapter. The positive button reports the first entry of mChosen,
 * or calls onCancel when that list is empty. Whenever the filter changes, the list returned by the
 * listener replaces mChoices and is handed to the adapter. The filter row is shown only when a
 * non-null filter string is passed in.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////
//
//  Class:      DialogGetChoice
//
//  Description: Dialog for choosing from a list, with an optional filter
//               to narrow down the selection
//
////////////////////////////////////////////////////////////////////////////////

public class DialogGetChoice extends DialogFragment {
    /**
     * onFilterChanged must return the list to show next. Its result replaces mChoices, so it may
     * return a narrowed list or the same one.
     */
    public static interface  DialogGetChoiceListener {
        public ArrayList<String> onFilterChanged(String filter, ArrayList<String> choices); // called if a user changes the filter text
        public void onSelected(String choice);  // called if user selects one of the lines of text
        public void onOK(String choice);
        public void onCancel();
    }
    private ArrayList<String>            mChoices;
    /**
     * Shared with the adapter. The positive button reads only its first entry.
     */
    private ArrayList<String>            mChosen;
    private DialogGetChoiceListener      mListener;
    private String                       mPrompt,mTitle,mPosLabel,mNegLabel,mFilter;
    private CheckedTextView              mCurChoiceView;
    private RecyclerView                 mChoicesRecyclerView;
    private LinearLayoutManager          mChoicesLayoutManager;
    private GetChoiceItemAdapter         mChoicesAdapter;
    private final String                 TAG="GDC";
    private AlertDialog                  mDialog = null;

    public DialogGetChoice() {}

    public DialogGetChoice(String title, String prompt, String pos, String neg,  ArrayList<String>choices, ArrayList<String> chosen, String filter, DialogGetChoiceListener listen) {
        mTitle         = title;
        mPrompt        = prompt;
        mChoices       = choices;
        mChosen        = chosen;
        mPosLabel      = pos;
        mNegLabel      = neg;
        mListener      = listen;
        mCurChoiceView = null;
        mFilter        = filter;
    }
    TextWatcher onFilterChanged = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Uses mChoicesAdapter and mChoicesRecyclerView, so it may run only after onCreateDialog
        // has created them.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filter = s.toString();

            Log.d(TAG,"filter changed:" + filter);

            if(mListener!=null) {
                // The current list is passed, not the list the dialog opened with. After typing
                // "a" then "ab", the listener receives the list it returned for "a".
                mChoices = mListener.onFilterChanged(filter,mChoices);
                mChoicesAdapter.setChoices(mChoices);
                mChoicesAdapter.notifyDataSetChanged();
                mChoicesRecyclerView.invalidate();
                mChoicesRecyclerView.requestLayout();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View           layout   = inflater.inflate(R.layout.dialog_get_choice, null);
        TextView       prompt   = layout.findViewById(R.id.get_choice_prompt);

        prompt.setText(mPrompt);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout)
                .setTitle(mTitle)
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                    // Dismisses before reporting. An empty mChosen is reported as a cancel, the
                    // same as the negative button.
                    public void onClick(DialogInterface dialog, int id) {
                        mDialog.dismiss();

                        if(mChosen.size()>0)
                            mListener.onOK(mChosen.get(0));
                        else
                            mListener.onCancel();
                    }
                })
                .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDialog.dismiss();
                        mListener.onCancel();
                    }
                });
        // Kept in a field because the button handlers dismiss through mDialog rather than their
        // dialog argument.
        mDialog = builder.create();
        // Don't dismiss the dialog on touches outside it
        mDialog.setCanceledOnTouchOutside(false);

        // Resolve the list view of choices
        mChoicesRecyclerView = (RecyclerView)layout.findViewById(R.id.choices);
        // Declares that the RecyclerView's size does not change with its adapter's contents.
        mChoicesRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mChoicesLayoutManager = new LinearLayoutManager(getActivity());
        mChoicesRecyclerView.setLayoutManager(mChoicesLayoutManager);

        // specify an adapter
        mChoicesAdapter = new GetChoiceItemAdapter(mChoices, mChosen, new GetChoiceItemAdapter.GetChoiceItemListener() {
            public void onChoose(CheckedTextView view) {
                mListener.onSelected(view.getText().toString());
            }
        });
        mChoicesRecyclerView.setAdapter(mChoicesAdapter);

        EditText   filterText  = layout.findViewById(R.id.get_choice_filter);

        if(mFilter!=null) {
            // The watcher is attached before setText, so the starting filter text also passes
            // through onFilterChanged once. This step comes after the adapter is built because the
            // watcher updates that adapter.
            filterText.addTextChangedListener(onFilterChanged);
            filterText.setText(mFilter);
            filterText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else {
            // A null filter hides the whole filter row, so the list is never narrowed.
            LinearLayout filterLayout = layout.findViewById(R.id.get_choice_filter_layout);
            filterLayout.setVisibility(View.GONE);
        }

        return(mDialog);
    }

}
