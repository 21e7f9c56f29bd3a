package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * DialogGetRemoteServer lets the user pick a paired Bluetooth device to connect to.
 */
public class DialogGetRemoteServer extends DialogFragment {
    /**
     * NOTICE! Use INTERFACE callback to notify selection events from user.
     * When user presses the OK button.
     */
    public interface DialogGetRemoteServerListener {
        /*
         * @param choice The name of the device the user selected
         * @param choiceId Bluetooth address of the selected device
         */
        void onOK(String choice, String choiceId);

        void onCancel();
    }

    ArrayAdapter<String> mChoices;
    /**
     * Name of current selection (if used)
     */
    private String mCurChoice;
    private CheckBox mStartupAction;
    /**
     * Log tag used for the selection and address messages below.
     */
    public final String TAG = "DBC";

    /*
     * Dismissed with positive button or any cancelling event.
     */
    private AlertDialog mDialog = null;

    /**
     * User device object to handle BT connection
     */
    BTDevice mDevice;
    ArrayList<String> btNames;
    ArrayList<String> btAddrs;

    /**
     * Title text describing information in the dialog
     */
    private String mTitle;

    /**
     * Text displayed in popup describing information to apply to the Server
     */
    private String mPrompt;

    /**
     * Text displayed in popup positive button describing operation
     */
    private String mPosLabel;

    /**
     * Text displayed in popup cancel button
     */
    private String mNegLabel;

    /**
     * Callback to notify selection events.
     */
    private DialogGetRemoteServerListener mListener;

    /* Dialog view */
    View mLayout;

    /* Spinner of device names in dialog view */
    Spinner mDeviceList;

    /**
     * Names and addresses are read once, here. The two lists are parallel: entry i of btNames
     * belongs to entry i of btAddrs.
     */
    public DialogGetRemoteServer(BTDevice device, final String curChoice, DialogGetRemoteServerListener l) {
        mDevice = device;
        mListener = l;
        mCurChoice = curChoice;

        btNames = device.getPairedDevicesNames();
        btAddrs = mDevice.getPairedDevicesAddresses();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_get_remote_server, null);

        // Get handles to UI
        final Spinner select = (Spinner) v.findViewById(R.id.choices_spinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_col, btNames);
        ListView listView = (ListView) v.findViewById(R.id.choices_listview);

        // Initialize UI values
        if (mCurChoice == null) {
            // A null mCurChoice shows the list and hides the spinner; otherwise the spinner is
            // shown. In each branch the ternaries always give the same result.
            select.setVisibility(((mCurChoice == null) ? View.GONE : View.VISIBLE));
            listView.setVisibility(((mCurChoice == null) ? View.VISIBLE : View.GONE));
            // The hidden spinner shares the list's names, as Connect reads its selection.
            listView.setAdapter(spinnerArrayAdapter);
            select.setAdapter(spinnerArrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row connects to that device, as Connect does.
                    select.setSelection(position);
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            });
        } else {
            select.setAdapter(spinnerArrayAdapter);
            select.setVisibility(((mCurChoice == null) ? View.GONE : View.VISIBLE));
            listView.setVisibility(((mCurChoice == null) ? View.VISIBLE : View.GONE));

            // If valid name was passed in display it as visible selection
            if (!mCurChoice.equals("")) {
                ArrayAdapter<String> myAdap = (ArrayAdapter<String>) select.getAdapter(); //cast to an ArrayAdapter
                int spinnerPosition = 0;
                // ArrayAdapter.getPosition returns -1 when the name is not among the paired device
                // names.
                spinnerPosition = myAdap.getPosition(mCurChoice);
                Log.d(TAG, "Server:" + mCurChoice + ":" + spinnerPosition);
                select.setSelection(spinnerPosition);
            } else {
                Log.d(TAG, "Cur choice is blank!");
            }
            // The spinner starts disabled. The first onItemSelected, raised when the spinner first
            // lays out its selection, re-enables it.
            select.setEnabled(false);
            select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    select.setSelection(position);
                    if (!select.isEnabled()) {
                        select.setEnabled(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // If the spinner reports nothing selected, the dialog closes without a
                    // listener callback.
                    mDialog.dismiss();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setTitle(getString(R.string.dlg_bluetooth_connect_title))
                .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDialog.dismiss();

                        // With no paired devices getItemAtPosition returns null and Connect
                        // reports onCancel.
                        int selectedPos = select.getSelectedItemPosition();
                        if (select.getItemAtPosition(selectedPos) != null) {
                            String selectedDeviceName = select.getItemAtPosition(selectedPos).toString();

                            Log.d(TAG, "Selected:" + selectedDeviceName + ":" + selectedPos);

                            String selectedDeviceAddress = "";

                            // If no name in btNames matches, the address stays empty, an error is
                            // logged, and onOK still receives the empty address.
                            if (!selectedDeviceName.isEmpty()) {
                                // Go through list of names to get Address and connect to proper device.
                                for (int i = 0; i < btNames.size(); i++) {
                                    if (btNames.get(i) == selectedDeviceName) {
                                        selectedDeviceAddress = btAddrs.get(i);
                                        break;
                                    }
                                }
                                if (selectedDeviceAddress.equals("")) {
                                    Log.e(TAG, "Bluetooth Address is invalid!");
                                }
                            }
                            mListener.onOK(selectedDeviceName, selectedDeviceAddress);
                        } else {
                            mListener.onCancel();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // AlertDialog buttons dismiss the dialog themselves, so only the listener
                        // needs calling here.
                        mListener.onCancel();
                    }
                });
        // Assigned before any click or selection handler can run, since those use mDialog.
        mDialog = builder.create();


        // Checkbox to provide Startup State for user
        mStartupAction = v.findViewById(R.id.remote_client_startup);
        Prefs p = new Prefs(getActivity());
        // The checkbox mirrors "pref_remote_client_use", which defaults to false. Each toggle is
        // saved at once, whether the user then picks Connect or Cancel.
        mStartupAction.setChecked(p.getPref("pref_remote_client_use", false));

        // Listen if user selects Check or Uncheck and save appropriate values
        mStartupAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs p = new Prefs(getActivity());
                p.setPref("pref_remote_client_use", isChecked);
            }
        });

        return mDialog;
    }
}
