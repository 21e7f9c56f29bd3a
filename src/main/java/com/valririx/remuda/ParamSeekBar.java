/*
 * Seek-bar control for a numeric parameter, with a value readout and minus/plus buttons whose
 * steps grow during a long press. A long press on the readout restores the original value, and an
 * optional tap-tempo sets the value from tapped intervals. Progress runs 0..255 and ParamFormat
 * converts it to and from the parameter byte. User moves reach the listener from onProgressChanged
 * or onStopTrackingTouch, and only when they differ from the object's value. Updates from the
 * object come through onParameterChanged. create must run first, because mBar, mParamFormat and
 * the text views stay null until then.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ParamSeekBar extends ParamControl implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, AmpDSP.OnUpdateDSPListener {

	public SeekBar mBar;
	private TextView mLabelTV, mValueTV;
	private String mLabel;
	private boolean initialized;
	private ParamFormat mParamFormat = null;
	private long mTapInterval;
	private long mLastTap;
	private int mTapTouches;
	/**
	 * True only inside onParameterChanged, so the progress callback it triggers refreshes the text
	 * without sending the value back.
	 */
	private boolean mExternalUpd = false;
	private Drawable mProgressDrawable;

	/**
	 * Taps further apart than this restart the tap count.
	 */
	private final long MAX_TAP_MS = 5000;
	/**
	 * Upper bound on the step size reached while a button is held.
	 */
	private final int MAX_REPEAT = 7;
	/**
	 * Non-null while long-press repeats are running; onClick uses this to tell a release apart
	 * from a plain click.
	 */
	private SeekBar mPressed = null;
	private int mPressedAdjustment;
	private Handler repeatHandler = new Handler();

	// Constructor
	protected ParamSeekBar(Activity a, ViewGroup parent, ParamListener listener) {
		super(a, parent, listener);
	}


	@Override
	public byte getValue() {
		int seekProgress = mBar.getProgress();
		return mParamFormat.uiToAmp(seekProgress);
	}

	@Override
	public void setValue(byte value) {
		if(mParamFormat.ampToUi(value) != mBar.getProgress()) {
			mBar.setProgress(mParamFormat.ampToUi(value));
		}
	}

	@Override
	public void onParameterChanged(int paramNum, byte paramValue) {
		mExternalUpd = true;
		setValue(paramValue);
		mExternalUpd = false;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		byte paramValue = mParamFormat.uiToAmp(progress);
		updateValueTV(paramValue);

		// Besides dragging, this also fires for button steps, tap-tempo and the long-press reset,
		// so all of them reach the listener here.
		if (!mExternalUpd && onChangeListener != null && onChangeListener.getParamValue() != getValue()) onChangeListener.onControlChanged(this.initialized);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		int seekProgress = mBar.getProgress();
		byte paramValue = mParamFormat.uiToAmp(seekProgress);
		updateValueTV(paramValue);

		if (onChangeListener != null && onChangeListener.getParamValue() != getValue()) onChangeListener.onControlChanged(initialized);
		// Puts back the normal progress drawable after a drag.
		seekBar.setProgressDrawable(mProgressDrawable);

	}

	// Create sub-layout
	public ParamSeekBar create(int layoutId, String label) {
		ViewGroup layout;
		layout = (ViewGroup) mActivity.getLayoutInflater().inflate(
				layoutId, null);
		mParent.addView(layout);

		SeekBar sb = (SeekBar) layout.findViewWithTag("seekbar");
		final SeekBar sb1 = sb;
		// keep the original progress drawable to restore after touch
		final Drawable[] dr = {sb.getProgressDrawable()};
		mProgressDrawable = dr[0];
		sb.setProgressDrawable(dr[0]);
		sb.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				if (m.getAction() == MotionEvent.ACTION_DOWN) {
					sb1.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.param_control_background_active));
				} else if (m.getAction() == MotionEvent.ACTION_UP) {
					sb1.setProgressDrawable(dr[0]);
				} else if (m.getAction() == MotionEvent.ACTION_CANCEL) {
					sb1.setProgressDrawable(dr[0]);
				}
				// Returning false lets the SeekBar still handle the touch itself.
				return false;
			}
		});
		return create(layout, label);
	}

	public ParamSeekBar create(ViewGroup layout, String label)  {
		mLayout = layout;
		this.initialized = false;
		mLayout.setTag("row_" + onChangeListener.getParamId());

		mLabelTV = (TextView) mLayout.findViewWithTag("label");
		mLabel = label;
		mLabelTV.setText(label);

		// Format and range
		mParamFormat = this.onChangeListener.getParamFormat();

		mValueTV = (TextView) mLayout.findViewWithTag("value");
		mValueTV.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Moves the bar to the value the format was created with. The resulting progress
				// callback sends it to the listener.
				mBar.setProgress(mParamFormat.ampToUi(mParamFormat.mOriginalParamValue));
				return false;
			}
		});

		// if there are options specific to this param ..
		ArrayList<String> tapList = onChangeListener.getParamOptionValue("tap");
		if (tapList != null && tapList.size() > 0 && tapList.get(0).equals("1")) {
			mTapTouches = 0;
			if (mValueTV != null) {
				mValueTV.setBackground(mActivity.getResources().getDrawable(R.drawable.panel_button_state));
				mValueTV.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent m) {

						if (m.getAction() == MotionEvent.ACTION_DOWN) {
							// A gap over MAX_TAP_MS resets the count. The next close tap seeds the
							// average with its own gap. Each later tap halves toward the new gap:
							// intervals of 500 then 400 ms give 450.
							long tapInterval = m.getEventTime() - mLastTap;
							mLastTap = m.getEventTime();
							// tapInterval is longer than max tap interval, start over.
							if (tapInterval > MAX_TAP_MS) {
								mTapTouches = 0;
							} else {
								if (mTapTouches == 0) {
									mTapInterval = tapInterval;
								}
								mTapTouches++;
								mTapInterval = (mTapInterval + tapInterval) / 2;
								if (mTapTouches >= 1) {
									int ms = (int) mTapInterval;
									int uiValue = mParamFormat.msToUi(ms);
									// setValue moves the bar, and because mExternalUpd is false
									// the progress callback passes the new value on.
									setValue(mParamFormat.uiToAmp(uiValue));
								}
							}
						}
						return false;
					}
				});
			}
		}

		mBar = (SeekBar) mLayout.findViewWithTag("seekbar");
		// A maximum of 255 matches the 0..255 range of ampToUi.
		mBar.setMax(mParamFormat.getSeekbarMax());
		mBar.setOnSeekBarChangeListener(this);
		byte paramValue = onChangeListener.getParamValue();

		// The position matches the object's value, so the progress callback sends nothing.
		mBar.setProgress(mParamFormat.ampToUi(paramValue));

		// controls [-] and [+] and longclick listeners
		View btn = mLayout.findViewById(R.id.edit_param_seekbar_minus);
		// Each button carries the bar in its tag, which onClick and onLongClick read back.
		btn.setTag(mBar);
		btn.setOnClickListener(this);
		btn.setOnLongClickListener(this);
		btn = mLayout.findViewById(R.id.edit_param_seekbar_plus);
		btn.setTag(mBar);
		btn.setOnClickListener(this);
		btn.setOnLongClickListener(this);

		mPressed = null;

		updateValueTV(getValue());
		this.initialized = true;
		return this;
	}

	private void updateValueTV(byte paramValue) {
		String strValue = mParamFormat.getParamString(paramValue);
		mValueTV.setText(strValue);
		mValueTV.setTextColor(mParamFormat.getParamColor(paramValue));
	}

	/**
	 * Clamps to 0..max: progress 253 with step 7 gives 255, and 2 with step -7 gives 0.
	 */
	private void doAdjust(SeekBar seekBar, int adjustment) {
		int progress = seekBar.getProgress();
		int max = seekBar.getMax();
		progress += adjustment;
		if (adjustment >= 0) {
			seekBar.setProgress( (progress < max) ? progress : max);
		}
		else {
			seekBar.setProgress( (progress > 0) ? progress : 0);
		}
	}

	@Override
	public void onClick(View v) {
		SeekBar seekBar = (SeekBar) v.getTag();
		// onLongClick returns false, so releasing after a long press also delivers a click. That
		// click lands here and stops the repeats instead of adding a step.
		if (mPressed != null) {
			// release after a long-click: stop the repeats
			mPressed = null;
			repeatHandler.removeCallbacks(repeater);
		}
		else {
			// single-click: adjust one step
			doAdjust(seekBar, v.getId() == R.id.edit_param_seekbar_minus ? -1 : 1);
		}

	}

	@Override
	public boolean onLongClick(View v) {
		// long-click: start repeats
		mPressed = (SeekBar)v.getTag();
		mPressedAdjustment = (v.getId() == R.id.edit_param_seekbar_minus ? -1 : 1);
		// Takes the first step at once, then repeats every 100 ms until the release click.
		repeater.run();
		return false;
	}

	private Runnable repeater = new Runnable()
	{
		public void run()
		{
			if (mPressed != null) {
				doAdjust(mPressed, mPressedAdjustment);
				// ramp up the step size to MAX_REPEAT
				if (Math.abs(mPressedAdjustment) < MAX_REPEAT)
					mPressedAdjustment += (mPressedAdjustment >= 0 ? 1 : -1);
				repeatHandler.postDelayed(repeater, 100);
			}
		}
	};


}
