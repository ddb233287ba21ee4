/*
 * Background half of a retry. It starts the next send run, which returns at once if the current
 * task has not finished, and logs any failure to start it.
 */
package com.jalvibex.library.send;

import app.support.AppLogger;

class RetrySendRunnable implements Runnable {

    final RetryRunnable parent;

    RetrySendRunnable(RetryRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.manager.sendNext(true);
        } catch (Exception | OutOfMemoryError exOOM) {
            AppLogger.logError(SendBundleManager.TAG, "Failed to start sending bundle.", exOOM);
        }
    }

}
