/*
 * Runs the app under Robolectric against the USB amp that AmpRig plugs in, and checks both what
 * the screens show and what the amp receives. Each test starts through AmpRig.launch or attach
 * with a model number. It then drives menus, dialogs, spinners and seek bars, and waits with
 * AmpRig.waitUntil, which runs the main looper until a condition holds or 20 s pass. The amp's
 * edit(n) and slot(s, n) return byte arrays for section n: assertions read 5 at Amplifier offsets,
 * 6 to 9 at Effect offsets, and byte 16 as the amp or effect type code. Static helpers find views
 * by tag inside the editor sections.
 */
package com.valririx.remuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valririx.remuda.AmpRig.act;
import static com.valririx.remuda.AmpRig.preset;
import static com.valririx.remuda.AmpRig.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** The jobs done with the amp: through MainActivity, its screens and the amp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmpTest {
    private static void menu(int id) {
        shadowOf(act()).clickMenuItem(id);
        // One pass of waitUntil runs the looper for 10 ms, which lets the screen change from the
        // menu item take effect.
        AmpRig.waitUntil(() -> true);
    }

    private static AlertDialog dialog(String tag) {
        // The dialog fragment is added through the looper, so the test waits for its tag before
        // reading it.
        AmpRig.waitUntil(() -> act().getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) act().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    // The selector spinner of an amp or effect editor, or of Amp Control's preset selector.
    private static Spinner selector(View section) {
        View row = section.findViewById(R.id.edit_dsp_selector);
        // The amp and effect editors keep their spinner inside the edit_dsp_selector row; the
        // preset selector section holds it directly.
        return (row != null ? row : section).findViewWithTag("spinner");
    }

    private static void pick(Spinner s, long id) {
        // Selects by item id, not by position; an id that is not listed leaves the selection as it
        // was.
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemIdAtPosition(i) == id)
                s.setSelection(i);
    }

    // A parameter row of an editor (amp, or the n-th effect), found in its parameter table.
    private static View row(int section, int n, int param) {
        // Child n of the section is the n-th editor; the amp section has its editor at 0.
        View editor = ((ViewGroup) view(section)).getChildAt(n);
        // Rows carry the tag "row_" plus the parameter number, for example "row_" + Effect.PARAM1.
        return editor.findViewById(R.id.dsp_params).findViewWithTag("row_" + param);
    }

    private static SeekBar gain() {
        return row(R.id.edit_dsp_section_amp, 0, Amplifier.GAIN_B).findViewWithTag("seekbar");
    }

    private static void gainButton(int id) {
        row(R.id.edit_dsp_section_amp, 0, Amplifier.GAIN_B).findViewById(id).performClick();
    }

    private static void action(int item) {
        ((View) view(R.id.edit_dsp_preset)).findViewWithTag("action").performClick();
        // The click on the menu item is delivered by calling the popup's listener directly.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void loadShowsTheAmpsPresetsFirmwareAndModel() {
        AmpStandIn amp = AmpRig.launch(4);
        // Model 4 gives 24 preset buttons.
        assertEquals(24, ((ViewGroup) view(R.id.fragment_presets_group)).getChildCount());
        // Letter and bank: slot 10 is C2.
        for (int i = 0; i < 24; i++)
            assertEquals(" " + (char) ('A' + i % 8) + (i / 8 + 1) + " - " + amp.name(i), preset(i).getText().toString());

        menu(R.id.action_settings);
        PreferenceFragment settings = (PreferenceFragment) act().getFragmentManager().findFragmentById(R.id.container);
        // Both settings summaries come from what the amp reported during the load.
        assertEquals("2.2 - Mar 26 2012", settings.findPreference("pref_firmware").getSummary());
        assertEquals("Mustang I/II", settings.findPreference("pref_amp_model").getSummary());
    }

    @Test
    public void loadOfAHundredPresetsStopsAtTheLiteCap() {
        AmpStandIn amp = AmpRig.launch(5);
        // With model 5 the list still holds 24 buttons, and the last, slot 23, carries the amp's
        // name.
        assertEquals(24, ((ViewGroup) view(R.id.fragment_presets_group)).getChildCount());
        assertTrue(preset(23).getText().toString().endsWith(" - " + amp.name(23)));
    }

    @Test
    public void refusedFirmwareEndsTheLoadWithItsMessage() {
        AmpStandIn amp = AmpRig.attach(4);
        // Set before the app starts, so the firmware check during the load sees this build string.
        amp.firmware = "May 3 2010";
        AmpRig.start();
        TextView reason = view(R.id.fragment_presets_unavailable_reason);
        AmpRig.waitUntil(() -> reason.getText().toString().contains("version 1.1"));
        assertEquals(View.VISIBLE, ((View) view(R.id.quick_help)).getVisibility());
        // A refused load leaves the amp not ready.
        assertFalse(MainActivity.amp.isReady());
    }

    @Test
    public void selectingAPresetMovesTheAmpAndBothScreens() {
        AmpStandIn amp = AmpRig.launch(4);
        preset(5).performClick();
        // The amp answers through the poller thread, so the test waits instead of checking at
        // once.
        AmpRig.waitUntil(() -> amp.current() == 5);
        assertTrue(preset(5).isChecked());

        menu(R.id.action_ampcontrol);
        Spinner presets = selector(view(R.id.edit_dsp_preset));
        // Amp Control's selector opens on the slot chosen on the other screen.
        assertEquals(5, presets.getSelectedItemId());
        pick(presets, 7);
        AmpRig.waitUntil(() -> amp.current() == 7);
        // Byte 16 of slot 7's section 5 is masked with 0xff to read it as 0 to 255, then mapped to
        // the model the editor should show.
        int model = Amplifier.getAmpTypeByCode(amp.slot(7, 5)[16] & 0xff).id;
        AmpRig.waitUntil(() -> selector(view(R.id.edit_dsp_section_amp)).getSelectedItemId() == model);

        menu(R.id.action_direct);
        assertTrue(preset(7).isChecked());
    }

    @Test
    public void startupPresetIsSelectedAtTheEndOfTheLoad() {
        // Committed before the launch so the end of the load selects slot 3.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_pup", "3").commit();
        AmpStandIn amp = AmpRig.launch(4);
        AmpRig.waitUntil(() -> amp.current() == 3 && preset(3).isChecked());
    }

    @Test
    public void effectButtonsSwitchTheAmpsEffects() {
        AmpStandIn amp = AmpRig.launch(4);
        int[] buttons = {R.id.performance_stomp, R.id.performance_mod, R.id.performance_delay, R.id.performance_reverb};
        for (int i = 0; i < 4; i++) {
            // An INACTIVE byte of 0 means on; each click must flip both the amp's byte and the
            // button's activated state.
            boolean was = amp.edit(6 + i)[Effect.INACTIVE] == 0;
            ((View) view(buttons[i])).performClick();
            assertEquals(!was, amp.edit(6 + i)[Effect.INACTIVE] == 0);
            assertEquals(!was, ((View) view(buttons[i])).isActivated());
        }
        // Amp Control opens showing the same states, and its buttons switch them too.
        menu(R.id.action_ampcontrol);
        for (int i = 0; i < 4; i++)
            assertEquals(amp.edit(6 + i)[Effect.INACTIVE] == 0, ((View) view(buttons[i])).isActivated());
        ((View) view(buttons[0])).performClick();
        assertEquals(amp.edit(6)[Effect.INACTIVE] == 0, ((View) view(buttons[0])).isActivated());
    }

    @Test
    public void ampControlEditsReachTheAmpAndTheAmpsKnobsReachTheScreen() {
        AmpStandIn amp = AmpRig.launch(4);
        menu(R.id.action_ampcontrol);
        pick(selector(view(R.id.edit_dsp_section_amp)), Amplifier.AmpType.AMP_BRITISH_80S.id);
        // The amp type reaches the amp asynchronously, so the test waits for byte 16 to hold its
        // code.
        AmpRig.waitUntil(() -> amp.edit(5)[16] == (byte) Amplifier.AmpType.AMP_BRITISH_80S.code);

        gain().setProgress(100);
        // Seek bar progress goes straight into the GAIN_I byte: 100 is sent as 100.
        assertEquals(100, amp.edit(5)[Amplifier.GAIN_I]);
        gainButton(R.id.edit_param_seekbar_plus);
        gainButton(R.id.edit_param_seekbar_plus);
        // Each plus press steps by one, so two presses take 100 to 102.
        assertEquals(102, amp.edit(5)[Amplifier.GAIN_I]);
        gainButton(R.id.edit_param_seekbar_minus);
        // The amp's knobs have 128 steps, so 101 lands on 100.
        assertEquals(100, amp.edit(5)[Amplifier.GAIN_I]);

        pick(selector(((ViewGroup) view(R.id.edit_dsp_section_effect)).getChildAt(0)), Effect.FxType.FXT_FUZZ.ordinal());
        // Effects are picked by ordinal in the spinner but are checked by their code on the amp.
        AmpRig.waitUntil(() -> amp.edit(6)[16] == Effect.FxType.FXT_FUZZ.code);
        ((SeekBar) row(R.id.edit_dsp_section_effect, 0, Effect.PARAM1).findViewWithTag("seekbar")).setProgress(60);
        assertEquals(60, amp.edit(6)[Effect.PARAM1]);

        amp.turnKnob(5, Amplifier.GAIN_I, 150);
        // A value turned on the amp comes back to the screen: 150 becomes the seek bar's progress.
        AmpRig.waitUntil(() -> gain().getProgress() == 150);
    }

    @Test
    public void saveToAnotherSlotUnderANewNameThenRevert() {
        AmpStandIn amp = AmpRig.launch(4);
        menu(R.id.action_ampcontrol);
        action(R.id.preset_action_save);
        // "DGPI" is the save dialog's fragment tag.
        AlertDialog save = dialog("DGPI");
        ((EditText) save.findViewById(R.id.get_preset_info_name)).setText("Saved Tone");
        ((EditText) save.findViewById(R.id.get_preset_info_slot)).setText("5");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> amp.current() == 5);
        assertEquals("Saved Tone", amp.name(5));
        // The amp section's type byte of slot 5 must match slot 0's.
        assertEquals(amp.slot(0, 5)[16], amp.slot(5, 5)[16]);

        // This gain change is not saved, so the revert must undo it both on the screen and on the
        // amp.
        gain().setProgress(200);
        action(R.id.preset_action_revert);
        dialog("REVERT").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Masked with 0xff so the byte compares with progress as 0 to 255.
        int stored = amp.slot(5, 5)[Amplifier.GAIN_I] & 0xff;
        AmpRig.waitUntil(() -> gain().getProgress() == stored);
        assertEquals(stored, amp.edit(5)[Amplifier.GAIN_I] & 0xff);

        menu(R.id.action_direct);
        assertTrue(preset(5).getText().toString().endsWith(" - Saved Tone"));
        assertTrue(preset(5).isChecked());
    }

    @Test
    public void tunerShowsTheAmpsNotesAndCloseTurnsItOff() {
        AmpStandIn amp = AmpRig.launch(4);
        ((View) view(R.id.panel_tuner)).performClick();
        AlertDialog tuner = dialog("TUNER");
        // Opening the tuner dialog switches the amp's tuner on.
        assertTrue(amp.tunerOn());
        amp.playNote(7, 0);
        TextView note = tuner.findViewById(R.id.tuner_note);
        // The note the amp reports appears as its letter on the dialog.
        AmpRig.waitUntil(() -> note.getText().toString().equals("E"));
        // Back, as the framework delivers it to the dialog, leaves the tuner showing.
        tuner.onBackPressed();
        AmpRig.waitUntil(() -> true);
        assertTrue(tuner.isShowing());

        // Only the positive button both turns the tuner off and removes the dialog fragment.
        tuner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> !amp.tunerOn() && act().getFragmentManager().findFragmentByTag("TUNER") == null);
    }

    @Test
    public void reloadLoadsThePresetsAgain() {
        AmpStandIn amp = AmpRig.launch(4);
        // Renamed on the amp only, so the app shows the old name until it loads again.
        amp.rename(2, "Renamed On Amp");
        menu(R.id.action_reload);
        dialog("RELOAD").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // loads counts full loads: the launch was 1 and this reload is 2. The buttons are rebuilt,
        // so preset(2) can be null for a moment.
        AmpRig.waitUntil(() -> amp.loads == 2 && preset(2) != null
                && preset(2).getText().toString().endsWith(" - Renamed On Amp"));

        // From Amp Control the reload leaves Amp Control showing the reloaded names.
        menu(R.id.action_ampcontrol);
        amp.rename(amp.current(), "Again On Amp");
        menu(R.id.action_reload);
        dialog("RELOAD").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> amp.loads == 3 && MainActivity.amp.isReady());
        // Reads the name shown in the selected row of the preset spinner.
        AmpRig.waitUntil(() -> ((TextView) selector(view(R.id.edit_dsp_preset)).getSelectedView()
                .findViewById(R.id.param_spinner_item_name)).getText().toString().contains("Again On Amp"));
    }

    @Test
    public void ampNamesOfASeriesResolveBackToTheirModels() {
        for (int series : new int[]{Mustang.MVX, Mustang.MV1}) {
            ArrayList<String> names = Amplifier.getAmpNames(series);
            // The name at index i must give back a type whose label is that same name.
            for (int i = 0; i < names.size(); i++)
                assertEquals(names.get(i), new Amplifier().getAmpType(i).label);
        }
    }

    @Test
    public void syncReadsAndLoadsEndWhenTheAmpSendsNothing() {
        AmpRig.launch(4);
        AmpIODevice usb = MainActivity.amp.mIODevice;
        usb.setAsyncOperation(false);
        // In synchronous mode a read gets null when the amp sends nothing; asynchronous mode is
        // restored right after.
        assertNull(usb.readReport(100));
        usb.setAsyncOperation(true);
        // A preset load that runs once the amp is unplugged ends.
        AmpRig.detach();
        AmpRig.waitUntil(() -> !MainActivity.amp.isReady());
        // A load after the unplug must return a Preset instead of waiting forever.
        assertNotNull(MainActivity.amp.loadPresetSync(3, 65535));
    }

    @Test
    public void unpluggedAmpShowsTheQuickHelpWithItsReason() {
        AmpRig.launch(4);
        AmpRig.detach();
        AmpRig.waitUntil(() -> ((View) view(R.id.quick_help)).getVisibility() == View.VISIBLE);
        // The unplug broadcast shows the quick help with this exact reason text.
        assertEquals("USB device was detached.",
                ((TextView) view(R.id.fragment_presets_unavailable_reason)).getText().toString());
    }
}
