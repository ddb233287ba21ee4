/*
 * Routes work to two places: a Handler on the main looper, made on first use, and a single-thread
 * ScheduledThreadPoolExecutor. Posted tasks are wrapped by guarded, which logs Exception and
 * OutOfMemoryError, and runWithRetry's runnable catches the same errors itself. Only
 * runOnMainThread's direct call on the main thread runs unwrapped, so its exceptions reach the
 * caller.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Two queues shared by the whole SDK. execute and executeWithPriority post to the main looper,
 * because their tasks touch views (touch polling, view-tree capture, feedback list, secure view
 * measurement) and the ANR watchdog ticks the main thread through them. runInBackground and
 * runWithRetry use one background worker thread, so their tasks run in order. A task that throws
 * is logged and does not stop either queue.
 */
public final class BackgroundExecutor {
    private static final String TAG = "BackgroundExecutor";

    /**
     * Work that may fail and be tried again.
     */
    public interface Task {
        void run() throws Exception;
    }

    /**
     * Made on first use with double-checked locking; volatile makes the finished handler visible
     * to other threads.
     */
    private static volatile Handler mainHandler;
    /**
     * Recorded by the thread factory so isBackgroundThread can compare against it; volatile
     * because it is read from any thread.
     */
    private static volatile Thread workerThread;

    /**
     * With one core thread, tasks and scheduled retries run one at a time in order; if the thread
     * ends, the executor asks the factory for a new one and workerThread follows it.
     */
    private static final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "JalvibexBackgroundThread");
            workerThread = thread;
            return thread;
        }
    });

    private BackgroundExecutor() {
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (BackgroundExecutor.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    /**
     * Only Exception and OutOfMemoryError are caught; other errors still propagate out of the
     * task.
     */
    private static Runnable guarded(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception | OutOfMemoryError e) {
                    AppLogger.logError(TAG, "Task failed.", e);
                }
            }
        };
    }

    /**
     * Queues the task on the main looper, also when called from the main thread.
     */
    public static void execute(Runnable runnable) {
        getMainHandler().post(guarded(runnable));
    }

    /**
     * Like execute, but the task goes to the front of the main looper's queue.
     */
    public static void executeWithPriority(Runnable runnable) {
        // The task runs before messages already queued, including ones posted earlier with
        // execute.
        getMainHandler().postAtFrontOfQueue(guarded(runnable));
    }

    /**
     * Runs the task at once when called on the main thread, otherwise queues it there.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            // Runs synchronously and unwrapped, so an exception goes to the caller instead of
            // being logged.
            runnable.run();
        } else {
            getMainHandler().post(guarded(runnable));
        }
    }

    /**
     * Queues the task on the background worker.
     */
    public static void runInBackground(Runnable runnable) {
        worker.execute(guarded(runnable));
    }

    /**
     * Runs the task on the background worker. A failed attempt is tried again after delayMs, up
     * to attempts runs in all; the waits are scheduled, so the worker is free in between.
     */
    public static void runWithRetry(final Task task, final int delayMs, final int attempts, final String tag) {
        worker.execute(new RetryingRunnable(task, delayMs, attempts, tag));
    }

    public static boolean isMainThread() {
        // Compares threads, so the calling thread needs no looper of its own.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * True on the background worker thread.
     */
    public static boolean isBackgroundThread() {
        return workerThread == Thread.currentThread();
    }

    private static class RetryingRunnable implements Runnable {
        private final Task task;
        private final int delayMs;
        private final int attempts;
        private final String tag;
        /**
         * Every run happens on the single worker thread, so this counter needs no lock.
         */
        private int attempt;

        RetryingRunnable(Task task, int delayMs, int attempts, String tag) {
            this.task = task;
            this.delayMs = delayMs;
            this.attempts = attempts;
            this.tag = tag;
        }

        @Override
        public void run() {
            // Counted before running: with attempts 3 and delayMs 500, failures on runs 1 and 2
            // are each retried 500 ms later and a failure on run 3 is logged as final; attempts 0
            // or 1 means no retry.
            ++attempt;
            try {
                task.run();
            } catch (Exception | OutOfMemoryError e) {
                if (attempt < attempts) {
                    AppLogger.logWarning(tag, "Attempt " + attempt + " of " + attempts + " failed, retrying: " + e);
                    // The same instance is scheduled again, so the attempt count carries over.
                    worker.schedule(this, delayMs, TimeUnit.MILLISECONDS);
                } else {
                    AppLogger.logError(tag, "All " + attempts + " attempts failed.", e);
                }
            }
        }
    }
}
