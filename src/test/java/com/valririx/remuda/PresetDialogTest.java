package com.valririx.remuda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valririx.remuda.AmpRig.act;
import static com.valririx.remuda.AmpRig.preset;
import static com.valririx.remuda.AmpRig.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The Presets screen's preset dialog, element dialogs, drags, favorites and lock, on the amp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresetDialogTest {
    /**
     * The type spinner is matched by this type's id, and the amp is checked for its code.
     */
    private static final Amplifier.AmpType BRIT = Amplifier.AmpType.AMP_BRITISH_80S;
    private AmpStandIn amp;

    @Before
    public void launch() {
        amp = AmpRig.launch(4);
    }

    private static String label(int slot) {
        return preset(slot).getText().toString();
    }

    private static AlertDialog dialog(String tag) {
        // Dialog fragments appear after posted work, so this waits until the tag is found before
        // taking its dialog.
        AmpRig.waitUntil(() -> act().getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) act().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        AmpRig.waitUntil(() -> true);
    }

    // A tap on another preset selects it; once the app holds the amp's answer (the pedal is its
    // last section), a second tap opens the preset dialog.
    private AlertDialog editPreset(int slot) {
        preset(slot).performClick();
        // Waiting for the amp between the taps makes the second tap find the slot selected.
        AmpRig.waitForSlot(amp, slot);
        preset(slot).performClick();
        return dialog("GetString");
    }

    // The view a DialogEditElements shows in its scroller.
    private static View element(AlertDialog d) {
        return ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    // A drag as the framework delivers it: long-press, started and ended to both views, entered
    // and drop on the target.
    private static void drag(View from, View onto, View localState) {
        // The localState passed is what the drop handler gets; in the chain-order test it is the
        // dragged cell's row, not the cell.
        from.performLongClick();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            DragEvent e = DragEventBuilder.newBuilder().setAction(action).setLocalState(localState).build();
            // STARTED and ENDED go to both views, ENTERED and DROP to the target only.
            if (action == DragEvent.ACTION_DRAG_STARTED || action == DragEvent.ACTION_DRAG_ENDED)
                from.dispatchDragEvent(e);
            onto.dispatchDragEvent(e);
        }
        AmpRig.waitUntil(() -> true);
    }

    @Test
    public void nameAndAmplifierElementsReachTheAmpAndTheSongs() {
        String old = amp.name(2);
        // A stored song that names the old preset; the end of the test checks that the rename
        // reached it.
        PreferenceManager.getDefaultSharedPreferences(act()).edit()
                .putString(Util.getSongKey("", "Song"), "title:Song;preset:" + old + ";").commit();
        AlertDialog edit = editPreset(2);
        Button name = edit.findViewById(R.id.edit_preset_name);
        name.performClick();
        AlertDialog el = dialog("DEA");
        ((EditText) element(el)).setText("New Name");
        press(el, AlertDialog.BUTTON_POSITIVE);
        assertEquals("New Name", name.getText().toString());

        edit.findViewById(R.id.editAmplifier).performClick();
        el = dialog("DEA");
        Spinner type = el.findViewById(R.id.edit_dsp_selector).findViewWithTag("spinner");
        // The spinner is searched by item id, since the position of a type is not fixed.
        for (int i = 0; i < type.getCount(); i++)
            if (type.getItemIdAtPosition(i) == BRIT.id)
                type.setSelection(i);
        // The type change is sent to the amp while the dialog is still open, so the test waits for
        // it.
        AmpRig.waitUntil(() -> amp.edit(5)[16] == (byte) BRIT.code);
        ((SeekBar) el.findViewById(R.id.dsp_params).findViewWithTag("row_" + Amplifier.VOLUME_B).findViewWithTag("seekbar")).setProgress(100);
        press(el, AlertDialog.BUTTON_POSITIVE);
        // An effect knob moved after an amp knob still plays on the amp.
        edit.findViewById(R.id.preset_params).findViewWithTag(8).performClick();
        ((SeekBar) dialog("DEE").findViewById(android.R.id.custom).findViewWithTag("row_" + Effect.PARAM1).findViewWithTag("seekbar")).setProgress(60);
        // Checked without waiting, right after the knob moves.
        assertEquals(60, amp.edit(7)[Effect.PARAM1]);

        press(edit, AlertDialog.BUTTON_POSITIVE);
        // A slot's label ends in " - " and its name, so this waits for the saved name to show.
        AmpRig.waitUntil(() -> label(2).endsWith(" - New Name"));
        assertEquals("New Name", amp.name(2));
        assertEquals((byte) BRIT.code, amp.slot(2, 5)[16]);
        assertEquals("title:Song;preset:New Name;",
                PreferenceManager.getDefaultSharedPreferences(act()).getString(Util.getSongKey("", "Song"), ""));
    }

    @Test
    public void effectLongPressEditsTheEffectAndCancelPutsItBack() {
        // A copy of the edited effect from before the long press, to compare after Cancel.
        byte[] was = amp.edit(7);
        View mod = view(R.id.performance_mod);
        assertFalse(mod.isActivated());
        mod.performLongClick();
        AlertDialog fx = dialog("GetString");
        // The effect's button is activated while its dialog is open and returns to normal after
        // Cancel.
        assertTrue(mod.isActivated());
        SeekBar bar = fx.findViewById(android.R.id.custom).findViewWithTag("row_" + Effect.PARAM1).findViewWithTag("seekbar");
        bar.setProgress(60);
        assertEquals(60, amp.edit(7)[Effect.PARAM1]);
        // Back leaves it open: only Cancel puts the effect back.
        fx.onBackPressed();
        assertTrue(fx.isShowing());
        press(fx, AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(was, amp.edit(7));
        assertFalse(mod.isActivated());
        shadowOf(act()).clickMenuItem(R.id.action_ampcontrol);
        AmpRig.waitUntil(() -> true);
        // The Amp Control screen must show the restored value, not the one set before Cancel.
        View shown = ((ViewGroup) view(R.id.edit_dsp_section_effect)).getChildAt(1).findViewWithTag("row_" + Effect.PARAM1);
        assertEquals(was[Effect.PARAM1], ((SeekBar) shown.findViewWithTag("seekbar")).getProgress());
    }

    @Test
    public void dropSwapsTwoSlotsAndTheirFavorites() {
        String two = amp.name(2), five = amp.name(5);
        Util.setFavoritePreset(act(), 2, true);
        drag(preset(2), preset(5), preset(2));
        // The drop shows a dialog titled with the preset and target slot; DropTask's fragment is
        // gone once the swap is done.
        assertEquals("Dropping " + two + " on slot 5", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        AmpRig.waitUntil(() -> act().getFragmentManager().findFragmentByTag("DropTask") == null
                && label(5).endsWith(" - " + two));
        assertEquals(two, amp.name(5));
        assertEquals(five, amp.name(2));
        assertTrue(label(2).endsWith(" - " + five));
        // The favorite mark moves with the preset, from slot 2 to slot 5.
        assertTrue(Util.isFavoritePreset(act(), 5));
        assertFalse(Util.isFavoritePreset(act(), 2));
    }

    @Test
    public void dropOnAScrollArrowStopsTheScrolling() {
        ScrollView list = view(R.id.fragment_presets_scroll_view);
        // Dropping on the scroll arrow must end any scrolling the drag began, so after two seconds
        // the list is still at the top.
        drag(preset(2), view(R.id.preset_scroll_down), preset(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, list.getScrollY());
    }

    @Test
    public void dropWithShiftMovesTheSlotsBetween() {
        PreferenceManager.getDefaultSharedPreferences(act()).edit().putString("pref_drop", "shift").commit();
        // Going to Settings and back opens the Presets screen again after the drop pref is set to
        // shift.
        shadowOf(act()).clickMenuItem(R.id.action_settings);
        shadowOf(act()).clickMenuItem(R.id.action_direct);
        AmpRig.waitUntil(() -> preset(5) != null);
        String[] names = {amp.name(2), amp.name(3), amp.name(4), amp.name(5)};
        Util.setFavoritePreset(act(), 2, true);
        drag(preset(2), preset(5), preset(2));
        AmpRig.waitUntil(() -> act().getFragmentManager().findFragmentByTag("DropTask") == null
                && label(5).endsWith(" - " + names[0]));
        // In shift mode, slot 2's preset lands in 5 and slots 3, 4 and 5 move up one; with names
        // A, B, C, D in slots 2 to 5, the slots end as B, C, D, A.
        assertEquals(names[1], amp.name(2));
        assertEquals(names[2], amp.name(3));
        assertEquals(names[3], amp.name(4));
        assertEquals(names[0], amp.name(5));
        assertTrue(label(2).endsWith(" - " + names[1]));
        assertTrue(Util.isFavoritePreset(act(), 5));
        assertFalse(Util.isFavoritePreset(act(), 2));
    }

    @Test
    public void effectTogglesAndChainOrderAreStoredByOk() {
        AlertDialog edit = editPreset(2);
        TableLayout table = edit.findViewById(R.id.preset_params);
        // The test counts an effect as on when its INACTIVE byte is 0; the toggle flips that at
        // once.
        boolean on = amp.edit(7)[Effect.INACTIVE] == 0;
        table.findViewWithTag(1).findViewById(R.id.effect_toggle).performClick();
        assertEquals(!on, amp.edit(7)[Effect.INACTIVE] == 0);

        // Tag 4 is a cell, so its parent is the row that moves.
        View stompRow = (View) table.findViewWithTag(4).getParent();
        View ampRow = table.findViewById(R.id.preset_amplifier_row);
        assertTrue(table.indexOfChild(stompRow) < table.indexOfChild(ampRow));
        drag(table.findViewWithTag(4), table.findViewById(R.id.editAmplifier), stompRow);
        assertTrue(table.indexOfChild(stompRow) > table.indexOfChild(ampRow));
        // Dropping the row on the amplifier cell moves it below the amplifier row, and the new
        // order reaches the amp before OK.
        assertEquals(4, amp.edit(6)[18]);

        press(edit, AlertDialog.BUTTON_POSITIVE);
        // OK writes both the order and the toggle into slot 2.
        assertEquals(4, amp.slot(2, 6)[18]);
        assertEquals(!on, amp.slot(2, 7)[Effect.INACTIVE] == 0);
    }

    @Test
    public void closeAndRevertPutThePresetBack() {
        byte[] stored = amp.slot(2, 7);
        AlertDialog edit = editPreset(2);
        edit.onBackPressed();
        assertTrue(edit.isShowing());
        // Back leaves the dialog open; the negative button reads Close until something changes,
        // then Revert.
        assertEquals(act().getString(R.string.btn_close_text), edit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ((View) edit.findViewById(R.id.preset_params).findViewWithTag(1)).findViewById(R.id.effect_toggle).performClick();
        assertEquals(act().getString(R.string.btn_revert_text), edit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(edit, AlertDialog.BUTTON_NEGATIVE);
        // Revert puts the edited effect back to the stored slot and leaves the slot unchanged.
        assertArrayEquals(stored, amp.edit(7));
        assertArrayEquals(stored, amp.slot(2, 7));
    }

    @Test
    public void starAndCheckboxMarkFavoritesThatTheFilterShows() {
        shadowOf(act()).clickMenuItem(R.id.action_ampcontrol);
        AmpRig.waitUntil(() -> true);
        TextView star = ((View) view(R.id.edit_dsp_preset)).findViewWithTag("label");
        // The star on Amp Control marks the current preset a favorite and shows the filled star
        // icon.
        star.performClick();
        assertEquals(R.drawable.ic_action_star, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());
        shadowOf(act()).clickMenuItem(R.id.action_direct);
        AmpRig.waitUntil(() -> preset(3) != null);

        AlertDialog edit = editPreset(3);
        // The favorite box in the dialog marks slot 3; the negative button still reads Close here.
        edit.findViewById(R.id.preset_favorite).performClick();
        press(edit, AlertDialog.BUTTON_NEGATIVE);

        ((View) view(R.id.preset_show_favorites)).performClick();
        ViewGroup group = view(R.id.fragment_presets_group);
        // The filter then shows two slots, 0 and 3; showing all brings back all 24.
        assertEquals(2, group.getChildCount());
        assertTrue(preset(0) != null && preset(3) != null);
        ((View) view(R.id.preset_show_all)).performClick();
        assertEquals(24, group.getChildCount());
    }

    @Test
    public void lockedScreenSelectsButDoesNotEdit() {
        ((View) view(R.id.edit_lock)).performClick();
        // With the lock on, the first tap still selects slot 2 on the amp.
        preset(2).performClick();
        AmpRig.waitUntil(() -> amp.current() == 2);
        preset(2).performClick();
        preset(2).performLongClick();
        ((View) view(R.id.performance_stomp)).performLongClick();
        AmpRig.waitUntil(() -> true);
        // Neither a second tap nor the long presses opened a dialog, and the slot stays selected
        // at full alpha.
        assertNull(act().getFragmentManager().findFragmentByTag("GetString"));
        assertEquals(1f, preset(2).getAlpha(), 0f);
        assertTrue(preset(2).isChecked());
    }
}
