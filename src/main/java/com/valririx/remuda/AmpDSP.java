/*
 * Keeps a 64-byte parameter block and a list of callbacks, each tied to one parameter index.
 * Subclasses define how an index is read and written. When a write asks to notify,
 * notifyUpdateListeners calls every callback registered for that exact index, in registration
 * order. Because addUpdateListener first removes a matching pair, each callback and index pair is
 * held at most once.
 */
package com.valririx.remuda;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class AmpDSP{
	
	private final int DSP_DATA_SIZE=64;
	/**
	 * Public and replaceable: copyData and subclasses may assign a new array, so a reference taken
	 * earlier can go stale.
	 */
	public byte [] mData = new byte[DSP_DATA_SIZE];
	
	
	private class UpdateDSPListener {
		OnUpdateDSPListener mListener;
		int mParamIndex;

		public UpdateDSPListener(OnUpdateDSPListener listener,int index){
			mListener=listener;
			mParamIndex=index;
		}
		
	}

	private final String TAG="DSP";

	private ArrayList<UpdateDSPListener>mListeners=new ArrayList<UpdateDSPListener>();
	
	
	interface OnUpdateDSPListener {
		void onParameterChanged(int index,byte value);
	}
	
	
	protected void addUpdateListener(OnUpdateDSPListener listener,int index){
		
		removeUpdateListener(listener,index);
		mListeners.add(new UpdateDSPListener(listener,index));
		
	}
	
	/**
	 * A null listener matches any listener and -1 matches any index, but only the first match in
	 * list order is removed, so removeUpdateListener(null,-1) drops just the oldest entry.
	 */
	protected void removeUpdateListener(OnUpdateDSPListener listener,int index){
		
		for(int i=0;i<mListeners.size();i++){
			
			UpdateDSPListener l=mListeners.get(i);
			
			if(listener==null||l.mListener.equals(listener)){
				if(index==-1||l.mParamIndex==index){
					Log.d(TAG,"Removing:"+l.mListener.toString()+":"+l.mParamIndex);
					mListeners.remove(i);
					return;
				}
			}
		}
		
	}

	protected void notifyUpdateListeners(int index,byte value){
		
		for(int i=0;i<mListeners.size();i++){
			UpdateDSPListener l=mListeners.get(i);
			Log.d(TAG,"Notifying "+l.toString());
		
			if(l.mParamIndex==index){
				l.mListener.onParameterChanged(index, value);
				// An entry removed by the callback shifts the next one into i; step back so it
				// is not skipped.
				if(i<mListeners.size()&&mListeners.get(i)!=l)i--;
			}
		}
		
	}
	
	
	/**
	 * Arrays.copyOf truncates or zero-pads the source to 64 bytes, and mData becomes that new
	 * array.
	 */
	protected void copyData(AmpDSP dsp){
		mData=Arrays.copyOf(dsp.mData, DSP_DATA_SIZE);
	}

	public abstract void setParamByIndex(int index,byte value,boolean notify);
	public abstract byte getParamByIndex(int index);

	
	public void dump(){
		Log.d("DMP",Util.bytesToHex(mData,0,DSP_DATA_SIZE));
	}

}
