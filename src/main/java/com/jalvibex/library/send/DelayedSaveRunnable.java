/*
 * Runs on the background executor once ScheduledSaveRunnable's delay has passed, and starts the
 * save task for the carried bundle and generation. It passes delay 0 so the save is not scheduled
 * again, and logs failures to start.
 */
package com.jalvibex.library.send;

import app.support.AppLogger;

class DelayedSaveRunnable implements Runnable {

    final ScheduledSaveRunnable parent;

    DelayedSaveRunnable(ScheduledSaveRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.manager.saveGenerationAsync(parent.bundleInfo, parent.generationInfo, 0);
        } catch (Exception | OutOfMemoryError exOOM) {
            AppLogger.logError(SendBundleManager.TAG, "Failed to start SaveGenerationInfoTask.", exOOM);
        }
    }

}
