package com.valririx.remuda;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipDescription;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
    private MainActivity act;
    private AmpStandIn amp;

    /**
     * Starts the app (with an amp stand-in of the model, or none for 0), stores four songs and the
     * set Acoustic (Delta, Bravo), and opens Performance. With an amp, Alpha has the presets of
     * slots 1, 2 and 3.
     */
    private void open(int model, String... more) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        amp = model == 0 ? null : AmpRig.launch(model);
        act = model == 0 ? AmpRig.start() : MainActivity.amp.mActivity;
        String alpha = amp == null ? "" : "preset:" + amp.name(1) + ";preset:" + amp.name(2) + ";preset:" + amp.name(3) + ";";
        for (String def : asList("title:Alpha;" + alpha, "title:Bravo;", "title:Charlie;", "title:Delta;")) {
            SongData song = new SongData(null);
            song.parseSongDef(def);
            Storage.storeSong(null, song, false);
        }
        Storage.storeSet(null, "Acoustic", new ArrayList<>(asList("Delta", "Bravo")));
        new Prefs(act).setPref("performanceDataVersion", "2");
        menu(R.id.action_perform);
    }

    private void menu(int id) {
        shadowOf(act).clickMenuItem(id);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        return (ViewGroup) ((ViewGroup) view(R.id.set_songs_group)).getChildAt(titles().indexOf(title));
    }

    private static RadioGroup presets(View song) {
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
        return (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps the row of a dialog's list that shows the text. */
    private static void row(AlertDialog dialog, int list, String text) {
        ViewGroup rows = dialog.findViewById(list);
        tap(rows.getChildAt(texts(rows).indexOf(text)));
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /**
     * Drags a view onto another as the window delivers it: start and end to the whole window,
     * location and drop at the target's middle.
     */
    private void drag(View from, View onto, String label) {
        int[] at = new int[2];
        onto.getLocationInWindow(at);
        ClipDescription clip = new ClipDescription(label, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        from.performLongClick();
        System.out.println("LOCALSTATE " + org.robolectric.util.ReflectionHelpers.getField(act.getWindow().getDecorView().getViewRootImpl(), "mLocalDragState"));
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
        for (int action : actions) {
            act.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(DragEvent.obtain(action,
                    at[0] + onto.getWidth() / 2f, at[1] + onto.getHeight() / 2f, 0, 0, 0, from, clip, null, null, null, false));
            idle();
        }
    }

    @Test
    public void setsAreAddedChosenReorderedEditedAndDeleted() {
        open(0);
        tap(R.id.view_sets);
        assertEquals(asList("Delta", "Bravo"), titles());

        tap(R.id.set_add);
        AlertDialog add = dialog("DialogAddSet");
        ((EditText) add.findViewById(R.id.set_edit_name)).setText("Gig");
        row(add, R.id.song_list, "Charlie");
        row(add, R.id.song_list, "Alpha");
        press(add, AlertDialog.BUTTON_POSITIVE);
        Spinner sets = view(R.id.set_selector);
        assertEquals("Gig", sets.getSelectedItem());
        assertEquals(asList("Charlie", "Alpha"), titles());

        pick(sets, 0);
        assertEquals(asList("Delta", "Bravo"), titles());
        drag(song("Delta"), song("Bravo"), "performance_song");
        assertEquals(asList("Bravo", "Delta"), titles());
        assertEquals(asList("Bravo", "Delta"), asList(Storage.getStoredSetSongTitles("Acoustic")));

        tap(R.id.set_edit);
        AlertDialog edit = dialog("DialogEditSet");
        ((EditText) edit.findViewById(R.id.set_edit_name)).setText("Duo");
        row(edit, R.id.song_list, "Delta");
        row(edit, R.id.song_list, "Alpha");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Duo", sets.getSelectedItem());
        assertEquals(asList("Bravo", "Alpha"), titles());

        tap(R.id.set_delete);
        press(dialog("GetConfirmation"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Gig"), asList(Storage.getStoredSetTitles()));
        assertEquals(asList("Charlie", "Alpha"), titles());
        assertEquals(4, Storage.getStoredSongNames().length);
    }
}
