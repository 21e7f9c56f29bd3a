/*
 * Base for the amplifier I/O back ends. It holds the connect/disconnect listener, a stack of data
 * listeners seeded by the constructor, and write and read queues of byte arrays with packet
 * counters. The queues are not created here, so a subclass must assign both before any push, pop
 * or pending check runs, or those calls throw NullPointerException.
 */
package com.valririx.remuda;

import java.nio.ByteBuffer;
import java.util.Stack;

/**
 * Abstract interface to the underlying amplifier I/O implementations.
 */
public abstract class AmpIODevice {
	
	public interface AmpIODeviceStatusListener{
		public void onConnect(boolean success,int vendorId,int productId);
		public void onDisconnect();
	}

	public interface AmpIODeviceDataListener{
		public void onReceive(byte[]data);
	}
	
	
	public String mLastResult="";
	//I/O STUFF
	protected AmpIODeviceStatusListener mStatusListener;

	/**
	 * The constructor pushes its data listener, so the stack starts with one entry, even when that
	 * listener is null.
	 */
	protected Stack<AmpIODeviceDataListener> mDataListeners=new Stack<AmpIODeviceDataListener>();
	
	protected LinkedListMT<byte[]> mDataWriteBuffer;
	public int mPacketsSent;
	protected LinkedListMT<byte[]> mDataReadBuffer;
	public int mPacketsReceived;

	
	protected AmpIODevice(AmpIODeviceStatusListener statuslistener,AmpIODeviceDataListener datalistener){
		
		mStatusListener=statuslistener;
		mDataListeners.push(datalistener);
	}
	
	public void pushAmpIODeviceDataListener(AmpIODeviceDataListener listener){

		
		// The stack change sits inside the read queue's write(true)/write(false) pair, the same
		// pair hasPendingRead puts around its size check.
		mDataReadBuffer.write(true);
		mDataListeners.push(listener);
		mDataReadBuffer.write(false);
		
	}
	
	public void popAmpIODeviceDataListener(){
		
		mDataReadBuffer.write(true);
		
		// Stack.pop throws EmptyStackException on an empty stack, and a pop right after
		// construction removes the constructor's listener.
		mDataListeners.pop();
		
		mDataReadBuffer.write(false);
		
	}

	public boolean hasPendingWrite(){

		mDataWriteBuffer.write(true);
		boolean ret=mDataWriteBuffer.size()>0;
		mDataWriteBuffer.write(false);
		
		return ret;
	}
	
	public boolean hasPendingRead(){

		mDataReadBuffer.write(true);
		boolean ret=mDataReadBuffer.size()>0;
		mDataReadBuffer.write(false);
		
		return ret;
	}


	public abstract boolean connect(int[]parameters);
	public abstract void disconnect();
	public abstract boolean isReady();
	public abstract boolean writeReport(byte[]  data,int dataSize,int timeout);
	public abstract ByteBuffer readReport(int  timeout);
	
	public abstract boolean setAsyncOperation(boolean async);	

}
