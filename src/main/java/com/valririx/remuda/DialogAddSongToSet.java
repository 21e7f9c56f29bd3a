/*
 * Shows the stored song titles as a multi-select list and, when the positive button is pressed,
 * hands the checked titles to a listener. Once the dialog shows, the negative button is rewired to
 * open DialogEditSong instead of closing. A song named there is stored and its title appended to
 * the same list the adapter displays, so it appears at once. Checked state lives in the ListView
 * by position, and the positive handler reads it back over mSongTitles.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;

// Dialog used to select one or more songs in the list of stored songs.
// It also allows adding a new song to the list.
public class DialogAddSongToSet extends DialogFragment{

    private String mTitle; // title of dialog
    private String mPrompt;
    private String mHint; // Hint to display in the text box when empty
    private ListView mSongTitlesListView;
    private ArrayAdapter<String> mSongTitlesAdapter;
    private ArrayList<String> mSongTitles;
    private Activity mActivity;
    private String mPosLabel;
    private String mNegLabel;
    private  DialogAddSongToSetListener mListener;
    private String mCurrent;
    private String mDocumentName;
    static final String TAG = "DASTS";
    /**
     * The dialog's texts and listener are set only through this constructor; the empty constructor
     * leaves them null.
     */
    public DialogAddSongToSet(Activity activity, String title, String prompt, String hint,
                         String positive, String negative,
                         DialogAddSongToSetListener l) {
        super();
        mActivity = activity;
        mTitle = title;
        mPrompt = prompt;
        mHint = hint;
        mPosLabel = positive;
        mNegLabel = negative;
        mListener = l;
    }

    // Empty constructor for DialogFragment.
    public DialogAddSongToSet() {
        super();
    }

    /**
     * The view and AlertDialog are built before the list is filled; the button handlers read
     * mSongTitles and mSongTitlesListView, which are set later in this method, and run only once
     * the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_add_song_to_set, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout)
                .setTitle(mTitle)
                .setMessage(mPrompt)
                .setPositiveButton(mPosLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The checked titles are passed back in list order.
                                ArrayList<String> checked = new ArrayList<>();
                                for (int i = 0; i < mSongTitles.size(); i++)
                                    if (mSongTitlesListView.isItemChecked(i))
                                        checked.add(mSongTitles.get(i));
                                // For titles A, B, C with A and C checked, the listener is passed
                                // A and C, in that order.
                                mListener.onOK(Util.arrayToStrings(checked));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(mNegLabel,null);
        final Dialog dlg = builder.create();
        // A stray touch outside the dialog does not dismiss it and lose the selection.
        dlg.setCanceledOnTouchOutside(false);
        // The button exists only once the dialog is shown, so its listener is replaced here; a
        // View.OnClickListener set this way does not dismiss the dialog the way the builder's
        // handler would.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The negative button adds a new song instead of dismissing.
                    Button negativeButton = ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addNewSong();
                        }
                    });
                }
            });

        mSongTitlesListView = layout.findViewById(R.id.song_list);
        String[] songs = Storage.getStoredSongsElement("title",true);
        ArrayList<String> songList = Util.stringsToArray(songs);
        // mSongTitles is the adapter's own list, so addNewSong can append to it and then just
        // notify the adapter.
        mSongTitles = songList;
        mSongTitlesAdapter = new ArrayAdapter<>(mActivity,R.layout.item_add_song_to_set, songList);
        mSongTitlesListView.setAdapter(mSongTitlesAdapter);
        // The list keeps the checked state of each position, and sets it on the rows it shows.
        mSongTitlesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mSongTitlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"Item was clicked:"+position+":"+id+":"+view.toString());
                // The row layout's root must be a CheckedTextView, or this cast throws. The list
                // has already toggled the position's checked state; the row shows it.
                CheckedTextView c = (CheckedTextView) view;
                c.setChecked(mSongTitlesListView.isItemChecked(position));
            }
        });

        return dlg;
    }

    /**
     * An empty title shows a toast and stores nothing. Otherwise the song is stored with an empty
     * media name and the mediaId and document name from DialogEditSong, and its title is appended
     * last, unchecked; appending at the end leaves the checked positions of earlier rows
     * unchanged.
     */
    private void addNewSong() {
        DialogFragment dr = new DialogEditSong(mActivity,"Add New Song...",
                getString(R.string.dlg_add_song_prompt),
                "new song title",
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                "",-1,"",
                new DialogEditSong.DialogEditSongListener() {
                    @Override
                    public void onOK(String songTitle, String oldTitle, long mediaId, String documentName) {
                        if (songTitle.isEmpty()) {
                            Util.Toaster(getActivity(),"You must provide a name for the song!");
                            return;
                        }
                        SongData song = new SongData(null);
                        song.setTitle(songTitle);
                        song.setMediaId((int) mediaId);
                        song.setMediaName("");
                        song.setDocName(documentName);
                        Storage.storeSong(null,song,false);
                        // add name to the title box
                        mSongTitles.add(songTitle);
                        // update UI
                        mSongTitlesAdapter.notifyDataSetChanged();
                    }
                }
        );
        dr.show(getActivity().getFragmentManager(), "GetString");

    }

    public interface DialogAddSongToSetListener {
        public void onAddSong();
        public void onOK(String[] title);
    }
}
