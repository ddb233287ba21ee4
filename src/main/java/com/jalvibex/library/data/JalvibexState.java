/*
 * Records timestamps of window events and a focus flag that other threads read for frame skipping.
 * Each field is volatile, so a write on the UI thread is seen by readers on other threads without
 * locks. setAppWindowHasFocus is synchronized because it reads and then writes the focus flag. The
 * not-only-dialog listener is told from within updateCloseNotOnlyDialogTimestamp, after the
 * timestamp is set.
 */
package com.jalvibex.library.data;

/**
 * Window and app state that frame skipping reads: when dialogs closed, when the app window got
 * focus and when the app came to the foreground. Times are wall-clock milliseconds, 0 until set.
 */
public class JalvibexState {
    private volatile long lastCloseDialogTimestamp;
    private volatile long closeNotOnlyDialogTimestamp;
    private volatile long lastAppWindowFocusedTimestamp;
    private volatile long lastAppGoToForegroundTimestamp;
    private volatile boolean appWindowHasFocus;
    private volatile NotOnlyDialogClosedListener notOnlyDialogClosedListener;

    public void updateCloseDialogTimestamp() {
        lastCloseDialogTimestamp = System.currentTimeMillis();
    }

    public long getLastCloseDialogTimestamp() {
        return lastCloseDialogTimestamp;
    }

    /**
     * Called on the UI thread; the listener is told on the same thread.
     */
    public void updateCloseNotOnlyDialogTimestamp() {
        closeNotOnlyDialogTimestamp = System.currentTimeMillis();

        // Reading the listener once into a local means a concurrent
        // setNotOnlyDialogClosedListener(null) between the check and the call cannot cause a
        // NullPointerException.
        NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
        if (listener != null) {
            listener.onNotOnlyDialogClosed();
        }
    }

    public long getCloseNotOnlyDialogTimestamp() {
        return closeNotOnlyDialogTimestamp;
    }

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        notOnlyDialogClosedListener = listener;
    }

    /**
     * Stamps the time only when the focus is gained, not on every call while it is held.
     */
    public synchronized void setAppWindowHasFocus(boolean hasFocus) {
        if (hasFocus && !appWindowHasFocus) {
            lastAppWindowFocusedTimestamp = System.currentTimeMillis();
        }
        // Storing false here arms the next gain of focus to stamp a fresh time.
        appWindowHasFocus = hasFocus;
    }

    public long getLastAppWindowFocusedTimestamp() {
        return lastAppWindowFocusedTimestamp;
    }

    public long getLastAppGoToForegroundTimestamp() {
        return lastAppGoToForegroundTimestamp;
    }

    public void setLastAppGoToForegroundTimestamp(long timestamp) {
        lastAppGoToForegroundTimestamp = timestamp;
    }
}
