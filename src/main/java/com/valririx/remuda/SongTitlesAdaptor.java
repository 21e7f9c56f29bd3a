/*
 * Shows every song title as a checkable row in a RecyclerView and keeps a second list, the set, in
 * step with the check marks. onBindViewHolder checks a row when its title matches a set entry,
 * ignoring case. A tap flips the row's check and passes the title to addTitleToSet, which adds or
 * removes it. Both lists are kept by reference, so the caller's set list is changed in place.
 */
package com.valririx.remuda;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SongTitlesAdaptor extends
		RecyclerView.Adapter<SongTitlesAdaptor.SongTitleViewHolder> {

	private static final String TAG = "STA";

	private ArrayList<String> mSongTitles;
	private ArrayList<String> mSetSongTitles;

	public static class SongTitleViewHolder extends RecyclerView.ViewHolder {
		public CheckedTextView checkedTextView;

		public SongTitleViewHolder(CheckedTextView v) {
			super(v);
			checkedTextView = v;
		}

	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public SongTitlesAdaptor(ArrayList<String> songTitles,
			ArrayList<String> setSongTitles) {
		Log.d(TAG, "All Titles:" + songTitles);
		Log.d(TAG, "Set Titles:" + setSongTitles);
		mSongTitles = songTitles;
		mSetSongTitles = setSongTitles;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public SongTitlesAdaptor.SongTitleViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {

		// create a new view
		CheckedTextView v = (CheckedTextView) LayoutInflater.from(
				parent.getContext()).inflate(R.layout.item_add_song_to_set,
				parent, false);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title comes from the row's own text, which onBindViewHolder copied from
				// mSongTitles.
				String title = ((CheckedTextView) v).getText().toString();
				((CheckedTextView) v).setChecked(!((CheckedTextView) v)
						.isChecked());
				// This is read after the toggle, so it passes the new checked state.
				addTitleToSet(title, ((CheckedTextView) v).isChecked());
			}
		});

		SongTitleViewHolder vh = new SongTitleViewHolder(v);

		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(SongTitleViewHolder holder, int position) {

		String title = mSongTitles.get(position);
		holder.checkedTextView.setText(title);
		// A linear search that ignores case, so "Intro" in the set checks a row titled "intro".
		for (int i = 0; i < mSetSongTitles.size(); i++) {
			if (title.equalsIgnoreCase(mSetSongTitles.get(i))) {
				Log.d(TAG, mSetSongTitles.get(i));
				holder.checkedTextView.setChecked(true);
				return;
			}
		}
		// Rows are recycled, so the check must be cleared here or a reused row would keep its old
		// mark.
		holder.checkedTextView.setChecked(false);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// A null title list yields zero rows.
		return mSongTitles != null ? mSongTitles.size() : 0;
	}

	private void addTitleToSet(String title, boolean isChecked) {
		for (int i = 0; i < mSetSongTitles.size(); i++) {
			if (title.equalsIgnoreCase(mSetSongTitles.get(i))) {
				if (!isChecked) {
					Log.d(TAG, "Removed from set:" + title);
					// Only the first matching entry is removed, and the return right after it
					// keeps the shifted index from being used.
					mSetSongTitles.remove(i);
				} else {
					Log.d(TAG, "Remains in set:" + title);
				}
				return;
			}
		}
		if (isChecked) {
			Log.d(TAG, "Added to set:" + title);
			// Stored with the row's casing, which may differ from earlier entries.
			mSetSongTitles.add(title);
		}
	}
}
