/*
 * Receives the per-generation results of a send run and keeps the manager's generations list in
 * step. Success updates or removes the list entry and saves a copy to preferences. Failure records
 * the error reason in the manager's errorTypes for the run. It then either waits for a later
 * trigger, starts session creation once per run, or hands over to the manager's error counting.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException.ErrorReason;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

import app.support.AppLogger;
import app.support.BackgroundExecutor;

import java.util.ArrayList;

class GenerationListener implements SendListener {

    final SendBundleManager manager;

    GenerationListener(SendBundleManager manager) {
        this.manager = manager;
    }

    /**
     * Complete removes the list entry; any other state is copied onto it. The list is then
     * copied under the lock and the copy saved outside it.
     */
    @Override
    public void onSendSucceeded(GenerationInfo info) {
        ArrayList<GenerationInfo> snapshot;
        synchronized (manager.generations) {
            AppLogger.logInternal(SendBundleManager.TAG, "Generation " + info.Generation + " changed to " +
                info.BundleState.toString(), true);

            // Looks the entry up by generation number, so the state reported on the task's copy is
            // written onto the list's own object.
            GenerationInfo generation = manager.findGeneration(manager.generations, info.Generation);

            if (info.BundleState == GenerationInfo.State.Complete) {
                manager.generations.remove(generation);
            } else {
                generation.BundleState = info.BundleState;
                generation.CreateIssueResponse = info.CreateIssueResponse;
            }

            snapshot = new ArrayList<>(manager.generations);
        }

        JalvibexCore.getInstance().getPreferences().setGenerationsToSend(snapshot);
    }

    @Override
    public void onSendFailed(
        GenerationInfo info,
        SendBundleInfo bundleInfo,
        Throwable error
    ) {
        // exceptionExists is read before the add, so it is true only when this reason was already
        // recorded in the current run; sendNext clears the set when a run starts.
        ErrorReason errorReason = ErrorReason.fromThrowable(error);
        boolean exceptionExists = manager.errorTypes.contains(errorReason);
        manager.errorTypes.add(errorReason);

        if (errorReason == ErrorReason.NetworkUnavailable || errorReason == ErrorReason.DeadSystem) {
            // network connection not available we will resume on network trace
            return;
        }

        // Stops with no counting; SendGenerationsTask also sees this reason in errorTypes and
        // schedules no backoff retry for the run.
        if (errorReason == ErrorReason.ServerTooBusy) {
            return;
        }

        // Only the first such failure in a run queues session creation, so several generations
        // failing the same way start one job.
        if (errorReason == ErrorReason.SessionNotInitialized) {
            if (!exceptionExists) {
                BackgroundExecutor.runInBackground(new CreateSessionRunnable(this));
            }
            return;
        }

        // Other reasons go to the manager, which counts errors and may move the generation to
        // Cleanup; its retry result is ignored here.
        manager.onSendFailed(info, bundleInfo, error);
    }

}
