package com.valririx.remuda;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows a list of strings as checkable rows. After any click, mChosen holds exactly the clicked
 * row's text, and rows are matched to it ignoring case.
 */
public class GetChoiceItemAdapter extends
        RecyclerView.Adapter<GetChoiceItemAdapter.GetChoiceItemViewHolder> {

    final static String TAG = "GCA";
    private GetChoiceItemListener mListener;
    /**
     * Both lists are held by reference. mChosen is the caller's own list and is changed in place
     * on every click.
     */
    private ArrayList<String> mChoices;
    private ArrayList<String> mChosen;

    public GetChoiceItemAdapter(ArrayList<String> choices, ArrayList<String> chosen, GetChoiceItemListener listener) {
        mChoices = choices;
        mChosen = chosen;
        mListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public GetChoiceItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        CheckedTextView tv = (CheckedTextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_get_choice_item, parent, false);
        // Only rows currently attached to the parent are unchecked here. Rows scrolled out of view
        // get the right state again in onBindViewHolder, which rechecks against mChosen.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView tv = (CheckedTextView)v;
                // Remember the last item short-clicked
                mChosen.clear();
                // Clear all checks and check only the last touched
                for (int pos = 0; pos < parent.getChildCount(); pos++)
                    ((CheckedTextView)parent.getChildAt(pos)).setChecked(false);
                tv.setChecked(true);
                // This runs after mChosen.clear(), so the list ends with this one entry and the
                // "already present" branch cannot match.
                addChoiceToChosen(tv, true);
                // Deliver the choice
                mListener.onChoose(tv);
            }
        });

        return new GetChoiceItemViewHolder(tv);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(GetChoiceItemViewHolder holder,
                                 int position) {
        String name;
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        name = mChoices.get(position);
        holder.textView.setText(name);

        // Check items that were checked earlier
        for (int c = 0; c < mChosen.size(); c++) {
            // The match ignores case, so "Clean" in mChosen checks a row named "clean". The early
            // return skips the uncheck that follows the loop.
            if (name.equalsIgnoreCase(mChosen.get(c))) {
                holder.textView.setChecked(true);
                return;
            }
        }
        // If positive result did not return, we must clear this entry
        holder.textView.setChecked(false);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mChoices.size();
    }

    public static class GetChoiceItemViewHolder extends RecyclerView.ViewHolder {
        public CheckedTextView textView;
        public GetChoiceItemViewHolder(CheckedTextView v) {
            super(v);
            textView = v;
        }
    }

    /**
     * With addFlag true, str is added unless an equal entry (ignoring case) exists. With false,
     * the first such entry is removed. A false call on an absent entry changes nothing.
     */
    private void addChoiceToChosen(CheckedTextView tv, boolean addFlag) {
        String str = tv.getText().toString();

        // Check if this text is already in the string of chosen items
        for (int c = 0; c < mChosen.size(); c++) {
            if (str.equalsIgnoreCase(mChosen.get(c))) {
                if (!addFlag) { // Remove if add flag is false
                    Log.d(TAG, "Removed from chosen:" + str);
                    mChosen.remove(c);
                } else
                    Log.d(TAG, "Remains in chosen:" + str);
                return;
            }
        }
        if (addFlag) {
            Log.d(TAG, "Added to chosen:" + str);
            mChosen.add(str);
        }
    }

    /**
     * Only the reference is swapped and no change notification is sent. Rows already shown keep
     * their old text until they are rebound.
     */
    public void setChoices(ArrayList<String> choices){
        mChoices = choices;
    }

    /**
     * onChoose is called after mChosen has been updated and the row checked.
     */
    public interface GetChoiceItemListener {
        void onChoose(CheckedTextView tv);
    }

}
