/*
 * Binds one parameter, picked by mParamId, of an Amplifier, Effect or Exp1 object to a
 * ParamControl and to any number of ParamChangeListeners. From control to object, onControlChanged
 * reads the control, writes the byte into the object, notifies the listeners and then updates or
 * saves the preset in the way that fits the object's type. From object to control, onParamChanged
 * reads the object and pushes the value into the control. getParamFormat builds the display format
 * from the object's "range" and "units" options. Other object types read as 0 and have nothing
 * written.
 */
package com.valririx.remuda;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class ParamListener {
	static final String TAG = "ParamListener";
	/**
	 * Called each time setParamValue runs, with the control, the object, the parameter id and the
	 * new byte.
	 */
	interface ParamChangeListener
	{
		public abstract void onParamValueSet(ParamControl ctrl, Object obj, int paramNum, byte value);
	}

	protected Mustang mAmp;
	protected LinkedList<ParamChangeListener> mListeners;
	protected Object mObj;
	protected int mParamId;
	protected boolean mReady = false;
	protected ParamControl mCtrl = null;


	/////////////////////////////////////////////////////////////////
	// Constructor
	ParamListener(Mustang amp, Object obj, int paramId) {
		mAmp = amp;
		mObj = obj;
		mParamId = paramId;
		mListeners = new LinkedList<ParamChangeListener>();
	}

	public void setControl(ParamControl ctrl) {
		mCtrl = ctrl;
	}

	public int getParamId() {
		return mParamId;
	}

	/**
	 * Dispatches on the runtime type of mObj; any other type reads as 0.
	 */
	public byte getParamValue() {
		if (mObj instanceof Amplifier) {
			return ((Amplifier) mObj).getParam(mParamId);
		}
		if (mObj instanceof Effect) {
			return ((Effect) mObj).getParamByIndex(mParamId);
		}
		if (mObj instanceof Exp1) {
			return ((Exp1) mObj).getParamByIndex(mParamId);
		}
		return 0;
	}

	/**
	 * Writes without the preset step and then informs every registered listener. The preset update
	 * or save is left to the caller, as onControlChanged does.
	 */
	public byte setParamValue(byte paramValue) {
		setAmpValue(mObj, mParamId, paramValue, false);
		// notify everybody;
		notifyParamChangeListeners(mCtrl, mObj, mParamId, paramValue);
		return paramValue;
	}

	/**
	 * When applyChange is set, an amp or an effect updates that one parameter in the preset under
	 * its flag, while a pedal saves the whole preset to its current slot.
	 */
	private final void setAmpValue(Object obj, int paramId, byte paramValue, boolean applyChange) {
		if (obj instanceof Amplifier) {
			Amplifier amp = (Amplifier)obj;
			amp.setParam(paramId, paramValue);
			if (applyChange)
				mAmp.mPreset.update(mAmp, Preset.GSP_AMP, paramId);
		} else if (obj instanceof Effect){
			Effect fx = (Effect)obj;
			fx.setParamByIndex(paramId, paramValue, false);
			if (applyChange) {
				mAmp.mPreset.update(mAmp, fx.getFlag(), paramId);
			}
		}
		else if (obj instanceof Exp1) {
			Exp1 ped = (Exp1)obj;
			ped.setParamByIndex(paramId, paramValue, false);
			if (applyChange) {
				mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, Preset.GSP_PEDAL);
			}
		}
	}

	/**
	 * Nothing is written when applyChange is false. The controls pass their initialized flag, so
	 * value changes made during create leave the object untouched. With no control attached, the
	 * value written is 0.
	 */
	public void onControlChanged(boolean applyChange){
		byte paramValue = 0;
		if (mCtrl != null)
			paramValue = mCtrl.getValue();

		if (applyChange) {
			if (mObj instanceof Amplifier) {
				setParamValue(paramValue);
				mAmp.mPreset.update(mAmp, Preset.GSP_AMP, mParamId);
			} else if (mObj instanceof Effect) {
				setParamValue(paramValue);
				Effect fx = (Effect) mObj;
				mAmp.mPreset.update(mAmp, fx.getFlag(), mParamId);
			} else if (mObj instanceof Exp1) {
				setParamValue(paramValue);
				mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, Preset.GSP_PEDAL);
			} else {
				setParamValue(paramValue);
			}
		}
	}

	/**
	 * Pushes the object's value into the control. The controls compare values, so this does not
	 * send the value back.
	 */
	public void onParamChanged(){
		byte paramValue = getParamValue();
		if (mCtrl != null)
			mCtrl.setValue(paramValue);
	}

	/**
	 * Units are read only for effects. Without a non-empty "range" list the default 1..10 format
	 * is used. In both cases the current value becomes the format's original value for diffing.
	 */
	public ParamFormat getParamFormat() {
		ArrayList<String> optionsRange = null;
		ArrayList<String> optionsUnits = null;

		if (mObj instanceof Amplifier) {
			optionsRange = Amplifier.getAmpParamById(getParamId()).getOptions("range");
		}
		else if (mObj instanceof Effect) {
			Effect fx = (Effect) mObj;
			Effect.FxParam fxParam = fx.getFXType().getFxParamByIndex(getParamId());
			optionsRange = fxParam.getOptions("range");
			optionsUnits = fxParam.getOptions("units");
			if (optionsUnits!=null)
				Log.d(TAG, optionsUnits.toString());
		}
		else if (mObj instanceof Exp1) {
			optionsRange = Exp1.getPedalParamByIndex(getParamId()).getOptions("range");
		}

		ParamFormat pFmt;
		if (optionsRange != null && optionsRange.size() > 0) {
			pFmt = new ParamFormat(this.getParamValue(), optionsRange, "range");
			if (optionsUnits != null && optionsUnits.size() > 0) {
				pFmt.setUnits(optionsUnits.get(0));
			}
		} else {
			pFmt = new ParamFormat(this.getParamValue());
		}
		return pFmt;
	}

	/**
	 * Returns null when mObj is none of the three types; otherwise it returns whatever getOptions
	 * gives for that option name.
	 */
	public ArrayList<String> getParamOptionValue(String option) {
		ArrayList<String> result = null;
		if (mObj instanceof Amplifier) {
			result = Amplifier.getAmpParamById(getParamId()).getOptions(option);
		}
		else if (mObj instanceof Effect) {
			Effect fx = (Effect) mObj;
			Effect.FxParam fxParam = fx.getFXType().getFxParamByIndex(getParamId());
			result = fxParam.getOptions(option);
		}
		else if (mObj instanceof Exp1) {
			result = Exp1.getPedalParamByIndex(getParamId()).getOptions(option);
		}
		return result;
	}

	public void setParamChangeListener(ParamChangeListener listener)
	{
		addParamChangeListener(listener);
	}

	/**
	 * Removing the listener first means registering it again does not add it twice, so it is
	 * notified once per change.
	 */
	public void addParamChangeListener(ParamChangeListener listener)
	{
		removeParamChangeListener(listener);
		mListeners.add(listener);
	}

	private void removeParamChangeListener(ParamChangeListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Listeners are notified in the order they were registered.
	 */
	private void notifyParamChangeListeners(ParamControl ctrl, Object obj, int paramNum, byte value) {
		for (int index = 0; index < mListeners.size(); index++)
		{
			mListeners.get(index).onParamValueSet(mCtrl, mObj, mParamId, value);
		}
	}

}
