/*
 * Carries a bundle and generation through a delayed save. saveGenerationAsync schedules it on the
 * scheduled executor when the delay is non-zero. When it fires it moves the work to the background
 * executor through DelayedSaveRunnable, which then saves with no delay.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

import app.support.BackgroundExecutor;

class ScheduledSaveRunnable implements Runnable {

    final SendBundleManager manager;
    final SendBundleInfo bundleInfo;
    final GenerationInfo generationInfo;

    ScheduledSaveRunnable(
        SendBundleManager manager,
        SendBundleInfo bundleInfo,
        GenerationInfo generationInfo
    ) {
        this.manager = manager;
        this.bundleInfo = bundleInfo;
        this.generationInfo = generationInfo;
    }

    @Override
    public void run() {
        BackgroundExecutor.runInBackground(new DelayedSaveRunnable(this));
    }

}
