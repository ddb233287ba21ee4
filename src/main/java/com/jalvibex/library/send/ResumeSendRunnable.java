/*
 * Background job queued by AppStateListener. It sets the resend flag so the next run resets the
 * retry backoff, then starts a run unless the previous one is still executing. Start failures are
 * logged.
 */
package com.jalvibex.library.send;

import app.support.AppLogger;

class ResumeSendRunnable implements Runnable {

    final AppStateListener parent;

    ResumeSendRunnable(AppStateListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.manager.needsResend = true;
        try {
            parent.manager.sendNext(true);
        } catch (Exception | OutOfMemoryError exOOM) {
            AppLogger.logError(SendBundleManager.TAG, "Failed to start sending bundle.", exOOM);
        }
    }

}
