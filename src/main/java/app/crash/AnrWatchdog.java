/*
 * Detects a stalled application by posting a counter-increment task and checking, every two
 * seconds on the core instance's scheduled executor, whether the counter has moved since the
 * previous check. start first calls stop, which cancels any earlier check and resets the counters,
 * and then schedules the periodic check. The check posts a new increment only after it sees
 * progress, so at most one increment from it is pending during a stall. Five checks in a row
 * without progress raise an AnrError carrying the main thread's stack trace on a new thread.
 * Unless forced, monitoring stops itself while a debugger is attached.
 */
package app.crash;

import android.os.Debug;
import android.os.Looper;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.crashes.AnrError;

import app.lifecycle.Startable;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.support.BackgroundExecutor;

public class AnrWatchdog implements Startable {
    /**
     * Together with ANR_INTERVAL this means about ten seconds without progress before a report.
     */
    private static final int ANR_TIMEOUT_CYCLES_COUNT = 5;
    private static final int ANR_INTERVAL = 2 * 1000; // 2 seconds

    private int tickCount;
    private int lastTick;
    private int stalledTicks;
    private boolean forceEnabled;
    private ScheduledFuture<?> scheduledTask = null;

    private boolean shouldMonitor() {
        return
            forceEnabled ||
            (!(Debug.isDebuggerConnected() || Debug.waitingForDebugger()));
    }

    private void cancelScheduled() {
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;

            getExecutor().purge();
        }
    }

    private ScheduledThreadPoolExecutor getExecutor() {
        return JalvibexCore.getInstance().getScheduledExecutor();
    }

    private void resetState() {
        synchronized (this) {
            tickCount = 0;
            // -1 differs from the starting tickCount of 0, so the first check counts as progress
            // and posts the first increment.
            lastTick = -1;
            stalledTicks = 0;
        }
    }

    /**
     * True keeps monitoring even while a debugger is attached.
     */
    public void setForceEnabled(boolean forceEnabled) {
        this.forceEnabled = forceEnabled;
    }

    // Startable

    @Override
    public void start() {
        if (shouldMonitor()) {
            stop();

            scheduledTask = getExecutor().scheduleAtFixedRate(monitorTask, 0, ANR_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        //cancel the scheduled check.
        cancelScheduled();

        resetState();
    }

    // Runnables

    private final Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            if (!shouldMonitor()) {
                stop();
                return;
            }

            boolean ticked = false;
            boolean anr = false;

            // Compare the tick counter with the value seen on the previous check.
            synchronized (this) {
                if (lastTick == tickCount) {
                    ++stalledTicks;
                    ticked = false;
                } else {
                    stalledTicks = 0;
                    ticked = true;
                }

                // Equality rather than >= reports each stall once; later stalled checks push
                // stalledTicks past 5 until progress resets it.
                anr = stalledTicks == ANR_TIMEOUT_CYCLES_COUNT;

                lastTick = tickCount;
            }

            //tickCount was not updated for ANR_TIMEOUT_CYCLES_COUNT consecutive checks: report an ANR.
            if (anr) {
                Thread t = new Thread(anrTask);
                t.setName("Anr error thread");
                t.start();
            }

            // Let tickTask update tickCount value
            if (ticked) {
                BackgroundExecutor.execute(tickTask);
            }
        }
    };

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Wrap around to 0 instead of reaching Integer.MAX_VALUE.
            tickCount = (tickCount + 1) % Integer.MAX_VALUE;
        }
    };

    private final Runnable anrTask = new Runnable() {
        @Override
        public void run() {
            // Thrown on its own thread, the error is not caught there and goes to the thread's
            // default uncaught exception handler.
            throw new AnrError(Looper.getMainLooper().getThread().getStackTrace());
        }
    };
}
