/*
 * Carries fixed 64-byte reports over a Bluetooth RFCOMM link, either as a client connecting to a
 * bonded device by address or as a server accepting one incoming connection. Once a socket is
 * connected, a ConnectedSocket thread reads reports from it. Each report goes through BTHandler to
 * the head data listener when one is registered, or else into mDataReadBuffer for readReport to
 * poll. Connection changes travel as Messages to BTHandler, which sets mReady and calls the status
 * listener on the handler's thread. Helpers also list bonded devices and open a server-picking
 * dialog.
 */
package com.valririx.remuda;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

public class BTDevice  extends AmpIODevice {
    public static final int SERVER = 1;
    public static final int CLIENT = 2;
    /**
     * Set to SERVER or CLIENT at the start of serve or client, before any check, so it holds the
     * last role asked for even when that attempt failed.
     */
    public int role;
    BluetoothAdapter mAdapter;
    /**
     * True from when BTHandler handles the connect message until it handles a disconnect or close
     * runs.
     */
    private boolean mReady;
    private boolean mAttached;
    /**
     * Set by client or by the accept thread once a socket is connected; writes return false while
     * it is null.
     */
    private ConnectedSocket mConnectedSocket = null;
    private BTHandler mHandler;
    /**
     * BT_CMD and BT_DATA go in a Message's arg1 to give BTHandler the message kind; the BT_CMD_*
     * codes go in arg2 of BT_CMD messages.
     */
    private static final int BT_CMD = 1;
    private static final int BT_DATA = 2;
    /**
     * Every report on the link is exactly this many bytes: writeReport pads to it and the reader
     * reads in units of it.
     */
    private final int BT_PACKET_SIZE = 64;
    private static final int BT_CMD_CONNECT = 1;
    private static final int BT_CMD_ACCEPTED = 2;
    private static final int BT_CMD_DISCONNECT = 3;
    private String TAG = "BTD";
    /**
     * Client and server use the same UUID, so the client's createRfcommSocketToServiceRecord finds
     * the record that the server registers.
     */
    private final UUID mUUID = UUID.fromString("74c05930-99f9-42ae-98ad-3d73a12e3dbb");
    private final String mServerName = "Remuda Remote Amp";
    private AcceptThread mAcceptThread;
    private Activity mActivity;
    public BTDevice(Activity activity,
                    AmpIODeviceStatusListener statusListener,
                    AmpIODeviceDataListener dataListener) {
        super(statusListener, dataListener);
        mActivity = activity;
        // Null on hardware without Bluetooth; enable, isValid, client and serve check for that
        // before using it.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mReady = false;
        mAttached = false;
        mConnectedSocket = null;
        // Created on the constructing thread, so that thread's Looper runs handleMessage and the
        // status and data callbacks come on it, not on the socket threads.
        mHandler = new BTHandler();
        mDataReadBuffer = new LinkedListMT();
        mDataWriteBuffer = new LinkedListMT();

    }

    /**
     * True only when an adapter exists and is switched on; it needs no instance.
     */
    static public boolean isAvailable() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) {
            return false;
        }
        return ba.isEnabled();
    }

    @Override
    public boolean connect(int[] devicesList) {
        // Not used for Bluetooth; data goes over a stream connection.
        return false;
    }

    @Override
    public void disconnect() {
        // Does nothing for Bluetooth.
    }


    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public boolean setAsyncOperation(boolean use) {
        return true;
    }

    /**
     * Polls the read queue every 5 ms until a report arrives or millis runs out, returning the
     * report wrapped at position 0, or null. With millis 12 it checks at 12, 7 and 2 ms left and
     * stops at -3; with millis 0 or less it checks once. An interrupted sleep does not count
     * against millis.
     */
    @Override
    public ByteBuffer readReport(int millis) {
        int i;
        ByteBuffer b;
        do {
            // The queue is checked and emptied between write(true) and write(false), the same pair
            // the reader thread wraps around its additions.
            mDataReadBuffer.write(true);
            if (mDataReadBuffer.size() > 0) {
                byte[] r = mDataReadBuffer.removeFirst();
                b = ByteBuffer.wrap(r, 0, r.length);
                b.position(0);
            } else {
                b = null;
            }
            mDataReadBuffer.write(false);
            if (b != null) return b;
            if (millis > 0) {
                try {
                    Thread.sleep(5);
                    millis -= 5;
                } catch (InterruptedException e) {
                }
            }
        } while (b == null && millis > 0);
        return b;
    }

    /**
     * Copies pkt_size bytes into a zeroed 64-byte frame and sends all 64; with pkt_size 10, bytes
     * 10 to 63 go out as zero. A pkt_size above 64 makes the absolute put throw
     * IndexOutOfBoundsException.
     */
    @Override
    public boolean writeReport(byte b[], int pkt_size, int timeout) {

        ByteBuffer c = ByteBuffer.allocate(BT_PACKET_SIZE);
        int i;
        for (i=0;i<pkt_size;++i) {
            c.put(i, b[i]);
        }
        for (;i<c.capacity(); ++i) {
            c.put(i, (byte)0);
        }
        c.clear();
        if (mConnectedSocket != null) {
            return mConnectedSocket.write(c.array(), 0, c.capacity());
        }
        return false;
    }

    /**
     * Sends count bytes as given, with no padding to the 64-byte frame; false when no socket is
     * connected or the stream write throws.
     */
    public boolean write(byte b[], int offset, int count) {
        if (mConnectedSocket != null) {
            return mConnectedSocket.write(b,offset,count);
        }
        return false;
    }

    // Disconnects from the remote device.
    public void close() {

        // Cleared first so isReady reports false as teardown starts.
        mReady = false;

        if (mAcceptThread != null) {
               mAcceptThread.cancel();
        }
        if (mConnectedSocket != null) {
            mConnectedSocket.cancel();
            mConnectedSocket = null;
        }

        // The listener is nulled after this call, so the disconnect message that the reader thread
        // posts when its socket closes does not notify it a second time.
        if (mStatusListener != null) {
            mStatusListener.onDisconnect();
            mStatusListener = null;
        }
    }

    /**
     * Returns true only when an adapter exists but is off; in the other cases it sets mLastResult
     * and returns false.
     */
    public boolean enable() {
        if (mAdapter == null) {
            mLastResult = "This device does not appear to support Bluetooth.";
            return false;
        } else if (!mAdapter.isEnabled()) {

            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.putExtra("ENABLE", "");
            return true;
        } else {
            mLastResult = "Bluetooth is already enabled";
            return false;
        }
    }

    /**
     * On false, mLastResult says which of the two checks failed.
     */
    public boolean isValid() {

        if (mAdapter == null) {
            mLastResult = "This device does not support BlueTooth";
            return false;
        } else if (!mAdapter.isEnabled()) {
            mLastResult = "Bluetooth is not enabled on this device";
            return false;
        }
        return true;
    }

    static public MatrixCursor getPairedDeviceNames(ArrayList<String> paired, int current) {
        // Build a MatrixCursor of the paired device names and their addresses ("name|address" entries).
        // The entry at index current is marked with " <".

        String[] columnNames = {"_id", "name", "address"};
        MatrixCursor mc = new MatrixCursor(columnNames);

        // Add a row for each paired device.
        for (int i =0; i < paired.size(); ++i) {
            String device = paired.get(i);
            // Each entry must hold two tokens split by '|'; an entry with no '|' makes the second
            // nextToken throw NoSuchElementException.
            StringTokenizer st = new StringTokenizer(device,"|");

            String name = st.nextToken();
            String addr = st.nextToken();
            if (i == current) {
                name = name.concat(" <");
            }
            // The list index is used as the _id column, so row ids are 0, 1, 2 in list order; a
            // current of -1 marks no row.
            mc.addRow(new Object[]{i, name, addr});
        }
        return mc;
    }

    /**
     * Returns an empty list when isValid fails, with the reason in mLastResult; otherwise one name
     * per bonded device.
     */
    public ArrayList<String> getPairedDevicesNames() {

        Set<BluetoothDevice> pairedDevices;
        ArrayList<String> deviceList = new ArrayList<String>();

        if (!isValid()) {
            return deviceList;
        }

        pairedDevices = mAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceList.add(device.getName());
            }
        }
        return deviceList;
    }

    /**
     * Same walk as getPairedDevicesNames, but collects hardware addresses.
     */
    public ArrayList<String> getPairedDevicesAddresses() {

        Set<BluetoothDevice> pairedDevices;
        ArrayList<String> deviceList = new ArrayList<String>();

        if (!isValid()) {
            return deviceList;
        }

        pairedDevices = mAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceList.add(device.getAddress());
            }
        }
        return deviceList;
    }

    /**
     * Blocks the calling thread: waits one second, then connects to the bonded device whose
     * address equals targetDevice. On success a ConnectedSocket thread starts reading and true is
     * returned; false comes when no bonded device matches or the connect throws, with mLastResult
     * set for the adapter checks and for IO errors.
     */
    public boolean client(String targetDevice) {
        role = CLIENT;

        if (mAdapter == null) {
            mLastResult = "This device does not support BlueTooth";
            return false;
        } else if (!mAdapter.isEnabled()) {
            mLastResult = "Bluetooth is not enabled on this device";
            return false;
        }

        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceAddress = device.getAddress();
                String deviceName = device.getName();

                if (targetDevice.equals(deviceAddress)) {
                    BluetoothSocket socket = null;
                    try {

                        Log.d(TAG, "Connecting to: " + deviceName);
                        socket = device.createRfcommSocketToServiceRecord(mUUID);
                        // Wait a second before connecting.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        socket.connect();
                        // The ConnectedSocket constructor posts the connect message, which sets
                        // mReady once BTHandler handles it.
                        mConnectedSocket = new ConnectedSocket(socket);
                        (new Thread(mConnectedSocket)).start();
                        return true;

                    } catch (IOException e) {
                        // Reached when socket creation or connect throws; the new socket is
                        // closed, and any ConnectedSocket kept from an earlier connection is
                        // cancelled and dropped as well.
                        mLastResult = "Couldn't connect to Remuda Remote server. The server may be out of range or not running.";
                        Log.d(TAG, "IO exception thrown in client connect:" + e.getMessage());
                        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                        if (mConnectedSocket != null) {
                            mConnectedSocket.cancel();
                            mConnectedSocket = null;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as the accept thread starts; the connection arrives later, signalled to
     * the status listener by the connect message.
     */
    public boolean serve() {
        // Set up to receive BT connections.
        role = SERVER;
        if (mAdapter == null) {
            mLastResult = "This device does not appear to support Bluetooth";
            return false;
        } else if (!mAdapter.isEnabled()) {
            mLastResult = "Bluetooth is not enabled on this device";
            return false;
        } else {
            Log.d(TAG, "Starting accept thread");
            mAcceptThread = new AcceptThread();
            (new Thread(mAcceptThread)).start();
        }
        return true;
    }

    // Owns a connected BT socket and reads incoming packets from it.
    private class ConnectedSocket extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mInputStream;
        private final OutputStream mOutputStream;
        private boolean mRunning;

        /**
         * A stream lookup that throws leaves that stream null and is only logged. The connect
         * message is posted here, on the thread building this object, before run starts reading.
         */
        public ConnectedSocket(BluetoothSocket socket) {

            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            mSocket = socket;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = mSocket.getInputStream();
            } catch (IOException e) {
                Log.d(TAG,"IO error getting input stream from socket");
            }
            mInputStream = tmpIn;

            try {
                tmpOut = mSocket.getOutputStream();
            } catch (IOException e) {
                Log.d(TAG,"IO error getting output stream from socket");
            }
            mOutputStream = tmpOut;
            if (mHandler != null) {
                Message m = new Message();
                m.arg1 = BT_CMD;
                m.arg2 = BT_CMD_CONNECT;
                mHandler.sendMessage(m);
            }
        }

        // Listen for data from the other side of the connection and queue it for the UI thread.
        public void run() {
            Log.d(TAG, "Connected");
            mRunning = true;
            while (mSocket.isConnected()) {
                try {
                    // Reads until one whole report is in, as the stream may split a report over
                    // several reads. A stream that ends throws EOFException.
                    byte[] data = new byte[4096];
                    // readFully blocks until all 64 bytes arrive, so a report split over several
                    // reads is rebuilt; only the first 64 bytes of data are filled.
                    new DataInputStream(mInputStream).readFully(data, 0, BT_PACKET_SIZE);
                    ByteBuffer packet = ByteBuffer.wrap(data);
                    mDataReadBuffer.write(true);
                    // Runs once per read: one 64-byte get moves the position from 0 to 64, which
                    // ends the loop.
                    while(packet.position() < BT_PACKET_SIZE) {
                        byte[] report = new byte[BT_PACKET_SIZE];
                        packet.get(report, 0, BT_PACKET_SIZE);
                        // With a data listener registered the report goes through BTHandler to
                        // that listener; with none it waits in mDataReadBuffer for readReport.
                        if (mDataListeners.peek() != null) {
                            Message m = new Message();
                            m.arg1 = BT_DATA;
                            m.arg2 = BT_PACKET_SIZE;
                            m.obj = report;
                            mHandler.sendMessage(m);
                        } else {
                            mDataReadBuffer.addLast(report);
                        }
                    }
                    mDataReadBuffer.write(false);

                } catch (IOException e) {
                    // toString, as the EOFException of an ended stream has no message.
                    Log.d(TAG, e.toString());
                    // Any read error, including the stream ending when the socket is closed, posts
                    // a disconnect and ends the thread.
                    if (mHandler != null) {
                        Message m = new Message();
                        m.arg1 = BT_CMD;
                        m.arg2 = BT_CMD_DISCONNECT;
                        mHandler.sendMessage(m);
                    }
                    break;
                }
            }
            Log.d(TAG, "Connected socket thread exiting");
            return;
        }

        /**
         * An IO error gives false instead of an exception and is not logged.
         */
        public boolean write(byte[] buffer, int offset, int count) {
            try {
                mOutputStream.write(buffer, offset, count);
                return true;
            } catch (IOException e) {
            }
            return false;
        }

        /**
         * Closing the socket also makes a read blocked in run throw, which ends that thread.
         */
        public void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
            }
        }
    }

    private class AcceptThread extends Thread {
        /**
         * Null when listenUsingRfcommWithServiceRecord threw in the constructor; that error is
         * only logged.
         */
        final BluetoothServerSocket mServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(mServerName, mUUID);
            } catch (IOException e) {
                Log.d(TAG,e.toString());
            }
            mServerSocket = tmp;
        }

        /**
         * Waits for a single client: after accepting, it hands the socket to a new ConnectedSocket
         * and closes the server socket, so another connection needs another serve call.
         */
        public void run() {
            Log.d(TAG, "Listening...");
            Thread.currentThread().setPriority(MAX_PRIORITY);

            BluetoothSocket socket = null;

            // Listen for a client connection
            try {
                socket = mServerSocket.accept();
                Log.d(TAG, "Accepted connection");

                if (mHandler != null) {
                    Message m = new Message();
                    m.arg1 = BT_CMD;
                    m.arg2 = BT_CMD_ACCEPTED;
                    mHandler.sendMessage(m);

                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mConnectedSocket = new ConnectedSocket(socket);
                (new Thread(mConnectedSocket)).start();
                cancel();
            } catch (IOException e) {
                Log.d(TAG,"IO exception");
            }
            Log.d(TAG, "Accept thread exiting");
            yield();
        }

        public void cancel() {
            try {
                mServerSocket.close();
            } catch (IOException e) { }
        }
    }
    private class BTHandler extends Handler {
        // Receive messages from the thread handling BT data
        public void handleMessage(Message msg) {
            // arg1 picks the message kind and arg2 the command code; a code with no case, such as
            // BT_CMD_ACCEPTED, changes nothing.
            switch (msg.arg1) {
                case BT_CMD:
                    // A BT command has been received. See what command and notify appropriate listener.
                    switch(msg.arg2) {
                        case BT_CMD_CONNECT:
                        {
                            mReady = true;
                            mStatusListener.onConnect(true, 0, 0);
                            break;
                        }
                        case BT_CMD_DISCONNECT:
                        {
                            mReady = false;
                            if (mStatusListener != null) mStatusListener.onDisconnect();
                        }
                    }
                    break;
                case BT_DATA:
                    // We have received data. Tell data listener.
                    ++mPacketsReceived;
                    // Only the head of mDataListeners receives the report.
                    if (mDataListeners.peek() != null)
                        mDataListeners.peek().onReceive((byte[]) msg.obj);
                    break;
            }
        }
    }


   /**
    * Without BLUETOOTH permission it shows a toast and reports failure with null name and address.
    * Otherwise it opens DialogGetRemoteServer with the saved server name and reports success only
    * when the chosen address is non-empty; cancelling reports empty strings.
    */
   public void selectServer(final BTDeviceSelectServerListener selectListener) {


        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            Util.Toaster(mActivity,"You may not set up Remuda Remote until Bluetooth permission is granted!");
            selectListener.onBtSelectServer(false, null, null);
        } else {
            Prefs prefs = new Prefs(mActivity);
            String currentServerName = prefs.getPref("pref_remote_server_name","");
            DialogFragment dr = new DialogGetRemoteServer(this, currentServerName,
                    new DialogGetRemoteServer.DialogGetRemoteServerListener() {
                        @Override
                        public void onOK(String name, String address) {
                            selectListener.onBtSelectServer(address.length() > 0, name, address);
                        }

                        @Override
                        public void onCancel() {
                            selectListener.onBtSelectServer(false, "", "");
                        }
                    });
            dr.show(mActivity.getFragmentManager(), "BTSelectServer");
        }
   }

   public interface BTDeviceSelectServerListener {
       void onBtSelectServer(boolean success, String name, String address);
   }

}
