package com.valririx.remuda;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the other phone, paired with this one over Bluetooth and running the remote end.
 * As a remote server (serve) it sends each client that connects the 64-byte report with its amp's
 * vendor and product id (two big-endian ints), then carries reports between the link and an amp
 * stand-in. As a remote client (connect) it connects to the server this phone listens with, sends
 * the reports it is given and keeps what comes back. One thread per link is the peer's end of
 * both pipes of Robolectric's socket; when it ends (leave, or this phone closed the socket), this
 * phone's reads and writes on the link fail as on a lost link. The two shadows are the air between
 * the phones: the server socket this phone listens with, and a new socket for every connection
 * to a paired device, taken by the remote server running there or refused when none runs.
 */
public class PeerStandIn {
    static final String TAG = "peerstandin";

    private static final Map<String, PeerStandIn> sServers = new ConcurrentHashMap<>();
    private static volatile BluetoothServerSocket sListening;

    private final BluetoothDevice mDevice;
    private AmpStandIn mAmp;
    private final LinkedBlockingQueue<byte[]> mToApp = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> mFromApp = new LinkedBlockingQueue<>();
    private volatile boolean mLeaving;
    private Thread mLink;

    /** A phone named name at address, paired with this one. */
    PeerStandIn(String name, String address) {
        mDevice = ShadowBluetoothDevice.newInstance(address);
        shadowOf(mDevice).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
        paired.add(mDevice);
        shadowOf(adapter).setBondedDevices(paired);
        sServers.remove(address);
    }

    /** Runs the remote server with this amp on its USB. */
    void serve(AmpStandIn amp) {
        mAmp = amp;
        sServers.put(mDevice.getAddress(), this);
    }

    /** Connects, as a remote client, to the server this phone listens with. */
    void connect() {
        link(shadowOf(sListening).deviceConnected(mDevice));
    }

    void send(byte[] report) {
        mToApp.add(Arrays.copyOf(report, 64));
    }

    /** Sends bytes as they are: a stream may carry part of a report in one piece. */
    void sendRaw(byte[] bytes) {
        mToApp.add(bytes);
    }

    /** The next report this phone sent, or null. */
    byte[] next() {
        return mFromApp.poll();
    }

    boolean linked() {
        return mLink != null && mLink.isAlive();
    }

    /** Drops the link, as when the phone goes out of range; a remote server goes on serving. */
    void leave() throws InterruptedException {
        mLeaving = true;
        if (mLink != null)
            mLink.join();
    }

    private void link(BluetoothSocket socket) {
        mLeaving = false;
        mFromApp.clear();
        mLink = new Thread(() -> carry(socket));
        mLink.start();
    }

    private void carry(BluetoothSocket socket) {
        try {
            DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            while (!socket.isConnected())
                Thread.sleep(5);
            if (mAmp != null)
                out.write(ByteBuffer.allocate(64).putInt(0x1ED8).putInt(mAmp.model).array());
            while (socket.isConnected() && !mLeaving) {
                while (in.available() >= 64) {
                    byte[] r = new byte[64];
                    in.readFully(r);
                    if (mAmp != null)
                        mAmp.receive(r);
                    else
                        mFromApp.add(r);
                }
                byte[] r = mAmp != null ? mAmp.next(5) : mToApp.poll(5, TimeUnit.MILLISECONDS);
                if (r != null)
                    out.write(r);
            }
            in.close();
            out.close();
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "Link lost: " + e);
        }
        Log.d(TAG, "Link ended");
    }

    /** This phone's adapter, remembering the server socket it listens with. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAirAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            return sListening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    /** A paired device: each connection gets a new socket, which its remote server takes. */
    @Implements(BluetoothDevice.class)
    public static class ShadowAirDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mReal;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            PeerStandIn server = sServers.get(mReal.getAddress());
            if (server != null)
                server.link(socket);
            else
                socket.close();
            return socket;
        }
    }
}
