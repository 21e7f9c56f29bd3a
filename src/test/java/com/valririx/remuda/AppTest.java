/*
 * Boots the app under Robolectric and checks the first screen, the options menu and that each menu
 * item puts its own screen into the container. Each test gets a fresh activity from the @Before
 * method. The open helper clicks a menu item, drains the main looper so the fragment transaction
 * commits, and then reads whichever fragment now holds the container. One test saves the
 * activity's state and rebuilds the activity from it, then checks that the container holds exactly
 * one screen and that the menu still works.
 */
package com.valririx.remuda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app starts, and each screen opens from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = AmpRig.start();
        // Idling the main looper runs work the activity posted during startup, so the assertions
        // see the finished first screen.
        shadowOf(activity.getMainLooper()).idle();
    }

    private Fragment open(int menuId) {
        // clickMenuItem returns false when nothing handled the item; failing here keeps the lookup
        // below from returning whatever screen was there before.
        assertTrue(shadowOf(activity).clickMenuItem(menuId));
        shadowOf(activity.getMainLooper()).idle();
        // Fragment transactions commit on the looper, so the container is read only after the idle
        // above.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsOnPresetsWithQuickHelpAndMenu() {
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof PresetsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quick_help).getVisibility());
        assertEquals("No USB devices are attached!",
                ((TextView) activity.findViewById(R.id.fragment_presets_unavailable_reason)).getText().toString());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Eight is exactly the number of ids checked in the loop below.
        assertEquals(8, menu.size());
        for (int id : new int[]{R.id.action_direct, R.id.action_ampcontrol, R.id.action_perform,
                R.id.action_settings, R.id.action_reload, R.id.action_client, R.id.action_server, R.id.action_help})
            assertNotNull(menu.findItem(id));
        // Reload is present in the menu but starts disabled.
        assertFalse(menu.findItem(R.id.action_reload).isEnabled());
    }

    @Test
    public void ampControlOpens() {
        Fragment f = open(R.id.action_ampcontrol);
        assertTrue(f instanceof AmpControlFragment);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.quick_help).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.edit_dsp_section).getVisibility());
    }

    @Test
    public void restoredFromSavedStateShowsOnePresetsScreenAndItsMenuStillOpensScreens() {
        // Leaving Settings open before saving checks that the restored activity comes back on
        // Presets, not on the screen that was showing.
        open(R.id.action_settings);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        shadowOf(activity.getMainLooper()).idle();
        int screens = 0;
        // Counting every fragment whose id is the container catches a restored screen stacked on a
        // newly added one, which findFragmentById would hide by returning just one of them.
        for (Fragment f : activity.getFragmentManager().getFragments())
            screens += f.getId() == R.id.container ? 1 : 0;
        assertEquals(1, screens);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof PresetsFragment);
        // The restored activity's menu must still replace the container's screen.
        assertTrue(open(R.id.action_settings) instanceof SettingsFragment);
    }

    @Test
    public void performanceOpens() {
        Fragment f = open(R.id.action_perform);
        assertTrue(f instanceof PerformanceFragment);
        assertNotNull(f.getView().findViewById(R.id.set_songs_group));
    }

    @Test
    public void settingsShowVersionAndBuild() {
        PreferenceFragment f = (PreferenceFragment) open(R.id.action_settings);
        assertEquals("2.0.4-lite", f.findPreference(activity.getString(R.string.pref_version_key)).getSummary());
        assertEquals("38", f.findPreference(activity.getString(R.string.pref_build_key)).getSummary());
    }

    @Test
    public void helpShowsHelpPage() {
        Fragment f = open(R.id.action_help);
        WebView web = f.getView().findViewById(R.id.webview);
        // The help page reaches the WebView Base64-encoded, so its data is decoded before the text
        // check.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("Amp Control"));
    }
}
