package com.valririx.remuda;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Performance screen's jobs, through MainActivity, PerformanceFragment, its dialogs and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {
    /**
     * The activity under test: from AmpRig.start() when no amp is plugged in, otherwise the one
     * held by MainActivity.amp after the launch.
     */
    private MainActivity act;
    /**
     * Stays null in tests that call start(0).
     */
    private AmpStandIn amp;

    /** Starts the app, with an amp stand-in of the model plugged in (none for 0). */
    private void start(int model) {
        amp = model == 0 ? null : AmpRig.launch(model);
        act = model == 0 ? AmpRig.start() : MainActivity.amp.mActivity;
    }

    /**
     * Stores four songs, Alpha with the rest of its definition given, and the set Acoustic (Delta,
     * Bravo), as the app stores them, then opens Performance.
     */
    private void open(String alpha) {
        // Each definition is a run of "key:value;" fields; Alpha's extra fields follow its title,
        // so open("doc:chart.pdf;") stores "title:Alpha;doc:chart.pdf;" and the other three songs
        // get a title only.
        for (String def : asList("title:Alpha;" + alpha, "title:Bravo;", "title:Charlie;", "title:Delta;")) {
            SongData song = new SongData(null);
            song.parseSongDef(def);
            Storage.storeSong(null, song, false);
        }
        // The set lists Delta before Bravo, so its display order differs from name order.
        Storage.storeSet(null, "Acoustic", new ArrayList<>(asList("Delta", "Bravo")));
        // Written before the menu click, so the screen sees it when it opens.
        new Prefs(act).setPref("performanceDataVersion", "2");
        menu(R.id.action_perform);
    }

    private static String presets(String... names) {
        // presets("A", "B") gives "preset:A;preset:B;", the same form the stored song definitions
        // use; with no names it gives "preset:;".
        return "preset:" + String.join(";preset:", names) + ";";
    }

    private void menu(int id) {
        shadowOf(act).clickMenuItem(id);
        idle();
    }

    private static void idle() {
        // idleFor advances the looper's clock by 100 ms, so delayed posts due within that time run
        // as well as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PerformanceFragment perf() {
        // The cast throws if a screen other than Performance holds the container.
        return (PerformanceFragment) act.getFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    private void tap(int id) {
        tap(view(id));
    }

    private static void tap(View v) {
        v.performClick();
        idle();
    }

    private List<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        ViewGroup songs = view(R.id.set_songs_group);
        for (int i = 0; i < songs.getChildCount(); i++)
            titles.add(((SongData) songs.getChildAt(i).getTag()).getTitle());
        return titles;
    }

    private ViewGroup song(String title) {
        // For a title not shown, indexOf gives -1 and getChildAt returns null.
        return (ViewGroup) ((ViewGroup) view(R.id.set_songs_group)).getChildAt(titles().indexOf(title));
    }

    private static RadioGroup group(View song) {
        return song.findViewById(R.id.song_preset_group);
    }

    private static List<String> texts(ViewGroup group) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private AlertDialog dialog(String tag) {
        idle();
        // Idles first so a dialog fragment shown by the previous action is added before it is
        // looked up by tag.
        return (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps the row of a dialog's list that shows the text. */
    private static void row(AlertDialog dialog, int list, String text) {
        ViewGroup rows = dialog.findViewById(list);
        // Only rows the list has laid out are children, so the text must be on a visible row.
        tap(rows.getChildAt(texts(rows).indexOf(text)));
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /** Presses and releases a key, as the window hands it to the activity. */
    private void key(int code) {
        // Sent through the decor view so the activity's key handling gets the event as it would
        // from the window; both down and up are sent, so handlers of either action see a full
        // press.
        act.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        act.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Puts a one-page PDF of the given page size into Downloads. */
    private static void pdf(String name, int width, int height) throws IOException {
        // mkdirs is needed because the Downloads folder may not exist in a fresh test environment.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, name))) {
            // The MediaBox sets the page size; the document test later expects a chart.pdf written
            // as 200 by 300 to render as a 200 by 300 bitmap.
            out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                    + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] >> endobj\n"
                    + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes());
        }
    }

    private static MediaStoreStandIn mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /**
     * Long-presses a view, which starts its drag, and moves it onto another as the window hands
     * the drag to its views: start and end to all, location and drop at the target's middle.
     */
    private void drag(View from, View onto) {
        // The long click starts the view's drag, and the shadow keeps the ClipData it was started
        // with.
        from.performLongClick();
        ClipData data = ShadowWindowManagerGlobal.getLastDragClipData();
        int[] at = new int[2];
        onto.getLocationInWindow(at);
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
        for (int action : actions) {
            // Every event points at the target's centre; the ClipData is attached only to
            // ACTION_DROP, as in the framework, where only the drop carries it.
            act.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(DragEvent.obtain(action,
                    at[0] + onto.getWidth() / 2f, at[1] + onto.getHeight() / 2f, 0, 0, 0, from,
                    data.getDescription(), action == DragEvent.ACTION_DROP ? data : null, null, null, false));
            idle();
        }
    }

    @Test
    public void setsAreAddedChosenReorderedEditedAndDeleted() {
        start(0);
        open("");
        // The set view opens on Acoustic and lists its songs in stored order, not by name.
        tap(R.id.view_sets);
        assertEquals(asList("Delta", "Bravo"), titles());

        tap(R.id.set_add);
        AlertDialog add = dialog("DialogAddSet");
        ((EditText) add.findViewById(R.id.set_edit_name)).setText("Gig");
        // Songs join the new set in tap order, so Gig lists Charlie before Alpha.
        row(add, R.id.song_list, "Charlie");
        row(add, R.id.song_list, "Alpha");
        press(add, AlertDialog.BUTTON_POSITIVE);
        Spinner sets = view(R.id.set_selector);
        assertEquals("Gig", sets.getSelectedItem());
        assertEquals(asList("Charlie", "Alpha"), titles());

        // Position 0 of the selector is Acoustic.
        pick(sets, 0);
        assertEquals(asList("Delta", "Bravo"), titles());
        // Dropping Delta on Bravo reorders the two, and the new order is written to storage too.
        drag(song("Delta"), song("Bravo"));
        assertEquals(asList("Bravo", "Delta"), titles());
        assertEquals(asList("Bravo", "Delta"), asList(Storage.getStoredSetSongTitles("Acoustic")));

        tap(R.id.set_edit);
        AlertDialog edit = dialog("DialogEditSet");
        ((EditText) edit.findViewById(R.id.set_edit_name)).setText("Duo");
        // Delta was in the set and Alpha was not, so these taps take Delta out and put Alpha in,
        // leaving Bravo and Alpha under the new name Duo.
        row(edit, R.id.song_list, "Delta");
        row(edit, R.id.song_list, "Alpha");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Duo", sets.getSelectedItem());
        assertEquals(asList("Bravo", "Alpha"), titles());

        tap(R.id.set_delete);
        // Confirming deletes the shown set; the selector falls back to Gig while all four songs
        // stay stored.
        press(dialog("GetConfirmation"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Gig"), asList(Storage.getStoredSetTitles()));
        assertEquals(asList("Charlie", "Alpha"), titles());
        assertEquals(4, Storage.getStoredSongNames().length);

        // The song picker hands back the checked titles, also after the list has scrolled.
        for (int i = 0; i < 30; i++)
            Storage.storeSong(null, new SongData(null, "Song " + (10 + i), -1, "", "", false), false);
        // A one-element array lets the anonymous listener hand its result back to the test.
        String[][] picked = new String[1][];
        new DialogAddSongToSet(act, "Add", "", "", "OK", "New", new DialogAddSongToSet.DialogAddSongToSetListener() {
            public void onAddSong() {}
            public void onOK(String[] titles) {
                picked[0] = titles;
            }
        }).show(act.getFragmentManager(), "asts");
        AlertDialog pick = dialog("asts");
        ListView list = pick.findViewById(R.id.song_list);
        // In name order, Alpha, Bravo, Charlie, Delta, then "Song 10" onward, position 1 is Bravo.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.scrollListBy(list.getHeight());
        idle();
        // After scrolling a full list height no visible row may show a check, so the checked state
        // follows the song and not a reused row.
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(((CheckedTextView) list.getChildAt(i)).isChecked());
        press(pick, AlertDialog.BUTTON_POSITIVE);
        // Only Bravo comes back, though the list was scrolled after it was checked.
        assertEquals(asList("Bravo"), asList(picked[0]));
    }

    @Test
    public void songsAreListedByNameAddedEditedAndDeleted() throws IOException {
        start(0);
        MediaStoreStandIn media = mediaStore();
        media.add("Voice memo", false, 1000);
        // Of the two entries, only Backing is expected to be offered: the track spinner below has
        // two positions, and position 1 stores Backing's id.
        long track = media.add("Backing", true, 60000);
        pdf("chart.pdf", 200, 300);
        open("");
        assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta"), titles());

        tap(R.id.add_song_selector);
        // An empty name adds nothing and shows the toast.
        press(dialog("GetString"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("You must provide a name for the song!", ShadowToast.getTextOfLatestToast());
        tap(R.id.add_song_selector);
        AlertDialog add = dialog("GetString");
        ((EditText) add.findViewById(R.id.song_name)).setText("Echo");
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta", "Echo"), titles());

        // Renaming Echo to "Bravo 2" moves its row between Bravo and Charlie, since songs are
        // listed by name.
        tap(song("Echo").findViewById(R.id.song_edit));
        AlertDialog edit = dialog("GetString");
        ((EditText) edit.findViewById(R.id.song_name)).setText("Bravo 2");
        Spinner tracks = edit.findViewById(R.id.song_tracks);
        assertEquals(2, tracks.getCount());
        pick(tracks, 1);
        pick(edit.findViewById(R.id.song_documents), 1);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Alpha", "Bravo", "Bravo 2", "Charlie", "Delta"), titles());
        // Saving writes every field in this order, title, media id, mediaName, doc; the old name's
        // definition is emptied.
        assertEquals("title:Bravo 2;media:" + track + ";mediaName:;doc:chart.pdf;", Storage.getStoredSongDef("Bravo 2"));
        assertEquals("", Storage.getStoredSongDef("Echo"));

        tap(song("Bravo 2").findViewById(R.id.song_delete));
        press(dialog("RemoveSong"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta"), titles());
        assertEquals("", Storage.getStoredSongDef("Bravo 2"));

        // In the set view, deleting a song removes it from the set only; its definition stays
        // stored.
        tap(R.id.view_sets);
        tap(song("Delta"));
        tap(song("Delta").findViewById(R.id.song_delete));
        press(dialog("RemoveSong"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Bravo"), titles());
        assertEquals(asList("Bravo"), asList(Storage.getStoredSetSongTitles("Acoustic")));
        assertFalse(Storage.getStoredSongDef("Delta").isEmpty());
    }

    @Test
    public void songPresetsAreSelectedOnTheAmpEditedRemovedAddedAndReordered() {
        start(4);
        // Alpha's presets are the names the amp holds in slots 1, 2 and 3.
        open(presets(amp.name(1), amp.name(2), amp.name(3)));
        ViewGroup alpha = song("Alpha");
        RadioGroup group = group(alpha);
        // Tapping a song selects its first preset on the amp, slot 1.
        tap(alpha);
        AmpRig.waitUntil(() -> amp.current() == 1);
        // A tap on a preset's button selects it on the amp; a second tap on the selected one opens
        // EditPreset, which the negative button closes.
        tap(group.getChildAt(2));
        AmpRig.waitUntil(() -> amp.current() == 3);
        tap(group.getChildAt(2));
        press(dialog("EditPreset"), AlertDialog.BUTTON_NEGATIVE);
        // An amp knob moved in the editor is stored by Save.
        tap(group.getChildAt(2));
        AlertDialog preset = dialog("EditPreset");
        tap(preset.findViewById(R.id.editAmplifier));
        AlertDialog amplifier = dialog("DEA");
        ((SeekBar) amplifier.findViewById(R.id.dsp_params).findViewWithTag("row_" + Amplifier.VOLUME_B).findViewWithTag("seekbar")).setProgress(100);
        press(amplifier, AlertDialog.BUTTON_POSITIVE);
        press(preset, AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, amp.slot(3, 5)[Amplifier.VOLUME_I]);

        // The first of three is removed, then the last one is edited.
        tap(group.getChildAt(0));
        tap(alpha.findViewById(R.id.song_preset_delete));
        press(dialog("RemovePreset"), AlertDialog.BUTTON_POSITIVE);
        tap(group.getChildAt(1));
        AmpRig.waitUntil(() -> amp.current() == 3);
        // Rows in the edit and add dialogs are matched by these names.
        String[] byName = MainActivity.amp.mPresets.names();
        tap(alpha.findViewById(R.id.song_preset_edit));
        AlertDialog edit = dialog("EditPreset");
        // Edit replaces the current preset, the last one, with byName[0]; Add appends byName[1]
        // after it.
        row(edit, R.id.choices, byName[0]);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        tap(alpha.findViewById(R.id.song_preset_add));
        AlertDialog add = dialog("AddPreset");
        row(add, R.id.choices, byName[1]);
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList(amp.name(2), byName[0], byName[1]), texts(group));

        // Dragging the last button onto the first moves it to the front, and the stored definition
        // is rewritten with all its fields in the new order.
        drag(group.getChildAt(2), group.getChildAt(0));
        assertEquals(asList(byName[1], amp.name(2), byName[0]), texts(group));
        assertEquals("title:Alpha;media:-1;mediaName:;doc:;" + presets(byName[1], amp.name(2), byName[0]),
                Storage.getStoredSongDef("Alpha"));
        // The keys follow the new order.
        drag(group.getChildAt(0), group.getChildAt(1));
        tap(group.getChildAt(0));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
    }

    @Test
    public void upAndDownKeysStepThroughTheSongsPresetsOnTheAmp() {
        start(4);
        open(presets(amp.name(1), amp.name(2), amp.name(3)));
        RadioGroup group = group(song("Alpha"));
        tap(song("Alpha"));
        AmpRig.waitUntil(() -> amp.current() == 1);
        int[][] steps = {{KeyEvent.KEYCODE_DPAD_DOWN, 2}, {KeyEvent.KEYCODE_DPAD_DOWN, 3},
                {KeyEvent.KEYCODE_DPAD_DOWN, 1}, {KeyEvent.KEYCODE_DPAD_UP, 3}};
        for (int[] step : steps) {
            key(step[0]);
            AmpRig.waitUntil(() -> amp.current() == step[1]);
            assertTrue(((RadioButton) group.getChildAt(step[1] - 1)).isChecked());
        }
        // Back from Settings to Performance, the keys still reach it.
        menu(R.id.action_settings);
        // Popping the back stack returns to Performance without the menu; tapping the song again
        // is enough for the keys to work.
        act.getFragmentManager().popBackStackImmediate();
        tap(song("Alpha"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        AmpRig.waitUntil(() -> amp.current() == 2);
    }

    @Test
    public void qapSlotsTakeTheActiveSongsPresetsAndGetTheirOwnBackOnLeaving() {
        // QAP use is turned on with "21" as its value; the assertions below watch slots 21, 22 and
        // 23.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_qap_use", true).putString("pref_qap", "21").commit();
        start(5);
        // The names held in slots 21 to 23 before the song takes them.
        String[] before = {amp.name(21), amp.name(22), amp.name(23)};
        // The second preset's place in the name-sorted preset list is its QAP slot, 22; it lives
        // elsewhere, as the other two do.
        String[] byName = new String[24];
        for (int i = 0; i < 24; i++)
            byName[i] = amp.name(i);
        Arrays.sort(byName, String.CASE_INSENSITIVE_ORDER);
        String[] picked = {amp.name(1), byName[22], amp.name(2)};
        open(presets(picked));

        tap(song("Alpha"));
        // Tapping the song copies its three presets into slots 21 to 23 and selects slot 21.
        AmpRig.waitUntil(() -> amp.current() == 21);
        assertEquals(asList(picked), asList(amp.name(21), amp.name(22), amp.name(23)));
        RadioGroup group = group(song("Alpha"));
        drag(group.getChildAt(2), group.getChildAt(0));
        // Reordering the song's presets rewrites the slots in the new order.
        assertEquals(asList(picked[2], picked[0], picked[1]), asList(amp.name(21), amp.name(22), amp.name(23)));
        menu(R.id.action_direct);
        // Leaving Performance for the Presets screen puts the saved names back, which may take a
        // while, so the test waits for it.
        AmpRig.waitUntil(() -> asList(before).equals(asList(amp.name(21), amp.name(22), amp.name(23))));
    }

    @Test
    public void backingTrackPlaysPausesResumesAndStops() {
        start(0);
        open("media:" + mediaStore().add("Backing", true, 60000) + ";");
        ViewGroup alpha = song("Alpha");
        tap(alpha);
        View play = alpha.findViewById(R.id.song_play);
        // The same button plays, pauses and resumes, and a long press stops playback and drops the
        // fragment's player.
        tap(play);
        MediaPlayer player = perf().mMediaPlayer;
        assertTrue(player.isPlaying());
        tap(play);
        assertFalse(player.isPlaying());
        tap(play);
        assertTrue(player.isPlaying());
        play.performLongClick();
        assertNull(perf().mMediaPlayer);
        assertFalse(player.isPlaying());
    }

    @Test
    public void trackOfASongLeftForAnEmptySetIsReleased() {
        start(0);
        Storage.storeSet(null, "Band", new ArrayList<>(asList("Alpha")));
        Storage.storeSet(null, "Empty", new ArrayList<>());
        open("media:" + mediaStore().add("Backing", true, 60000) + ";");
        tap(R.id.view_sets);
        Spinner sets = view(R.id.set_selector);
        // With Acoustic, Band and Empty stored, position 1 shows Band, which holds only Alpha.
        pick(sets, 1);
        tap(song("Alpha"));
        tap(song("Alpha").findViewById(R.id.song_play));
        assertTrue(perf().mMediaPlayer.isPlaying());
        // Its song leaves the screen with the set; the track's end must find nothing to update.
        pick(sets, 2);
        // Two minutes of looper time runs past the 60000 length given to the store, so whatever is
        // posted for the track's end runs; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    @Test
    public void trackListTakesATappedTrack() {
        start(0);
        mediaStore().add("Backing", true, 60000);
        // This dialog lives in the support fragment manager, unlike the others here.
        new DialogGetSongTrack("Track", "", "OK", "Cancel", "", null).show(act.getSupportFragmentManager(), "track");
        idle();
        AlertDialog dlg = (AlertDialog) ((androidx.fragment.app.DialogFragment) act.getSupportFragmentManager().findFragmentByTag("track")).getDialog();
        ListView list = dlg.findViewById(R.id.get_song_track_list);
        // Position 1 is Backing, the only entry in the store; the tap copies its name into the
        // dialog's name field.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("Backing", ((TextView) dlg.findViewById(R.id.song_name)).getText().toString());
    }

    @Test
    public void documentShowsWithItsButtonAfterAChangeAndOnActivationWhenSet() throws IOException {
        start(0);
        pdf("chart.pdf", 200, 300);
        pdf("score.pdf", 400, 100);
        open("doc:chart.pdf;");
        ViewGroup alpha = song("Alpha");
        ImageView page = alpha.findViewById(R.id.song_document_pdf);
        tap(alpha);
        // The page stays hidden when the song is activated, and the doc_view button toggles it.
        assertEquals(View.GONE, page.getVisibility());
        tap(alpha.findViewById(R.id.song_doc_view));
        assertEquals(View.VISIBLE, page.getVisibility());
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // The page is drawn at the PDF's size, 200 by 300, on white, here checked at the centre
        // pixel.
        assertEquals(asList(200, 300, Color.WHITE), asList(shown.getWidth(), shown.getHeight(), shown.getPixel(100, 150)));

        tap(alpha.findViewById(R.id.song_edit));
        AlertDialog edit = dialog("GetString");
        // Position 2 of the document spinner gives score.pdf, whose 400 width shows the shown page
        // was redrawn after the edit.
        pick(edit.findViewById(R.id.song_documents), 2);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(400, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        tap(alpha.findViewById(R.id.song_doc_view));
        assertEquals(View.GONE, page.getVisibility());

        tap(alpha);
        new Prefs(act).setPref("pref_document_show", true);
        // With pref_document_show set, activating the song shows the page without the button.
        tap(alpha);
        assertEquals(View.VISIBLE, page.getVisibility());
    }
}
