/*
 * Settings screen built from five preference XML resources, with version, build, firmware and
 * amplifier-model summaries filled in once during onCreate. Click listeners check runtime
 * permissions before remote setup, backup and restore. Backup and restore open a dialog whose OK
 * result starts a DoBackup or DoRestore task inside a DialogRunTask. While resumed, the fragment
 * is registered as a shared-preference change listener, and onResume also replays that handler for
 * chosen keys so summaries and enabled states match stored values. The two remote checkboxes
 * disable each other when either is on.
 */
package com.valririx.remuda;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String TAG = "SETTINGS";
    /**
     * Set in onCreate by key lookup; the remote, backup, restore and sync references are
     * null-checked before their listeners are attached.
     */
    EditTextPreference mPup;
    Preference mBackup;
    Preference mRestore;
    CheckBoxPreference mRemoteServer;
    CheckBoxPreference mRemoteClient;
    Preference mSync;

    public SettingsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The amplifier object is read once here for the firmware and model summaries; the
        // listeners below read MainActivity.amp again each time they run.
        Mustang amp = MainActivity.amp;

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_direct);
        addPreferencesFromResource(R.xml.settings_performance);
        addPreferencesFromResource(R.xml.settings_presets);
        addPreferencesFromResource(R.xml.settings_backup);
        addPreferencesFromResource(R.xml.settings_appinfo);

        // The app's own package info supplies the version name and build number shown under the
        // app-info entries.
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi;
        String package_name = getActivity().getPackageName();
        // If getPackageInfo throws, the exception skips all four summary calls, so the firmware
        // and model summaries stay unset too.
        try {
            pi = pm.getPackageInfo(package_name, 0);
            getPreferenceManager().findPreference(
                    getActivity().getString(R.string.pref_version_key)).setSummary(pi.versionName);
            // versionCode is an int, so %d prints it as plain digits, for example 42 becomes "42".
            getPreferenceManager().findPreference(
                    getActivity().getString(R.string.pref_build_key)).setSummary(String.format("%d", pi.versionCode));
            getPreferenceManager().findPreference(
                    getActivity().getString(R.string.pref_firmware_key)).setSummary(amp.mFirmware);
            getPreferenceManager().findPreference(
                    getActivity().getString(R.string.pref_amp_model_key)).setSummary(amp.mAmplifierName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Enforce digits only in PUP EditText box
        mPup = (EditTextPreference) getPreferenceManager().findPreference("pref_pup");
        // The number input type limits the keyboard to digits; the watcher then enforces the
        // preset range, which the input type cannot do.
        EditText editText = mPup.getEditText();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // An empty box passes untouched; onSharedPreferenceChanged treats an empty value
                // as letting the amplifier choose the startup preset.
                if (value.length() > 0) {
                    // 100 is the fallback count used until the amplifier reports ready with its
                    // own mNumPresets.
                    int ampPresets = 100;
                    if(MainActivity.amp.isReady())
                        ampPresets = MainActivity.amp.mNumPresets;
                    int presetNumber = Integer.parseInt(value);
                    // The pre-decrement turns the count into the highest valid number: with 100
                    // presets, 99 is kept and 100 is rejected.
                    if (presetNumber > --ampPresets  || presetNumber <0) {
                        // A rejected value is replaced by the last stored pref_pup, or by an empty
                        // string when none is stored; that replace fires this watcher again with
                        // the restored text.
                        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
                        String saveNum = prefs.getString("pref_pup", "");
                        editable.replace(0, value.length(), saveNum);
                    }
                }
            }
        });

        // Client and server checkboxes are only wired when the server entry exists; the client
        // reference is looked up inside that branch.
        mRemoteServer = (CheckBoxPreference)  getPreferenceManager().findPreference("pref_remote_server_start");
        if (mRemoteServer != null) {
            mRemoteClient = (CheckBoxPreference) getPreferenceManager().findPreference("pref_remote_client_use");
            //Enforce mutex use of client/server via settings to avoid complexity
            mRemoteServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // A CheckBoxPreference toggles and stores its new value before this listener runs,
                // so the read below already sees the state the user just chose.
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Log.d(TAG, "Clicked on server");
                    int permissionCheck;
                    // Without Bluetooth permission only a toast is shown; the checkbox has still
                    // toggled, and the change listener reacts to the stored key on its own.
                    if((permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.BLUETOOTH)) != PackageManager.PERMISSION_GRANTED) {
                        Util.Toaster(getActivity(), "You may not set up Remuda Remote until Bluetooth permission is granted!");
                    }
                    else {
                        // Server on disables the client box and server off re-enables it, matching
                        // what onSharedPreferenceChanged does for the same key.
                        boolean serving = getPreferenceScreen().getSharedPreferences().getBoolean("pref_remote_server_start", false);
                        mRemoteClient.setEnabled(!serving);
                    }
                    return true;
                }
            });
        }

        // Backup and restore both require WRITE_EXTERNAL_STORAGE to be granted before any dialog
        // appears.
        mBackup = getPreferenceManager().findPreference("pref_backup");
        if(mBackup != null) {
            //Enforce availability of data storage for backups
            mBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    int permissionCheck;
                    if((permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                        Util.Toaster(getActivity(), "Backup is not available until WRITE_EXTERNAL_STORAGE permission is granted!");
                    }
                    else {
                        String fileName = "remuda.bak";
                        // Backup still runs without a connected amplifier; the toast only warns
                        // that performance data alone will go into it.
                        if(!MainActivity.amp.isReady()) {
                            Util.Toaster(getActivity(), "Amplifier is not connected! Only Performance Data will be backed up.");
                        }
                        DialogGetString dlg;
                        // The dialog is given "remuda.bak" as a starting value; on Save, onOK
                        // receives the entered name and starts a DoBackup task shown by a
                        // DialogRunTask.
                        dlg = new DialogGetString("Create Backup...", "Enter a name for this backup.", fileName, "Save", "Cancel", fileName, new DialogGetString.DialogGetStringListener() {
                            public void onOK(String data, String tag) {
                                DialogRunTask dlg;
                                // DoBackup is constructed here, when the user confirms, so the
                                // preset slot it captures is the one current at that moment.
                                dlg = new DialogRunTask("Backing up Presets and Performance data", new DoBackup(data));
                                dlg.show(getActivity().getFragmentManager(), "BackupTask");
                            }
                        });
                        dlg.show(getActivity().getFragmentManager(), "Backup");
                    }
                    return true;
                }
            });
        }

        mRestore = getPreferenceManager().findPreference("pref_restore");
        if(mRestore != null) {
            //Enforce availability of data storage for restore
            mRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    int permissionCheck;
                    if((permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                        Util.Toaster(getActivity(), "Restore is not available until READ_EXTERNAL_STORAGE permission is granted!");
                    }
                    else {
                        String fileName = "remuda.bak";
                        if (!MainActivity.amp.isReady()) {
                            Util.Toaster(getActivity(), "Amplifier is not connected! Only Performance Data will be restored.");
                        }
                        // Existing backup names feed the spinner; with none found the user only
                        // gets a toast and no dialog opens.
                        ArrayList<String> backups = Storage.getStateDocumentFilenames();
                        if (backups.size() > 0) {
                            DialogGetSpinner dlg;
                            dlg = new DialogGetSpinner("Restore", "Select data file.\n(observe progress on amp)", "Restore", "Cancel", new ArrayAdapter<String>(getActivity(),R.layout.spinner_col, backups), fileName, new DialogGetSpinner.DialogGetSpinnerListener() {
                                public void onOK(String data) {
                                    // An empty selection starts no task, and cancelling does
                                    // nothing.
                                    if (!data.isEmpty()) {
                                        DialogRunTask dlg;
                                        dlg = new DialogRunTask("Restoring Presets and Performance data", new DoRestore(data));
                                        dlg.show(getActivity().getFragmentManager(), "RestoreTask");
                                    }
                                }

                                public void onCancel() {}

                                @Override
                                public void onSelected(String data) {
                                }
                            });
                            dlg.show(getActivity().getFragmentManager(), "Restore");
                        } else {
                            Util.Toaster(getActivity(), "No backup files are available!");
                        }
                    }
                    return true;
                }
            });
        }

        mSync = getPreferenceManager().findPreference("pref_sync");
        if(mSync != null) {
            mSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // The sync direction depends on the amplifier: with it ready this device calls
                    // receiveState, otherwise serveState.
                    Synchronize sync = new Synchronize(getActivity());
                    if(MainActivity.amp.isReady())
                        sync.receiveState();
                    else
                        sync.serveState();
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes if needed
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        // Registering here and unregistering in onPause limits change callbacks to the period the
        // fragment is resumed.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Set summaries to reflect the value of respective preferences for user information / render
        onSharedPreferenceChanged(prefs, "pref_edit");
        // Calling the handler directly for these keys paints summaries from stored values; for
        // pref_sort this also reaches pref_drop through the key reassignment in the handler, and
        // for pref_qap_use it can open the one-time warning dialog.
        onSharedPreferenceChanged(prefs, "pref_pup");
        onSharedPreferenceChanged(prefs, "pref_sort");
        onSharedPreferenceChanged(prefs, "pref_qap_use");
        onSharedPreferenceChanged(prefs, "pref_document_show");

        //Restore grayed options if needed
        if(prefs.getBoolean("pref_remote_server_start", false))
            onSharedPreferenceChanged(prefs, "pref_remote_server_start");
        // The remote keys are replayed only when true, because for false the handler would only
        // re-enable the other box.
        if(prefs.getBoolean("pref_remote_client_use", false))
            onSharedPreferenceChanged(prefs, "pref_remote_client_use");
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The handler runs as a chain of independent if blocks; some blocks reassign key so that a
     * later block also runs, for example pref_sort off becomes pref_drop and an already warned
     * pref_qap_use on becomes pref_qap.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        Log.d("PREFS", "Preference changed." + key);

        // Summary example: "7" gives Select preset "7" on Remuda startup; an empty value means the
        // amplifier keeps its own initial preset.
        if (key.equals("pref_pup")) {
            String pup = prefs.getString(key, "");
            if (pup.length() > 0) {
                String summary = ("Select preset \"#\" on Remuda startup.").replace("#", pup);
                findPreference(key).setSummary(summary);
            } else {
                findPreference(key).setSummary("Let the Amplifier select initial preset.");
            }
        }

        if (key.equals("pref_sort")) {
            boolean sort = prefs.getBoolean(key, false);
            // With sorting on, the drop list summary says sorting disables it; the drop preference
            // itself is not disabled here.
            if(true == sort) {
                Preference pref = findPreference("pref_drop");
                pref.setSummary("Disabled by Preset Sorting");
            } else {
                // Reassigning key lets the pref_drop block below write that list's current choice
                // into its summary.
                key = "pref_drop";
            }
        }

        if (key.equals("pref_drop")) {
            Preference pref = findPreference(key);
            // getEntry returns the visible label of the selected value, so the summary reads the
            // resource text followed by that label.
            ListPreference lpref = (ListPreference) pref;
            CharSequence choice = lpref.getEntry();
            pref.setSummary(getString(R.string.pref_drop_summary) + choice);
        }

        if (key.equals("pref_qap_use")) {
            if(null != findPreference(key)) {
                boolean qapuse = prefs.getBoolean(key, false);
                if (!qapuse) {
                    findPreference("pref_qap").setSummary("");
                } else {
                    // Warn user about functionality only if not yet warned
                    Prefs prf = new Prefs(getActivity());
                    // The warned flag is stored before the dialog shows, so the warning appears at
                    // most once even if the user cancels; later turn-ons go straight to the
                    // pref_qap summary via the key reassignment.
                    if (!prf.getPref("pref_qap_warned", false)) {
                        prf.setPref("pref_qap_warned", true);
                        DialogGetConfirmation.DialogGetConfirmationListener ok = new DialogGetConfirmation.DialogGetConfirmationListener() {
                            @Override
                            public void onOK() {
                                Preference pref = findPreference("pref_qap");
                                ListPreference lpref = (ListPreference) pref;
                                CharSequence choice = lpref.getEntry();
                                pref.setSummary(getString(R.string.pref_qap_summary) + choice);
                            }

                            @Override
                            public void onCancel() {
                                // Cancel writes false back to pref_qap_use; apply notifies
                                // registered listeners, so this handler runs again and clears the
                                // pref_qap summary.
                                prefs.edit().putBoolean("pref_qap_use", false).apply();
                            }
                        };
                        DialogGetConfirmation dlg = new DialogGetConfirmation("Quick Access Preset Caution...",
                                "The Quick Accesss Preset function uses three user-selected preset slots on the amplifier.\nRemuda will attempt to save and restore the original settings of these slots as required but under certain circumstances these presets MAY NOT be properly restored.\nDo not use the three user-selected QAP preset slots to store important presets as they may be overwritten.",
                                "Ok", null,
                                ok);
                        dlg.show(getActivity().getFragmentManager(), "confirm");
                    } else {
                        key = "pref_qap";
                    }
                }
            }
        }

        if (key.equals("pref_qap")) {
            Preference pref = findPreference(key);
            if(null != pref) {
                ListPreference lpref = (ListPreference) pref;
                CharSequence choice = lpref.getEntry();
                pref.setSummary(getString(R.string.pref_qap_summary) + choice);
            }
        }

        if("pref_document_show".equals(key)) {
            Preference pref = findPreference(key);
        }

        if("pref_backup".equals(key)) {
            Preference pref = findPreference(key);
        }

        // pref_edit_summary is a format string whose placeholder receives the selected entry
        // label.
        if("pref_edit".equals(key)) {
            Preference pref = findPreference(key);
            ListPreference lpref = (ListPreference) pref;
            String val = lpref.getValue();
            CharSequence desc = lpref.getEntry();
            pref.setSummary(String.format(getString(R.string.pref_edit_summary), desc));
        }

        // Mutual exclusion: whichever remote box is on disables the other, and turning it off
        // enables the other again.
        if("pref_remote_server_start".equals(key)) {
            if(mRemoteClient != null) {
                boolean serving = prefs.getBoolean(key, false);
                if (!serving) {
                    mRemoteClient.setEnabled(true);
                } else {
                    mRemoteClient.setEnabled(false);
                }
            }
        }
        if("pref_remote_client_use".equals(key)) {
            if(mRemoteServer != null) {
                boolean serving = prefs.getBoolean(key, false);
                if (!serving) {
                    mRemoteServer.setEnabled(true);
                } else {
                    mRemoteServer.setEnabled(false);
                }
            }
        }
    }

    /**
     * Task that saves the current state document under the entered name, then reselects the preset
     * slot captured at construction.
     */
    private class DoBackup extends RunnableTask {
        private final String mName;
        private final int mCurSlot;

        public DoBackup(String name) {
            mName = name;
            // The slot is read when the task is built; 0 is used when the amplifier was not ready
            // then.
            mCurSlot = (MainActivity.amp.isReady()) ? MainActivity.amp.mPreset.getSlot() : 0;
        }
        public void run () {

            // Looper.prepare gives the running thread a message loop, which Android calls such as
            // Toast and Handler need off the main thread; it throws if the thread already has one,
            // so each run needs a thread without a Looper.
            Looper.prepare();

            Storage storage = new Storage(getActivity());
            // A null document skips both the save and the preset reselection.
            Document doc = storage.getStateDocument();
            if(doc != null)
            {
                // After saving, the captured slot is reselected, but only if the amplifier is
                // ready when run reaches that point.
                storage.saveStateDocument(doc, mName);

                // Restore previous selected preset (if any)
                if (MainActivity.amp.isReady())
                    MainActivity.amp.selectPreset(mCurSlot);
            }

            // complete() is reached on both paths, including a null document, so the listener
            // hears that the task ended either way.
            complete();
        }
    }

    /**
     * Task that loads the named backup and applies it through setStateDocument, then reselects the
     * slot captured at construction, as DoBackup does.
     */
    private class DoRestore extends RunnableTask {
        private final String mName;
        private final int mCurSlot;

        public DoRestore(String name) {
            mName = name;
            mCurSlot = (MainActivity.amp.isReady()) ? MainActivity.amp.mPreset.getSlot() : 0;
        }
        public void run () {
            Looper.prepare();
            Storage storage = new Storage(getActivity());
            // A file that yields no document is only logged; nothing is applied and complete()
            // still runs.
            Document doc = storage.loadStateDocument(mName);
            if(doc != null)
            {
                storage.setStateDocument(doc);
                // Restore previous selected preset (if any)
                if (MainActivity.amp.isReady())
                    MainActivity.amp.selectPreset(mCurSlot);
            }
            else {
                Log.e("RESTORE", "No state document loaded!");
            }
            complete();
        }
    }

}
