package com.jalberel.praythecatholicnovenaapp.util;

/**
 * Guards the billing work of the membership screen: it may not be disposed of while an
 * asynchronous operation runs.
 */
public class IabHelper {

    /**
     * Held while dispose reads mAsyncInProgress.
     */
    public final Object mAsyncInProgressLock = new Object();
    public boolean mAsyncInProgress = false;
    public boolean mDisposed = false;

    /**
     * Throws while mAsyncInProgress is set, and mDisposed then stays false.
     */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation is in progress.");
            }
        }
        mDisposed = true;
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
