/*
 * Background job that asks the manager to create a session, queued by GenerationListener on the
 * first SessionNotInitialized failure of a run. Any exception or OutOfMemoryError is logged and
 * not passed to the executor.
 */
package com.jalvibex.library.send;

import app.support.AppLogger;

class CreateSessionRunnable implements Runnable {

    final GenerationListener parent;

    CreateSessionRunnable(GenerationListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.manager.createSession();
        } catch (Exception | OutOfMemoryError exOOM) {
            AppLogger.logError(SendBundleManager.TAG, "Failed to start CreateSessionTask.", exOOM);
        }
    }

}
