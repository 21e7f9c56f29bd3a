/*
 * Shows the set's name and a song list built from all stored song titles and the set's own titles,
 * both loaded from Storage each time the dialog is created. The positive and neutral buttons get
 * their click handlers in onShow, which keeps the dialog open on those clicks. The positive button
 * closes it only after passing a non-empty name to the listener. The neutral button opens
 * DialogEditSong through addNewSong, and a song added there is stored and appended to both lists
 * given to the adaptor.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Dialog for adding or editing a set: its name and the songs it contains.
 * New songs can be added from the neutral button.
 */

public class DialogEditSet
	extends DialogFragment {
	
	static final String TAG="DASTS";
	
	/**
	 * onOK gets the typed name, the name the dialog opened with (empty when adding) and the set's
	 * song titles.
	 */
	public interface DialogEditSetListener {
		void onOK(String newName, String oldName, String[] songTitles);
	}
	
	private String mTitle;
	private String mPosLabel;
	private String mNegLabel;
    private String mNeutrallabel;
    private String mSetName;
    /**
     * All stored song titles, one per row of the list.
     */
    private ArrayList<String> mSongTitles;
    /**
     * Titles belonging to the set; their current contents go to the listener on OK.
     */
    private ArrayList<String> mSetSongTitles;
    private DialogEditSetListener  mListener;
    private RecyclerView mSongTitlesRecyclerView;
    private LinearLayoutManager mSongTitlesLayoutManager;
    private SongTitlesAdaptor mSongTitlesAdapter;
    /**
     * The activity given to the constructor, used for the window, toasts and the layout manager;
     * inflation and the builder use getActivity() instead.
     */
    private Activity        mActivity;


    public DialogEditSet() {}

    public DialogEditSet(Activity activity,
                         String title, String pos, String neg, String btnNeutral,
                         String setName,
                         DialogEditSetListener listener) {
        mActivity=activity;
        mTitle=title;
		mPosLabel=pos;
		mNegLabel=neg;
		mNeutrallabel=btnNeutral;
        mSetName=setName;
		mListener=listener;
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden while the dialog opens.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final LayoutInflater inflater=getActivity().getLayoutInflater();
        final View layout=inflater.inflate(R.layout.dialog_edit_set,null);

        TextView    tv=(TextView) layout.findViewById(R.id.edit_set_prompt);
        // An empty set name selects the add prompt; any other name selects the edit prompt.
        tv.setText( (mSetName.isEmpty()) ? R.string.set_add_prompt : R.string.set_edit_prompt);

        // Set the set name.
        EditText name=(EditText) layout.findViewById(R.id.set_edit_name);
        name.setText(mSetName);

		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

        builder.setView(layout)
			.setTitle(mTitle)
			.setPositiveButton(mPosLabel, null) // onClick are defined below
				// Overriding these allows them to remain up.
			.setNegativeButton(mNegLabel,new DialogInterface.OnClickListener() {
                @Override         public void onClick(DialogInterface dialog, int id) {
					// do nothing
				}
			})
			.setNeutralButton(mNeutrallabel,null);

		// The null listeners above still create the buttons; their handlers are attached in
		// onShow, once getButton can return them.
		final Dialog dlg=builder.create();
		// A stray tap outside does not discard the edits.
		dlg.setCanceledOnTouchOutside(false);
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override         public void onShow(DialogInterface dialog) {
                ( (AlertDialog) dlg).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addNewSong();
                    }
                });

				((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						EditText	et=(EditText) layout.findViewById(R.id.set_edit_name);
						String		newSetName=et.getText().toString();

                        // There must be a set name.
                        if (newSetName.isEmpty()) {
                            // The dialog stays open so a name can still be entered.
                            Util.Toaster(mActivity,"You must provide a name for the Set!");
                        } else {
                            // mSetName is passed as the old name and is not changed by anything
                            // typed here.
                            mListener.onOK(newSetName,mSetName,Util.arrayToStrings(mSetSongTitles));
                            dlg.dismiss();
                        }
                    }
                });
            }
        });

        // Read at each creation, so both lists reflect Storage at that moment.
        mSongTitles=Util.stringsToArray(Storage.getStoredSongsElement("title",true));
        mSetSongTitles=Util.stringsToArray(Storage.getStoredSetSongTitles(mSetName));

        // Initialise the RecyclerView
        mSongTitlesRecyclerView=(RecyclerView) layout.findViewById(R.id.song_list);
        mSongTitlesRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        mSongTitlesLayoutManager=new LinearLayoutManager(mActivity);
        mSongTitlesRecyclerView.setLayoutManager(mSongTitlesLayoutManager);

        // Specify an adapter
        mSongTitlesAdapter=new SongTitlesAdaptor(mSongTitles,mSetSongTitles);
        mSongTitlesRecyclerView.setAdapter(mSongTitlesAdapter);

        return dlg;
	}

    /**
     * Opens a song dialog with no media name, media id -1 and an empty doc name. A non-empty title
     * becomes a SongData that is stored and added to both lists, so it appears in the list and
     * belongs to this set.
     */
    private void addNewSong() {
        DialogEditSong dialog=new DialogEditSong(mActivity,
                "Add New Song...",
                getString(R.string.dlg_add_song_prompt),
                "new song title",
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                "",					// songMediaName
                -1L,					// songMediaId
                "",
                new DialogEditSong.DialogEditSongListener() {
                    @Override
                    public void onOK(String songName,String oldSongName,long songMediaId, String docName)     {
                        // An empty title only shows a toast; nothing is stored or added.
                        if (songName.isEmpty()) {
                            Util.Toaster(getActivity(),"You must provide a name for the song!");
                        }
                        else {
                            SongData songData=new SongData(null);
                            songData.setTitle(songName);
                            // The long media id is narrowed to int for SongData.
                            songData.setMediaId((int)songMediaId);
                            songData.setMediaName("");
                            songData.setDocName(docName);
                            // Add this song to the unassigned list.
                            Storage.storeSong(null,songData,false);

                            // Add the song to the lists and refresh the layout
                            mSongTitles.add(songName);
                            mSetSongTitles.add(songName);
                            // The new title is the last row of the list.
                            mSongTitlesAdapter.notifyItemInserted(mSongTitles.size()-1);
                        }
                    }
                });
        // Display the window
        dialog.show(getActivity().getFragmentManager(),"GetString");
    }

}
