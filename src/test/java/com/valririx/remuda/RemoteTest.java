/*
 * Runs the app's remote server and remote client over Bluetooth against PeerStandIn, with
 * PeerStandIn's shadows in place of the adapter and device. Before each test Bluetooth is turned
 * on and its permission granted; afterwards any peer is made to leave. As a server, the app is
 * reached by a connecting peer that exchanges byte messages, read one at a time through receive.
 * As a client, the app picks a peer that serves an AmpStandIn and loads the amp's presets through
 * it. Assertions read the server dialog's status text, the amp's current slot and load count, and
 * the app's log.
 */
package com.valririx.remuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valririx.remuda.AmpRig.act;
import static com.valririx.remuda.AmpRig.preset;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Remote server and remote client over Bluetooth, the other phone played by PeerStandIn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PeerStandIn.ShadowAirAdapter.class, PeerStandIn.ShadowAirDevice.class})
public class RemoteTest {
    // The address given to the serving or connecting peer, and the one the client settings store
    // as the server.
    private static final String ADDR = "00:11:22:33:44:55";
    // The server status while no client is linked; tests wait for it after a client leaves.
    private static final String LISTENING = "Listening for connection requests...";
    private PeerStandIn peer;

    @Before
    public void bluetoothOn() {
        // Turns on Robolectric's real spinner selection so listeners fire only on a change; it is
        // cleared in peerLeaves because a system property outlives the test.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH);
    }

    @After
    public void peerLeaves() throws InterruptedException {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Null when the test made no peer.
        if (peer != null)
            peer.leave();
    }

    private static void menu(int id) {
        // Unlike the other test classes' menu helpers this one does not wait; callers wait on a
        // dialog or state instead.
        shadowOf(act()).clickMenuItem(id);
    }

    private static AlertDialog dialog(String tag) {
        AmpRig.waitUntil(() -> act().getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment shown = (DialogFragment) act().getFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) shown.getDialog();
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static void waitFor(TextView view, String text) {
        AmpRig.waitUntil(() -> view.getText().toString().equals(text));
    }

    private static byte[] receive(PeerStandIn peer) {
        // A one-element array lets the lambda keep the message it polled; next gives null until
        // one has arrived.
        byte[][] r = new byte[1][];
        AmpRig.waitUntil(() -> (r[0] = peer.next()) != null);
        return r[0];
    }

    // Selects the preset on the Presets screen; the amp's answer switches the stomp button off.
    private static void selectPresetOne(AmpStandIn amp) {
        View stomp = act().findViewById(R.id.performance_stomp);
        // The stomp button starts activated, so it switching off shows the app handled the amp's
        // answer to the selection.
        assertTrue(stomp.isActivated());
        preset(1).performClick();
        AmpRig.waitUntil(() -> amp.current() == 1 && !stomp.isActivated());
    }

    // Menu Client: the paired devices are listed, the server is picked, the app loads through it.
    private static void connectThroughMenu() {
        menu(R.id.action_client);
        AlertDialog pick = dialog("BTSelectServer");
        Spinner servers = pick.findViewById(R.id.choices_spinner);
        // Two paired devices: Headset and Amp phone.
        assertEquals(2, servers.getCount());
        ArrayAdapter<String> names = (ArrayAdapter<String>) servers.getAdapter();
        // Chosen by name, so the order of paired devices does not matter.
        servers.setSelection(names.getPosition("Amp phone"));
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> MainActivity.amp.isReady());
    }

    private AmpStandIn serverPeer() {
        peer = new PeerStandIn("Amp phone", ADDR);
        AmpStandIn amp = new AmpStandIn(4);
        // Messages the app sends through the peer are answered by this amp.
        peer.serve(amp);
        return amp;
    }

    @Test
    public void serverAtStartCarriesAClientToTheAmpUntilStopped() throws InterruptedException {
        // Starts the server when the app launches, so its dialog shows without a menu click.
        prefs().putBoolean("pref_remote_server_start", true).commit();
        AmpStandIn amp = AmpRig.launch(4);
        AlertDialog server = dialog("RemudaRemoteServer");
        TextView status = server.findViewById(R.id.remote_server_status);
        assertEquals(LISTENING, status.getText().toString());

        peer = new PeerStandIn("Band phone", ADDR);
        peer.connect();
        waitFor(status, "Client Is Connected");
        // A new client first gets two ints: 0x1ED8, then 4, the number the amp was launched with.
        ByteBuffer id = ByteBuffer.wrap(receive(peer));
        assertEquals(0x1ED8, id.getInt());
        assertEquals(4, id.getInt());
        // A seven-byte message with 5 at index 4 switches the amp to slot 5; the reply holds the
        // preset name in bytes 16 to 47.
        peer.send(new byte[]{0x1c, 0x01, 0x01, 0x00, 5, 0x00, 0x01});
        byte[] name = receive(peer);
        assertEquals(5, amp.current());
        assertEquals(amp.name(5), new String(name, 16, 32).trim());
        // A report the stream carries in two pieces reaches the amp whole.
        byte[] six = Arrays.copyOf(new byte[]{0x1c, 0x01, 0x01, 0x00, 6, 0x00, 0x01}, 64);
        peer.sendRaw(Arrays.copyOf(six, 4));
        Thread.sleep(1500); // the reader's pipe looks for data once a second
        peer.sendRaw(Arrays.copyOfRange(six, 4, 64));
        AmpRig.waitUntil(() -> amp.current() == 6);

        // Leaving puts the server back to listening; a second client then connects and gets its
        // first message.
        peer.leave();
        waitFor(status, LISTENING);
        peer.connect();
        receive(peer);
        // The positive button stops the server, dropping the peer and closing the dialog, and the
        // app still selects presets on the amp.
        server.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> !peer.linked() && !server.isShowing());
        selectPresetOne(amp);

        // Opening the server from the menu starts listening again.
        menu(R.id.action_server);
        waitFor(dialog("RemudaRemoteServer").findViewById(R.id.remote_server_status), LISTENING);
    }

    @Test
    public void clientLeavingBeforeItsIdsLeavesTheAppsAmpListener() throws InterruptedException {
        prefs().putBoolean("pref_remote_server_start", true).commit();
        AmpStandIn amp = AmpRig.launch(4);
        dialog("RemudaRemoteServer");
        peer = new PeerStandIn("Band phone", ADDR);
        peer.connect();
        peer.leave();
        // The RRS log tag records the disconnect; only then is the app checked to still handle a
        // preset change.
        AmpRig.waitUntil(() -> ShadowLog.getLogsForTag("RRS").stream()
                .anyMatch(l -> l.msg.equals("Bluetooth disconnected")));
        selectPresetOne(amp);
    }

    @Test
    public void serverListWithoutACurrentChoiceConnectsToTheTappedDevice() {
        // A second paired device, so the list offers an entry to pass over.
        new PeerStandIn("Headset", "00:11:22:33:44:66");
        peer = new PeerStandIn("Amp phone", ADDR);
        AmpRig.start();
        MainActivity.amp.setupBluetooth();
        String[] picked = new String[2];
        // null is passed as the current choice, so no entry is preselected and the tap decides.
        new DialogGetRemoteServer(MainActivity.amp.mRemoteBtDevice, null,
                new DialogGetRemoteServer.DialogGetRemoteServerListener() {
                    @Override
                    public void onOK(String name, String address) {
                        picked[0] = name;
                        picked[1] = address;
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show(act().getFragmentManager(), "PICK");
        ListView list = dialog("PICK").findViewById(R.id.choices_listview);
        int at = ((ArrayAdapter<String>) list.getAdapter()).getPosition("Amp phone");
        // Clicks the list at Amp phone's position; onOK receives its name and address.
        list.performItemClick(null, at, at);
        AmpRig.waitUntil(() -> picked[0] != null);
        assertEquals("Amp phone", picked[0]);
        assertEquals(ADDR, picked[1]);
    }

    @Test
    public void serverWithoutAnAmpSaysSo() {
        AmpRig.start();
        menu(R.id.action_server);
        TextView status = dialog("RemudaRemoteServer").findViewById(R.id.remote_server_status);
        // Without a launched amp the server does not start, and the status says why.
        assertEquals("Amp is not ready! Server is not started.", status.getText().toString());
    }

    @Test
    public void clientPicksAPairedServerWorksItsAmpDisconnectsAndConnectsAgain() {
        new PeerStandIn("Headset", "00:11:22:33:44:66");
        AmpStandIn amp = serverPeer();
        AmpRig.start();
        connectThroughMenu();
        // Preset 23's row ends with the amp's name for slot 23, so the names were loaded through
        // the peer.
        assertTrue(preset(23).getText().toString().endsWith(" - " + amp.name(23)));
        selectPresetOne(amp);

        menu(R.id.action_client); // Disconnect
        View help = act().findViewById(R.id.quick_help);
        // Disconnecting unlinks the peer and shows the quick help again.
        AmpRig.waitUntil(() -> !peer.linked() && help.getVisibility() == View.VISIBLE);
        connectThroughMenu();
        // Each connection loads the amp once, two loads in all.
        assertEquals(2, amp.loads);
    }

    @Test
    public void clientAtStartConnectsAndReconnectsWhenTheLinkDrops() throws InterruptedException {
        // Client use with a stored server address connects at start without the menu.
        prefs().putBoolean("pref_remote_client_use", true)
                .putString("pref_remote_server_addr", ADDR).commit();
        AmpStandIn amp = serverPeer();
        AmpRig.start();
        AmpRig.waitUntil(() -> MainActivity.amp.isReady());
        peer.leave();
        // Dropping the link shows the reconnect dialog; its positive button connects again and the
        // amp is loaded a second time.
        dialog("RECONNECT").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AmpRig.waitUntil(() -> MainActivity.amp.isReady() && amp.loads == 2);
    }
}
