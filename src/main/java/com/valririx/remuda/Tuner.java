/*
 * Drives a tuner readout from messages exchanged with MainActivity.amp. activateTuner sends a
 * 5-byte on or off command, and decode handles the replies. A command message sets mActivated,
 * notifies the listener and shows a blank readout. A data message shows a note and its cent
 * deviation. Each data message restarts a 3000 ms timer, and when it runs out the display resets
 * to "?". Stopping drops mTunerPane, so later updates draw nothing until setupControls supplies a
 * pane again.
 */
package com.valririx.remuda;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Tuner {
	static final String TAG = "TUNER";

	static final short TUNER_CMD_TYPE = 0x0A01; // command type
	static final int TUNER_CMD_ACTIVATE = 2;
	static final short TUNER_DATA_TYPE = 0x0B01; // data type
	static final int TUNER_DATA_NOTE = 2;
	static final int TUNER_DATA_ERROR = 3;

	static final int readoutClearTime = 3000; // in ms
	static final String mFlat = "<<<<<<<<";
	static final String mSharp = ">>>>>>>>";
	/**
	 * Index 12 marks "no note", and the code shows "?" for it instead of reading this entry.
	 */
	static final String[] mNotes = new String[] { "A", "A#", "B", "C", "C#",
			"D", "D#", "E", "F", "F#", "G", "G#", "", "" };

	private TunerListener mListener;
	public View mTunerPane;
	public boolean mActivated = false;
	private byte[] mData;
	private Handler readoutHandler = new Handler();

	public interface TunerListener {
		void onStart(Tuner t);

		void onStop();
	}

	public Tuner() {
		mListener = null;
		mTunerPane = null;
	}

	/**
	 * Copies only the pane and listener; the copy starts with mActivated false and its own
	 * Handler.
	 */
	public Tuner(Tuner t) {
		mTunerPane = t.mTunerPane;
		mListener = t.mListener;
	}

	public void setListener(TunerListener l) {
		mListener = l;
	}

	public void setupControls(View v) {
		mTunerPane = v;
	}

	public void activateTuner(boolean state) {
		byte[] cmd_on = { 0x0a, 1, 1, 1, 1 };
		byte[] cmd_off = { 0x0a, 1, 0, 0, 0 };
		// mActivated changes only when decode sees a command reply, so a second call made before
		// the reply sends the command again.
		if (state && !mActivated) {
			MainActivity.amp.writeReport(cmd_on, 5, 100);
		}
		if (!state && mActivated) {
			MainActivity.amp.writeReport(cmd_off, 5, 100);
		}
	}

	public boolean decode(ByteBuffer data, int size) {
		// The type is read at the current position without moving it.
		int msgType = data.getShort(data.position());

		switch (msgType) {
		case TUNER_CMD_TYPE:
			// byte 2 carries the activation state
			int state = data.get(data.position() + 2) & 0xff;
			onTunerActivate(state == 1);
			((Buffer) data).clear();
			return true;
		case TUNER_DATA_TYPE:
			// The timer is restarted before the update, so the readout stays for 3000 ms after the
			// latest reading.
			readoutHandlerPostpone();
			// byte 2 is the note index, byte 3 the cent deviation
			onTunerUpdate(
					data.get(data.position() + 2),
					data.get(data.position() + 3));
			((Buffer) data).clear();
			return true;
		}
		// Other message types leave the buffer's position and limit unchanged.
		return false;
	}

	// ============================================================================
	//
	// UI
	//
	// ============================================================================

	private void onTunerActivate(boolean activated) {
		mActivated = activated;
		if (!activated) {
			readoutHandlerStop();
			if (mListener != null)
				mListener.onStop();
			// Any update after this finds no pane and draws nothing.
			mTunerPane = null;
		} else {
			if (mListener != null)
				mListener.onStart(Tuner.this);
			// Shows the blank "?" readout as soon as the tuner starts.
			onTunerUpdate(12, 0);
			readoutHandlerStart();
		}
	}

	private void readoutHandlerStart() {
		// The Handler was created with this object, so the reset runs on that thread's looper.
		readoutHandler.postDelayed(readoutClear, readoutClearTime);
	}

	private void readoutHandlerStop() {
		readoutHandler.removeCallbacks(readoutClear);
	}

	private void readoutHandlerPostpone() {
		readoutHandlerStop();
		readoutHandlerStart();
	}

	private Runnable readoutClear = new Runnable() {
		@Override
		public void run() {
			onTunerUpdate(12, +0);
		}
	};

	private void onTunerUpdate(int noteIndex, int cent) {
		int gn = 0xFF00FF00;
		int re = 0xFFFF0000;
		// The cent deviation's absolute value goes through Util.paramDiff and Util.lerpRGB to pick
		// a colour between opaque green and opaque red.
		int color = Util.lerpRGB(gn, re, Util.paramDiff(0, Math.abs(cent)));
		if (mTunerPane != null) {
			if (noteIndex == 12) {
				((TextView) mTunerPane.findViewById(R.id.tuner_note))
						.setText("?");
				((TextView) mTunerPane.findViewById(R.id.tuner_flat))
						.setText(" ");
				((TextView) mTunerPane.findViewById(R.id.tuner_sharp))
						.setText(" ");
				// Adds light grey to the background for the blank state.
				mTunerPane.getBackground().setColorFilter(0xFFCCCCCC,
						PorterDuff.Mode.ADD);
			} else if (Math.abs(cent) < 3) {
				((TextView) mTunerPane.findViewById(R.id.tuner_note))
						.setText(mNotes[noteIndex]);
				((TextView) mTunerPane.findViewById(R.id.tuner_flat))
						.setText(">");
				((TextView) mTunerPane.findViewById(R.id.tuner_sharp))
						.setText("<");
				// This branch covers cents -2 to 2: the arrows point inward at the note to show it
				// is in tune.
				mTunerPane.getBackground().setColorFilter(color,
						PorterDuff.Mode.ADD);
			} else if (cent < 0) {
				// Clamping to -30 keeps the substring within mFlat; for example -17 gives 17/10+1
				// = 2, so "<<" is shown.
				cent = (cent < -30) ? -30 : cent;
				String c = mFlat.substring(0, (cent * -1) / 10 + 1);
				((TextView) mTunerPane.findViewById(R.id.tuner_note))
						.setText(mNotes[noteIndex]);
				((TextView) mTunerPane.findViewById(R.id.tuner_sharp))
						.setText(" ");
				((TextView) mTunerPane.findViewById(R.id.tuner_flat)).setText(c);
				mTunerPane.getBackground().setColorFilter(color,
						PorterDuff.Mode.ADD);
			} else if (cent > 0) {
				// Likewise, 25 gives 25/10+1 = 3, so ">>>" is shown, and anything above 30 shows
				// four.
				cent = (cent > 30) ? 30 : cent;
				String c = mSharp.substring(0, cent / 10 + 1);
				((TextView) mTunerPane.findViewById(R.id.tuner_note))
						.setText(mNotes[noteIndex]);
				((TextView) mTunerPane.findViewById(R.id.tuner_flat))
						.setText(" ");
				((TextView) mTunerPane.findViewById(R.id.tuner_sharp))
						.setText(c);
				mTunerPane.getBackground().setColorFilter(color,
						PorterDuff.Mode.ADD);
			} else {
				((TextView) mTunerPane.findViewById(R.id.tuner_note))
						.setText("?");
				((TextView) mTunerPane.findViewById(R.id.tuner_flat))
						.setText(" ");
				((TextView) mTunerPane.findViewById(R.id.tuner_sharp))
						.setText(" ");
			}
		}
	}
}
