/*
 * Scheduled by the manager's backoff and also run directly by sendBundle; it only queues
 * RetrySendRunnable so that sending starts off the calling thread.
 */
package com.jalvibex.library.send;

import app.support.BackgroundExecutor;

class RetryRunnable implements Runnable {

    final SendBundleManager manager;

    RetryRunnable(SendBundleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        BackgroundExecutor.runInBackground(new RetrySendRunnable(this));
    }

}
