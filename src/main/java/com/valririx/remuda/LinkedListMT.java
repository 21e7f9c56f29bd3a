/*
 * A LinkedList with a fair read-write lock that callers take and release by hand, since the list's
 * own methods are not wrapped. The boolean overloads block to lock or unlock, and the long
 * overloads try for a time limit in milliseconds.
 */
package com.valririx.remuda;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LinkedListMT<T> extends LinkedList<T> {

    /**
     * Fair mode grants the lock to the longest-waiting thread.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public void read(boolean lock) {
        if (lock)
            readLock.lock();
        else
            readLock.unlock();
    }

    public void write(boolean lock) {
        if (lock)
            writeLock.lock();
        else
            writeLock.unlock();
    }

    /**
     * Returns false on timeout or interrupt; a true result must later be released with
     * write(false).
     */
    public boolean write(long mSec) {
        boolean lockSuccess = false;
        try {
            lockSuccess = writeLock.tryLock(mSec, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return lockSuccess;
    }

    public boolean read(long mSec) {
        boolean lockSuccess = false;

        try {
            lockSuccess = readLock.tryLock(mSec, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return lockSuccess;
    }
}
