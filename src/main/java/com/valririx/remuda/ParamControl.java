/*
 * Base for a UI control that edits one byte parameter through a ParamListener. Subclasses build
 * mLayout and implement getValue/setValue. The constructor links the listener back to this
 * control, so the listener must be non-null.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class ParamControl {
	protected int curUIValue;
	protected ParamListener onChangeListener = null;
	protected Activity mActivity;
	protected ViewGroup mParent;
	protected ViewGroup mLayout;

	//////////////////////////////////////////////////////////////////////
	// Constructors

	protected ParamControl (Activity a, ViewGroup parent, ParamListener listener) {
		mActivity = a;
		mParent = parent;
		onChangeListener = listener;
		onChangeListener.setControl(this);
	}

	public ParamListener getParamListener() {
		return onChangeListener;
	}

	/**
	 * Stores value as the current UI value and reports whether it differed from the one stored
	 * before, so a second call with the same value returns false.
	 */
	public boolean isChanged(int value) {
		boolean changed = curUIValue != value;
		curUIValue = value;
		return changed;
	};

	public ViewGroup getLayout() {
		return mLayout;
	}

	abstract byte getValue();
	abstract void setValue(byte value);
}
