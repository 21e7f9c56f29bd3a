package com.valririx.remuda;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that provides a listview of backing tracks to choose from.
 */
public class DialogGetSongTrack extends DialogFragment {
	/**
	 * Callback used to notify events happening with the track dialog.
	 */
	public interface DialogGetSongTrackListener {
		void onPreview(final int id, final String name);

		void onOK(final int id, final String name, final String path);
	}

	/**
	 * Single Id of media file
	 */
	private long mMediaId = -1;

	/**
	 * Single name of media path
	 */
	private String mHint = null;

	/**
	 * Title text describing information in the dialog
	 */
	private String mTitle;

	/**
	 * Text displayed in popup describing information to input
	 */
	private String mPrompt;

	/**
	 * Text displayed in popup positive button describing operation
	 */
	private String mPosLabel;

	/**
	 * Text displayed in popup cancel button
	 */
	private String mNegLabel;

	/**
	 * Current media from user
	 */
	private String mCurrent;

	/**
	 * Callback to get user input and notify changes.
	 */
	private DialogGetSongTrackListener mListener;

	/**
	 * A cursor over the media list shown in the listview.
	 */
	private Cursor mTracksCursor = null;

	/**
	 * Adapter for the listview of tracks taken from the phone's music files
	 */
	private SimpleCursorAdapter mTrackCursorAdapter = null;

	/**
	 * Song track constructor.
	 *
	 * @param title    Title of the popup dialog
	 * @param prompt   Prompt describing the track selection
	 * @param posLabel Text used in positive button of confirmation dialog
	 * @param negLabel Text used in negative button to dismiss confirmation dialog
	 * @param current  Current media used
	 * @param l        (Callback) listener for confirmation events
	 */
	public DialogGetSongTrack(final String title, final String prompt,
	                          final String posLabel, final String negLabel,
	                          final String current,
	                          final DialogGetSongTrackListener l) {
		mTitle = title;
		mPrompt = prompt;
		mPosLabel = posLabel;
		mNegLabel = negLabel;
		mCurrent = current;
		mListener = l;
	}

	/**
	 * OnCreateDialog override which creates and displays the popup dialog.
	 *
	 * @param savedInstanceState Bundle provided by Android Activity managing popup
	 * @return The dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_get_song_track, null);

		final int permission = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_EXTERNAL_STORAGE);

		// Start UI to create selection
		final ListView listView = layout.findViewById(R.id.get_song_track_list);

		// READ_EXTERNAL_STORAGE is only checked from Jelly Bean on. Without it the list is hidden,
		// but the dialog is still built with its buttons.
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		    && (permission != PackageManager.PERMISSION_GRANTED)) {
			listView.setVisibility(View.GONE);
			Util.Toaster(getActivity(), "Backing tracks unavailable until READ_EXTERNAL_STORAGE is granted!");
		} else {
			Cursor cursor = getTrackList();

			// A fixed first row with id -1 means the list has at least one entry even when the
			// query finds no tracks. Its column names match the MediaStore _ID and TITLE names, so
			// one from/to mapping serves both cursors.
			MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "title"});
			matrixCursor.addRow(new String[]{"-1", "No Backing Track Selected"});

			mTracksCursor = new MergeCursor(new Cursor[]{matrixCursor,cursor});

			final String[] from = {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE};
			final int[] to = {R.id.song_track_id, R.id.song_track_title};

			// Flags 0 registers no content observer, so the list does not refresh by itself when
			// media files change.
			mTrackCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.song_track_scrap, mTracksCursor, from, to, 0);

			listView.setAdapter(mTrackCursorAdapter);

			// Scroll to current selection if valid
			for (int i = 0; i < listView.getCount(); i++) {
				if (mMediaId == listView.getItemIdAtPosition(i)) {
					listView.setSelection(i);
					break;
				}
			}

			// Item selection comes from focus or keys, and a tap is handled as a selection below. A
			// track title is copied into the name field only while that field is empty, so a name
			// the user typed is kept.
			listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mMediaId = id;
					EditText t = (layout.findViewById(R.id.song_name));
					if (t.getText().toString().isEmpty()) {
						t.setText(((TextView) view.findViewById(R.id.song_track_title)).getText().toString());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					listView.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
				}
			});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout)
				.setTitle(mTitle)
				.setMessage(mPrompt)
				.setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						EditText t = layout.findViewById(R.id.result);
					}
				})
				.setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
					// Cancel only dismisses; the listener has no cancel callback.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		return builder.create();
	}

	/**
	 * Simple helper to get list of tracks on phone.
	 *
	 * Used by listview in ::onCreateDialog.
	 */
	private Cursor getTrackList() {
		final String[] cursor_cols = {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE};
		// IS_MUSIC = 1 keeps only files flagged as music. The results are sorted by title.
		final String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "= 1";
		// ContentResolver.query may return null when the provider cannot be reached.
		return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				cursor_cols, where, null, MediaStore.Audio.AudioColumns.TITLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the MergeCursor also closes the media query cursor merged into it.
		if (mTracksCursor != null)
			mTracksCursor.close();
	}
}
