/*
 * Asks the user to make the device discoverable over Bluetooth for 120 seconds, or shows a toast
 * and returns false when there is no Bluetooth adapter. receiveState returns true and does no
 * other work.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class Synchronize {

	private final String TAG = "SYNC";
	private final Activity mActivity;
	private final int REQUEST_ENABLE_BT = 34661;

	public Synchronize(Activity activity) {
		mActivity = activity;
	}

	public boolean serveState() {
		// Check if device supports bluetooth.
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			Util.Toaster(mActivity,
					"This device does not support Bluetooth communications!");
			return false;
		} else {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
			// Started without a result request, so true means only that the prompt was shown, not
			// that the user agreed.
			mActivity.startActivity(discoverableIntent);
			return true;
		}
	}

	public boolean receiveState() {
		return true;
	}
}
