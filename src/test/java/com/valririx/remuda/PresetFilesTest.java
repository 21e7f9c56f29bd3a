/*
 * Drives the app under Robolectric against the AmpStandIn that AmpRig.launch(5) returns, covering
 * preset export and import files, pedal setup files and the signal-chain editor. Before each test
 * the app is moved to Amp Control. Small helpers then click menu and popup items, wait for a
 * tagged dialog fragment, and fill in or close dialogs. Each action is followed by an
 * AmpRig.waitUntil call before any assertion. Results are checked in the UI and in the amp's
 * bytes, which amp.edit and amp.slot read by section number and byte index.
 */
package com.valririx.remuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valririx.remuda.AmpRig.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Preset and pedal files and the signal chain: Amp Control, the preset dialog and a model 5 amp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresetFilesTest {
    /**
     * The amp the app talks to, replaced before each test by openAmpControl.
     */
    private AmpStandIn amp;

    @Before
    public void openAmpControl() {
        // AmpRig.launch hands back the amp, and the menu click then opens Amp Control, where the
        // preset, pedal and gain views used below live.
        amp = AmpRig.launch(5);
        menu(R.id.action_ampcontrol);
    }

    private static DialogFragment fragment(String tag) {
        // Waits until the fragment manager knows the tag, so a dialog shown by an earlier click
        // exists before it is looked up and cast.
        AmpRig.waitUntil(() -> MainActivity.amp.mActivity.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) MainActivity.amp.mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog dialog(String tag) {
        // Throws ClassCastException if the tagged fragment's dialog is not an AlertDialog.
        return (AlertDialog) fragment(tag).getDialog();
    }

    private static void menu(int id) {
        // Robolectric's shadow delivers the item as if it had been picked from the options menu of
        // the activity the app holds in MainActivity.amp.
        shadowOf(MainActivity.amp.mActivity).clickMenuItem(id);
        // An always-true condition, used here and in the other helpers only to give AmpRig a turn
        // after the click.
        AmpRig.waitUntil(() -> true);
    }

    // Taps the "action" button under parent and picks the item from the popup menu it shows.
    private static void popup(View parent, int item) {
        // The popup is fetched as the latest one Robolectric recorded, so the click must show it
        // before the next line runs.
        parent.findViewWithTag("action").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, as a tap on that entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AmpRig.waitUntil(() -> true);
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Returns only once the dialog has closed, which every button clicked through this helper
        // is expected to do.
        AmpRig.waitUntil(() -> !d.isShowing());
    }

    private static void answer(AlertDialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        // The positive button takes the typed text; for the export dialogs this writes the file
        // that is checked next.
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    // The text of each row: a text view, or the last view of a row group.
    private static List<String> texts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // For a ViewGroup row, its last child is taken as the label, so a group whose last
            // child is not a TextView fails the cast below.
            if (row instanceof ViewGroup)
                row = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
            texts.add(((TextView) row).getText().toString());
        }
        return texts;
    }

    private static List<String> names(Spinner s) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++)
            names.add(((Cursor) s.getItemAtPosition(i)).getString(1));
        return names;
    }

    private static void choose(Spinner s, String name) {
        // indexOf gives -1 for a missing name, so every name passed here must be in the list.
        s.setSelection(names(s).indexOf(name));
        AmpRig.waitUntil(() -> true);
    }

    private static File presetFile(String name) {
        // Preset and pedal files share one directory under the public Music folder; the name
        // passed in carries its own extension, .fuse or .pedal.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "remuda/presets/" + name);
    }

    private static View pedal() {
        // Returns null when the amp section has no view tagged EXP, as after the hide-pedal
        // preference is set.
        return ((View) view(R.id.edit_dsp_section_amp)).findViewWithTag("EXP");
    }

    private static Spinner setups() {
        // Looked up afresh at each use, so the spinner found is the one on screen at that moment.
        return pedal().findViewById(R.id.edit_dsp_selector).findViewWithTag("spinner");
    }

    // Amp Control's gain knob, looked up afresh, still reaches the amp.
    private void gainReachesTheAmp() {
        // The first child of the amp section is the editor, whose parameter rows are tagged row_
        // followed by the parameter's byte constant.
        View editor = ((ViewGroup) view(R.id.edit_dsp_section_amp)).getChildAt(0);
        SeekBar gain = editor.findViewById(R.id.dsp_params).findViewWithTag("row_" + Amplifier.GAIN_B).findViewWithTag("seekbar");
        // Progress 100 must appear as 100 in byte GAIN_I of section 5, so the seek bar value
        // reaches the amp unchanged.
        gain.setProgress(100);
        // Asserted with no wait after setting the progress.
        assertEquals(100, amp.edit(5)[Amplifier.GAIN_I]);
    }

    @Test
    public void exportedPresetsImportFilteredPreviewThenCancelOrKeep() {
        // Exports the preset being edited in Amp Control; the file name is the typed text plus
        // .fuse.
        popup(view(R.id.edit_dsp_preset), R.id.preset_action_export);
        answer(dialog("ExportPreset"), R.id.result, "First Tone");
        assertTrue(presetFile("First Tone.fuse").exists());

        // On the Presets screen each slot row is found by its integer tag.
        menu(R.id.action_direct);
        View slot3 = ((View) view(R.id.fragment_presets_group)).findViewWithTag(3);
        // The first tap selects slot 3 on the amp.
        slot3.performClick();
        // The second tap opens the dialog once the app holds the amp's answer.
        AmpRig.waitForSlot(amp, 3);
        slot3.performClick();
        // edit is kept so the slot's dialog can be closed with its negative button after the
        // export made from it.
        AlertDialog edit = dialog("GetString");
        popup(edit.findViewById(R.id.preset_favorite_row), R.id.preset_action_export);
        answer(dialog("GetString"), R.id.result, "Third Tone");
        assertTrue(presetFile("Third Tone.fuse").exists());
        click(edit, AlertDialog.BUTTON_NEGATIVE);

        menu(R.id.action_ampcontrol);
        // First Tone was exported from slot 0 and Third Tone from slot 3, so byte 16 of section 5
        // from each is used to tell which preset the edit buffer holds.
        byte first = amp.slot(0, 5)[16], third = amp.slot(3, 5)[16];
        // Cancel runs first and sets the filter; the OK pass sets none, yet still lists only First
        // Tone, so the filter text carries over to the next import dialog.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            popup(view(R.id.edit_dsp_preset), R.id.preset_action_import);
            AlertDialog choice = dialog("ImportPreset");
            ViewGroup rows = choice.findViewById(R.id.choices);
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                assertEquals(Arrays.asList("First Tone.fuse", "Third Tone.fuse"), texts(rows));
                ((EditText) choice.findViewById(R.id.get_choice_filter)).setText("FIRST");
                AmpRig.waitUntil(() -> true);
            }
            assertEquals(Arrays.asList("First Tone.fuse"), texts(rows));
            // Tapping a row previews it, and the amp's edit buffer takes First Tone before any
            // button is pressed.
            rows.getChildAt(0).performClick();
            AmpRig.waitUntil(() -> amp.edit(5)[16] == first);
            click(choice, button);
            // Cancel returns the buffer to the slot 3 preset that was current; OK keeps the
            // imported First Tone.
            byte kept = button == AlertDialog.BUTTON_POSITIVE ? first : third;
            AmpRig.waitUntil(() -> amp.edit(5)[16] == kept);
            Spinner ampType = ((View) view(R.id.edit_dsp_section_amp)).findViewWithTag("spinner");
            // The amp-type spinner must follow the kept byte; & 0xff turns the signed byte into
            // the 0 to 255 code that getAmpTypeByCode takes.
            assertEquals(Amplifier.getAmpTypeByCode(kept & 0xff).id, ampType.getSelectedItemId());
        }
        // Neither import changes the selected slot.
        assertEquals(3, amp.current());
        // The tuner still opens after the import replaced the preset.
        ((View) view(R.id.panel_tuner)).performClick();
        // The result is unused; the call only waits until the TUNER fragment exists.
        dialog("TUNER");
        assertTrue(amp.tunerOn());
    }

    @Test
    public void pedalEditorsAndSetupsReachTheAmp() throws Exception {
        // An empty file holds no pedal setup and is left out of the list.
        presetFile("Old.pedal").createNewFile();
        // Row 28 of the pedal editor set to Preset writes 1 to byte 28 of section 10.
        choose(pedal().findViewWithTag("row_28").findViewWithTag("spinner"), "Preset");
        assertEquals(1, amp.edit(10)[28]);
        pedal().findViewById(R.id.pedal_save).performClick();
        answer(dialog("SAVEPEDAL"), R.id.pedal_save_name, "Preset Mode");
        assertTrue(presetFile("Preset Mode.pedal").exists());
        // After saving, the setup list selects the new name.
        assertEquals("Preset Mode", names(setups()).get(setups().getSelectedItemPosition()));

        // The bundled setups, then the saved one, set the amp's pedal and stay selected.
        String[] setups = {"Stomp Wah", "Mod Wah", "Preset Mode"};
        // The byte 20 of section 10 each setup must produce, in setups order: Stomp Wah gives 2,
        // Mod Wah 3, Preset Mode 0.
        int[] family = {2, 3, 0};
        for (int i = 0; i < 3; i++) {
            choose(setups(), setups[i]);
            int f = family[i];
            // f is copied out of the array so the lambda captures an effectively final value.
            AmpRig.waitUntil(() -> amp.edit(10)[20] == f);
            assertEquals(setups[i], names(setups()).get(setups().getSelectedItemPosition()));
        }
        // After the three choices, byte 16 of section 6 holds FXT_WAH's code.
        assertEquals(Effect.FxType.FXT_WAH.code, amp.edit(6)[16]);

        // commit writes the hide-pedal preference synchronously; leaving Amp Control and coming
        // back makes the screen apply it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_pedal_hide_key), true).commit();
        menu(R.id.action_direct);
        menu(R.id.action_ampcontrol);
        assertNull(pedal());
        // With the pedal view hidden, the pedal editor is still reached from the preset popup.
        popup(view(R.id.edit_dsp_preset), R.id.preset_action_edit_pedal);
        cancelPedalEdits();
        gainReachesTheAmp();
        // The same through the preset action handler.
        ((View) view(R.id.edit_dsp_preset)).findViewWithTag("action").setOnClickListener(
                new PopupMenuHandler(MainActivity.amp.mActivity, MainActivity.amp, null));
        popup(view(R.id.edit_dsp_preset), R.id.preset_action_edit_pedal);
        cancelPedalEdits();
    }

    // Cancel after an amplifier parameter was chosen puts back the pedal and the amp; the back
    // key does not close the dialog.
    private void cancelPedalEdits() {
        // Works on whichever EditPedal dialog was opened, from the popup or from the replaced
        // handler.
        AlertDialog edit = dialog("EditPedal");
        edit.onBackPressed();
        assertTrue(edit.isShowing());
        // Bypass sets byte 19 of section 10 to 1, a change that Cancel must undo along with the
        // parameter change below.
        edit.findViewById(R.id.pedal_effect_bypass).performClick();
        AmpRig.waitUntil(() -> amp.edit(10)[19] == 1);
        // Byte 53 of section 5 before the parameter choice, used both to see the amp follow and to
        // check the restore.
        byte param = amp.edit(5)[53];
        ((Spinner) edit.findViewById(R.id.pedal_expression_control)).setSelection(1);
        AmpRig.waitUntil(() -> true);
        Spinner params = edit.findViewById(R.id.pedal_expression_parameters);
        // Picks whichever of positions 0 and 1 is not selected, so the choice is a change whatever
        // the starting position.
        params.setSelection(params.getSelectedItemPosition() == 0 ? 1 : 0);
        AmpRig.waitUntil(() -> amp.edit(5)[53] != param);
        click(edit, AlertDialog.BUTTON_NEGATIVE);
        // Cancel must set bypass and byte 20 of section 10 back to 0 and return byte 53 of section
        // 5 to its earlier value.
        AmpRig.waitUntil(() -> amp.edit(10)[19] == 0 && amp.edit(10)[20] == 0 && amp.edit(5)[53] == param);
    }

    // Delivers a drag from one view of the chain to another as the framework does: started to
    // every view, entered and drop to the target, ended to every view.
    private static void drag(View.OnDragListener listener, ViewGroup chain, View from, View to) {
        // A long click on the source first, as a user starts a drag.
        from.performLongClick();
        // A plain-text clip labelled signal_chain_element with empty text; its description goes on
        // every event, the clip itself only on the drop.
        ClipData clip = ClipData.newPlainText("signal_chain_element", "");
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // The local state is the dragged view, so the listener can tell the source from the
            // target.
            DragEvent event = DragEventBuilder.newBuilder().setAction(action).setLocalState(from)
                    .setClipDescription(clip.getDescription())
                    .setClipData(action == DragEvent.ACTION_DROP ? clip : null).build();
            boolean all = action == DragEvent.ACTION_DRAG_STARTED || action == DragEvent.ACTION_DRAG_ENDED;
            // Started and ended go to every child of chain, entered and drop only to the target; a
            // five-row chain gets 5 + 1 + 1 + 5 = 12 calls.
            for (int i = 0; i < (all ? chain.getChildCount() : 1); i++)
                listener.onDrag(all ? chain.getChildAt(i) : to, event);
        }
    }

    @Test
    public void signalChainDragMovesAnEffectBehindTheAmp() {
        popup(view(R.id.edit_dsp_preset), R.id.preset_action_edit_signal_chain);
        DialogEditSignalChain desc = (DialogEditSignalChain) fragment("DESC");
        ViewGroup chain = desc.getDialog().findViewById(R.id.signal_chain);
        // The order first read from the amp: four effects, with the amplifier row last.
        assertEquals(Arrays.asList("Stomp", "Mod", "Delay", "Reverb", "Amplifier"), texts(chain));
        // Reverb, at index 3, dropped on the amp row moves it behind the amp.
        drag(desc, chain, chain.getChildAt(3), chain.findViewById(R.id.signal_chain_amp));
        List<String> after = Arrays.asList("Stomp", "Mod", "Delay", "Amplifier", "Reverb");
        assertEquals(after, texts(chain));
        // Back leaves the dialog open, while the move already reaches the amp: byte 18 of section
        // 9 becomes 4 and byte 18 of section 6 becomes 0.
        desc.getDialog().onBackPressed();
        assertTrue(desc.getDialog().isShowing());
        AmpRig.waitUntil(() -> amp.edit(9)[18] == 4 && amp.edit(6)[18] == 0);
        // OK keeps the new order.
        click((AlertDialog) desc.getDialog(), AlertDialog.BUTTON_POSITIVE);

        popup(view(R.id.edit_dsp_preset), R.id.preset_action_edit_signal_chain);
        desc = (DialogEditSignalChain) fragment("DESC");
        chain = desc.getDialog().findViewById(R.id.signal_chain);
        // Reopened, the dialog reads the order that was kept.
        assertEquals(after, texts(chain));
        // Stomp onto Delay: reopened, the dialog shows the order the amp holds.
        drag(desc, chain, chain.getChildAt(0), chain.getChildAt(2));
        click((AlertDialog) desc.getDialog(), AlertDialog.BUTTON_POSITIVE);
        popup(view(R.id.edit_dsp_preset), R.id.preset_action_edit_signal_chain);
        desc = (DialogEditSignalChain) fragment("DESC");
        chain = desc.getDialog().findViewById(R.id.signal_chain);
        // Stomp dropped on Delay lands after it: Mod and Delay move up one place and Stomp takes
        // index 2.
        assertEquals(Arrays.asList("Mod", "Delay", "Stomp", "Amplifier", "Reverb"), texts(chain));
        // Cancel puts the order back, and the editors follow the restored preset.
        drag(desc, chain, chain.getChildAt(0), chain.getChildAt(1));
        click((AlertDialog) desc.getDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Byte 18 of section 9 returns to 4, its value after the first OK.
        AmpRig.waitUntil(() -> amp.edit(9)[18] == 4);
        // The gain check looks up the editor again, so it works on the editor shown after the
        // restore.
        gainReachesTheAmp();
    }
}
