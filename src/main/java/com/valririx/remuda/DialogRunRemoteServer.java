package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.nio.ByteBuffer;

/**
 * Bridges a Bluetooth client to the amp. Bytes from the client are written to the amp's USB
 * device, and while a client is connected, data from the amp is sent back over Bluetooth.
 */
public class DialogRunRemoteServer extends DialogFragment
{

    private DialogRunRemoteServerListener mListener;
    private final String mTitle = "Remuda Remote";
    private final String mPosLabel = "Stop Remuda Remote Server";
    private Mustang mAmp = null;
    BTDevice mBtDevice;
    private boolean mServing;
    // True while the forwarder to the client is pushed on the amp, so only it is ever popped.
    private boolean mForwarding;
    private String mAddress;
    private AlertDialog mDialog = null;
    private CheckBox mStartupAction;
    View mLayout;

    public interface DialogRunRemoteServerListener
    {
        void onOK();
    }

    public DialogRunRemoteServer(){}

    public DialogRunRemoteServer(BTDevice btDevice,
                                 String address,
                                 DialogRunRemoteServerListener listener)
    {
        mBtDevice = btDevice;
        mListener = listener;
        mAddress = address;
    }
    public final String TAG = "RRS";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_run_remote_server, null);

        mAmp = MainActivity.amp;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout)
                .setTitle(mTitle)
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing mServing before close keeps onDisconnect from calling serve()
                        // again after the user has stopped the server.
                        if(mServing) {
                            mServing = false;
                            // onDisconnect then pops nothing either, so a connected client's
                            // forwarder is popped here.
                            stopForwarding();
                            mBtDevice.close();
                        }
                        if(mListener != null) {
                            mListener.onOK();
                        }
                    }
                })
        ;
        mDialog = builder.create();


        //=================================================
        // Initialize server support
        //-------------------------------------------------
        mBtDevice = new BTDevice(getActivity(), new AmpIODevice.AmpIODeviceStatusListener() {
                @Override
                public void onConnect(boolean connected, int vendorID, int productID) {
                    if (connected) {
                        Log.d(TAG, "A RemudaRemote client has connected via Bluetooth.");

                        // Display connected status on server UI
                        TextView textView = (TextView)layout.findViewById(R.id.remote_server_status);
                        textView.setText("Client Is Connected");

                        //-----------------------------------------------------
                        // Send the vendor and product ID over Bluetooth
                        //-----------------------------------------------------
                        // Makes a 64-byte report with the vendor ID in bytes 0-3 and the product
                        // ID in bytes 4-7, both big-endian (ByteBuffer's default order). The
                        // remaining 56 bytes stay zero.
                        ByteBuffer ib = ByteBuffer.allocate(64);
                        ib.putInt(mAmp.mVendorID);
                        ib.putInt(mAmp.mProductID);

                        // brief pause before sending the IDs
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the pause short, and the IDs are still sent.
                            e.printStackTrace();
                        }

                        if( mBtDevice.writeReport(ib.array(), ib.array().length, 1000 ) ) {
                            Log.d( TAG, "Sent USB device info." );

                            // Send USB data from Mustang to remote client
                            mAmp.mIODevice.pushAmpIODeviceDataListener(new AmpIODevice.AmpIODeviceDataListener() {
                                @Override
                                public void onReceive(byte[] buffer) {
                                    Log.d(TAG, "BT send:" + Util.bytesToHex(buffer, 0, buffer.length));
                                    mBtDevice.writeReport(buffer, buffer.length, 1000 );
                                }
                            });
                            mForwarding = true;
                        } else {
                            Log.e( TAG, "Error sending USB device info." );
                        }
                    } else {
                        Log.d( TAG, "Bluetooth failed to connect." );
                    }
                }

                @Override
                public void onDisconnect() {
                    Log.d( TAG, "Bluetooth disconnected");

                    // Display no connection status on server UI
                    TextView textView = (TextView)layout.findViewById(R.id.remote_server_status);
                    textView.setText("No Client Connected");

                    // Only while still serving are the forwarding listener popped and listening
                    // restarted. After a user stop, neither happens.
                    if( mServing ) {
                        //Remove send listener from queue, if one was pushed
                        stopForwarding();

                        // Start serving again
                        mServing = mBtDevice.serve();
                        // If serve() fails, mServing stays false and the status keeps showing that
                        // no client is connected.
                        if( mServing ) {
                            textView = (TextView) layout.findViewById(R.id.remote_server_status);
                            textView.setText("Listening for connection requests...");
                        }
                    }
                }
            },
            new AmpIODevice.AmpIODeviceDataListener() {
                @Override
                public void onReceive(byte[] buffer) {
                    /*
                     * HID data from the remote client; send it to the Mustang amp.
                     */
                    Log.d( TAG, "BT server received:" + Util.bytesToHex(buffer, 0, 64));
                    // Each client report goes straight to the amp. A failed write is only logged,
                    // and that report is dropped.
                    if (mAmp.mIODevice.writeReport(buffer, buffer.length, 1000)) {
                        Log.d(TAG, "Sent USB device data.");
                    } else {
                        Log.e(TAG, "Error sending USB device data.");
                    }
                    Thread.yield();
                }
            });

        //=================================================
        // Establish button actions
        //-------------------------------------------------
        mStartupAction = (CheckBox)layout.findViewById(R.id.remote_server_startup);
        // Stored under pref_remote_server_start with a default of false, and every toggle is saved
        // at once.
        mStartupAction.setChecked(new Prefs(getActivity()).getPref("pref_remote_server_start", false));
        mStartupAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new Prefs(getActivity()).setPref("pref_remote_server_start", isChecked);
            }
        });

        //=================================================
        // Start actual operation of the server
        //-------------------------------------------------
        if( mAmp.isReady() ) {
            // Serving starts only when the amp is ready. Otherwise mServing stays false and the
            // stop button only notifies the listener.
            mServing = mBtDevice.serve();
            if( mServing ) {
                TextView textView = (TextView)layout.findViewById(R.id.remote_server_status);
                textView.setText("Listening for connection requests...");
            }
        } else {
            TextView textView = (TextView)layout.findViewById(R.id.remote_server_status);
            textView.setText("Amp is not ready! Server is not started.");
        }

        // Not cancelable, so the stop button is the only way out and its close-and-notify path
        // always runs.
        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause stops serving even while the dialog is still showing. Clearing mServing first
        // keeps onDisconnect from restarting it, or from popping a connected client's forwarder,
        // which is done here.
        mServing = false;
        stopForwarding();
        mBtDevice.close();
        Log.d(TAG, "Server paused");
    }

    // Pops the forwarder to the client, only if this dialog pushed it.
    private void stopForwarding() {
        if (mForwarding) {
            mForwarding = false;
            mAmp.mIODevice.popAmpIODeviceDataListener();
        }
    }
}
