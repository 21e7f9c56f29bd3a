/*
 * Finds a supported USB HID device through Android's UsbManager, gets permission to use it, opens
 * its interrupt endpoints and moves fixed 64-byte reports in both directions. connect matches
 * attached devices against a flat vendor/product list and either connects at once or asks for
 * permission. A broadcast receiver finishes the connection when permission is granted or a device
 * with permission is attached, and tears it down on detach. doConnect claims the HID interface and
 * starts a USBPoller thread, which either queues each report for readReport or passes it through
 * USBHandler to the first data listener. The caller's thread and the poller share mAsyncIO,
 * mUSBPoller and a fair read-write lock, and disconnect stops the poller before it releases the
 * interface.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings({"deprecation", "OptionalUsedAsFieldOrParameterType", "SameParameterValue"})
public class USBDevice extends AmpIODevice
{
    // The same action string builds the permission PendingIntent and the IntentFilter in connect,
    // so the permission result comes back to this class's receiver.
    private static final String ACTION_USB_PERMISSION = "com.valririx.usbtooth.USB_PERMISSION";
    private static final String TAG           = "USB";

    // Used both as the value of model_g_dec_3 and as the first and last entries of
    // SupportedDevices.
    private static final int    model_unsupported = 99;

    public final int VENDOR_ANY  = -1;
    public final int PRODUCT_ANY = -1;

    // Fender USB device VID/PIDs
    private static final int fender_vid                     = 0x1ed8;
    private static final int model_mustang_I_II             = 4;
    private static final int model_mustang_III_IV_V         = 5;
    private static final int model_bronco_40                = 10;
    private static final int model_superchamp_x2            = 98;
    private static final int model_g_dec_3                  = model_unsupported;
    private static final int model_mustang_mini             = 16;
    private static final int model_mustang_floor            = 18;
    private static final int model_mustang_I_II_v2          = 20;
    private static final int model_mustang_III_IV_V_v2      = 22;

    // Supported devices array
    public static int[] SupportedDevices = {
            fender_vid, model_unsupported,
            fender_vid, model_mustang_I_II,
            fender_vid, model_mustang_III_IV_V,
            fender_vid, model_bronco_40,
            fender_vid, model_superchamp_x2,
            fender_vid, model_mustang_mini,
            fender_vid, model_mustang_floor,
            fender_vid, model_mustang_I_II_v2,
            fender_vid, model_mustang_III_IV_V_v2,
            fender_vid, model_unsupported
    };


    // Created in doConnect before the poller starts. The no-argument Handler constructor binds it
    // to the looper of the thread that runs doConnect.
    public USBHandler mUSBHandler;

    protected Activity mActivity = null;
    // Set from each device that connect examines, then from the device that doConnect opens. The
    // detach branch compares against these two IDs, so only the device in use is torn down.
    public int mVendorID;
    public int mProductID;
    public String mDeviceName;

    private UsbManager  mUsbManager;
    private BroadcastReceiver            mUsbReceiver         = null;
    private PendingIntent                mPermissionIntent;
    private PendingIntent                mDetachIntent;
    private PendingIntent                mAttachIntent;

    private UsbInterface                 mInterface;
    private UsbEndpoint                  mReadEndpoint;
    private UsbEndpoint                  mWriteEndpoint;
    private UsbDeviceConnection mConnection;
    // mReady becomes true only after doConnect opens the connection and starts the poller.
    // mAttached can be true earlier, while a permission request is still pending.
    private boolean                      mReady    = false;
    private boolean                      mAttached = false;

    // Each poller loops only while this field still refers to it, so assigning a new poller
    // retires the old thread after its current read.
    public volatile USBPoller            mUSBPoller;
    // When true, a poller thread reads in the background and readReport takes from its queue. When
    // false, readReport reads synchronously.
    private volatile boolean             mAsyncIO  = true;
    // Fair lock: mode changes and stop take the write lock, and the poller takes and releases it
    // once per loop, so the poller waits out a change in progress.
    private final ReadWriteLock mUSBPollerLock = new ReentrantReadWriteLock(true);
    // Every report read or written is exactly this many bytes. Shorter reads are dropped.
    protected final int PACKET_SIZE  = 64;


    // USB_CMD and USB_DATA go in Message.arg1, and the command codes go in arg2. USB_CMD and
    // USB_CMD_CONNECT share the value 1 without clashing because they are read from different
    // fields.
    private final int USB_CMD = 1;
    private final int USB_CMD_CONNECT = 1;
    private final int USB_CMD_DISCONNECT = 2;
    private final int USB_DATA = 2;


    // Keeps the activity for system-service lookup and receiver registration. No USB work happens
    // until connect.
    public USBDevice(Activity parent, AmpIODeviceStatusListener statusListener, AmpIODeviceDataListener dataListener)
    {
        super(statusListener, dataListener);
        mActivity = parent;
        mVendorID = 0;
        mProductID = 0;
        mReady = false;
        mAttached = false;
    }





    @Override
    public boolean setAsyncOperation(boolean mode)
    {
        // Acts only when the mode changes and returns the mode now in force.
        if (mAsyncIO != mode)
        {
            mUSBPollerLock.writeLock().lock();
            {
                if (mode)
                {
                    // Turning async on always starts a new poller thread. An older one still in
                    // its read exits at its next loop check.
                    mAsyncIO = mode;
                    mUSBPoller = new USBPoller();
                    new Thread(mUSBPoller).start();
                }
                else
                {
                    // The poller sees the cleared flag at its next loop check and exits. While
                    // this pause runs, the write lock holds the poller at its per-loop lock step.
                    mAsyncIO = mode;
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            mUSBPollerLock.writeLock().unlock();
        }
        return mAsyncIO;
    }


    /**
     * Method to check if a suitable USB device is connected.
     *
     * @return          True if a compatible device was detected
     */
    @Override
    public boolean connect(int[] devices)
    {
        // Fresh buffers each time, so reports from an earlier session are never returned.
        mReady = false;
        mAttached = false;
        mDataReadBuffer = new LinkedListMT<>();
        mDataWriteBuffer = new LinkedListMT<>();


        // If the USB manager isn't null and ...
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        // Stays null if getDeviceList throws, which sends control to the "no host mode" branch.
        HashMap<String, UsbDevice> deviceList = null;
        if (mUsbManager != null)
        {
            try { deviceList = mUsbManager.getDeviceList(); }
            catch (Exception e) { Log.e(TAG, e.toString()); }
        }

        // ... the device list isn't null, then let's examine ...
        if (mUsbManager != null && deviceList != null)
        {
            // One receiver serves three actions: permission result, attach and detach. It is
            // registered once per filter.
            mUsbReceiver =  new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    // When a device is attached ...
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                    {
                        // If we already have permission for it, attach for comm
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null)
                        {
                            Log.d(TAG, "Received a device attach notice.");
                            // Connects only when permission was granted earlier. Without
                            // permission the attach notice does nothing.
                            if (mUsbManager.hasPermission(device)) { doConnect(device); mAttached = true; }
                        }
                    }

                    // When a device is detached
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                    {
                        // Close communications
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Only a device whose IDs match the recorded ones triggers the teardown.
                        if (device != null && device.getVendorId() == mVendorID && device.getProductId() == mProductID)
                        {
                            Log.d(TAG, "Received a device detach notice.");
                            mLastResult = "USB device was detached.";
                            // disconnect unregisters this same receiver, so no further broadcasts
                            // arrive until connect runs again.
                            disconnect();
                            mStatusListener.onDisconnect();
                            mAttached = false;
                        }
                    }

                    // Get permission to communicate with the device
                    if (ACTION_USB_PERMISSION.equals(action))
                    {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // On grant, doConnect finishes the connection. On denial it only logs, and
                        // mAttached stays as the scan left it.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        {
                            if(device != null) { Log.d(TAG, "Received USB_PERMISSION for device"); doConnect(device); }
                        }
                        else { Log.d(TAG, "permission denied for device " + device); }
                    }
                }
            };

            // Intent to listen for grant permission requests
            mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registering is what makes the receiver hear the permission broadcast sent through
            // mPermissionIntent.
            mActivity.registerReceiver(mUsbReceiver, filter);

            // Intent to listen when devices are plugged in
            mAttachIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
            IntentFilter attach = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            mActivity.registerReceiver(mUsbReceiver, attach);

            // Intent to listen when devices are unplugged
            mDetachIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), 0);
            IntentFilter detach = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mActivity.registerReceiver(mUsbReceiver, detach);

            // Check anything in the list
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            // An empty device map skips the scan and reports that no USB devices are attached.
            if (iterator.hasNext())
            {
                // See if the attached device is on our list of supported devices
                while (iterator.hasNext() && !mAttached)
                {
                    // The loop stops at the first match, so these fields keep the matched device.
                    UsbDevice device = iterator.next();
                    // Overwritten for each device examined, so when nothing matches they hold the
                    // last device's values.
                    mVendorID = device.getVendorId();
                    mProductID = device.getProductId();
                    mDeviceName = device.getDeviceName();

                    // If the VID/PID pair matches, record it and connect
                    for (int i = 0; i < devices.length; i += 2)
                    {
                        // Example: devices {v,4, v,5} and a device with vendor v and product 5
                        // fail at i=0 and match at i=2.
                        if (devices[i] == mVendorID && devices[i+1] == mProductID)
                        {
                            // Set before permission is known, so connect can return true while
                            // doConnect is still waiting for the permission broadcast. isReady
                            // tells whether it has finished.
                            mAttached = true;
                            mLastResult = mDeviceName + ":" + mVendorID + ":" + mProductID;

                            // Request permission to communicate with the device
                            if (mUsbManager.hasPermission(device)) { Log.d(TAG, "USB permission previously obtained."); doConnect(device); break; }
                            Log.d(TAG, "Requesting USB permission...");
                            // The user's answer arrives as an ACTION_USB_PERMISSION broadcast
                            // handled by the receiver above.
                            mUsbManager.requestPermission(device, mPermissionIntent);
                            break;
                        }
                    }
                }

                // If we never found a matching device, report that
                if (! mAttached ) mLastResult = "No compatible device was detected!";
            }
            else { mLastResult = "No USB devices are attached!"; }
        }
        else
        {
            mLastResult = "This device does not appear to support USB host mode!";
            // Clearing the manager records that host mode is unavailable.
            mUsbManager = null;
        }

        return mAttached;
    }


    /**
     * If USB permission is granted, this method performs the connect
     *
     * @param    device   Needed to open the device
     */
    private boolean doConnect(UsbDevice device)
    {
        // Takes the first interface of HID class and, inside it, the first interrupt endpoints
        // found. The outer loop stops after one HID interface because interfaceCount must stay
        // below 1.
        mVendorID = device.getVendorId();
        mProductID = device.getProductId();

        UsbInterface usbInterface;
        UsbEndpoint  endPoint;
        int interfaceCount = 0;
        int endpointCount = 0;

        // Find my interface
        for (int i = 0; interfaceCount < 1 && i < device.getInterfaceCount(); i++)
        {
            usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
            {
                mInterface = usbInterface;
                interfaceCount++;
                endpointCount = 0;

                // Find my interface end points
                for (int e = 0; endpointCount < 2 && e < usbInterface.getEndpointCount(); e++)
                {
                    endPoint = usbInterface.getEndpoint(e);
                    if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endPoint.getDirection() == UsbConstants.USB_DIR_IN)
                    {
                        mReadEndpoint = endPoint;
                        endpointCount++;
                    }
                    if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endPoint.getDirection() == UsbConstants.USB_DIR_OUT)
                    {
                        mWriteEndpoint = endPoint;
                        endpointCount++;
                    }
                }
            }
        }

        // If both end points were found, open the device
        if (endpointCount == 2)
        {
            // Open the device connection
            mConnection = mUsbManager.openDevice(device);
            if (mConnection != null)
            {
                // Claim the interface
                mConnection.claimInterface(mInterface, true);
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

                {
                    Log.d(TAG, "Starting poller on new thread");
                    // The handler must exist before the poller runs, because the first full report
                    // may be posted to it.
                    mUSBHandler = new USBHandler();
                    mAsyncIO = true;
                    mUSBPoller = new USBPoller();
                    new Thread(mUSBPoller).start();
                    Thread.yield();
                    try { Thread.sleep(10);  } catch (InterruptedException e) { e.printStackTrace(); }
                }

                // Set only after the poller has started, so isReady implies that reads are
                // flowing.
                mReady = true;
                // Notify listener
                if (mStatusListener != null) mStatusListener.onConnect(true, mVendorID, mProductID);
                return true;
            }
            else Log.i(TAG, "The USBConnection object is null!");
        }
        return false;
    }

    /**
     * This method disconnects from and closes the device.
     */
    @Override
    public void disconnect()
    {
        // Tell the poller we are done
        if (mUSBPoller != null) mUSBPoller.stop();

        // Unregister broadcast receiver
        if (mUsbReceiver != null)
        {
            mActivity.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }


        // Clean up
        try { Thread.sleep(1000); } catch (InterruptedException e) { }
        if (mConnection != null)
        {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        if (mReady) {mReady = false; }
    }




    @Override
    public boolean isReady()
    {
        return mReady;
    }

    public boolean isAttached() { return mAttached; }

    // Reports are queued only when async mode is on and no data listener is registered. With a
    // listener they go through USBHandler instead.
    public boolean isReadDataBuffered() { return mDataListeners.peek() == null && mAsyncIO; }
    public boolean isWriteDataBuffered() {
        return mAsyncIO;
    }


    /**
     * Blocking read method to get a report from the device
     *
     * @param   timeout     How long in milliseconds to wait for data
     * @return              ByteBuffer, the data read
     */
    @Override
    public ByteBuffer readReport(int timeout)
    {
        // The buffered path checks the queue every 5 ms until a report appears or the timeout is
        // used up. Example: timeout 12 gives checks at 12, 7 and 2, then stops at -3. Timeout 0
        // gives a single check.
        ByteBuffer buffer = null;
        if (isReadDataBuffered())
        {
            byte[] thisData;
            do
            {
                // The queue is touched only between write(true) and write(false), the same bracket
                // the poller uses when adding reports.
                mDataReadBuffer.write(true);
                if (mDataReadBuffer.size() > 0) { thisData = mDataReadBuffer.removeFirst(); buffer = ByteBuffer.wrap(thisData, 0, thisData.length); buffer.position(0); }
                mDataReadBuffer.write(false);
                if (buffer == null && timeout > 0) { try { Thread.sleep(5); timeout -= 5; }  catch (InterruptedException e) { } }
            } while (buffer == null && timeout > 0);
        }
        else
        {
            // A synchronous read that needs the connection opened by doConnect.
            // Anything but a full report (a timeout or an error) gives null, as the poller drops it.
            buffer = ByteBuffer.allocate(PACKET_SIZE);
            if (mConnection.bulkTransfer(mReadEndpoint, buffer.array(), buffer.capacity(), timeout) != PACKET_SIZE) buffer = null;
        }
        return buffer;
    }

    @Override
    public boolean writeReport(byte[] data, int dataSize, int timeout)
    {
        // dataSize must not exceed PACKET_SIZE or data.length. Example: 3 bytes fill indexes 0 to
        // 2, and indexes 3 to 63 are set to zero.
        ByteBuffer buffer = ByteBuffer.allocate(PACKET_SIZE);
        int index = 0;
        while (index < dataSize) { buffer.put(index, data[index++]); }
        while(index < buffer.capacity()) { buffer.put(index++, (byte)0); }
        // The absolute puts never moved the position. clear sets the position to 0 and the limit
        // to capacity, so the whole 64 bytes are sent.
        buffer.clear();

        // Prepare a new request object
        UsbRequest request = new UsbRequest();
        // The request is queued on the interrupt OUT endpoint. The return value says whether it
        // was queued, not whether it was delivered.
        request.initialize(mConnection, mWriteEndpoint);
        return request.queue(buffer, PACKET_SIZE);
    }

    // Discards up to attempts reports and stops at the first null read. It returns the attempts
    // left; for example, 5 attempts with 2 waiting reports returns 3.
    public int flushReadReports(int attempts)
    {
        while (attempts > 0)
        {
            if (readReport(100) == null) break;
            attempts--;
        }
        return attempts;
    }


    /**
     * This inner class handles messages from the receiver thread.
     *
     */
    private class USBHandler extends Handler
    {
        /**
         * Handle the message.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // arg1 picks the message kind. For USB_CMD, arg2 picks the command.
            switch(msg.arg1)
            {
                case USB_CMD:
                    switch(msg.arg2)
                    {
                        case USB_CMD_CONNECT: { mStatusListener.onConnect(true, mVendorID, mProductID); break; }
                        case USB_CMD_DISCONNECT: { mStatusListener.onDisconnect(); break; }
                        default: break;
                    }
                    break;
                // mPacketsReceived grows only on this handler path. Queued reports are not counted
                // here.
                case USB_DATA: { mPacketsReceived++; if (mDataListeners.peek() != null) mDataListeners.peek().onReceive((byte[])msg.obj); break; }
                default: break;
            }
        }
    }


    private class USBPoller implements Runnable
    {
        public boolean running = true;

        @Override
        public void run()
        {
            // The single buffer is reused. bulkTransfer fills its backing array without moving the
            // position, so buffer.get copies from index 0 and clear rewinds afterwards.
            int bytesRead = 0;
            ByteBuffer buffer = ByteBuffer.allocate(PACKET_SIZE);

            // Only run if asyncIO is enabled and no newer poller has replaced this one
            while (mAsyncIO && mUSBPoller == this)
            {
                // The 1000 ms timeout bounds how long a stop or mode change waits for this thread.
                bytesRead = mConnection.bulkTransfer(mReadEndpoint, buffer.array(), buffer.capacity(), 1000);


                if (buffer.capacity() == bytesRead)
                {
                    byte[] newdata = new byte[PACKET_SIZE];
                    buffer.get(newdata);
                    if (isReadDataBuffered())
                    {
                        mDataReadBuffer.write(true);
                        mDataReadBuffer.addLast(newdata);
                        mDataReadBuffer.write(false);
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.arg1 = USB_DATA;
                        msg.arg2 = newdata.length;
                        msg.obj = newdata;
                        mUSBHandler.sendMessage(msg);
                    }
                    buffer.clear();
                }
                else if (bytesRead > 0 && bytesRead < PACKET_SIZE) { Log.e(TAG, "USB partial read:" + bytesRead); }
                // We need to exit cleanly, so we check for the signal each loop
                mUSBPollerLock.writeLock().lock();
                mUSBPollerLock.writeLock().unlock();
            }
            Log.d(TAG, "Exiting async USB thread");
        }


        // Method to handle any outgoing data requests
        private void send()
        {
            // Drains the write queue with synchronous transfers of PACKET_SIZE bytes each, so each
            // queued entry must hold at least that many bytes.
            byte[] data;
            mDataWriteBuffer.write(true);
            while (mDataWriteBuffer.size() > 0)
            {
                data = mDataWriteBuffer.removeFirst();
                if (PACKET_SIZE != mConnection.bulkTransfer(mWriteEndpoint, data, PACKET_SIZE, 1000)) { Log.e(TAG, "Buffered data did not write!"); }
            }
            mDataWriteBuffer.write(false);
        }


        // Method to tell the poller it's time to exit.
        public void stop()
        {
            // Clearing the shared flag under the lock ends the current poller and any older one
            // still looping.
            mUSBPollerLock.writeLock().lock();
            mAsyncIO = false;
            mUSBPollerLock.writeLock().unlock();
        }
    }
}
