/*
 * Exercises Storage under Robolectric after the app is started through AmpRig: preset files are
 * exported and imported, pedal setups are saved through the EditPedal dialog, and sets and songs
 * are stored, renamed, deleted, migrated from the version-1 preference layout and restored from a
 * backup document. Static Storage calls and the Storage instance built before each test are mixed
 * freely, so the assertions depend on both reaching the same stored data.
 */
package com.valririx.remuda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private MainActivity activity;
    private Storage storage;

    @Before
    public void startApp() {
        // Runs before every test, so each test gets a freshly started activity and its own Storage
        // instance.
        activity = AmpRig.start();
        storage = new Storage(activity);
    }

    /**
     * The stored definition of such a song reads media -1, an empty mediaName and doc, and one
     * preset, as the definition strings asserted below show.
     */
    private static void storeSong(String title, String preset) {
        SongData song = new SongData(null, title, -1, "", "", false);
        song.addPreset(preset);
        Storage.storeSong(null, song, false);
    }

    @Test
    public void presetExportsAndImportsEverySection() {
        Preset p = new Preset().setName("Lead Tone");
        p.mAmplifier.mData[40] = 1;
        // Each of the four effects gets its own value (0x80 to 0x83), so swapping or dropping an
        // effect section would break the equality check after import.
        for (int i = 0; i < 4; i++) p.mEffects[i].mData[33] = (byte) (0x80 + i);
        p.mPedal.mData[Exp1.EXPRESSION_FAMILY] = 3;
        // The selector is passed with all sixteen bits set; the import then reports flags 0x7f.
        storage.exportPreset(p, (char) 0xffff, "presets", "Lead Tone.fuse");

        // The name filter matches a substring regardless of case, so "lEAD" finds "Lead
        // Tone.fuse".
        assertArrayEquals(new String[]{"Lead Tone.fuse"}, storage.getExternalPresetNames("lEAD"));
        assertEquals(0, storage.getExternalPresetNames("rhythm").length);
        ImportedPreset back = storage.importPreset("presets", "Lead Tone.fuse");
        assertEquals(0x7f, back.flags);
        assertTrue(back.equals(p));
        assertArrayEquals(p.mPedal.mData, back.mPedal.mData);
        // A file that does not exist still yields a result, with flags 0.
        assertEquals(0, storage.importPreset("presets", "Missing.fuse").flags);
    }

    @Test
    public void savedAndBundledPedalSetupsAreListed() {
        MainActivity.amp.mPreset.mPedal.mData[Exp1.EXPRESSION_FAMILY] = 3;    // pedal drives Modulation
        EditPedal editor = new EditPedal(activity, MainActivity.amp.mPreset.mPedal, MainActivity.amp);
        editor.create("Pedal", "pedal").findViewById(R.id.pedal_save).performClick();
        // Lets the click's posted work run so the name dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pedal_save_name)).setText("My Wah");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<String> names = new ArrayList<String>();
        Cursor c = editor.mPedalNamesCursor;
        // Walks the cursor until moveToPosition fails, so bundled and newly saved setups are both
        // collected.
        for (int i = 0; c.moveToPosition(i); i++) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        assertTrue(names.containsAll(Arrays.asList("Stomp Wah", "Mod Wah", "My Wah")));
        assertEquals(0x49, storage.importPreset("presets", "My Wah.pedal").flags);
        assertEquals(0x45, storage.importPreset("presets", "stompwah.pedal").flags);
    }

    @Test
    public void setsAndSongsStoreRenameAndDelete() {
        storeSong("Intro", "Lead");
        storeSong("Outro", "Clean");
        Storage.storeSet(null, "Gig_1", new ArrayList<String>(Arrays.asList("Intro", "Outro")));
        Storage.storeSet(null, "Practice", new ArrayList<String>(Arrays.asList("Intro")));
        assertArrayEquals(new String[]{"Gig_1", "Practice"}, Storage.getStoredSetTitles());

        // The new title comes first; the rename must reach every set that lists the song.
        Storage.renameStoredSong("Intro (live)", "Intro");
        assertArrayEquals(new String[]{"Intro (live)", "Outro"}, Storage.getStoredSetSongTitles("Gig_1"));
        assertArrayEquals(new String[]{"Intro (live)"}, Storage.getStoredSetSongTitles("Practice"));
        assertEquals("title:Intro (live);media:-1;mediaName:;doc:;preset:Lead;", Storage.getStoredSongDef("Intro (live)"));
        // A title with no stored song gives an empty definition.
        assertEquals("", Storage.getStoredSongDef("Intro"));

        Storage.deleteStoredSet("Gig_1");
        assertArrayEquals(new String[]{"Practice"}, Storage.getStoredSetTitles());
        assertEquals(0, Storage.getStoredSetSongTitles("Gig_1").length);
        // Deleting a set leaves its songs stored.
        assertArrayEquals(new String[]{"Intro (live)", "Outro"}, Storage.getStoredSongsElement("title", true));
    }

    @Test
    public void version1PerformanceDataMigratesWhenPerformanceOpens() {
        Prefs prefs = new Prefs(activity);
        prefs.setPref("sets", "Gig");
        // Version-1 layout: the song list is joined with "|" and each definition is keyed by set
        // and song; "Ghost" has no definition, and after migration only "Intro" remains.
        prefs.setPref(Util.getSetKey("Gig"), "Intro|Ghost");
        prefs.setPref(Util.getSongKey("Gig", "Intro"), "title:Intro;media:-1;mediaName:;doc:;preset:Lead;");
        // Migration runs only when the performance screen opens, after which the version
        // preference reads "2".
        activity.onOptionsItemSelectedId(R.id.action_perform);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", prefs.getPref("performanceDataVersion", ""));
        assertArrayEquals(new String[]{"Intro"}, Storage.getStoredSetSongTitles("Gig"));
        assertArrayEquals(new String[]{"Intro"}, Storage.getStoredSongNames());
        assertEquals("title:Intro;media:-1;mediaName:;doc:;preset:Lead;", Storage.getStoredSongDef("Intro"));
    }

    @Test
    public void backupWithoutAmpRestoresSetsAndSongs() {
        storeSong("Intro", "Lead");
        Storage.storeSet(null, "Gig", new ArrayList<String>(Arrays.asList("Intro")));
        storage.saveStateDocument(storage.getStateDocument(), "remuda.bak");
        assertEquals(Arrays.asList("remuda.bak"), Storage.getStateDocumentFilenames());

        Storage.deleteStoredSet("Gig");
        Storage.deleteStoredSong("Intro");
        // A set created after the backup, so restoring must replace the set list rather than merge
        // into it; only "Gig" remains.
        Storage.storeSet(null, "Later", new ArrayList<String>());
        storage.setStateDocument(storage.loadStateDocument("remuda.bak"));
        assertArrayEquals(new String[]{"Gig"}, Storage.getStoredSetTitles());
        assertArrayEquals(new String[]{"Intro"}, Storage.getStoredSetSongTitles("Gig"));
        assertEquals("title:Intro;media:-1;mediaName:;doc:;preset:Lead;", Storage.getStoredSongDef("Intro"));
        // A backup that was never saved loads as null.
        assertNull(storage.loadStateDocument("missing.bak"));
    }
}
