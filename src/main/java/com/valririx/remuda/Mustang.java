/*
 * Drives one amplifier connection, over USB or a remote Bluetooth link, and keeps the current
 * preset and the preset list in step with it. connect, or setupBluetooth followed by connectViaBT,
 * opens a device whose status callback records the model through setAmpInfo and then calls
 * loadState. loadState pushes loadStateLocalListener and starts the kicker runnable, which writes
 * two requests and posts itself again every ten seconds until the end packet arrives or disconnect
 * runs. The listener steps mAmpState through version, names, current preset and remainder; once
 * connected, each report it gets is decoded into the shared mPreset and passed to the static
 * listener and the listener list as change or update events. All writes go through writeReport,
 * and the preset load and save helpers build their command packets on top of it.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class Mustang {
    /**
     * Phases of mAmpState, in load order. The receive listener handles each report by the current
     * phase; only the kicker sets GETTING_VERSION, and only the end packet sets CONNECTED.
     */
    static final int AMP_STATE_DISCONNECTED = 0;
    static final int AMP_STATE_GETTING_VERSION = 1;
    static final int AMP_STATE_GETTING_NAMES = 2;
    static final int AMP_STATE_LOADING_CURRENT = 3;
    static final int AMP_STATE_LOADING_REMAINDER= 4;
    static final int AMP_STATE_CONNECTED = 5;
    static final boolean ASYNC_USB = true;



    private static final String TAG = "mustang";
    private static final String ACTION_USB_PERMISSION = "com.valririx.remuda.USB_PERMISSION";

    /**
     * Series bits: MVX is 1 | 2 = 3, meaning both. It stays the series value until setAmpInfo
     * picks MV1 or MV2 for a known product id.
     */
    public static int MV1 = 1;
    public static int MV2 = 2;
    public static int MVX = MV1 | MV2;

    public final int vendor_id = 0x1ED8;

    public final int fender_vid = 0x1ED8;
    public final int model_unsupported = 99;
    public final int model_g_dec_3 = 99;
    public final int model_mustang_I_II = 4;
    public final int model_mustang_III_IV_V = 5;
    public final int model_bronco_40 = 10;
    public final int model_superchamp_x2 = 98;
    public final int model_mustang_mini = 0x10;
    public final int model_mustang_floor = 0x12;


    public final int model_mustang_I_II_v2 = 20;
    public final int model_mustang_III_IV_V_v2 = 22;
    /**
     * Flat array of vendor and product ids read two at a time, so element 2k is a vendor id and
     * 2k+1 its product id; the ten pairs all share one vendor id.
     */
    public int[] mSupportedDevices =
            {
                    fender_vid, model_unsupported,
                    fender_vid, model_mustang_I_II,
                    fender_vid, model_mustang_III_IV_V,
                    fender_vid, model_bronco_40,
                    fender_vid, model_superchamp_x2,
                    fender_vid, model_mustang_mini,
                    fender_vid, model_mustang_floor,
                    fender_vid, model_mustang_I_II_v2,
                    fender_vid, model_mustang_III_IV_V_v2,
                    fender_vid, model_unsupported,
            };

    /**
     * Packets per full preset for the attached model, set by setAmpInfo: 7 or 9, or 0 for an
     * unknown product id.
     */
    public int mPacketsPerPreset;
    /**
     * Name packets per slot, chosen from the firmware signature: 1 for the signature logged as
     * version 1.1, otherwise 2.
     */
    private int mPacketsPerPresetName;
    /**
     * Packets that make up the current preset in the load sequence: mPacketsPerPreset for model
     * "III", otherwise 7.
     */
    private int mPacketsPerCurrentPreset;
    public String mVersion;


    /**
     * One Preset object, created in the constructor and reused. Every load phase and every live
     * report is decoded into it, and it is what listeners receive.
     */
    public Preset mPreset = null;
    public PresetList mPresets = null;
    MainActivity mActivity;
    private LinkedList<MustangListener> mustangListeners;

    /**
     * Static, so every instance shares this one listener; setListener replaces it rather than
     * adding to the list.
     */
    private static MustangListener mMustangListener = null;
    public int mVendorID = 0;
    public int mProductID = 0;
    public String mDeviceName = "";
    public String mDeviceModel = "";
    public int mDeviceModelID = 0;
    public int mAmplifierProductId = 0;
    public String mAmplifierName = "";
    public String mFirmware = "";
    public int mDeviceSeries = MVX;
    public int mNumPresets = 0;
    public boolean mBtReconnect = true;
    public boolean mPollerRunning = false;
    private boolean mReady = false;
    private boolean mAttached = false;
    private boolean mTunerActive = false;

    /**
     * Written by the kicker and by the receive callback. Volatile makes each write visible to
     * whichever thread reads the field next.
     */
    private volatile int mAmpState = AMP_STATE_DISCONNECTED;

    /**
     * Packets counted within the current load phase. It is reset to 0 when names start and again
     * when the current preset starts, so each phase counts from zero.
     */
    private volatile int mLoadStatePacketsReceived;
    /**
     * Prompt text for the reconnect dialog. It stays empty until a Bluetooth connect succeeds and
     * is replaced after a failed reconnect.
     */
    private String mReconnectPrompt = "";

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the kicker runs
     * on that thread and the object must be built on a thread that has one.
     */
    private Handler kickerHandler = new Handler();
    /**
     * Data receive
     */


    private LinkedListMT mDataReadBuffer;
    /**
     * Restarts the load from the version phase. Each run resets mAmpState, so a load that stalls
     * partway starts over ten seconds later.
     */
    private Runnable kicker = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Loading state...");
            byte[] firmware_req = {0x00, (byte) 0xc3};
            byte[] get_state = {0x1a, 0x03};
            mAmpState = AMP_STATE_GETTING_VERSION;
            Log.d(TAG, "Sending wakeup...");
            Util.Toaster(mActivity, "Sending wake up...");
            // The first request is sent, then the thread sleeps a second before the state request
            // so the amp can answer the first one.
            writeReport(firmware_req, 2, 1000);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            Log.d(TAG, "Requesting status...");
            writeReport(get_state, 2, 1000);
            // Reposts itself every 10 s. Only the end packet handler and disconnect remove it, so
            // it keeps retrying until one of them runs.
            kickerHandler.postDelayed(kicker, 10000);
        }
    };
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public String curNamedSetup;

    /**
     * Index equals month number, with an empty entry at 0, so a month name that matches nothing
     * leaves the month as 0.
     */
    String[] months = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public BTDevice mRemoteBtDevice = null;
    public AmpIODevice mIODevice = null;
    public enum SortBy {
        SLOT, NAME
    }



    /**
     * The activity is cast to MainActivity, so any other Activity throws ClassCastException here.
     */
    public Mustang(Activity a) {

        mActivity = (MainActivity) a;
        mPreset = new Preset();
        mPresets = new PresetList(mActivity);
        mustangListeners = new LinkedList<>();
    }

    /**
     * The listener is told the current readiness at once: the shared preset when ready, null
     * otherwise. Passing null just clears the static slot.
     */
    public void setListener(MustangListener ml) {
        mMustangListener = ml;
        if (mMustangListener != null)
        {
            if (isReady())
                mMustangListener.onReady(mPreset);
            else
                mMustangListener.onReady(null);
        }
    }

    /**
     * Removing first keeps a listener from being registered twice. The new listener gets an
     * immediate onReady carrying the preset or null.
     */
    public void addMustangListener(MustangListener ml) {
        removeMustangListener(ml);
        mustangListeners.add(ml);
        ml.onReady(isReady() ? mPreset : null);
    }

    public void removeMustangListener(MustangListener ml) {
        mustangListeners.remove(ml);
    }

    /**
     * Only "ready", "change" and "update" are acted on; any other type string notifies nobody. The
     * static listener hears first, then the list in order, and updates always carry category and
     * index 0.
     */
    public void notifyMustangListeners(String type, Preset p) {
        if (type.equals("ready")) {
            if (mMustangListener != null)
                mMustangListener.onReady(p);
            for (int i = 0; i < mustangListeners.size(); i++)
                mustangListeners.get(i).onReady(p);
        }
        if (type.equals("change")) {
            if (mMustangListener != null)
                mMustangListener.onPresetChange(p);
            for (int i = 0; i < mustangListeners.size(); i++)
                mustangListeners.get(i).onPresetChange(p);
        }
        if (type.equals("update")) {
            if (mMustangListener != null)
                mMustangListener.onPresetUpdate(p, 0, 0);
            for (int i = 0; i < mustangListeners.size(); i++)
                mustangListeners.get(i).onPresetUpdate(p, 0, 0);
        }
    }

    /**
     * Needs mRemoteBtDevice from setupBluetooth, or it throws NullPointerException. The result
     * also becomes mBtReconnect, so a failed attempt turns off the reconnect prompt.
     */
    public boolean connectViaBT(String mac)
    {
        boolean connected;

        connected =  mRemoteBtDevice.client(mac);
        if (connected)
            mIODevice = mRemoteBtDevice;
        mBtReconnect = connected;
        return connected;
    }

    public boolean setupBluetooth() {
        // A closed or dropped BTDevice is replaced, so the next connection has a status listener.
        if (mRemoteBtDevice == null || !mRemoteBtDevice.isReady()) {
            // Null when BTDevice.isAvailable() is false, which makes the method return false and
            // leaves nothing to connect through.
            mRemoteBtDevice = (BTDevice.isAvailable()) ? new BTDevice(mActivity, new AmpIODevice.AmpIODeviceStatusListener() {
                @Override
                public void onConnect(boolean connected, int vid, int pid) {
                    Log.d(TAG, "connected:" + connected);
                    if (connected) {
                        mAttached = true;
                        // Set only after a successful connect, so the dialog shown on a later drop
                        // uses the lost-connection wording.
                        mReconnectPrompt = "Connection to the server has been lost. Do you want to try reconnecting?";
                        try {
                            // Waits 2 s, then reads up to 5 s for the server's first report, which
                            // carries the amp's ids.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        ByteBuffer bb = mRemoteBtDevice.readReport(5000);

                        if (bb != null) {
                            // The ids are read as two big-endian ints from the start of the
                            // report, for example vid 0x1ED8 then pid 5, which setAmpInfo maps to
                            // 100 presets.
                            int vid2 = bb.getInt();
                            int pid2 = bb.getInt();
                            Log.d(TAG, String.format("VID:%d  PID:%d", vid2, pid2));
                            setAmpInfo(vid2, pid2, "BTCONNECTED");
                            loadState(loadStateLocalListener);
                        } else {
                            Log.d(TAG, "Couldn't read USB Info packet from Bluetooth connection");
                            // Without the id report no model is known, so the link is closed and
                            // the attached flag cleared rather than starting a load.
                            mRemoteBtDevice.close();
                            mAttached = false;
                        }
                    } else {
                        Log.d(TAG, "Unsuccessful connection attempt.");
                        mRemoteBtDevice.close();
                    }

                }

                @Override
                public void onDisconnect() {
                    Log.d(TAG, "Bluetooth disconnected.");
                    // Marks not ready first, which also clears mAttached and sends listeners
                    // onReady(null) before any dialog appears.
                    setReady(false);
                    // The dialog appears only when reconnect is still allowed and the
                    // remote-client preference is on; otherwise listeners just hear not-ready
                    // again.
                    if (mBtReconnect && new Prefs(mActivity).getPref("pref_remote_client_use",false)) {

                        DialogGetConfirmation dialogFragment = new DialogGetConfirmation("Remuda Remote", mReconnectPrompt, "Yes", "No",
                                new DialogGetConfirmation.DialogGetConfirmationListener() {
                                    @Override
                                    public void onOK() {

                                        // The saved server address; with no saved address the
                                        // empty default is passed to client.
                                        String reconnectAddr = new Prefs(mActivity).getPref("pref_remote_server_addr", "");
                                        // A new BTDevice, so the server's first report is read
                                        // with no data listener on top.
                                        if (setupBluetooth())
                                            mIODevice = mRemoteBtDevice;
                                        // A failed attempt changes the prompt and calls
                                        // onDisconnect again, so the dialog keeps coming back
                                        // until a connect works or the user declines.
                                        if (mRemoteBtDevice == null || !mRemoteBtDevice.client(reconnectAddr)) {
                                            mReconnectPrompt = "Could not reconnect. Do you want to try again?";
                                            onDisconnect();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Declining turns off reconnect so later drops skip the
                                        // dialog, then tells listeners the amp is not ready.
                                        mBtReconnect = false;
                                        Log.d(TAG,"Calling notReady");
                                        notifyMustangListeners("ready", null);
                                    }
                                });
                        dialogFragment.show(mActivity.getFragmentManager(), "RECONNECT");
                    } else {
                        Util.Toaster(mActivity, "RemudaRemote disconnected");
                        Log.d(TAG,"Calling not Ready");
                        notifyMustangListeners("ready", null);
                    }

                }
            }, null) : null;
        }
        return mRemoteBtDevice != null;
    }

    /**
     * Returns the USBDevice connect result. The model info and the state load come later, from
     * onConnect.
     */
    public boolean connect(Activity a) {

        mActivity = (MainActivity) a;
        // A new buffer for each connect, so reports from an earlier device are not carried over.
        mDataReadBuffer = new LinkedListMT();
        mIODevice = new USBDevice(mActivity, new AmpIODevice.AmpIODeviceStatusListener() {
            @Override
            public void onConnect(boolean connected, int vid, int pid) {
                Log.d(TAG, "Usb connected:" + connected);
                try {
                    // A 100 ms pause before the model is recorded and the load starts.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (connected) {
                    setAmpInfo(vid, pid, "USBCONNECTED");
                    mAttached = true;
                    loadState(loadStateLocalListener);
                }
            }

            @Override
            public void onDisconnect() {
                // The device is disconnected here and again inside disconnect(), and listeners get
                // onReady(null) from setReady and once more below.
                mIODevice.disconnect();
                disconnect();
                Log.d(TAG,"Calling  not Ready");
                notifyMustangListeners("ready", null);
            }
        }, new AmpIODevice.AmpIODeviceDataListener() {
            @Override
            public void onReceive(byte[] data) {

                    // Every raw report from the USB device is queued at the tail of
                    // mDataReadBuffer, bracketed by write(true) and write(false).
                    mDataReadBuffer.write(true);
                    mDataReadBuffer.addLast(data);

                    mDataReadBuffer.write(false);
            }
        });

        return mIODevice.connect(USBDevice.SupportedDevices);
    }

    public void disconnect() {
        Log.d(TAG, "Removing load state kicker...");

        // Stops the load retry so a closed device is not sent wakeups.
        kickerHandler.removeCallbacks(kicker);

        if (mRemoteBtDevice != null && mRemoteBtDevice.isReady()) {
            // Cleared before the close, so if onDisconnect then runs it takes the branch with no
            // reconnect dialog.
            mBtReconnect = false;
            Log.d(TAG, "Closing BT socket...");
            mRemoteBtDevice.close();
            mRemoteBtDevice.role = 0;
        }

        if (mIODevice != null)
            mIODevice.disconnect();
        setReady(false);
    }

    /**
     * The product id alone selects the model's name, series, preset count and packets per preset;
     * the vendor id is only stored.
     */
    private void setAmpInfo(int vid, int pid, String msg) {
        mVendorID = vid;
        mProductID = pid;
        mDeviceModelID = pid;
        mDeviceName = msg;


        // For example pid 20 gives series MV2, model "I", 24 presets and 7 packets per preset, so
        // the name phase later expects 2 × 24 = 48 packets.
        switch (pid) {
            case model_mustang_I_II:
                mAmplifierName = "Mustang I/II";
                mAmplifierProductId = 1;
                mDeviceSeries = MV1;
                mDeviceModel = "I";
                mNumPresets = 24;
                mPacketsPerPreset = 7;
                break;
            case model_mustang_I_II_v2:
                mAmplifierName = "Mustang I/II (V.2)";
                mAmplifierProductId = 1;
                mDeviceSeries = MV2;
                mDeviceModel = "I";
                mNumPresets = 24;
                mPacketsPerPreset = 7;
                break;
            case model_mustang_III_IV_V:
                mAmplifierName = "Mustang III/IV/V";
                mAmplifierProductId = 13;
                mDeviceSeries = MV1;
                mDeviceModel = "III";
                mNumPresets = 100;
                mPacketsPerPreset = 9;
                break;
            case model_g_dec_3:
                mAmplifierName = "G-DEC 3";
                mAmplifierProductId = 13;
                mDeviceSeries = MV1;
                mDeviceModel = "G-Dec 3";
                mNumPresets = 100;
                mPacketsPerPreset = 9;
                break;
            case model_bronco_40:
                mAmplifierName = "Bronco 40";
                mAmplifierProductId = 1;
                mDeviceSeries = MV1;
                mDeviceModel = "Bronco 40";
                mNumPresets = 24;
                mPacketsPerPreset = 7;
                break;
            case model_mustang_III_IV_V_v2:
                mAmplifierName = "Mustang III/IV/V (V.2)";
                mAmplifierProductId = 13;
                mDeviceSeries = MV2;
                mDeviceModel = "III";
                mNumPresets = 100;
                mPacketsPerPreset = 9;
                break;
            case model_superchamp_x2:
                mAmplifierName = "Superchamp X2";
                mAmplifierProductId = 13;
                mDeviceSeries = MV1;
                mDeviceModel = "Superchamp X2";
                mNumPresets = 16;
                mPacketsPerPreset = 7;
                break;
            case model_mustang_floor:
                mAmplifierName = "Mustang Floor";
                mAmplifierProductId = 13;
                mDeviceSeries = MV1;
                mDeviceModel = "Floor";
                mNumPresets = 100;
                mPacketsPerPreset = 9;
                break;
            case model_mustang_mini:
                mAmplifierName = "Mustang Mini";
                mAmplifierProductId = 1;
                mDeviceSeries = MV1;
                mDeviceModel = "Mustang mini";
                mNumPresets = 24;
                mPacketsPerPreset = 7;
                break;
            // An unknown pid leaves zero presets and zero packets per preset, and series MV1.
            default:
                mAmplifierName = "Unknown";
                mAmplifierProductId = 0;
                mDeviceSeries = MV1;
                mDeviceModel = "UNKNOWN";
                mNumPresets = 0;
                mPacketsPerPreset = 0;
                break;
        }
    }

    /**
     * Preset.GSP_FX maps effect index 0..3 to save flags 0x04..0x20, so only that effect's packet is
     * saved. For example, effectIndex 2 maps to 0x10 and mEffects[2]. An index above 3 throws.
     */
    public void activateEffect(int effectIndex, boolean state) {
        mPreset.mEffects[effectIndex].setActive(state);
        savePresetSync(mPreset.getSlot(), mPreset, Preset.GSP_FX[effectIndex]);
        // savePresetSync waits until the device has no pending write, so listeners hear of the
        // change after the effect packet has gone out.
        notifyMustangListeners("change", mPreset);
        return;
    }

    /**
     * Returns false when no device is ready. When no Bluetooth device is ready, mIODevice must be
     * set, since it is asked for its state.
     */
    public boolean writeReport(byte[] data, int len, int timeout) {
        boolean write_result = false;

            // A ready Bluetooth device wins over mIODevice and is always given a 1000 ms timeout,
            // whatever timeout the caller passed.
            if (mRemoteBtDevice != null && mRemoteBtDevice.isReady())
                write_result = mRemoteBtDevice.writeReport(data,len,1000);
            else if (mIODevice.isReady())
                write_result = mIODevice.writeReport(data,len,timeout);
            else
                Log.d(TAG,"No device is ready!");
            return write_result;
    }

    private final int PACKET_SIZE = 64;
    /**
     * The state machine for one load. The kicker moves it to the version phase; each branch checks
     * the packet type for its phase and logs or ignores anything else.
     */
    public AmpIODevice.AmpIODeviceDataListener loadStateLocalListener = new AmpIODevice.AmpIODeviceDataListener() {

        @Override
        public void onReceive(byte[] message) {

            int expectedSlot;
            byte[] firmware_req = {(byte) 0xff, (byte) 0xc1};
            Log.d(TAG, Util.bytesToHex(message, 0, PACKET_SIZE));
            ByteBuffer bb = ByteBuffer.wrap(message);
            // The first two bytes read big-endian and masked to 0..65535, for example bytes 0x01
            // 0x00 give 0x0100.
            long packet_type = bb.getShort(0) & 0xffff;
            int slot;
            switch (mAmpState) {

                case AMP_STATE_GETTING_VERSION:
                    if (packet_type == 0x0100) {

                        // Bytes 2 and 3 become the unsigned major and minor numbers, so 2 and 5
                        // give "2.5 - " followed by the text read from offset 4.
                        mFirmware = String.format("%d.%d - %s", 0xff & message[2], 0xff & message[3], mPreset.bytesToString(message, 4, 12));
                        Log.d(TAG, mFirmware);
                        String[] split = mPreset.bytesToString(message, 4, 12).split("\\s+");
                        int mm = 0;

                        for (int m = 1; m < months.length; m++) {
                            if (split[0].equals(months[m]))
                                mm = m;
                        }

                        // The text is split on whitespace as month, day, year; for example "Mar 7
                        // 2012" gives "20120307". Fewer than three tokens, or a non-numeric day or
                        // year, throws.
                        String signature = String.format("%04d%02d%02d", Integer.parseInt(split[2]), mm, Integer.parseInt(split[1]));
                        Log.d(TAG, "Signature:" + signature);

                        // The state and counter change before the next request is written, so its
                        // replies are parsed as name packets.
                        mAmpState = AMP_STATE_GETTING_NAMES;
                        mLoadStatePacketsReceived = 0;
                        // A kicker restart loads the names again, so the list starts empty.
                        mPresets.clear();
                        writeReport(firmware_req, 2, 1000);
                        Log.d(TAG, "Requested state.");
                        Util.Toaster(mActivity, "Requested state...");

                        // On this signature the amp is disconnected and left not ready, and
                        // mLastResult holds the message for the user.
                        if (signature.equals("20100503")) {
                            Log.d(TAG, "Detected firmware version 1.1");

                            mPacketsPerPresetName = 1;
                            mPacketsPerCurrentPreset = 6;
                            mIODevice.mLastResult = "Remuda does not support version 1.1 of the Mustang firmware. You need to update your amp's firmware in order to use Remuda.";
                            disconnect();
                            setReady(false);
                        } else {
                            mPacketsPerPresetName = 2;
                            mPacketsPerCurrentPreset = mDeviceModel.equals("III") ? mPacketsPerPreset : 7;
                        }
                    } else {
                        Log.e(TAG, String.format("Expecting 0x0100 got: 0x%04x", packet_type));
                    }
                    break;

                case AMP_STATE_GETTING_NAMES:
                    if (packet_type == Preset.GSP_SEL_PRESET_TYPE) {

                        // The slot is the big-endian short at bytes 3–4. A packet whose slot
                        // differs from the expected one is logged and not counted, so the load
                        // waits for the right slot.
                        slot = bb.getShort(3);
                        // With 2 packets per name, packets 0 and 1 belong to slot 0, packets 2 and
                        // 3 to slot 1, and so on.
                        expectedSlot = mLoadStatePacketsReceived / mPacketsPerPresetName;
                        if (slot == expectedSlot) {
                            mPreset.changed = false;
                            mPreset.decode(ByteBuffer.wrap(message), Preset.GSP_ALL);

                            // Only the last packet of a slot adds to the list; with 2 per name
                            // that is each odd count, such as count 1 for slot 0.
                            if ((mLoadStatePacketsReceived % mPacketsPerPresetName) == (mPacketsPerPresetName - 1)) {

                                /* Last packet of this preset's name data: add the preset to the list */
                                if (mPresets.size() < mActivity.getApplicationContext().getResources().getInteger(R.integer.max_presets)) {
                                    // The list is capped at the max_presets resource, so extra
                                    // slots are decoded but not added.
                                    mPreset.setSlot(mLoadStatePacketsReceived / mPacketsPerPresetName);
                                    mPresets.add(mPreset);
                                    Log.d(TAG, "Adding:" + mPreset.getName() + ":" + mPreset.getSlot());
                                }
                            }

                            mLoadStatePacketsReceived++;

                            // For example 24 presets at 2 packets each finish the name phase after
                            // 48 packets, and counting restarts for the current preset.
                            if (mLoadStatePacketsReceived == (mPacketsPerPresetName * mNumPresets)) {
                                Log.d(TAG, "All name packets received. Getting current preset...");
                                mAmpState = AMP_STATE_LOADING_CURRENT;
                                 Util.Toaster(mActivity, "Loading current preset...");
                                mLoadStatePacketsReceived = 0;
                            }
                        } else {
                            Log.e(TAG, "Slot incorrect. Expected " + expectedSlot + " got:" + slot);
                        }
                    } else {
                        Log.e(TAG, String.format("Expecting 0x0100 got: 0x%04x", packet_type));
                    }
                    break;
                case AMP_STATE_LOADING_CURRENT:
                    if (packet_type == Preset.GSP_SEL_PRESET_TYPE) {


                        mPreset.decode(ByteBuffer.wrap(message), Preset.GSP_ALL);
                        mLoadStatePacketsReceived++;

                        // The current preset is complete after mPacketsPerCurrentPreset packets,
                        // such as 9 for model "III" with 9 packets per preset.
                        if (mLoadStatePacketsReceived == (mPacketsPerCurrentPreset)) {
                                mPreset.mCurrent = true;
                                mAmpState = AMP_STATE_LOADING_REMAINDER;
                            Util.Toaster(mActivity, "Loading remainder of presets...");
                            }
                    } else {
                        Log.e(TAG, String.format("Expecting 0x0100 got: 0x%04x", packet_type));
                    }
                    break;
                case AMP_STATE_LOADING_REMAINDER:
                    // In this phase only the 0xff01 end packet is acted on; other reports are
                    // dropped.
                    if (packet_type == 0xff01) {
                        Log.d(TAG, "Received load EOS packet");
                        kickerHandler.removeCallbacks(kicker);

                        Util.Toaster(mActivity, "Received EOS packet. Amp is ready..");
                        mAmpState = AMP_STATE_CONNECTED;
                        String pupPrefNum = new Prefs(mActivity).getPref("pref_pup", "");
                        // The preferred power-up preset is selected once per activity, guarded by
                        // mInitialPresetSet. The pref is parsed as an int, so a non-numeric value
                        // throws.
                        if (!mActivity.mInitialPresetSet && pupPrefNum.length() > 0) {
                            mActivity.mInitialPresetSet = true;
                            selectPreset(Integer.parseInt(pupPrefNum));
                        }
                        setReady(true);
                    }
                    break;
                case AMP_STATE_CONNECTED:

                    // Both flags are cleared before decoding, so the notifications reflect only
                    // what this one report set.
                    mPreset.changed = false;
                    mPreset.updated = false;
                    mPreset.decode(ByteBuffer.wrap(message), Preset.GSP_ALL);
                    if (mPreset.changed)
                        notifyMustangListeners("change", mPreset);
                    if (mPreset.updated)
                        notifyMustangListeners("update", mPreset);
                    break;
            }
            Thread.yield();
            return;
        }

    };

    /**
     * Turns the tuner off and empties the list, then pushes the listener if given and starts the
     * kicker after 10 ms.
     */
    public void loadState(AmpIODevice.AmpIODeviceDataListener l) {
        Log.d(TAG, "Loading state...");
        mPreset.mTuner.activateTuner(false);
        mPresets.clear();
        if (l != null)
                mIODevice.pushAmpIODeviceDataListener(l);

        kickerHandler.postDelayed(kicker, 10);
    }

    /**
     * Going not ready also clears mAttached. Listeners get the shared preset when ready and null
     * otherwise.
     */
    private void setReady(boolean val) {

        mReady = val;
        if (val == false) {
            mAttached = false;
        }

        notifyMustangListeners("ready", val == true ? mPreset : null);
    }

    public boolean isReady() {
        return mReady;
    }
    public boolean isAttached() {
        return mAttached;
    }


    /**
     * onReady(null) means not ready or disconnected. onPresetChange and onPresetUpdate carry the
     * shared mPreset.
     */
    public interface MustangListener {
        void onPresetChange(Preset p);

        void onReady(Preset p);

        void onPresetUpdate(Preset p, int category, int index);
    }

    /**
     * True only for the three model ids listed, as set by setAmpInfo; before any connect the id is
     * 0, so the answer is false.
     */
    public boolean hasPedal() {
        return mDeviceModelID == model_mustang_III_IV_V
                || mDeviceModelID == model_mustang_III_IV_V_v2
                || mDeviceModelID == model_mustang_floor;
    }

    public boolean hasQAP() {
        return mDeviceModelID == model_mustang_III_IV_V
                || mDeviceModelID == model_mustang_III_IV_V_v2
                || mDeviceModelID == model_mustang_floor;
    }

    /**
     * Reads the tuner state held in the shared preset.
     */
    public boolean isTunerActive() {
        return mPreset.mTuner.mActivated;
    }

    /**
     * Each byte is masked to 0..255 and split into high and low nibbles, so byte -91 (0xA5)
     * becomes "A5"; the result is twice as long as the input.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The slot goes into byte 4 of the 7-byte command, cast to byte. No reply is waited for here.
     */
    public void selectPreset(int slot) {
        byte[] loadcmd = {0x1c, 0x01, 0x01, 0x00, (byte) slot, 0x00, 0x01};
        writeReport(loadcmd, 7, 1000);
        return;
    }

    public interface LoadPresetListener {
        void onLoad(Preset p);
    }


    /**
     * Returns at once; lpl is called from the receive callback with a new Preset once a reply
     * changes it.
     */
    public void loadPresetAsync(int slot, int flags, LoadPresetListener lpl)
    {
        byte[] loadcmd = {0x1c, 0x01, 0x01, 0x00, (byte) slot, 0x00, 0x01};

        final Preset preset = new Preset();
            // The listener is pushed before the command is written, so the reply cannot arrive
            // before it is in place.
            mIODevice.pushAmpIODeviceDataListener(new AmpIODevice.AmpIODeviceDataListener() {
                @Override
                public void onReceive(byte[] data) {
                    preset.changed = false;
                    preset.decode(ByteBuffer.wrap(data), Preset.GSP_ALL);
                    if (preset.changed) {
                        // The listener pops itself on the first report that changes the preset, so
                        // only that first change is delivered.
                        mIODevice.popAmpIODeviceDataListener();
                        lpl.onLoad(preset);
                    }
                }
            });
        writeReport(loadcmd, 7, 1000);
    }




    /**
     * A null listener is pushed and async mode is turned off so replies come through readReport.
     * The request is resent whenever a decoded preset lacks any of parts 0..5 or no report comes
     * within a second. There is no retry limit: it returns once all six parts arrive, or at once
     * with the parts it has when a request cannot be written, as when the amp is gone; async mode
     * then stays off until the next connect turns it on. Otherwise async mode is restored after
     * the listener is popped.
     */
    public Preset loadPresetSync(int slot, int flags) {
        Preset preset = new Preset();
        byte[] loadcmd = {0x1c, 0x01, 0x01, 0x00, (byte) slot, 0x00, 0x01};


        mIODevice.pushAmpIODeviceDataListener(null);
        mIODevice.setAsyncOperation(false);
        Log.d(TAG, "Requesting preset in loadPresetSync:" + slot);
        loop:
        do {
            preset.mFlags = 0;
            // A request that cannot be written means the amp is gone, so the load ends with the
            // parts it has.
            if (!writeReport(loadcmd, 7, 1000)) { mIODevice.popAmpIODeviceDataListener(); return preset; }
            try {
                // A 150 ms wait after each request before reading, then 10 ms between reads.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Thread.yield();
            do {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Waits up to a second; a null result falls through to a fresh request.
                ByteBuffer bb = mIODevice.readReport(1000);
                if (bb != null) {
                    if (preset.decode(bb, Preset.GSP_ALL)) {
                        // all six preset parts (flag bits 0..5) must have arrived
                        if ((Preset.GSP_MIN & preset.mFlags) != Preset.GSP_MIN) {
                            Log.e(TAG, "Re-requesting preset in loadPresetSync:" + slot);
                            Thread.yield();
                            continue loop;
                        }
                        mIODevice.popAmpIODeviceDataListener();
                        break loop;
                    }
                    // A report that decode does not accept as finishing the preset is followed by
                    // another read, without a new request.
                    continue;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // No report came, so the preset is asked for again.
                continue loop;
            } while (true);
        } while (true);
        // Reached only through break loop, after the null listener has been popped.
        mIODevice.setAsyncOperation(true);
        return preset;
    }

    /**
     * The same request and retry loop as loadPresetSync, with the same retry and exit rules,
     * except that the async mode is never touched.
     */
    public Preset loadPresetSyncx(int slot, int flags) {
        Preset preset = new Preset();
        byte[] loadcmd = {0x1c, 0x01, 0x01, 0x00, (byte) slot, 0x00, 0x01};
        mIODevice.pushAmpIODeviceDataListener(null);
        Log.d(TAG, "Requesting preset in loadPresetSync:" + slot);
        loop:
        do {
            preset.mFlags = 0;
            // A request that cannot be written means the amp is gone, so the load ends with the
            // parts it has.
            if (!writeReport(loadcmd, 7, 1000)) { mIODevice.popAmpIODeviceDataListener(); return preset; }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Thread.yield();
            do {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ByteBuffer bb = mIODevice.readReport(1000);
                if (bb != null) {
                    if (preset.decode(bb, Preset.GSP_ALL)) {
                        // all six preset parts (flag bits 0..5) must have arrived
                        if ((Preset.GSP_MIN & preset.mFlags) != Preset.GSP_MIN) {
                            Log.e(TAG, "Re-requesting preset in loadPresetSync:" + slot);
                            Thread.yield();
                            continue loop;
                        }
                        mIODevice.popAmpIODeviceDataListener();
                        break loop;
                    }
                    continue;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // No report came, so the preset is asked for again.
                continue loop;
            } while (true);
        } while (true);

        return preset;
    }

    /**
     * Busy-waits, yielding, until mIODevice reports no pending write; it blocks the calling thread
     * until then.
     */
    public void savePresetSync(int slot, Preset preset, int flags) {
        savePresetAsync(slot, preset, flags);
        do { Thread.yield(); } while (mIODevice.hasPendingWrite());
    }


    /**
     * Only the sections whose flag bits are set are written, each as a 64-byte packet with a 100
     * ms timeout. For example GSP_AMP | GSP_NAME writes the amplifier packet, the 2-byte prep
     * packet, then the name packet.
     */
    public void savePresetAsync(int slot, Preset preset, int flags)
    {
        byte[] saveprep = {0x1c, 0x03};
        // The slot is stored on the preset before any packet is built.
        preset.setSlot(slot);
        if ((flags & Preset.GSP_AMP) > 0)
            writeReport(preset.mAmplifier.savedata(), 64, 100);
        if ((flags & Preset.GSP_FX0) > 0)
            writeReport(preset.mEffects[0].savedata(), 64, 100);
        if ((flags & Preset.GSP_FX1) > 0)
            writeReport(preset.mEffects[1].savedata(), 64, 100);
        if ((flags & Preset.GSP_FX2) > 0)
            writeReport(preset.mEffects[2].savedata(), 64, 100);
        if ((flags & Preset.GSP_FX3) > 0)
            writeReport(preset.mEffects[3].savedata(), 64, 100);
        if ((flags & Preset.GSP_PEDAL) > 0)
            writeReport(preset.mPedal.savedata(), 64, 100);
        // The prep packet always follows the section packets, even when no section flag is set,
        // and the 10 ms pause comes before the name packet.
        writeReport(saveprep, 2, 100);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if ((flags & Preset.GSP_NAME) > 0)
            writeReport(preset.savedata(), 64, 100);
    }
    /**
     * The amplifier's raw byte at index Amplifier.AMPLIFIER is mapped to its AmpType.
     */
    public Amplifier.AmpType getAmpType()
    {
        return mPreset.mAmplifier.getAmpType(mPreset.mAmplifier.mData[Amplifier.AMPLIFIER]);
    }
}
