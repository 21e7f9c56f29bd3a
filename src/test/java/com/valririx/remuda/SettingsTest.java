/*
 * Walks the app's screens, the Settings screen, backup and restore, and Bluetooth synchronize
 * through MainActivity under Robolectric. Tests that need no amp start the app with AmpRig.start,
 * while the two with an amp launch an AmpStandIn and take the app's activity. Helpers click a menu
 * item or a preference, find the fragment in the container or a tagged dialog, then call
 * AmpRig.waitUntil before the test goes on. Backup files are read back from the public Music
 * folder to check what each backup held.
 */
package com.valririx.remuda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Navigation, the Settings screen, backup and restore, synchronize and help, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity act;
    /**
     * Set by openSettings; null until a test opens the Settings screen.
     */
    private SettingsFragment settings;

    @Before
    public void setUp() {
        // A manifest (normal) permission, granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // Robolectric's old spinner shadow calls the listener on every setSelection, where Android
        // only reports a change; DialogGetSpinner's listener sets the selection again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private void start() {
        // Keeps the returned activity for the helpers; calling start again, as the first test
        // does, replaces it.
        act = AmpRig.start();
        AmpRig.waitUntil(() -> true);
    }

    private void menu(int id) {
        shadowOf(act).clickMenuItem(id);
        AmpRig.waitUntil(() -> true);
    }

    // What Activity.onBackPressed does; Robolectric's shadow of it only finishes the activity.
    private void back() {
        // Pops the last fragment transaction at once, so the previous screen is in the container
        // before the assertion.
        act.getFragmentManager().popBackStackImmediate();
        AmpRig.waitUntil(() -> true);
    }

    private void openSettings() {
        menu(R.id.action_settings);
        // The cast fails unless the menu put SettingsFragment in the container.
        settings = (SettingsFragment) shown();
    }

    private Fragment shown() {
        return act.getFragmentManager().findFragmentById(R.id.container);
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    private void click(String key) {
        // A Preference needs its screen to be clicked; list and edit-text preferences open their
        // dialog, check boxes flip their value.
        pref(key).performClick(settings.getPreferenceScreen());
        AmpRig.waitUntil(() -> true);
    }

    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) act.getFragmentManager().findFragmentByTag(tag);
        // null when no fragment has the tag, which waitGone and the assertNull checks rely on.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> true);
    }

    // Backup and restore run on a worker thread: the main looper runs while the task dialog shows.
    private void waitGone(String tag) throws InterruptedException {
        // Polls for up to 30 seconds, sleeping 10 ms between turns, until the tagged dialog is
        // gone; the assertNull after the loop fails if time ran out.
        for (long end = System.currentTimeMillis() + 30000; dialog(tag) != null
                && System.currentTimeMillis() < end; Thread.sleep(10))
            AmpRig.waitUntil(() -> true);
        assertNull(dialog(tag));
    }

    private static File backup(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "remuda/backup/" + name);
    }

    @Test
    public void menuAndQuickHelpMoveBetweenScreensBackReturnsAndPrefEditPicksTheStart() {
        start();
        // At start the app shows the lite notice in a dialog tagged LITE.
        assertEquals(act.getString(R.string.remuda_lite_notice), shadowOf(dialog("LITE")).getMessage());
        act.findViewById(R.id.quick_help_help).performClick();
        AmpRig.waitUntil(() -> true);
        assertTrue(shown() instanceof HelpFragment);
        back();
        Class<?>[] screens = {PresetsFragment.class, AmpControlFragment.class, PerformanceFragment.class,
                SettingsFragment.class, HelpFragment.class};
        int[] items = {R.id.action_direct, R.id.action_ampcontrol, R.id.action_perform,
                R.id.action_settings, R.id.action_help};
        // Starts at index 1 because the app opens on the Presets screen; each item then adds a
        // screen that back can return from.
        for (int i = 1; i < items.length; i++)
            menu(items[i]);
        // Backing out from Help meets Settings, Performance, Amp Control and Presets in that
        // order.
        for (int i = items.length - 2; i >= 0; i--) {
            back();
            assertTrue(screens[i].isInstance(shown()));
        }
        menu(R.id.action_help);
        assertTrue(shown() instanceof HelpFragment);
        openSettings();
        click("pref_edit");
        // Item 1 of the start-screen list chooses Amp Control, as the summary and the next start
        // show.
        shadowOf((AlertDialog) ((ListPreference) pref("pref_edit")).getDialog()).clickOnItem(1);
        AmpRig.waitUntil(() -> true);
        assertEquals("Start on the Amp Control screen", pref("pref_edit").getSummary());
        // A second start opens on the screen the preference names.
        start();
        assertTrue(shown() instanceof AmpControlFragment);
    }

    @Test
    public void settingsShowSummariesAndKeepTheirRules() {
        start();
        openSettings();
        // Default summaries before any change.
        assertEquals("Let the Amplifier select initial preset.", pref("pref_pup").getSummary());
        assertEquals("Dropping a preset on another: Swap the two presets", pref("pref_drop").getSummary());
        assertEquals("", pref("pref_qap").getSummary());
        assertEquals("Start on the Presets screen", pref("pref_edit").getSummary());

        EditTextPreference pup = (EditTextPreference) pref("pref_pup");
        click("pref_pup");
        pup.getEditText().setText("5");
        ok((AlertDialog) pup.getDialog());
        assertEquals("Select preset \"5\" on Remuda startup.", pup.getSummary());
        click("pref_pup");
        pup.getEditText().setText("100");
        // Typing 100 is refused, and the field keeps 5.
        assertEquals("5", pup.getEditText().getText().toString());

        click("pref_sort");
        // Turning sorting on disables the drop setting, as its summary shows.
        assertEquals("Disabled by Preset Sorting", pref("pref_drop").getSummary());

        click("pref_qap_use");
        // The first time Quick Access is turned on it asks for confirmation; turned on again
        // later, it does not ask.
        ok(dialog("confirm"));
        assertEquals("Quick Access slots: Slots 0-2", pref("pref_qap").getSummary());
        click("pref_qap_use");
        assertEquals("", pref("pref_qap").getSummary());
        click("pref_qap_use");
        assertNull(dialog("confirm"));
        assertEquals("Quick Access slots: Slots 0-2", pref("pref_qap").getSummary());

        click("pref_remote_server_start");
        // Server at start and client use exclude each other: while one is on, the other is
        // disabled.
        assertFalse(pref("pref_remote_client_use").isEnabled());
        click("pref_remote_server_start");
        click("pref_remote_client_use");
        assertTrue(pref("pref_remote_client_use").isEnabled());
        assertFalse(pref("pref_remote_server_start").isEnabled());
    }

    @Test
    public void backupAndRestoreWithoutAmpKeepSetsAndSongs() throws Exception {
        start();
        // A set with one song plus that song's data, stored without an amp, both to be found in
        // the backup.
        Storage.storeSet(act, "Gig", new ArrayList<>(Arrays.asList("Intro")));
        new Prefs(act).setPref(Util.getSongKey("", "Intro"), "title:Intro;");
        openSettings();
        click("pref_restore");
        // With no backup files, restore only shows a toast.
        assertEquals("No backup files are available!", ShadowToast.getTextOfLatestToast());

        click("pref_backup");
        assertEquals("Amplifier is not connected! Only Performance Data will be backed up.",
                ShadowToast.getTextOfLatestToast());
        ((EditText) dialog("Backup").findViewById(R.id.result)).setText("gig.bak");
        ok(dialog("Backup"));
        waitGone("BackupTask");
        String xml = new String(Files.readAllBytes(backup("gig.bak").toPath()));
        assertTrue(xml.contains("key=\"sets\" value=\"Gig\""));
        assertTrue(xml.contains("value=\"title:Intro;\""));
        // Without an amp the backup holds no preset element.
        assertFalse(xml.contains("<preset>"));

        // The set is deleted first so the restore has to bring it back.
        Storage.deleteStoredSet("Gig");
        click("pref_restore");
        Spinner files = dialog("Restore").findViewById(R.id.choices_spinner);
        // gig.bak, the only file, is preselected.
        assertEquals("gig.bak", files.getSelectedItem());
        assertEquals(1, files.getCount());
        ok(dialog("Restore"));
        waitGone("RestoreTask");
        assertArrayEquals(new String[]{"Gig"}, Storage.getStoredSetTitles());
        assertArrayEquals(new String[]{"Intro"}, Storage.getStoredSetSongTitles("Gig"));
    }

    @Test
    public void backupAndRestoreWithAmpCoverEverySlotAndReturnToItsSlot() throws Exception {
        AmpStandIn amp = AmpRig.launch(4);
        act = MainActivity.amp.mActivity;
        ((View) act.findViewById(R.id.fragment_presets_group)).findViewWithTag(3).performClick();
        // The backup starts once the app holds the amp's answer.
        AmpRig.waitForSlot(amp, 3);
        String name2 = amp.name(2);
        openSettings();
        click("pref_backup");
        ((EditText) dialog("Backup").findViewById(R.id.result)).setText("amp.bak");
        ok(dialog("Backup"));
        waitGone("BackupTask");
        String xml = new String(Files.readAllBytes(backup("amp.bak").toPath()));
        // Every slot from 0 to 23, for each of sections 5 to 10, must appear in the backup as hex
        // of its 64 bytes.
        for (int s = 0; s < 24; s++)
            for (int section = 5; section <= 10; section++)
                assertTrue(xml.contains(Util.bytesToHex(amp.slot(s, section), 0, 64)));
        // After the backup the amp is back on slot 3, the slot selected before it.
        AmpRig.waitUntil(() -> amp.current() == 3);

        // Renamed on the amp and reloaded, so the Presets list shows the new name until the restore.
        amp.rename(2, "Changed");
        menu(R.id.action_reload);
        ok(dialog("RELOAD"));
        // Waits for the second load to finish, the amp's queue to empty and the app to be back on
        // slot 3 before restoring.
        AmpRig.waitUntil(() -> amp.loads == 2 && amp.drained() && MainActivity.amp.isReady() && MainActivity.amp.mPreset.getSlot() == 3);
        openSettings();
        click("pref_restore");
        ok(dialog("Restore"));
        waitGone("RestoreTask");
        // The restore writes slot 2's old name back to the amp.
        assertEquals(name2, amp.name(2));
        AmpRig.waitUntil(() -> amp.current() == 3);
        menu(R.id.action_direct);
        TextView slot2 = act.findViewById(R.id.fragment_presets_group).findViewWithTag(2);
        // The Presets list shows the restored name again.
        assertTrue(slot2.getText().toString().endsWith(" - " + name2));
    }

    @Test
    public void synchronizeWithoutAmpMakesTheDeviceDiscoverable() {
        start();
        openSettings();
        click("pref_sync");
        Intent asked = shadowOf(act).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        // Without an amp, synchronize asks for the device to be discoverable for 120 seconds.
        assertEquals(120, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // With Bluetooth reported as unsupported, synchronize only shows a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click("pref_sync");
        assertEquals("This device does not support Bluetooth communications!", ShadowToast.getTextOfLatestToast());
    }
}
