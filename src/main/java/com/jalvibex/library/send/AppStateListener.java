/*
 * Reacts to lifecycle trace events. A network trace whose status is anything other than
 * NotReachable, or an app_state trace reporting Foreground, first blocks until stored generations
 * are loaded. It then resumes sending on a background thread through ResumeSendRunnable.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.ObjectUtils;

import app.lifecycle.EventListener;
import events.EventStorage;
import app.support.BackgroundExecutor;

class AppStateListener implements EventListener {

    final SendBundleManager manager;

    AppStateListener(SendBundleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onTraceChanged(String type, Object data) {
        boolean isNetworkPossible = "network".equals(type) &&
            !ObjectUtils.equals(data, NetworkStatus.NotReachable.toString());

        boolean isForegroundState = "app_state".equals(type) &&
            EventStorage.AppState.Foreground.toString().equals(data);

        // Traces of any other type, and matching types with other values, do nothing.
        if (isNetworkPossible || isForegroundState) {
            // make sure stored generations are loaded before sending
            manager.waitForInitialization();

            BackgroundExecutor.runInBackground(new ResumeSendRunnable(this));
        }
    }

}
