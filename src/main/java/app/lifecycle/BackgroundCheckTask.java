/*
 * Scheduled one second after the last started activity stops, it hands the actual background check
 * to BackgroundExecutor through a BackgroundCheckRunnable.
 */
package app.lifecycle;

import app.support.BackgroundExecutor;

class BackgroundCheckTask implements Runnable {
    final ActivityLifecycleTracker tracker;

    BackgroundCheckTask(ActivityLifecycleTracker activityLifecycleTracker) {
        this.tracker = activityLifecycleTracker;
    }

    @Override
    public void run() {
        BackgroundExecutor.execute(new BackgroundCheckRunnable(this));
    }
}
