/*
 * Runnable base: subclasses end run() with complete(), which notifies the listener if one was set.
 */
package com.valririx.remuda;

public abstract class RunnableTask implements Runnable {
    abstract public void run();

    public interface RunnableTaskListener {
        void onComplete();
    }

    public RunnableTaskListener mListener = null;

    protected void complete() {
        if(mListener != null)
            mListener.onComplete();
    }
}
