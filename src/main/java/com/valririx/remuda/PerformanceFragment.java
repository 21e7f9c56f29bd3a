package com.valririx.remuda;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentUris;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Performance view. It lists either all songs, sorted by name, or the songs of one ordered set.
 * Activating a song selects its presets on the amp, through the three QAP slots from mQAPBase when
 * QAP is in use.
 */
public class PerformanceFragment extends Fragment implements Mustang.MustangListener {
    static final String TAG = "perf";

    /**
     * Each song holds at most this many presets. QAP save, restore and fill use the same count.
     */
    static final int SONG_MAX_PRESETS=3;

    MainActivity mActivity;
    LayoutInflater m_inflater;
    ViewGroup m_container;

    ViewGroup mRootView;

    Mustang amp=null;

    Spinner m_setSelector;

    private boolean mLocked;    // Show or hide performance edit controls
    /**
     * This is true only when the amp has QAP and the pref_qap_use preference is on.
     */
    private boolean mUseQAP;    // Set when QAP is active and stores mQAP
    private int mQAPBase=0;     // QAP starting slot
    private boolean mSDK_21=false;

    /**
     * Holds the id of the checked radio button, R.id.view_sets or R.id.view_songs.
     */
    private int mViewMode;      // Current view mode (sets or songs)

    MediaPlayer mMediaPlayer=null;
    /**
     * The song view whose media the player was started for.
     */
    View mCurrentMedia=null;
    View mCurrentSong=null;
    View mCurrentPreset=null;   // Last selected preset

    ArrayAdapter<String> mSetsArray;
    ArrayList<String> mSetsTitles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity=(MainActivity)getActivity();

        amp=MainActivity.amp;

        m_inflater=inflater;
        m_container=container;

        View rootView = inflater.inflate(R.layout.fragment_performance, container, false);

        mRootView=(ViewGroup)rootView;

        m_setSelector=(Spinner)rootView.findViewById(R.id.set_selector);

        // Get the Android version
        mSDK_21=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)?true:false;    // Enables the document viewer

        // Setup tuner
        amp.mPreset.mTuner.setupControls(rootView.findViewById(R.id.tuner_pane));

        // This must run before viewModeGroup.check below, because that check leads to songs being
        // loaded from storage in the new format.
        fixupPerformanceData();     // Update stored data to handle old versions

        RadioGroup viewModeGroup;
        viewModeGroup=(RadioGroup)rootView.findViewById(R.id.view_mode);
        viewModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mViewMode=checkedId;
                switch (mViewMode) {
                    case R.id.view_sets:
                        mRootView.findViewById(R.id.set_widgets).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.add_song_selector).setVisibility(View.GONE);

                        if (m_setSelector.getSelectedItem() != null) {
                            String currSet = m_setSelector.getSelectedItem().toString();
                            clearSongs();
                            loadSet(currSet);
                        }
                        break;

                    case R.id.view_songs:
                        mRootView.findViewById(R.id.set_widgets).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.add_song_selector).setVisibility(View.VISIBLE);

                        loadSongs();
                        break;
                }
            }
        });

        // The listener is attached before this check, so the initial mode goes through the same
        // code as a user switch.
        mViewMode=R.id.view_songs;
        viewModeGroup.check(mViewMode);

        rootView.findViewById(R.id.panel_tuner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amp.mPreset.mTuner.activateTuner(!amp.mPreset.mTuner.mActivated);
            }
        });

        rootView.findViewById(R.id.edit_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocked=!mLocked;
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Performance mode interface is now "+(mLocked ? "locked" : "unlocked"), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                performanceLock(v, mLocked);
            }
        });

        rootView.findViewById(R.id.set_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogEditSet dlg=new DialogEditSet(mActivity,
                        getString(R.string.set_add_title), getString(R.string.set_add_ok), getString(android.R.string.cancel),
                        getString(R.string.set_add_new_song), "", new DialogEditSet.DialogEditSetListener() {
                    @Override
                    public void onOK(String name, String oldName, String[] playlist) {
                        Storage.storeSet(null, name, Util.stringsToArray(playlist));
                        mSetsArray.add(name);

                        // The new name is appended to the adapter's list, so it stays last until
                        // the selector is next reloaded and sorted.
                        m_setSelector.setSelection(m_setSelector.getCount()-1);
                    }
                });
                dlg.show(getActivity().getFragmentManager(), "DialogAddSet");

                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        rootView.findViewById(R.id.set_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_setSelector.getSelectedItem()!=null) {
                    final String name=m_setSelector.getSelectedItem().toString();

                    DialogEditSet dlg=new DialogEditSet(mActivity,
                            getString(R.string.set_edit_title), getString(R.string.set_edit_ok), getString(android.R.string.cancel),
                            getString(R.string.set_add_new_song), name,
                            new DialogEditSet.DialogEditSetListener() {
                                @Override
                                public void onOK(String name, String oldName, String[] playlist) {
                                    // A renamed set is stored under the new name and the old entry
                                    // deleted. The selector is then rebuilt so the new name sorts
                                    // into place.
                                    if (!name.equals(oldName)) {
                                        Storage.deleteStoredSet(oldName);
                                        Storage.storeSet(null, name, Util.stringsToArray(playlist));
                                        loadSetSelector(Storage.getStoredSetTitles());
                                    } else {
                                        // Store the set
                                        Log.d(TAG, "Storing:"+name+":"+playlist);
                                        Storage.storeSet(null, name, Util.stringsToArray(playlist));
                                    }

                                    // Apply the changes to the UI
                                    clearSongs();
                                    // The shown songs are rebuilt from storage and the selector is
                                    // moved to the set by name.
                                    loadSet(name);
                                    setSelectedSet(name);
                                }
                            });
                    dlg.show(getActivity().getFragmentManager(), "DialogEditSet");
                } else {
                    Util.Toaster(mActivity, "You must first add a Set!");
                }
            }
        });

        rootView.findViewById(R.id.set_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_setSelector.getSelectedItem()!=null) {
                    final String name=m_setSelector.getSelectedItem().toString();
                    String message=String.format("You are about to delete the Set named \"" + "%s" + "\". " +
                            "This WILL NOT delete the songs. " +
                            "Is it OK to continue?", name);
                    DialogGetConfirmation dlg=new DialogGetConfirmation("Delete Set...", message, getString(android.R.string.ok), getString(android.R.string.cancel), new DialogGetConfirmation.DialogGetConfirmationListener() {
                        @Override
                        public void onOK() {
                            // The position is read before the selector is reloaded, because
                            // reloading replaces the adapter. Deleting the last of four sets, at
                            // position 3, leaves three items, so position 2 is selected.
                            int sel=m_setSelector.getSelectedItemPosition();
                            deleteSet(name);
                            loadSetSelector(Storage.getStoredSetTitles());   // We have to reload the selector because there is no remove item method on ArrayAdapter

                            if (sel>=m_setSelector.getCount())
                                sel=m_setSelector.getCount()-1;
                            m_setSelector.setSelection(sel, true);    // Keep the position, clamped to the last item
                        }

                        @Override
                        public void onCancel() {}
                    });
                    dlg.show(getActivity().getFragmentManager(), "GetConfirmation");
                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "No sets are defined!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });

        rootView.findViewById(R.id.add_song_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Songs view adds directly. In sets view a guide dialog is shown first, and only
                // its add-song choice goes on to addNewSong.
                if (mViewMode!=R.id.view_sets)  // If we're not in SETS mode then always allow song adding
                    addNewSong();
                else {
                    if (m_setSelector.getSelectedItem() != null) {
                        // Inside this branch mViewMode is always view_sets, so the title is always
                        // the sets text.
                        DialogAddSongToSet dlg = new DialogAddSongToSet(mActivity,
                                mViewMode == R.id.view_sets ? getString(R.string.perf_btn_add_song_sets) : getString(R.string.perf_btn_add_song_songs),
                                getString(R.string.dlg_add_song_to_set_prompt),
                                "new song title",
                                getString(android.R.string.ok),
                                "Create New Song...",
                                new DialogAddSongToSet.DialogAddSongToSetListener() {
                                    @Override
                                    public void onOK(String[] selections) {
                                        // Callback is not used, this is just a dialog to guide the user through selection the Add New Song option.
                                    }

                                    @Override
                                    public void onAddSong() {
                                        // onAddSong() callback when user selects to add a song instead of an existing song.

                                        Log.d(TAG, "Calling addNewSong");
                                        addNewSong();

                                        return;
                                    }
                                });
                        dlg.show(getActivity().getFragmentManager(), "asts");
                    } else {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "You must define and select a Set before you can Add Songs", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        // In sets view every selection rebuilds the displayed songs from the chosen set.
        m_setSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name=getSelectedSetName();

                Log.i(TAG, "Selected: "+name);
                // Songs view keeps its list of all songs when the selector is reloaded.
                if (mViewMode==R.id.view_sets) {
                    clearSongs();
                    loadSet(name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addEffectButtons(rootView);

        return rootView;
    }

    // onPause restores the QAP slots and stops any playing media.
    @Override
    public void onPause() {
        super.onPause();

        // The QAP slots are restored only while the amp is ready.
        if (amp.isReady()) {
            if (mUseQAP)
                restoreQAP();
        }

        amp.removeMustangListener(this);

        // The player is released here and onResume drops the reference.
        if (mMediaPlayer!=null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    // onResume reads the QAP and lock settings and reloads the list of sets.
    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "Fragment resumed");

        // Get the QAP status
        mUseQAP= MainActivity.amp.hasQAP() && new Prefs(getActivity()).getPref("pref_qap_use",false);
        // pref_qap is stored as a string and must parse as an integer, or Integer.parseInt throws.
        // It gives the first of the three QAP slots.
        mQAPBase=Integer.parseInt(new Prefs(getActivity()).getPref("pref_qap","0"));

        // Load up the saved state of the locked/unlocked interface
        mLocked=new Prefs(getActivity()).getPref("performance_edit_locked",false);
        // performanceLock also stores the value back and refreshes every song view.
        performanceLock(mRootView.findViewById(R.id.edit_lock), mLocked);

        // Setup current selection states
        mCurrentSong=null;

        // Load up the lists
        loadSetSelector(Storage.getStoredSetTitles());   // Loads the list of Sets from storage

        mMediaPlayer=null;
        mCurrentMedia=null;

        // The listener added here is removed in onPause.
        amp.addMustangListener(this);
    }

    // handleKey handles keys from the main activity. It allows using up/down to change presets
    public boolean handleKey(int key) {
        Log.d(TAG, "Key:"+key);
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down are reported as handled even with no current song. Left and right
                // are passed back unhandled.
                if (mCurrentSong!=null)
                    previousPreset(mCurrentSong);
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mCurrentSong!=null)
                    nextPreset(mCurrentSong);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return false;
        }

        return false;
    }

    // performanceLock applies locked or unlocked status to the UI. If locked is true perfomance UI is locked out.
    private void performanceLock(View v, boolean locked) {
        mLocked=locked;
        new Prefs(getActivity()).setPref("performance_edit_locked", mLocked);

        ((ImageButton)v).setImageResource(mLocked ? R.drawable.ic_action_unlock : R.drawable.ic_action_lock);

        ViewGroup songsrv=(ViewGroup)mRootView.findViewById(R.id.set_songs_group);
        for (int i=0; i<songsrv.getChildCount(); i++) {
            updateSongUI(songsrv.getChildAt(i));
        }

        mRootView.findViewById(R.id.set_add).setEnabled(!mLocked);
        mRootView.findViewById(R.id.set_edit).setEnabled(!mLocked);
        mRootView.findViewById(R.id.set_delete).setEnabled(!mLocked);
        mRootView.findViewById(R.id.add_song_selector).setEnabled(!mLocked);

        mRootView.findViewById(R.id.set_add).setVisibility(mLocked ? View.GONE : View.VISIBLE);
        mRootView.findViewById(R.id.set_edit).setVisibility(mLocked ? View.GONE : View.VISIBLE);
        mRootView.findViewById(R.id.set_delete).setVisibility(mLocked ? View.GONE : View.VISIBLE);
        // The add-song button shows only in songs view and only while unlocked.
        mRootView.findViewById(R.id.add_song_selector).setVisibility(mLocked || mViewMode!=R.id.view_songs ? View.GONE : View.VISIBLE);
    }

    // addEffectButtons applies a standard view to the UI for managing effect status.
    private void addEffectButtons(View v) {
        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.deactivateTuner();
                if (!amp.isReady())
                    return;

                // Each effect button's tag must be a decimal string giving its index into
                // mEffects.
                int index=Integer.parseInt((String)v.getTag());
                Effect fx=amp.mPreset.mEffects[index];
                amp.activateEffect(index, !fx.getActive());
            }
        };
        v.findViewById(R.id.performance_stomp).setOnClickListener(listener);
        v.findViewById(R.id.performance_mod).setOnClickListener(listener);
        v.findViewById(R.id.performance_delay).setOnClickListener(listener);
        v.findViewById(R.id.performance_reverb).setOnClickListener(listener);
    }

    // addNewSong is called to setup a new song. It is called in both song and set view modes and if in a set it adds to the current set.
    private void addNewSong() {
        // In sets view a new song needs a selected set to join. Songs view always allows adding.
        if (m_setSelector.getSelectedItem()==null && mViewMode!=R.id.view_songs) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "You must define a Set before you can add Songs to it.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            // This is where we choose to create a new song. We have to set it up and then add it to the
            // correct view and add it to stored prefs.

            String title=mViewMode==R.id.view_sets ? "Add New Song to Set..." : "Add New Song...";
            final DialogEditSong dlg = new DialogEditSong(mActivity,
                    title,
                    getString(R.string.dlg_add_song_prompt), "new song title", getString(android.R.string.ok), getString(android.R.string.cancel), "", -1L, "",
                        new DialogEditSong.DialogEditSongListener() {
                            @Override
                            public void onOK(String name, String oldName, long id, String doc) {
                                View song;

                                if (name.isEmpty()) {
                                    Util.Toaster(getActivity(), "You must provide a name for the song!");
                                    return;
                                }

                                // A media id of -1 marks a song without media, and mediaName
                                // starts empty. For example, name Intro with no doc gives
                                // "title:Intro;media:-1;mediaName:;doc:;".
                                song=addSong(String.format("title:%s;media:%d;mediaName:%s;doc:%s;", name, id, "", doc));
                                // In sets view the new view is appended and the whole set is saved
                                // to record it. In songs view the list is reloaded so the new song
                                // takes its sorted place, and it is then found again by name.
                                if (mViewMode==R.id.view_sets) {
                                    saveSet(getSelectedSetName());

                                    // Highlight the song and use its first preset
                                    songActivate(song, 0);
                                } else {
                                    loadSongs();
                                    songActivate(name, 0);

                                }
                            }
                        });
            dlg.show(getActivity().getFragmentManager(), "GetString");
        }
    }

    // getSelectedSetName looks up the selected set in the m_setSelector and returns the name that is selected
    // and failing that returns the name of a new set.
    private String getSelectedSetName() {
        // With nothing selected, this falls back to the first set, or to "New Set" when there are
        // none.
        Object item=m_setSelector.getSelectedItem();
        if (item==null) {
            Log.e(TAG, "No set selected.");
            if (m_setSelector.getCount()>0)
                return m_setSelector.getItemAtPosition(0).toString();
            else
                return "New Set";
        } else
            return item.toString();
    }

    // setSelectedSet sets the set selector to the named item.
    private void setSelectedSet(String name) {
        // Names are matched case-insensitively against mSetsTitles, the list behind the selector.
        // With no match and at least one set, position 0 is selected; with no sets, nothing
        // changes.
        int i;

        for (i=0; i<m_setSelector.getCount(); i++)
            if (name.equalsIgnoreCase(mSetsTitles.get(i))) {
                m_setSelector.setSelection(i,true);
                return;
            }

        if (i>0) {
            Log.e(TAG, "Setting default set");
            m_setSelector.setSelection(0);
        }
    }

    // loadSetSelector sets up the view control showing all available sets.
    private void loadSetSelector(String[] sets) {
        Spinner spinner=(Spinner)mRootView.findViewById(R.id.set_selector);
        // The array is sorted in place. mSetsTitles is built from it and backs mSetsArray, so
        // selector positions index mSetsTitles.
        Arrays.sort(sets);
        mSetsTitles=Util.stringsToArray(sets);
        mSetsArray=new ArrayAdapter<String>(getActivity(), R.layout.spinner_col, mSetsTitles);
        spinner.setAdapter(mSetsArray);
    }

    // loadSet adds the songs of the named set to the displayed songs.
    // This method requests the set from storage on demand.
    public void loadSet(String set) {
        ViewGroup songrp=(ViewGroup)mRootView.findViewById(R.id.set_songs_group);

        String def;
        int i;
        String[] setsongs=Storage.getStoredSetSongTitles(set);

        i=0;
        // A null title list shows nothing, and titles whose stored definition is empty are
        // skipped.
        while ((setsongs!=null) && i<setsongs.length) {
            def=Storage.getStoredSongDef(setsongs[i]);
            Log.d(TAG, "Set song def:" + def);
            if (!def.isEmpty())
                addSong(def);
            i++;
        }
    }

    // saveSet stores the named song set to the stored prefs.
    private void saveSet(String name) {
        ViewGroup songSet=(ViewGroup)mRootView.findViewById(R.id.set_songs_group);
        View song;
        String title;
        ArrayList<String> songs=new ArrayList<String>();

        Log.d(TAG, "Saving set:"+name);

        // Run through all the songs in the set, add each to the songs list, and save each song.
        for (int i=0; i<songSet.getChildCount() && i<1000; i++) {
            song=songSet.getChildAt(i);
            title=getSongTitle(song);

            saveSong(song);

            Log.d(TAG, "Adding title to set song names:" + title);
            songs.add(title);
        }

        // Save the set out to prefs
        Storage.storeSet(null, name, songs);
    }

    // deleteSet removes all references to the named set from persistent storage.
    private void deleteSet(String name) {
        Storage.deleteStoredSet(name);
    }

    // saveSong saves the current song in the specified view to persistent storage, along with
    // the names of its presets.
    private void saveSong(View v) {
        RadioButton preset;

        SongData sd=(SongData)v.getTag();

        String title=sd.getTitle();
        int mediaId=sd.getMediaId();
        String mediaName=sd.getMediaName();
        String docName=sd.getDocName();
        String def=String.format("title:%s;media:%s;mediaName:%s,doc:%s;", title, mediaId, mediaName, docName);

        // The SongData preset list is rebuilt from the radio buttons in display order, capped at
        // SONG_MAX_PRESETS, so the buttons decide what is stored.
        sd.clearPresets();
        RadioGroup rg=(RadioGroup) v.findViewById(R.id.song_preset_group);
        for (int i=0; i<rg.getChildCount() && i<SONG_MAX_PRESETS; i++) {
            preset=(RadioButton)rg.getChildAt(i);
            sd.addPreset((String)preset.getText());
        }

        Storage.storeSong(null, sd, false);
    }

    // clearSongs removes all songs from the windowed song view. This does not modify the
    // saved set itself.
    private void clearSongs() {
        ((ViewGroup)mRootView.findViewById(R.id.set_songs_group)).removeAllViews();
        // The current song, media and preset markers point at views that were just removed, so
        // they are cleared, and the track of the removed song is released.
        if (mMediaPlayer!=null) {
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
        mCurrentSong=null;
        mCurrentMedia=null;
        mCurrentPreset=null;
    }

    // loadSongs gets all available songs from the stored prefs and loads them in place.
    private void loadSongs() {
        int i;

        clearSongs();

        // Load up all song names, sorted alphabetically in songs view.
        String[] names=Storage.getStoredSongNames();
        // Names are sorted only in songs view.
        if (mViewMode==R.id.view_songs)
            Arrays.sort(names);

        i=0;
        while ((names!=null) && i<names.length) {
            String def=Storage.getStoredSongDef(names[i]);
            addSong(def);
            i++;
        }

    }

    // getSong* access a song at view v to find the specified property (title, etc).
    private String getSongTitle(View v) {
        return ((SongData)v.getTag()).getTitle();
    }

    // setSongData sets up song with title, media ID, and document name in a new view.
    private void setSongData(View songView) {
        SongData sd=(SongData)songView.getTag();

        setSongData(songView, sd.getTitle(), sd.getMediaId(), sd.getDocName());
        if (sd.getDocName().equals(""))
            sd.setDocVisible(false);

        updateSongUI(songView);
    }

    /**
     * Every load, add and edit passes through here. The songPlayMedia call with id -1 releases
     * whatever player exists, whichever song it belongs to.
     */
    private void setSongData(View songView, String name, int id, String doc) {
        // Stop the file if it is playing and if it is the one this view is based on.
        songPlayMedia(songView, -1);

        // Apply this information to the currently active song
        SongData sd=(SongData)songView.getTag();
        if (sd==null) {
            sd = new SongData(songView, name, id, "", doc, false);
            songView.setTag(sd);
        } else {
            if (!sd.getTitle().equalsIgnoreCase(name))
                sd.setTitle(name);
            sd.setMediaId(id);
            sd.setDocName(doc);
        }

        ((TextView)songView.findViewById(R.id.song_title)).setText(name);

        // The play button's tag holds the media id as a decimal string, read back by the play
        // click. An id of -1 becomes "-1" and keeps the button hidden.
        songView.findViewById(R.id.song_play).setTag(String.format("%d",id));
        songView.findViewById(R.id.song_play).setVisibility(id==-1 ? View.INVISIBLE : View.VISIBLE);

        songView.findViewById(R.id.song_doc_view).setVisibility(doc.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        sd.setTitle(name);
        sd.setMediaId(id);
        sd.setDocName(doc);

        Log.d("ADDSONG", doc);
    }

    // setSongTitleAndMedia sets the name and media ID fields of a song at view v.
    private String setSongTitleAndMedia(View v) {
        long id=((SongData)v.getTag()).getMediaId();
        String tag=String.format("%d",id);
        String name=((SongData)v.getTag()).getTitle();
        String last_name=getSongTitle(v);

        ((TextView)v.findViewById(R.id.song_title)).setText(name);
        v.findViewById(R.id.song_play).setTag(tag);
        v.findViewById(R.id.song_play).setVisibility(id==-1 ? View.INVISIBLE : View.VISIBLE);

        songPlayMedia(v, -1);

        return last_name;
    }

    private void songRenderPDF(ViewGroup songView) {
        SongData sd=(SongData)songView.getTag();
        File path= Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);

        ImageView iv=(ImageView)songView.findViewById(R.id.song_document_pdf);
        Log.d(TAG, iv.toString());

        // Rendering happens only when this song has no renderer yet. The path is the public
        // Downloads directory plus the doc name, for example "<Downloads>/chart.pdf".
        if (sd.mPDFRender==null) {
            sd.mPDFRender=new RenderPdf(mActivity, iv);
            String pdfPath=path.getAbsolutePath()+"/"+sd.getDocName();
            Log.d(TAG, pdfPath);
            sd.mPDFRender.render(pdfPath);
        }
    }

    // addSong builds and initializes a single song with name and media file and returns the new song's view.
    private ViewGroup addSong(String def) {
        ViewGroup songrp=(ViewGroup)mRootView.findViewById(R.id.set_songs_group);
        // The song is inflated without a parent and is attached by songrp.addView below, once its
        // data is set up.
        ViewGroup song=(ViewGroup)m_inflater.inflate(R.layout.song, null);

        // Parse the song definition and add its presets
        SongData sd=new SongData(song);
        // Presets are added in the order parseSongDef keeps them, so button position i matches
        // SongData preset i.
        sd.parseSongDef(def);
        for (int i=0; i<sd.getNumPresets(); i++)
            addPreset(song, sd.getPreset(i));

        // Setup the song object and add to the UI
        setSongData(song);
        Log.d(TAG, def+":"+sd.getDocName());

        // Make sure the UI is in the correct state and the song is added to its group.
        updateSongUI(song);
        songrp.addView(song);

        // Each added song is written back to storage, including every song read by loadSet and
        // loadSongs.
        Storage.storeSong(null, sd, false);

        // Setup OnClick so that clicking on the song "activates" it and "plays" its default preset.
        song.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click on the song body activates its first preset, or deactivates the song if
                // it is already current.
                songActivate(song, 0);
            }
        });

        // Songs can be reordered by drag only in sets view. Songs view keeps the name order from
        // loadSongs.
        if (mViewMode==R.id.view_sets) {
            Log.d(TAG, "Setting up long click listener.");
            song.setOnDragListener(new SongsDragListener());
            song.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.d(TAG, "Long click on view.");
                    // Drags start only while the interface is unlocked.
                    if (!mLocked) {
                        ClipData data = ClipData.newPlainText("performance_song", "");
                        View.DragShadowBuilder builder = new View.DragShadowBuilder(v);
                        v.startDrag(data, builder, v, 0);
                    }
                    return false;
                }
            });
        }

        song.findViewById(R.id.song_play).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = v.findViewById(R.id.song_play).getTag().toString();
                long id=Long.parseLong(text);

                songPlayMedia(song, id);
            }
        });

        song.findViewById(R.id.song_play).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // A long press on play stops and drops the player outright, whereas a click
                // toggles pause.
                if (mMediaPlayer!=null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer=null;
                    if (mCurrentMedia!=null)
                        ((ImageButton)mCurrentMedia.findViewById(R.id.song_play)).setImageResource(R.drawable.ic_action_play);
                    mCurrentMedia=null;
                }
                return true;
            }
        });

        song.findViewById(R.id.song_doc_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SongData sd=((SongData)song.getTag());
                // The PDF is rendered the first time it is shown. After that, toggling only
                // changes visibility and the icon.
                if (sd.getDocVisible()) {
                    // Song was visible so let's collapse hide it.
                    song.findViewById(R.id.song_document_pdf).setVisibility(View.GONE);
                    ((ImageButton)v).setImageResource(R.drawable.ic_action_doc_show);
                    sd.setDocVisible(false);
                } else {
                    // Song was hidden so let's display it.
                    song.findViewById(R.id.song_document_pdf).setVisibility(View.VISIBLE);
                    ((ImageButton)v).setImageResource(R.drawable.ic_action_doc_hide);
                    sd.setDocVisible(true);

                    songRenderPDF(song);
                }
            }
        });

        song.findViewById(R.id.song_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogGetConfirmation dlg=new DialogGetConfirmation(
                        mViewMode==R.id.view_sets ? getString(R.string.confirm_song_remove_set_title) : getString(R.string.confirm_song_delete_title),
                        mViewMode==R.id.view_sets ? getString(R.string.confirm_song_remove_set) : getString(R.string.confirm_song_delete),
                        getString(android.R.string.yes),
                        getString(android.R.string.no),
                        new DialogGetConfirmation.DialogGetConfirmationListener() {
                            @Override
                            public void onOK() {
                                removeSong(song);
                            }

                            @Override
                            public void onCancel() {}
                        });
                dlg.show(getActivity().getFragmentManager(), "RemoveSong");
            }
        });

        song.findViewById(R.id.song_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.deactivateTuner();

                final SongData sd = (SongData) song.getTag();
                TextView songTitleTextView = (TextView) song.findViewById(R.id.song_title);
                ImageButton songPlayImageButton = (ImageButton) song.findViewById(R.id.song_play);
                songTitleTextView.getText().toString();
                Long.parseLong(songPlayImageButton.getTag().toString());
                final ViewGroup songView=song;

                // Use the song data to make sure we're getting the real data
                final String oldTitle = sd.getTitle();
                final long oldMediaId = sd.getMediaId();
                final String oldDocName = sd.getDocName();

                Log.d(TAG, oldTitle+":"+oldMediaId+":"+oldDocName);

                DialogEditSong dlg = new DialogEditSong(mActivity,
                        "Edit Song...",
                        getString(R.string.dlg_edit_song_prompt), "new song title", getString(android.R.string.ok), getString(android.R.string.cancel), oldTitle, oldMediaId, oldDocName,
                        new DialogEditSong.DialogEditSongListener() {
                            @Override
                            public void onOK(String name, String oldTitle, long id, String doc) {
                                String newDoc=doc;

                                boolean renamed;

                                // An empty doc name, or an unchanged one, keeps the current
                                // render.
                                if (doc.isEmpty() || doc.equals(sd.getDocName())) {
                                    // Ignore, we already have this doc loaded
                                } else {
                                    Log.d(TAG, "Showing new or changed document:"+doc);
                                    sd.setDocName(doc);
                                    sd.setDocVisible(true);
                                    sd.mPDFRender=null;
                                    songRenderPDF(songView);
                                }

                                // Save the document name in song props
                                sd.setDocName(newDoc);

                                // Apply the changes to the UI
                                if (!name.equals(sd.getTitle())) {

                                    // Update the song title in data store as well as any set references to it
                                    sd.setTitle(name);

                                    Log.d(TAG, "Renaming song");
                                    new Storage(mActivity);
                                    Storage.renameStoredSong(name, oldTitle);
                                    // In sets view the set is then saved under its selected name.
                                    if (mViewMode == R.id.view_sets) {
                                        saveSet(getSelectedSetName());
                                    }
                                    renamed = true;
                                } else
                                    renamed=false;

                                sd.setMediaId((int)id);
                                updateSongUI(songView);

                                // This rewrites title, media id and doc in the SongData and in the
                                // visible title and play button, and releases any playing media.
                                setSongData(songView, name, (int)id, doc);

                                // Save the song
                                Log.d(TAG, "Saving Song:"+sd.buildSongDef());
                                saveSong(songView);

                                // Reload the songs and highlight the right one when the song was renamed
                                if (renamed) {
                                    clearSongs();

                                    if (mViewMode == R.id.view_sets)
                                        loadSet(getSelectedSetName());
                                    else
                                        loadSongs();

                                    // Activate the song on its first preset
                                    songActivate(name, 0);
                                }
                            }
                        });
                dlg.show(getActivity().getFragmentManager(), "GetString");
            }
        });

        song.findViewById(R.id.song_preset_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.deactivateTuner();

                if (amp==null || !amp.isReady()) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Preset list is not available with no amp connected.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }

                DialogGetChoice dlg = new DialogGetChoice("Add New Preset to Song...", "Select the preset to assign to this song",
                        getString(android.R.string.ok), getString(android.R.string.cancel),
                        Util.stringsToArray(amp.mPresets.names()), new ArrayList<String>(), null,
                        new DialogGetChoice.DialogGetChoiceListener() {
                            @Override
                            public void onSelected(String choice) {
                            }

                            @Override
                            public void onOK(String choice) {
                                ((SongData)song.getTag()).addPreset(choice);
                                addPreset(song, choice);
                                saveSong(song);

                                // The QAP slots are reset from the snapshot and then refilled from
                                // this song, so the changed preset list reaches the slots at once.
                                if (mUseQAP) {
                                    restoreQAP();
                                    setQAP(song);
                                }
                            }

                            @Override
                            public ArrayList<String> onFilterChanged(String filter, ArrayList<String> models) {
                                return models;
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                dlg.show(getActivity().getFragmentManager(), "AddPreset");
            }
        });

        song.findViewById(R.id.song_preset_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.deactivateTuner();

                DialogGetConfirmation dlg = new DialogGetConfirmation("Remove Preset...", "You are about to remove the selected preset from the song. Is it OK to continue?",
                        getString(android.R.string.ok), getString(android.R.string.cancel), new DialogGetConfirmation.DialogGetConfirmationListener() {
                    @Override
                    public void onOK() {
                        removePreset(song);

                        song.invalidate();

                        saveSong(song);

                        // The same reset and refill as after adding a preset, so the slots follow
                        // the shortened list.
                        if (mUseQAP) {
                            restoreQAP();
                            setQAP(song);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dlg.show(getActivity().getFragmentManager(), "RemovePreset");
            }
        });

        song.findViewById(R.id.song_preset_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.deactivateTuner();

                if (amp==null || !amp.isReady()) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Preset list is not available with no amp connected.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }

                RadioGroup rg=(RadioGroup)song.findViewById(R.id.song_preset_group);

                final RadioButton preset=(RadioButton)rg.findViewById(rg.getCheckedRadioButtonId());

                if (preset==null)
                    return;

                ArrayList<String> selections=new ArrayList<String>();
                selections.add((String)preset.getText());
                DialogGetChoice dlg = new DialogGetChoice("Edit Song Preset...", "Select the new Preset to assign to this song.",
                        getString(android.R.string.ok), getString(android.R.string.cancel),
                        Util.stringsToArray(amp.mPresets.names()), selections, null,
                        new DialogGetChoice.DialogGetChoiceListener() {
                            @Override
                            public void onSelected(String choice) {
                            }

                            @Override
                            public void onOK(String choice) {
                                ((SongData)song.getTag()).setPreset((Integer)preset.getTag(), choice);
                                preset.setText(choice);
                                saveSong(song);

                                // The same reset and refill, so the replaced preset reaches its
                                // QAP slot.
                                if (mUseQAP) {
                                    restoreQAP();
                                    setQAP(song);
                                }
                            }

                            @Override
                            public ArrayList<String> onFilterChanged(String filter, ArrayList<String> models) {
                                return models;
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                dlg.show(getActivity().getFragmentManager(), "EditPreset");
            }
        });

        return song;
    }

    // songPlayMedia handles behavior when a song play button is clicked (play/pause/etc).
    private void songPlayMedia(View song, long id) {
        ImageButton imb=(ImageButton) song.findViewById(R.id.song_play);

        // If there is currently a media object and it's different that the one we're requesting, release it.
        if (mMediaPlayer!=null) {
            // The same song with a real id toggles pause and resume. Any other case, including id
            // -1 for any view, releases the existing player and resets the play icon of the song
            // that owned it.
            if (song.equals(mCurrentMedia) && id!=-1) {
                // Pause or unpause the current media
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    imb.setImageResource(R.drawable.ic_action_play);
                } else {
                    mMediaPlayer.start();
                    imb.setImageResource(R.drawable.ic_action_pause);
                }
            } else {
                // Release the MediaPlayer so we can start a new one
                mMediaPlayer.release();
                mMediaPlayer=null;
                if (mCurrentMedia!=null) {
                    ImageButton currentMedia = (ImageButton) mCurrentMedia.findViewById(R.id.song_play);
                    currentMedia.setImageResource(R.drawable.ic_action_play);
                }
            }
        }

        // If there's no media player then use this view to create a new one.
        if (mMediaPlayer==null && id!=-1) {
            // Play the media
            Uri mediaUri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            mMediaPlayer=new MediaPlayer();

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clear the play button when done
                    ImageButton btn = (ImageButton) mCurrentMedia.findViewById(R.id.song_play);
                    btn.setImageResource(R.drawable.ic_action_play);
                }
            });

            // The outer catch covers setDataSource and the inner one covers prepare. Both release
            // the player and leave it null, and mCurrentMedia changes only when playback starts.
            try {
                mMediaPlayer.setDataSource(song.getContext(), mediaUri);

                try {
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    imb.setImageResource(R.drawable.ic_action_pause);
                    mCurrentMedia=song;
                } catch (IOException e) {
                    mMediaPlayer.release();
                    mMediaPlayer=null;

                    Util.Toaster(getActivity(), "Couldn't play track!");
                    e.printStackTrace();
                }
            } catch (IOException e) {
                mMediaPlayer.release();
                mMediaPlayer=null;

                Util.Toaster(getActivity(), "Couldn't locate track! It may have been removed.");
                e.printStackTrace();
            }
        }
    }

    // isSongPlaying checks to see if the song is playing specific media. It currently always returns false.
    private boolean isSongPlaying(View song, long id) {
        return false;
    }

    // songDeactivate shuts off the current active song and highlighted preset.
    private void songDeactivate(View song) {
        SongData sd=(SongData)song.getTag();

        // Only the current song clears its checked preset, the current markers and the QAP. Any
        // song passed here has its document hidden.
        if (song==mCurrentSong) {
            RadioGroup rg=((RadioGroup)mCurrentSong.findViewById(R.id.song_preset_group));
            if (rg!=null)
                rg.clearCheck();
            mCurrentSong=null;
            mCurrentPreset=null;

            // Restore the QAP if we're using it
            if (mUseQAP)
                restoreQAP();
        }

        song.findViewById(R.id.song_document_pdf).setVisibility(View.GONE);
        ((ImageButton)song.findViewById(R.id.song_doc_view)).setImageResource(R.drawable.ic_action_doc_show);

        updateSongUI(song);
    }

    // songActivate selects the preset at index after matching the song based on name.
    // We "activate" the song by copying portions of it into QAP if QAP is enabled.
    // This is the cover for songActivate(View song, int index) that is intended for match on text
    // vs a UI object. Internally we might find more than one match on name.
    private void songActivate(String name, int index) {
        ViewGroup songrp=(ViewGroup)mRootView.findViewById(R.id.set_songs_group);
        SongData sd;

        // Every song whose title matches case-insensitively is activated in turn. Each activation
        // shuts off the one before, so with duplicate titles the last match ends up current.
        for (int i=0; i<songrp.getChildCount(); i++) {
            sd=(SongData)songrp.getChildAt(i).getTag();
            if (sd.getTitle().equalsIgnoreCase(name))
                songActivate(songrp.getChildAt(i), index);
        }
    }

    // songActivate scrolls the UI to show this song and select the appropriate preset.
    // We "activate" the song by copying portions of it into QAP if QAP is enabled.
    // This is the method that implements the actual work on choosing a song. It is called
    // for a cover method that takes the name instead of the UI object.
    private void songActivate(View song, int index) {
        // getChildAt returns null when the song has fewer presets than index. selectSongPreset
        // ignores a null preset, so a song with no presets still becomes current.
        final RadioButton preset = ((RadioButton)((RadioGroup)song.findViewById(R.id.song_preset_group)).getChildAt(index));
        SongData sd = (SongData) song.getTag();

        // If we're prepping to switch to some other song then shut this one off.
        if (!song.equals(mCurrentSong) && mCurrentSong != null) {
            songDeactivate(mCurrentSong);
        }

        // If we're picking this song then we're deactivating then exit.
        if (song.equals(mCurrentSong)) {
            songDeactivate(song);
            return;
        }

        // If the doc is enabled then show it.
        Prefs prefs = new Prefs(mActivity);
        // The document opens on activation only when the show-document preference is on and the
        // song has a document.
        if (prefs.getPref(getString(R.string.pref_document_show_key), false) && !sd.getDocName().isEmpty()) {
            song.findViewById(R.id.song_document_pdf).setVisibility(View.VISIBLE);
            ((ImageButton)song.findViewById(R.id.song_doc_view)).setImageResource(R.drawable.ic_action_doc_hide);

            sd.setDocVisible(true);
            songRenderPDF((ViewGroup)song);
        }

        // With no amp ready, the song still becomes current and its document may show, but no
        // preset is sent.
        if (amp.isReady()) {
            if (mUseQAP) {
                Log.i(TAG, "Using QAP");

                // If we are still on the same song then don't bother setting up the QAP
                if (!song.equals(mCurrentSong)) {
                    setQAP(song);
                }
            }

            selectSongPreset(preset);

            song.setFocusable(true);
            song.requestFocus();
        }

        // Update the UI to show the new current song.
        mCurrentSong = song;
        song.findViewById(R.id.song_document_pdf).setVisibility(sd.getDocVisible() ? View.VISIBLE : View.GONE);
        updateSongUI(song);

        TextView text = (TextView)song.findViewById(R.id.song_title);
        if (text != null) {
            text.setSelected(true);
        }
    }

    // selectSongPreset turns on the preset at preset and adjusts QAP selection if necessary when one
    // of the QAP presets was selected.
    private void selectSongPreset(RadioButton preset) {
        if (preset!=null && amp.isReady()) {
            preset.setChecked(true);

            int i;
            if (mUseQAP) {
                Log.i(TAG, "Using QAP, adding offset");
                i=((Integer)preset.getTag()).intValue();
                // In QAP mode the preset's tag is its position in the song, offset by mQAPBase.
                // With a base of 5, the second preset (tag 1) selects slot 6, which setQAP filled
                // with that preset.
                amp.selectPreset(i+mQAPBase);
            } else {
                // NORMAL MODE
                i=amp.mPresets.find(preset.getText().toString());
                if (i!=-1)
                    amp.selectPreset(amp.mPresets.get(i).getSlot());
            }

            mCurrentPreset=preset;
        }
    }

    // removeSong takes a view at v and removes it from the songs view and the data set.
    private void removeSong(View v) {
        if (v.equals(mCurrentSong))
            songDeactivate(v);

        String name=(String)((TextView)v.findViewById(R.id.song_title)).getText();
        ViewGroup vg=(ViewGroup)v.getParent();
        vg.removeView(v);

        if (mViewMode==R.id.view_sets)
            saveSet(getSelectedSetName());
        else
            Storage.deleteStoredSong(name);
    }

    // nextPreset advances the currently selected preset.
    private void nextPreset(View v) {
        RadioGroup rg=(RadioGroup)v.findViewById(R.id.song_preset_group);
        int check=rg.getCheckedRadioButtonId();
        int numChildren=rg.getChildCount();

        // Go to the next preset if there are items, wrapping around at the end.
        if (numChildren>0) {
            Log.d(TAG, "Switching to next preset: " + check + " of " + numChildren);
            check++;
            if (check>=numChildren)
                check=0;
            // Each button's id equals its position when it was added by addPreset, so the checked
            // id serves as an index. With nothing checked the id is -1, so next goes to position
            // 0.
            selectSongPreset((RadioButton)rg.findViewById(check));
        }
    }

    // previousPreset moves the currently selected preset back.
    private void previousPreset(View v) {
        RadioGroup rg=(RadioGroup)v.findViewById(R.id.song_preset_group);
        int check=rg.getCheckedRadioButtonId();
        int numChildren=rg.getChildCount();

        // Go to the previous preset if there are items, wrapping around to the last one.
        if (numChildren>0) {
            Log.d(TAG, "Switching to previous preset: " + check + " of " + numChildren);
            // With nothing checked, -1 becomes -2 and wraps to the last preset.
            check--;
            if (check<0)
                check=numChildren-1;
            selectSongPreset((RadioButton)rg.findViewById(check));
        }
    }

    // addPreset creates a single view for a song preset and adds it to the correct song view specified by
    // param song.
    private void addPreset(View song, String name) {
        RadioGroup rg=(RadioGroup)song.findViewById(R.id.song_preset_group);
        int id=rg.getChildCount();
        RadioButton rb=(RadioButton)(m_inflater.inflate(R.layout.song_preset,null));
        rb.setText(name);
        rg.addView(rb);
        rb.setTag(id);
        // Tag and id are both the child count before insertion, which is the new button's
        // position. nextPreset, previousPreset and the QAP offset rely on this.
        rb.setId(id);

        rb.setOnDragListener(new PresetsDragListener());

        rb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!amp.isReady())
                    return;

                final RadioButton preset=(RadioButton)v;

                // If not the currently active then we need to handle the event one way
                if (preset!=mCurrentPreset) {
                    selectSongPreset(preset);
                } else {
                    // Only do this if we haven't locked the UI.
                    if (mLocked)
                        return;

                    int pos=amp.mPresets.find(preset.getText().toString());
                    if (pos==-1) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Preset was not found.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        return;
                    }

                    // Clicking on the active preset again allows editing it.
                    final int slot=amp.mPresets.get(pos).getSlot();

                    final Preset p = amp.mPreset;
                    final String oldName = p.getName();
                    DialogEditPreset dlg = new DialogEditPreset("Edit Preset...", p,
                            getString(R.string.btn_save_text), getString(R.string.btn_cancel_text),
                            new DialogEditPreset.DialogEditPresetListener() {
                                @Override
                                public void onOK(Preset suggested, int mode) {
                                    // onOK and onCancel save with bit 0 of mode set, and onUpdate
                                    // saves with it cleared. On OK the saved preset replaces the
                                    // list entry found under the old name and a copy becomes
                                    // amp.mPreset.
                                    amp.savePresetAsync(suggested.getSlot(), suggested, mode | 1);
                                    amp.mPresets.set(amp.mPresets.find(oldName), suggested);
                                    amp.mPreset=new Preset(suggested);

                                    // A changed name is rewritten in every stored song definition,
                                    // so songs still find the preset by name.
                                    if (!oldName.equals(suggested.getName())) {
                                        renamePreset(getActivity(), oldName, suggested.getName());
                                    }

                                    // The slot read at click time is selected again after saving.
                                    amp.selectPreset(slot);
                                }

                                @Override
                                public void onUpdate(Preset suggested, int mode) {
                                    amp.savePresetAsync(slot, suggested, mode & ~1);
                                }

                                @Override
                                public void onCancel(Preset suggested, int mode) {
                                    amp.savePresetAsync(slot, suggested, mode | 1);
                                    amp.selectPreset(slot);
                                }
                            });
                    dlg.show(getActivity().getFragmentManager(), "EditPreset");
                }
            }
        });

        rb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mActivity.deactivateTuner();

                if (!mLocked) {
                    ClipData data = ClipData.newPlainText("performance_preset", "");
                    View.DragShadowBuilder builder = new View.DragShadowBuilder(v);
                    v.startDrag(data, builder, v, 0);
                }
                return false;
            }
        });

        updateSongUI(song);
    }

    // removePreset removes the currently selected preset from song view "song".
    private void removePreset(ViewGroup song) {
        RadioGroup rg=(RadioGroup)song.findViewById(R.id.song_preset_group);
        for (int i=0; i<rg.getChildCount(); i++) {
            RadioButton rb=(RadioButton)rg.getChildAt(i);
            if (rb.isChecked()) {
                rg.clearCheck();
                // SongData preset i is removed at the same position as the button. The rest are
                // renumbered to their positions, as addPreset numbers them. The first remaining
                // preset is then checked, or none if the song is now empty.
                rg.removeView(rb);
                ((SongData)song.getTag()).delPreset(i);
                for (int j=0; j<rg.getChildCount(); j++) {
                    rg.getChildAt(j).setTag(j);
                    rg.getChildAt(j).setId(j);
                }
                if (rg.getChildCount()>0)
                    ((RadioButton)rg.getChildAt(0)).setChecked(true);
                updateSongUI(song);
                break;
            }
        }
    }

    public static void renameSong(Activity context, String name, String newname) {
    }

    // renamePreset scans through the song prefs and renames all references to a preset to have the newName
    // instead of the older name.
    public static void renamePreset(Activity context, String name, String newname) {
        String key;
        String def;

        Prefs prefs=new Prefs(context);
        String pattern=Util.getSongKey(".*", ".*");
        String oldEntry;

        final int MAX_PREF_ENTRIES=10000;     // The maximum number of prefs entries this code will search through
        int i=0;
        // The scan stops at the first empty key from enumPrefs, or after 10000 keys. Every matched
        // key is written back even when nothing was replaced.
        while ((i<MAX_PREF_ENTRIES) && (key=prefs.enumPrefs(pattern, i)).length()>0) {
            def=prefs.getPref(key, "");

            // Replace the literal "preset:<name>;" entries
            oldEntry="preset:"+name+";";
            // Only the exact, case-sensitive text "preset:<name>;" is replaced. Renaming Lead to
            // Crunch turns "preset:Lead;" into "preset:Crunch;" but leaves "preset:lead;" and
            // "preset:Leader;" alone.
            def=def.replace(oldEntry, "preset:"+newname+";");
            prefs.setPref(key, def);

            i++;
        }
    }

    // songIn determines which song this preset view is contained within and returns it.
    private View songIn(View v) {
        // Walks up the parents to the view with id song_layout_scrap, and returns null if no
        // ancestor has that id.
        while ((v=(View)v.getParent())!=null && v.getId()!=R.id.song_layout_scrap)
            ;

        return v;
    }

    // onReady is called when the amp is ready to go.
    public void onReady(Preset p) {
        if (p!=null && amp.isReady()) {     // With no amp there's no preset to display
            amp.mPresets.sort(PresetList.SortBy.NAME);      // Sort the preset list by name

            // The QAP snapshot is taken here, when the amp reports ready and before any song
            // writes into the slots.
            if (mUseQAP)
                saveQAP();      // Save the current QAP state before modifying it

            onPresetChange(p);
        }
    }

    // onPresetChange refreshes the current preset display.
    @Override
    public void onPresetChange(Preset p) {
        updateEffectsUI(p);

        // The changed flag is cleared once the display reflects the preset.
        p.changed=false;
    }

    // onPresetUpdate is called when an outside class makes a modification to the preset.
    public void onPresetUpdate(Preset preset, int type, int param) {
        Log.d(TAG, "Preset updated:");
    }

    // updateSongUI updates all controls on a song to be active or inactive. This option visually
    // highlights the current song control(s) and makes the others inactive.
    private void updateSongUI(View songView) {
        // Only the view equal to mCurrentSong gets enabled controls. Every other song shows just
        // its title at alpha 0.65, with its controls and presets hidden. Callers set or clear
        // mCurrentSong before calling this.
        boolean enabled=songView.equals(mCurrentSong);
        RadioGroup rg=(RadioGroup)songView.findViewById(R.id.song_preset_group);

        SongData sd=(SongData)songView.getTag();
        boolean media=sd.getMediaId()!=-1 ? true : false;
        boolean doc=sd.getDocName().equalsIgnoreCase("") ? false : true;
        boolean docvis=sd.getDocVisible();

        Log.d(TAG, "Updating song UI");
        View v;
        // Make song title visible and highlight if active
        v=songView.findViewById(R.id.song_title);
        TextView sg=(TextView)v;
        if (sg!=null) {
            ((TextView)v).setText(sd.getTitle());
            songView.findViewById(R.id.song_title).setVisibility(View.VISIBLE);
            songView.findViewById(R.id.song_title).setAlpha(enabled ? 1.0f : 0.65f);
            ((TextView)songView.findViewById(R.id.song_title)).setTextColor(getResources().getColor(enabled ? R.color.ui_cyan2_grad_start : R.color.app_text_color));
        } else
            Log.e(TAG, "No title in updateSongUI");

        // Doc viewer only enabled when mSDK_21 is set
        songView.findViewById(R.id.song_doc_view).setEnabled(enabled && mSDK_21);
        songView.findViewById(R.id.song_play).setEnabled(enabled);
        songView.findViewById(R.id.song_delete).setEnabled(!mLocked && enabled);
        songView.findViewById(R.id.song_edit).setEnabled(!mLocked && enabled);
        // Adding is enabled only below SONG_MAX_PRESETS buttons, which keeps a song at three
        // presets at most. The QAP code copies exactly that many.
        songView.findViewById(R.id.song_preset_add).setEnabled(rg.getChildCount()<SONG_MAX_PRESETS && enabled && !mLocked);
        songView.findViewById(R.id.song_preset_delete).setEnabled(rg.getChildCount()>0 && enabled && !mLocked);
        songView.findViewById(R.id.song_preset_edit).setEnabled(rg.getChildCount()>0 && enabled && !mLocked);

        // Set graphical visible state
        songView.findViewById(R.id.song_doc_view).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_play).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_delete).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_edit).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_preset_label).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_preset_add).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_preset_edit).setAlpha(enabled ? 1.0f : 0.25f);
        songView.findViewById(R.id.song_preset_delete).setAlpha(enabled ? 1.0f : 0.25f);

        // Set logical visible state (only show when active and available)
        songView.findViewById(R.id.song_doc_view).setVisibility(enabled && doc && mSDK_21 ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_play).setVisibility(enabled && media ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_delete).setVisibility(enabled && !mLocked ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_edit).setVisibility(enabled & !mLocked ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_preset_label).setVisibility(enabled & !mLocked ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_preset_add).setVisibility(enabled & !mLocked ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_preset_edit).setVisibility(enabled & !mLocked ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_preset_delete).setVisibility(enabled & !mLocked ? View.VISIBLE : View.GONE);
        songView.findViewById(R.id.song_document_pdf).setVisibility(enabled && doc && docvis ? View.VISIBLE : View.GONE);

        rg.setVisibility(enabled ? View.VISIBLE : View.GONE);
        for (int i=0; i<rg.getChildCount(); i++)
            ((RadioButton)rg.getChildAt(i)).setEnabled(enabled);
    }

    // updateEffectsUI visually update the effects status buttons.
    private void updateEffectsUI(Preset p) {
        Button b;

        // Button i reflects effect i of the preset, in this order.
        int status_fx[]={R.id.performance_stomp, R.id.performance_mod, R.id.performance_delay, R.id.performance_reverb};

        for (int i=0; i<status_fx.length; i++) {
            b=(Button)mRootView.findViewById(status_fx[i]);
            b.setEnabled(p.mEffects[i].getEnabled());
            // Make the button disabled if the corresponding effect is not on the preset
            if (p!=null) {
                b.setTextColor(p.mEffects[i].getEnabled() ? Color.WHITE : Color.GRAY);
                b.setAlpha(p.mEffects[i].getEnabled() ? 1.0f : 0.5f);
                b.setActivated(p.mEffects[i].getActive() && p.mEffects[i].getEnabled());
            } else {
                b.setTextColor(Color.GRAY);
                b.setActivated(false);
            }
        }
    }

    // setQAP is NONDESTRUCTIVE meaning it looks at each slot in QAP and checks to see if a named preset exists
    // and only then updates it. It starts at the QAP base slot and works up
    // from there to set the next two slots. Pass in the view for the song and the presets associated with
    // that song will be parsed through.
    public void setQAP(View song) {
        int qap;
        int slot;
        RadioButton preset;

        RadioGroup rg=(RadioGroup)song.findViewById(R.id.song_preset_group);

        // Song preset i goes to slot mQAPBase+i, so a base of 5 fills slots 5, 6 and 7. A missing
        // button, or a name not in the amp list, leaves that slot as it was.
        for (int i=0; i<SONG_MAX_PRESETS; i++) {
            qap=mQAPBase+i;

            preset=((RadioButton)rg.getChildAt(i));

            if (preset!=null) {
                String name=preset.getText().toString();
                int id=amp.mPresets.find(name);
                if (id!=-1 && amp.mPresets.get(id).getSlot()!=qap) {
                    slot=amp.mPresets.get(id).getSlot();
                    setOneQAP(qap, slot);
                }
            }
        }
    }

    // setOneQAP copies a single preset into a QAP slot and gets it ready for use.
    public void setOneQAP(int qap, int slot){
        Log.d(TAG, "Copying preset to QAP");

        // The preset is read from its own slot and written into the QAP slot synchronously, so the
        // copy is in place before selectSongPreset picks that slot.
        Preset preset=amp.loadPresetSync(slot, Preset.GSP_ALL);
        amp.savePresetSync(qap, preset, Preset.GSP_ALL);
    }

    // saveQAP saves the prior preset mapping so that it can be kept saved even as presets are modified
    // and QAP temporarily set for song preset settings.
    public void saveQAP() {
        Storage storage=new Storage(mActivity);
        Preset preset;

        for (int i=0; i<SONG_MAX_PRESETS; i++) {
            // The three QAP slots are snapshotted to QAP0.xml, QAP1.xml and QAP2.xml under
            // "presets". restoreQAP reads exactly these files back, so this must run before any
            // setQAP overwrites the slots.
            preset=amp.loadPresetSync(mQAPBase+i, Preset.GSP_ALL);
            storage.exportPreset(preset, Preset.GSP_ALL, "presets", "QAP"+i+".xml");
            Log.d(TAG, "Saved:"+preset.getName()+":"+preset.getSlot());
        }
    }

    // restoreQAP restores the QAP slots back to what they were before editing this view.
    public void restoreQAP() {
        Storage storage=new Storage(mActivity);
        ImportedPreset preset;
        int qap;

        for (int i=0; i<SONG_MAX_PRESETS; i++) {
            qap=mQAPBase+i;
            preset=storage.importPreset("presets", "QAP"+i+".xml");
            // The imported preset is forced back to its QAP slot number before it is written.
            preset.setSlot(qap);        // Put the preset back into its QAP slot
            Log.d(TAG, "Restoring:"+preset.getName()+":"+preset.getSlot());
            amp.savePresetSync(qap, preset, Preset.GSP_ALL);
            // The writes are paced 150 ms apart. With three slots, restoreQAP blocks the calling
            // thread for about 450 ms.
            try {
                Thread.sleep(150);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // fixupPerformanceData updates the Performance stored data from version 1 to version 2.
    // It fixes up all the set, song, and preset info to account for the new format and returns
    // true on success.
    private boolean fixupPerformanceData() {
        Prefs prefs=new Prefs(getActivity());

        ArrayList<String> sets=new ArrayList<>();

        // Check for update to version 2 of the performance data format
        String temp=prefs.getPref("performanceDataVersion", "1");
        // A missing version key reads as "1", so the migration also runs on a fresh install, where
        // it finds no sets. The version is then set to "2", so it runs only once.
        if (temp.equals("1")) {
            Log.d(TAG, "Updating PerformanceData to version 2");

            // Get list of all sets in the sets field
            temp=prefs.getPref("sets", "");
            // Version 1 keeps set names in "sets" separated by ';' and each set's song titles
            // separated by '|'. Each song definition is keyed by set and title.
            StringTokenizer tok=new StringTokenizer(temp, ";");
            while (tok.hasMoreTokens()) {
                temp=tok.nextToken();
                Log.d(TAG, "Found set:" + temp);
                sets.add(temp);
            }

            // Fixup each set's reference from song titles to song definitions
            String tempset;
            ArrayList<String> songs;
            String songtitle;
            String songdef;
            for (int j=0; j<sets.size(); j++) {
                tempset=sets.get(j);
                temp=prefs.getPref(Util.getSetKey(tempset), "");
                songs=new ArrayList<String>();

                Log.d(TAG, "Updating set:"+tempset+"/"+temp);
                tok=new StringTokenizer(temp, "|");

                while (tok.hasMoreTokens()) {
                    songtitle=tok.nextToken();
                    songdef=prefs.getPref(Util.getSongKey(tempset, songtitle), "");
                    Log.d(TAG, "Updating Song:"+songtitle+"/"+songdef);
                    // Songs with no stored definition are dropped from the migrated set. The rest
                    // are stored as standalone songs and listed by title.
                    if (!songdef.isEmpty()) {
                        SongData song=new SongData(null);
                        song.parseSongDef(songdef);
                        songs.add(song.getTitle());
                        Storage.storeSong(null, song, false);
                    }
                }

                // Save the modified song list
                Storage.storeSet(null, tempset, songs);
            }

            // Update performance version #
            prefs.setPref("performanceDataVersion", "2");
        }

        return true;
    }

    /**
     * Reorders song views within the list in sets view and saves the new set order on drop.
     */
    private class SongsDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View dest, DragEvent event) {
            View vi = (View) event.getLocalState();
            // The clip label names the drag source. The song long-click sets "performance_song"
            // and the preset long-click sets "performance_preset", so song drags and preset drags
            // never reorder each other's lists.
            String name=event.getClipDescription() == null ? "" : event.getClipDescription().getLabel().toString();
            boolean ok=name.equals("performance_song") ? true : false;

            Log.i(TAG, "Dragging:"+name);
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    mActivity.deactivateTuner(); // Makes sure the tuner isn't visible

                    // Returning false from ACTION_DRAG_STARTED tells Android this view wants no
                    // further events for this drag. Drags with another label, or any drag while
                    // locked, stop here.
                    if (!ok || mLocked) {
                        Log.i(TAG, "Declining drag of " + name);
                        return false;
                    }
                    vi.setAlpha(0.5f);
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    if (dest.getParent().equals(vi.getParent()))
                        dest.setAlpha(1.0f);
                    return ok;

                case DragEvent.ACTION_DRAG_ENTERED:
                    if (dest.getParent().equals(vi.getParent()))
                        dest.setAlpha(0.5f);
                    return ok;

                case DragEvent.ACTION_DRAG_EXITED:
                    vi.setAlpha(1.0f);
                    dest.setAlpha(1.0f);
                    return ok;

                case DragEvent.ACTION_DRAG_LOCATION:
                    Log.i(TAG, "In song drag listener");
                    return ok;

                case DragEvent.ACTION_DROP:
                    Log.i(TAG, "In song drag listener");

                    // Get the ViewSong object and rearrange it in the dragged over position
                    ViewGroup songGroup = (ViewGroup) vi.getParent();
                    vi.setAlpha(1.0f);
                    dest.setAlpha(1.0f);

                    int dstIndex = songGroup.indexOfChild(dest);
                    int curIndex = songGroup.indexOfChild(vi);
                    songGroup.removeView(vi);

                    // The target index is read before vi is removed, so a song dragged down lands
                    // after the target and one dragged up lands before it. In A B C D, dropping A
                    // on C gives B C A D, and dropping D on B gives A D B C.
                    songGroup.addView(vi, dstIndex);

                    // Save the new song set after re-ordering
                    saveSet(getSelectedSetName());
                    break;

                default:
                    return ok;
            }
            return true;
        }
    }

    /**
     * Reorders preset buttons within one song and saves that song on drop.
     */
    private class PresetsDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View dest, DragEvent event) {
            View vi = (View) event.getLocalState();
            String name=event.getClipDescription() == null ? "" : event.getClipDescription().getLabel().toString();
            boolean ok=name.equals("performance_preset") ? true : false;

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if (!ok)
                        return false;
                    if (mLocked)
                        return ok;
                    // Only a preset in the same group is dimmed, and drops onto another song's
                    // presets are ignored at ACTION_DROP.
                    if (dest.getParent().equals(vi.getParent())) {
                        vi.setAlpha(0.5f);
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    if (name.equals("performance_preset")) {
                        if (dest.getParent().equals(vi.getParent())) {
                            dest.setAlpha(1.0f);
                        }
                    }
                    return ok;

                case DragEvent.ACTION_DRAG_ENTERED:
                    if (dest.getParent().equals(vi.getParent()))
                        dest.setAlpha(0.5f);
                    return ok;

                case DragEvent.ACTION_DRAG_EXITED:
                    if (dest.getParent().equals(vi.getParent()))
                        dest.setAlpha(1.0f);
                    return ok;

                case DragEvent.ACTION_DROP:
                    Log.i(TAG, "In preset drag listener");

                    // Re-order the presets
                    if (dest.getParent().equals(vi.getParent())) {
                        ViewGroup rg = (ViewGroup) vi.getParent();
                        // This reads the SongData of mCurrentSong, so the dragged presets are
                        // taken to belong to the active song.
                        SongData sd = (SongData) mCurrentSong.getTag();

                        int dstIndex = rg.indexOfChild(dest);
                        int curIndex = rg.indexOfChild(vi);
                        RadioButton checked = rg.findViewById(((RadioGroup) rg).getCheckedRadioButtonId());
                        ((RadioGroup) rg).clearCheck();
                        rg.removeView(vi);
                        rg.addView(vi, dstIndex);

                        // After the move, every button's tag and id are renumbered to its new
                        // position and SongData preset i takes that button's text. Tag, id,
                        // SongData order and display order then agree again before the song is saved.
                        for (int i = 0; i < rg.getChildCount(); i++) {
                            rg.getChildAt(i).setTag(i);
                            rg.getChildAt(i).setId(i);
                            sd.setPreset(i, ((RadioButton)rg.getChildAt(i)).getText().toString()); // Update the index and name of every preset
                        }
                        if (checked != null)
                            checked.setChecked(true);

                        // Restore the normal look of both views
                        vi.setAlpha(1.0f);
                        dest.setAlpha(1.0f);

                        // songIn climbs from the button to its enclosing song view, so the
                        // reordered list is saved to that song.
                        saveSong(songIn(vi));

                        // The same reset and refill as after adding a preset, so the slots follow
                        // the new order.
                        if (mUseQAP) {
                            restoreQAP();
                            setQAP(songIn(vi));
                        }
                    }
                    break;

                default:
                    return ok;
            }
            return true;
        }
    }
}
