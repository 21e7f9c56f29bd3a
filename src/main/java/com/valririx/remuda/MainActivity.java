package com.valririx.remuda;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Single activity that swaps screens in R.id.container. amp is static, so all fragments share one
 * Mustang through MainActivity.amp.
 */
public class MainActivity extends AppCompatActivity {

    static String TAG = "MAIN";

    public static Mustang amp;

    // For onSavedInstanceState
    static String CURRENT_FRAGMENT_KEY = "current_fragment_id";
    /**
     * Menu id of the screen shown. onOptionsItemSelectedId returns at once when asked for this
     * same id.
     */
    private int mCurrentFragmentId;
    private int mStartupFragmentId;
    /**
     * A counter, not a flag, so busy(true)/busy(false) pairs can nest.
     */
    private int mAppIsBusy;
    private DialogShowTuner mTunerDialog;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;
    private Activity mActivity = this;

    // For Bluetooth client
    static final int REQUEST_ENABLE_BT = 0x1235;

    // For permissions
    static final int STORAGE_PERMISSIONS_REQUEST = 0x1234;

    private PerformanceFragment mPerformanceFragment = null;
    boolean mInitialPresetSet = false;

    @Override
    public void onSaveInstanceState(Bundle out){
        Log.d(TAG, "Save state called");
        // Save the current state on the pad
        out.putInt(CURRENT_FRAGMENT_KEY, mCurrentFragmentId);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens and dialogs keep their state in fields, not in arguments, so the fragment
        // manager is not asked to restore them: a restore opens the Presets screen afresh below.
        super.onCreate(null);

        // Unless we've set otherwise - we're not doing anything busy
        mAppIsBusy = 0;
        // Pick the appropriate starting fragment
        if (savedInstanceState == null) {
            // On a fresh start, pref_edit "direct" opens the Presets screen. Any other value opens
            // amp control.
            Prefs prefs = new Prefs(this);
            // Set the starting fragment
            String str = prefs.getPref("pref_edit", "direct");
            // Try the saved state on the prefs
            if (str.equals("direct"))
                mCurrentFragmentId = R.id.action_direct;
            else
                mCurrentFragmentId = R.id.action_ampcontrol;
        } else {
            mCurrentFragmentId = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY);
            mCurrentFragmentId = R.id.action_direct;
            Log.d(TAG, "State restored");
        }

        // First, create a null amp model and try to fill that puppy out
        amp = new Mustang(this);

        setContentView(R.layout.activity_main);

        // This makes the keyboard stay down unless overridden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Here we either go to the Presets or Control fragment
        FragmentManager fragmentManager = getFragmentManager();
        // commit() runs later and returns a back-stack id. Without addToBackStack it returns a
        // negative number, and this first screen is not on the back stack.
        int ival = fragmentManager
                .beginTransaction()
                .add(R.id.container,
                        (mCurrentFragmentId == R.id.action_direct) ? new PresetsFragment() : new AmpControlFragment())
                .commit();

        Log.d(TAG, "Result:" + ival);

        getFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        Object shown = getFragmentManager().findFragmentById(R.id.container);
                        mCurrentFragmentId = (shown instanceof PresetsFragment) ? R.id.action_direct
                                : (shown instanceof AmpControlFragment) ? R.id.action_ampcontrol
                                : (shown instanceof PerformanceFragment) ? R.id.action_perform
                                : (shown instanceof SettingsFragment) ? R.id.action_settings : R.id.action_help;
                        mPerformanceFragment = (shown instanceof PerformanceFragment) ? (PerformanceFragment) shown : null;
                    }
                });

        // Setup a custom exception handler - to try to give a report if
        // something bad happens.
        Thread.UncaughtExceptionHandler myHandler = new Thread.UncaughtExceptionHandler()
        {
            // Turns the throwable into a message line and a printed stack trace for
            // sendEmailStack.
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("TestApplication", "Uncaught exception is: ", e);

                // get error details
                String errorCause = e.getLocalizedMessage();
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                String errorTrace = writer.toString();

                // start email
                sendEmailStack(errorCause, errorTrace);
            }

        };

        // setup handler for uncaught exception
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        if (BuildConfig.TRACE_ENABLE.equalsIgnoreCase("yes"))
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    /**
     * The first argument becomes the subject and the second the body. The handler passes the
     * message, then the trace.
     */
    protected void sendEmailStack(String errorCause, String errorTrace) {
        Log.i("Send email", "");
        String[] TO = {"support@crashreports.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, errorCause);
        emailIntent.putExtra(Intent.EXTRA_TEXT, errorTrace);

        // The activity finishes only after the chooser starts. If no app handles ACTION_SEND, a
        // toast shows and the activity stays.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            finish();
            Log.i("CRASH", "Stack Trace Sent");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this,
                    "There is no email client installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MAIN", "Activity started:" + getString(R.string.app_name));
    }

    /**
     * onPause disconnects, so every resume connects again. A local amp comes first; the remote
     * client is tried only when no amp connects and pref_remote_client_use is set.
     */
    @Override
    protected void onResume() {
        Log.d("MAIN", "Activity resumed.");
        super.onResume();

        String res;
        Prefs prefs = new Prefs(this);
        // Connect and initialize the Mustang amp
        if (amp.connect(this)) {
            res = "Connected to " + amp.mIODevice.mLastResult;
            // Start the remote server if the preferences ask for it
            if (prefs.getPref("pref_remote_server_start", false)){
                // See if we can actually use Bluetooth on this device
                if (BTDevice.isAvailable()) {
                    // The server is shown once the amp's load has ended, as it serves a ready amp.
                    amp.setListener(new Mustang.MustangListener() {
                        @Override
                        public void onReady(Preset p) {
                            if (p != null) {
                                amp.setListener(null);
                                new DialogRunRemoteServer(null, null, null).show(
                                        getFragmentManager(), "RemudaRemoteServer");
                            }
                        }

                        @Override
                        public void onPresetChange(Preset p) {
                        }

                        @Override
                        public void onPresetUpdate(Preset p, int category, int index) {
                        }
                    });
                } else
                    res = "Can't run Remuda Remote server with Bluetooth disabled!";
            }
        } else {
            // No amp attached: act as a remote client if configured to
            if (prefs.getPref("pref_remote_client_use", false)) {
                // We must setup the adapter now.
                if (amp.setupBluetooth()) {
                    // Try to connect to the configured remote server.
                    String server = prefs.getPref("pref_remote_server_addr", "");
                    // Both outcomes report mLastResult, so the toast carries the success or
                    // failure text.
                    if (amp.connectViaBT(server)) {
                        res = amp.mRemoteBtDevice.mLastResult;
                    } else {
                        res = amp.mRemoteBtDevice.mLastResult;
                    }
                } else {
                    res = "Can't run Remuda Remote client with Bluetooth disabled!";
                }

            } else {
                res = "Couldn't connect to amplifier! " + amp.mIODevice.mLastResult;
            }
        }

        Log.d(TAG, res);
        Util.Toaster(this, res);

        // If I am the lite version, I must show a message
        if (getString(R.string.app_name).equalsIgnoreCase("remuda lite")) {
            // Pop up a message about the lite version
            DialogFragment dlg = new DialogGetConfirmation("Remuda Lite",
                    getString(R.string.remuda_lite_notice),
                    "Ok",
                    "",
                    new DialogGetConfirmation.DialogGetConfirmationListener() {
                        @Override
                        public void onOK() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            // Shown on every resume when the app name equals "remuda lite", ignoring case.
            dlg.show(getFragmentManager(), "LITE");
        }

        // Reset before the listener is attached again. The tuner's onStop only dismisses a dialog
        // that this listener opened.
        mTunerDialog = null;
        // We need to set this up as a listener so the tuner can show as a dialog
        amp.mPreset.mTuner.setListener(new Tuner.TunerListener() {
            @Override
            public void onStart(Tuner tun) {
                Log.d(TAG, "Opening tuner dialog");
                mTunerDialog = new DialogShowTuner("On-board tuner", "Close", null, tun);
                mTunerDialog.show(getFragmentManager(), "TUNER");
            }

            @Override
            public void onStop() {
                if (mTunerDialog != null) {
                    mTunerDialog.dismiss();
                    mTunerDialog = null;
                }
            }
        });

        // Folders are made here only if write access is already granted. Otherwise
        // onRequestPermissionsResult makes them after a grant.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
        } else {
            // Permissions granted, set up the file system.
            setupFileSystem();
        }

        // See if we have permission to read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Log.d(TAG, "Checking permissions");
            // Uses the same request code as the write request, so both results arrive in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSIONS_REQUEST);
            }
            Log.d(TAG, "Permissions checked");
        }
    }

    /**
     * Makes Music/remuda/backup and Music/remuda/presets. A failed mkdirs only shows a toast;
     * existing folders are left as they are.
     */
    private void setupFileSystem() {
        Log.d(TAG, "Setting up folder structure...");
        Storage storage = new Storage(this);

        // Create the default Music subfolders
        File musicRoot = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // For backups
        File remudaBackup = new File(musicRoot, "remuda/backup");
        // Will attempt to create all the subfolders
        if (!remudaBackup.exists())
            if (!remudaBackup.mkdirs())
                Util.Toaster(this,
                        "Couldn't create Remuda working folder at MUSIC/REMUDA/BACKUP. Backup and Restore may not work.");

        // For presets
        File remudaPresets = new File(musicRoot, "remuda/presets");
        // Will attempt to create all the subfolders
        if (!remudaPresets.exists())
            if (!remudaPresets.mkdirs())
                Util.Toaster(this,
                        "Couldn't create Remuda working folder at MUSIC/REMUDA/PRESETS. Loading and Saving Presets may not work.");

        // Copy the default preset list to presets, but only if we were
        // successful in making the path
        if (remudaPresets.exists()) {
            // The bundled pedal presets are copied only when the presets folder exists.
            storage.copyRAWtoStorage(R.raw.stompwah, "remuda/presets/stompwah.pedal", false);
            storage.copyRAWtoStorage(R.raw.modwah, "remuda/presets/modwah.pedal", false);
        }
        // For performance lists of songs and presets
        File remudaPerformance = new File(musicRoot, "remuda/performance");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == STORAGE_PERMISSIONS_REQUEST) {

            // A cancelled request gives empty arrays, so the loop does nothing.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    }
                }
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setupFileSystem();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The amp is released whenever the activity leaves the foreground; onResume connects
        // again.
        amp.disconnect();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The activity finishes whenever it stops. Coming back starts a new instance through
        // onCreate with no saved state.
        finish();
        super.onStop();
    }

    // So the app looks busy ...
    public void busy(boolean busy) {
        View view = findViewById(R.id.app_busy);
        if (busy)
            mAppIsBusy++;
        else
            mAppIsBusy--;
        Log.d(TAG, "Busy level:" + mAppIsBusy);
        // The indicator shows while the count is above zero. An extra busy(false) pushes the count
        // below zero and hides it until enough busy(true) calls follow.
        view.setVisibility(mAppIsBusy > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    // Here we enable server/client mode when Bluetooth is available and enabled.
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Client needs Bluetooth. Its title switches to disconnect while the remote device is
        // ready. Server is disabled while connected as a client. Reload needs an attached amp.
        boolean avail = BTDevice.isAvailable();
        MenuItem item = menu.findItem(R.id.action_client);
        item.setEnabled(avail);

        boolean connected = (amp.mRemoteBtDevice != null && amp.mRemoteBtDevice.isReady());

        item = menu.findItem(R.id.action_client);
        item.setTitle(getString(connected ? R.string.action_client_disconnect : R.string.action_client));

        boolean servEnable = BTDevice.isAvailable() && !connected;
        item = menu.findItem(R.id.action_server);
        item.setEnabled(servEnable);

        item = menu.findItem(R.id.action_reload);
        item.setEnabled(amp.isAttached());
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While Performance is shown its up and down keys step through the current song's presets.
        if (mPerformanceFragment != null && mPerformanceFragment.isResumed()
                && event.getAction() == KeyEvent.ACTION_DOWN && mPerformanceFragment.handleKey(event.getKeyCode()))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (onOptionsItemSelectedId(id))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for handled ids, including the id of the screen already shown. Returns false
     * for others, so the caller passes them to the superclass.
     */
    public boolean onOptionsItemSelectedId(int id) {
        FragmentManager fragmentManager = getFragmentManager();
        // This is a soft return
        if (mCurrentFragmentId == id)
            return true;

        // Reload will stay in the same fragment, but switch back to the preset.
        // This causes an Ok/Cancel dialog to ensure you want to lose changes to the current preset
        if (id == R.id.action_reload) {
            // Reload runs only after the user confirms in the dialog.
            DialogFragment dlg = new DialogGetConfirmation("Reload Presets",
                    "Reloading Presets will discard any changes that you might be making to the current preset and return you to the Startup screen.",
                    "Reload",
                    "Cancel",
                    new DialogGetConfirmation.DialogGetConfirmationListener() {
                        @Override
                        public void onOK() {
                            if(amp.isAttached()) {
                                // Reload the amp state and reselect the current slot
                                int was_slot = amp.mPreset.getSlot();
                                amp.loadState(null);
                                amp.selectPreset(was_slot);
                                // Here I need to show the same panel again
                                onOptionsItemSelectedId(mCurrentFragmentId);
                            } else
                                Util.Toaster(mActivity, "The Amplifier is not connected!");
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            dlg.show(fragmentManager, "RELOAD");
            return true;
        }

        // Run the server for the connection
        if (id == R.id.action_server) {
            if (BTDevice.isAvailable()) {
                // Open a dialog to run a remote server
                new DialogRunRemoteServer(null, null, null).show(
                        fragmentManager, "RemudaRemoteServer");
            } else
                Util.Toaster(mActivity, "Bluetooth device is not initialized! Bluetooth may not be enabled on this device.");
            return true;
        }

        // Connect to a remote server, or disconnect if already connected
        if (id == R.id.action_client) {
            final Prefs prefs = new Prefs(this);
            if (BTDevice.isAvailable()) {
                // If we're already connected, we disconnect
                if (amp.mRemoteBtDevice != null && amp.mRemoteBtDevice.isReady()) {
                    amp.mBtReconnect = false;
                    amp.mRemoteBtDevice.close();
                }
                // Here we don't have a connection, so we must set up for one.
                else {
                    // We'll connect to an adapter
                    if (amp.setupBluetooth()) {
                        // Open a dialog to select the server
                        amp.mRemoteBtDevice.selectServer(new BTDevice.BTDeviceSelectServerListener() {
                            @Override
                            public void onBtSelectServer(boolean status, String name, String addr) {
                                Log.d(TAG, addr);
                                if (status) {
                                    // Name and address are saved before connecting, so onResume
                                    // tries this address again when pref_remote_client_use is set.
                                    prefs.setPref("pref_remote_server_name", name);
                                    prefs.setPref("pref_remote_server_addr", addr);

                                    // Try to set up the connection in this case
                                    if (!amp.connectViaBT(addr))
                                        Util.Toaster(mActivity, amp.mRemoteBtDevice.mLastResult);
                                    else
                                        Log.d(TAG, "Connecting to server...");
                                } else {
                                    Util.Toaster(mActivity, "Canceled.");
                                    Log.d(TAG, "Canceled");
                                }
                            }
                        });

                    } else
                        Util.Toaster(mActivity, "Bluetooth was not initialized! Bluetooth may not be enabled on this device.");
                }
            } else
                Util.Toaster(mActivity, "Bluetooth is not available. It may not be enabled on this device.");
            return true;
        }

        if (id == R.id.action_settings) {
            // Settings, Presets and AmpControl each replace the container and push a back-stack
            // entry, dropping the performance reference.
            mCurrentFragmentId = id;
            // It's ok to destroy the Performance Fragment
            mPerformanceFragment = null;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, new SettingsFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }

        if (id == R.id.action_direct) {
            mCurrentFragmentId = id;
            // It's ok to destroy the Performance Fragment
            mPerformanceFragment = null;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, new PresetsFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }

        if (id == R.id.action_ampcontrol) {
            mCurrentFragmentId = id;
            // It's ok to destroy the Performance Fragment
            mPerformanceFragment = null;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, new AmpControlFragment());
            // This back-stack entry is named "performance"; the other screens push unnamed
            // entries.
            transaction.addToBackStack("performance");
            transaction.commit();
            return true;
        }

        if (id == R.id.action_perform) {
            // Remember the current fragment
            mCurrentFragmentId = id;
            // The reference is kept only while Performance is shown; switching to Settings,
            // Presets or AmpControl clears it.
            mPerformanceFragment = new PerformanceFragment();
            // This one can be added to where we can come back to it .. keep on stack
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, mPerformanceFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            Log.d(TAG, "Switching to Performance fragment" + mCurrentFragmentId);
            return true;
        }

        if (id == R.id.action_help) {
            // Remember the current fragment
            mCurrentFragmentId = id;
            // This one can be added to where we can come back to it .. keep on stack
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, new HelpFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }


        // ================================================================
        // ================ Clear the stack of other fragments ============
        // ================================================================
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (id == R.id.action_direct) {
            PresetsFragment fragmentPresets = new PresetsFragment();
            // Give the fragment some data from the activity
            Bundle data = new Bundle();
            fragmentPresets.setArguments(data);
            // Replace instead of adding: remove the old and load the new passing data.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragmentPresets);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }

        if (id == R.id.action_perform) {
            Log.d(TAG, "Switching to Performance fragment");
            PerformanceFragment fragmentPerformance = new PerformanceFragment();
            // Give the fragment some data from the activity
            Bundle data = new Bundle();
            fragmentPerformance.setArguments(data);
            // Remove the local fragment(s)
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            transaction.replace(R.id.container, fragmentPerformance);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }

        if (id == R.id.action_ampcontrol) {
            AmpControlFragment fragmentAmpControl = new AmpControlFragment();
            // Give the fragment some data from the activity
            Bundle data = new Bundle();
            fragmentAmpControl.setArguments(data);
            // Remove the local fragment(s)
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            transaction.replace(R.id.container, fragmentAmpControl);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }

        // Unknown ids fall through so onOptionsItemSelected hands them to the superclass.
        return false;
    }

    // Switches off the tuner if it's active
    public void deactivateTuner() {
        // Safe to call before amp, its preset or its tuner exist. The pane is hidden even when the
        // tuner is already off.
        if(amp == null || amp.mPreset == null || amp.mPreset.mTuner == null)
            return;
        // Hide the tuner on the current screen
        if(amp.mPreset.mTuner.mTunerPane != null)
            amp.mPreset.mTuner.mTunerPane.setVisibility(View.GONE);
        // Turn the tuner off on the amp
        if(amp.mPreset.mTuner.mActivated) {
            // The amp is told to switch off only when mActivated is set, and the flag is then
            // cleared here.
            amp.mPreset.mTuner.activateTuner(false);
            amp.mPreset.mTuner.mActivated = false;
        }
    }

}
