/*
 * Runs on the background executor and calls the tracker's enterBackground, logging any exception
 * or out-of-memory error instead of letting it escape.
 */
package app.lifecycle;

import app.support.AppLogger;

class BackgroundCheckRunnable implements Runnable {
    final BackgroundCheckTask task;

    BackgroundCheckRunnable(BackgroundCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            this.task.tracker.enterBackground();
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(ActivityLifecycleTracker.TAG, "Failed to execute mAppInBackgroundFuture.", e);
        }
    }
}
