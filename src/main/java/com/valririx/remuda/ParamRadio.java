/*
 * Radio-button control for a parameter that picks one of several options. The tag of each button
 * holds its index as text, and getValue/setValue map that index to and from the parameter byte. A
 * check by the user is sent to the listener only when it differs from the object's value. Updates
 * from the object arrive through onParameterChanged.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ParamRadio extends ParamControl implements 
		RadioGroup.OnCheckedChangeListener, AmpDSP.OnUpdateDSPListener {
	static final String TAG = "ParamRadio";

	private boolean initialized;
	RadioGroup mRbg;

	// Constructor
	protected ParamRadio(Activity a, ViewGroup parent, ParamListener listener) {
		super(a, parent, listener);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The comparison keeps a check made by setValue, when it already matches the object, from
		// being sent back again.
		if (onChangeListener != null && onChangeListener.getParamValue() != getValue()) onChangeListener.onControlChanged(this.initialized);
	}

	@Override
	public byte getValue() {
		// get the id of the checked RadioButton within this RadioGroup
		int id = mRbg.getCheckedRadioButtonId();
		View rButton = mRbg.findViewById(id);
		// Yields -1 when no button is checked; each button's tag must parse as an integer.
		int idx = rButton != null ? Integer.parseInt(rButton.getTag().toString()):-1;
		return (byte)idx;
	}

	@Override
	public void setValue(byte value) {
		if (value != this.getValue())
		{
			// Update controller, which will update DSP
			RadioButton radioButton = (RadioButton) mRbg.findViewWithTag("" + (value&0xff));
			mRbg.check(radioButton.getId());
		}
	}

	@Override
	public void onParameterChanged(int paramNum, byte paramValue) {
		setValue(paramValue);
	}

	public ParamRadio create(int layoutId, String label, ArrayList<String> options) {
		ViewGroup layout;
		layout = (ViewGroup) mActivity.getLayoutInflater().inflate(
				layoutId, null);
		mParent.addView(layout);
		return create(layout, label, options);
	}

	public ParamRadio create(ViewGroup layout, String label, ArrayList<String>options)  {
		mLayout = layout;
		mLayout.setTag("row_" +onChangeListener.getParamId());
		this.initialized = false;

		TextView tv = (TextView) mLayout.findViewWithTag("label");
		tv.setText(label);

		byte paramValue = onChangeListener.getParamValue();
		mRbg = (RadioGroup) mLayout.findViewById(R.id.param_radio_group);
		// Only buttons that have both a child view and an option are labelled and made visible.
		// The option matching the current value is upper-cased and the rest are lower-cased.
		for (int i=0; i<mRbg.getChildCount() && i<options.size(); i++) {
			RadioButton rb = (RadioButton)mRbg.getChildAt(i);
			String option = options.get(i);
			rb.setText(paramValue == i ? option.toUpperCase() : option.toLowerCase());
			rb.setVisibility(View.VISIBLE);
		}
		mRbg.setOnCheckedChangeListener(this);

		// The first check happens while initialized is false, so the listener's
		// onControlChanged(false) writes nothing.
		onChangeListener.onParamChanged();
		this.initialized = true;
		return this;
	}
}
