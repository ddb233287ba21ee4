/*
 * Receives Android activity lifecycle callbacks, forwards each one to an optional delegate, and
 * records them in event storage as general events and system traces. Per-class counts of started
 * and resumed activities drive foreground and background detection. Each start records a
 * Foreground app state. When the last started activity stops, a one-second delayed
 * BackgroundCheckTask leads to enterBackground, which does nothing if an activity started in the
 * meantime. A lock-guarded set of resumed activities and a weak last-activity reference answer
 * top-activity and multi-window queries. An inner tracker decides whether a sensitive screen is
 * shown, and each change to it emits a "capture" trace holding the recording state.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.MultiWindowMode;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ObjectUtils;

import events.EventStorage;
import app.support.AppLogger;
import app.support.CollectionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Listens for activity lifecycle.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, LifecycleState, ActivityTracker {
    /**
     * Also used by BackgroundCheckRunnable for its error log.
     */
    static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * Optional; null means none. Each lifecycle callback forwards to it, though not always at the
     * same point in the bookkeeping.
     */
    private Application.ActivityLifecycleCallbacks delegate;
    private final EventStorage storage;
    /**
     * Set in onActivityStopped and never reset to null here. Once non-null, onActivityStarted
     * treats the start as a return from a stop that emptied the started map, not as the initial
     * launch.
     */
    private ScheduledFuture backgroundFuture;
    private AppLifecycleListener listener;
    /**
     * When false, per-activity general events and the stored view trace are skipped. App state and
     * capture traces and the lastEvents entries are still written.
     */
    private boolean trackingEnabled = true;
    private final SensitiveScreenTracker sensitiveScreens = new SensitiveScreenTracker();
    /**
     * Latest trace per key ("app_state", "view"), returned by getEvents.
     */
    private final ConcurrentHashMap<String, TraceEvent> lastEvents = new ConcurrentHashMap<>();
    /**
     * Only onActivityCreated reads this. The listener's onFirstActivityCreated fires only if a
     * create is the first callback seen, since start and resume also clear it.
     */
    private boolean firstActivity = true;
    /**
     * Guards resumedActivities and lastActivity so getTopActivity sees them consistently.
     */
    private final Object lock = new Object();
    private final Set<Activity> resumedActivities = CollectionUtils.newWeakSet();
    /**
     * Last resumed activity, weakly held. It may hold null after collection, and getLastActivity
     * returns null in that case.
     */
    private WeakReference<Activity> lastActivity;
    private volatile int rotationAnimation;
    /**
     * Started-but-not-stopped count per activity class name. A key is removed when its count
     * reaches zero, so an empty map means nothing is started and key presence means at least one
     * instance is started.
     */
    private final ConcurrentHashMap<String, Integer> startedActivityCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> resumedActivityCounts = new ConcurrentHashMap<>();
    /**
     * Keyed per instance rather than per class: start time in ms, removed on stop.
     */
    private final ConcurrentHashMap<String, Long> startTimestamps = new ConcurrentHashMap<>();
    /**
     * Raised on create and lowered on destroy of SendBundleActivity instances.
     */
    private int sendBundleActivityCount = 0;
    /**
     * Cached result of getMultiWindowMode and the time in ms it was computed; reused for 50 ms.
     */
    private volatile MultiWindowMode multiWindowMode;
    private volatile long multiWindowCheckTime;

    public ActivityLifecycleTracker() {
        // The core singleton must already supply its event storage when this runs; the reference
        // is kept for the tracker's lifetime.
        this.storage = JalvibexCore.getInstance().getEventStorage();
    }

    private Activity getLastActivity() {
        return lastActivity == null ? null : lastActivity.get();
    }

    /**
     * Runs after the delayed check. The early return means a quick switch between activities,
     * where a new one starts within the delay, records no background state.
     */
    final void enterBackground() {
        if (!startedActivityCounts.isEmpty()) {
            return;
        }

        AppLogger.logDebug(TAG, "onGoToBackground");
        // Backdated by the 1000 ms scheduling delay to approximate the stop time. For example, a
        // stop near 10 000 ms runs this near 11 000 ms and records about 10 000.
        long backgroundTime = System.currentTimeMillis() - 1000;
        TraceEvent event = new TraceEvent(backgroundTime);
        event.value = EventStorage.AppState.Background.toString();
        // Kept so getEvents reports Background until the next start.
        lastEvents.put("app_state", event);
        storage.addSystemTrace("app_state", event);
        // The next launch keeps the session while this is less than 30 minutes old.
        JalvibexCore.getInstance().getPreferences().setGoToBackgroundTimestamp(backgroundTime);
        storage.addGeneralEvent(new GeneralEvent(backgroundTime)
                        .withName(LifecycleEvent.UIApplicationDidEnterBackgroundNotification.toString())
                , false
        );
    }

    /**
     * A new start changes the set of started classes, so the cached sensitivity must be recomputed
     * before the capture trace is built.
     */
    private void trackStarted(Activity activity) {
        incrementCount(activity, startedActivityCounts);
        this.startTimestamps.put(ObjectUtils.getInstanceKey(activity), System.currentTimeMillis());
        this.sensitiveScreens.invalidate();
        storage.addSystemTrace("capture", createCurrentCaptureEvent());
    }

    private boolean containsActivity(Activity activity, Map<String, Integer> map) {
        return map.containsKey(activity.getClass().getName());
    }

    /**
     * A new class starts at 1. Two started instances of one class give 2.
     */
    private void incrementCount(Activity activity, Map<String, Integer> map) {
        final String activityClassName = activity.getClass().getName();

        if (!map.containsKey(activityClassName)) {
            map.put(activityClassName, 1);
        } else {
            Integer prevValue = map.get(activityClassName);
            map.put(activityClassName, prevValue + 1);
        }
    }

    /**
     * Mirror of trackStarted. Its capture trace is stamped one millisecond before now.
     */
    private void trackStopped(Activity activity) {
        decrementCount(activity, startedActivityCounts);
        this.startTimestamps.remove(ObjectUtils.getInstanceKey(activity));
        this.sensitiveScreens.invalidate();
        storage.addSystemTrace("capture", createCaptureEvent(System.currentTimeMillis() - 1));
    }

    /**
     * An unknown class is ignored, so a stop without a tracked start never goes negative. A count
     * of 1 removes the key instead of storing 0, which keeps isEmpty and containsKey meaningful.
     */
    private void decrementCount(Activity activity, Map<String, Integer> map) {
        final String activityClassName = activity.getClass().getName();

        if (!map.containsKey(activityClassName)) {
            return;
        }

        Integer prevValue = map.get(activityClassName);
        if (prevValue == 1) {
            map.remove(activityClassName);
        } else {
            map.put(activityClassName, prevValue - 1);
        }
    }

    /**
     * FLAG_SECURE on the window marks the screen sensitive regardless of names. Only the most
     * recently resumed activity's flag is kept.
     */
    private void updateSecureFlag(Activity activity) {
        boolean isSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        this.sensitiveScreens.setSecureWindow(isSecure);
        storage.addSystemTrace("capture", createCurrentCaptureEvent());
    }

    private TraceEvent createCurrentCaptureEvent() {
        return createCaptureEvent(System.currentTimeMillis());
    }

    /**
     * The value is Paused or Active, depending on the recording state reported by JalvibexCore.
     */
    private TraceEvent createCaptureEvent(long date) {
        return new TraceEvent(date).withValue(JalvibexCore.getInstance().isPaused()
                ? EventStorage.RecordingState.Paused.toString()
                : EventStorage.RecordingState.Active.toString());
    }

    /**
     * Iteration order is not meaningful, so getTopActivity uses this only when exactly one
     * activity is resumed. Re-entering lock from getTopActivity is allowed because Java monitors
     * are reentrant.
     */
    private Activity getFirstResumedActivity() {
        synchronized (lock) {
            Iterator<Activity> it = resumedActivities.iterator();

            if (it.hasNext()) {
                return it.next();
            }
        }

        return null;
    }

    /**
     * Null is ignored, and a still-live reference is not replaced. onActivityResumed, by contrast,
     * always overwrites it.
     */
    public void rememberActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        if (getLastActivity() == null) {
            lastActivity = new WeakReference<>(activity);
        }
    }

    public void setListener(AppLifecycleListener listener) {
        this.listener = listener;
    }

    public void setDelegate(Application.ActivityLifecycleCallbacks delegate) {
        this.delegate = delegate;
    }

    public Application.ActivityLifecycleCallbacks getDelegate() {
        return delegate;
    }

    /**
     * The screen list allows duplicates, and removal drops only the first match. A name added
     * twice must be removed twice before it stops counting.
     */
    public void addSensitiveScreen(String screenName) {
        this.sensitiveScreens.addScreen(screenName);
        storage.addSystemTrace("capture", createCurrentCaptureEvent());
    }

    public void removeSensitiveScreen(String screenName) {
        this.sensitiveScreens.removeScreen(screenName);
        storage.addSystemTrace("capture", createCurrentCaptureEvent());
    }

    public boolean isSensitiveScreen(String screenName) {
        return this.sensitiveScreens.containsScreen(screenName);
    }

    @Override
    public void addStartTimestamps(List<Map.Entry<String, Long>> timings) {
        timings.addAll(startTimestamps.entrySet());
    }

    @Override
    public boolean hasSendBundleActivity() {
        return sendBundleActivityCount > 0;
    }

    @Override
    public int getActivityCount() {
        // Sums the per-class counts. For example, {A: 2, B: 1} gives 3.
        int count = 0;

        for (Integer value : startedActivityCounts.values()) {
            if (value != null) {
                count += value;
            }
        }

        return count;
    }

    @Override
    public boolean isSensitiveScreenShown() {
        return this.sensitiveScreens.isSensitive();
    }

    @Override
    public boolean isInMultiWindow() {
        return getMultiWindowMode() != MultiWindowMode.No;
    }

    @Override
    public MultiWindowMode getMultiWindowMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return MultiWindowMode.No;
        }

        long date = System.currentTimeMillis();

        if (date - multiWindowCheckTime > 50) {
            Activity activity = getTopActivity();

            if (activity == null) {
                return MultiWindowMode.No;
            }

            multiWindowMode = MultiWindowMode.get(activity);
            multiWindowCheckTime = date;
        }

        return multiWindowMode;
    }

    @Override
    public boolean isOwnScreenStarted() {
        return startedActivityCounts.containsKey(SendBundleActivity.class.getName())
                || startedActivityCounts.containsKey(EditScreenshotActivity.class.getName())
                || startedActivityCounts.containsKey(FeedbackActivity.class.getName());
    }

    @Override
    public <T extends Activity> boolean isActivityOf(Class<T> activityClass) {
        return startedActivityCounts.containsKey(activityClass.getName());
    }

    @Override
    public Activity getTopActivity() {
        Activity result = null;

        synchronized (lock) {
            if (resumedActivities.size() == 1) {
                result = getFirstResumedActivity();
            }

            if (result == null) {
                result = getLastActivity();
            }
        }

        return result;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            if (firstActivity) {
                AppLifecycleListener appLifecycleListener = this.listener;

                if (appLifecycleListener != null) {
                    appLifecycleListener.onFirstActivityCreated(bundle);
                }
            }

            Application.ActivityLifecycleCallbacks delegate = this.delegate;

            if (delegate != null) {
                delegate.onActivityCreated(activity, bundle);
            }

            if (trackingEnabled) {
                storage.addGeneralEvent(
                        LifecycleEvent.ActivityCreated.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            if (activity instanceof SendBundleActivity) {
                sendBundleActivityCount++;
            }

            firstActivity = false;
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity created event.", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // Marked here too, so a start seen before any create suppresses
            // onFirstActivityCreated.
            firstActivity = false;
            trackStarted(activity);
            Application.ActivityLifecycleCallbacks delegate = this.delegate;

            if (delegate != null) {
                delegate.onActivityStarted(activity);
            }

            // Read before the new Foreground trace overwrites it; the check below needs the
            // previous state.
            Object lastEvent = storage.getTrace("app_state");
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = EventStorage.AppState.Foreground.toString();
            lastEvents.put("app_state", event);
            AppLogger.logDebug(TAG, "onGoToForeground");
            storage.addSystemTrace("app_state", event);

            // cancel(false) does not interrupt a check already running. That check then calls
            // enterBackground, which sees the started map trackStarted just filled and returns.
            if (backgroundFuture != null) {
                backgroundFuture.cancel(false);
            }

            // Service mode reports becoming active even before any background check was ever
            // scheduled.
            if (backgroundFuture != null || JalvibexCore.getInstance().isServiceMode()) {
                // report coming back to foreground when the last app state is unknown or background
                if (lastEvent == null || lastEvent.toString().equals(EventStorage.AppState.Background.toString())) {
                    GeneralEvent generalEvent = new GeneralEvent()
                            .withName(LifecycleEvent.UIApplicationDidBecomeActiveNotification.toString());
                    this.storage.addGeneralEvent(generalEvent, true);
                    // Marks the return to foreground and drops the stored background time, so it
                    // no longer counts toward session continuation.
                    JalvibexCore.getInstance().appState.setLastAppGoToForegroundTimestamp(generalEvent.timestamp);
                    JalvibexCore.getInstance().getPreferences().clearGoToBackgroundTimestamp();
                }
            }

            if (trackingEnabled) {
                storage.addGeneralEvent(
                        LifecycleEvent.ActivityStarted.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity started event.", e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            firstActivity = false;

            synchronized (lock) {
                // The set and the last-activity reference are updated together under the lock so
                // getTopActivity never sees one without the other.
                resumedActivities.add(activity);
                lastActivity = new WeakReference<>(activity);
            }

            // treat the activity as started if its start was not tracked
            if (!this.containsActivity(activity, startedActivityCounts)) {
                // This runs the full start handling, including delegate.onActivityStarted and a
                // Foreground app state trace.
                this.onActivityStarted(activity);
            }

            this.rotationAnimation = activity.getWindow().getAttributes().rotationAnimation;
            updateSecureFlag(activity);
            incrementCount(activity, resumedActivityCounts);
            Application.ActivityLifecycleCallbacks delegate = this.delegate;

            if (delegate != null) {
                delegate.onActivityResumed(activity);
            }

            TraceEvent traceEvent = new TraceEvent(System.currentTimeMillis());
            traceEvent.value = activity.getLocalClassName();
            // Updated even with tracking off, so getEvents still reports the current screen.
            lastEvents.put("view", traceEvent);

            if (trackingEnabled) {
                storage.addSystemTrace("view", traceEvent);
                storage.addGeneralEvent(
                        LifecycleEvent.ActivityResumed.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity resumed event.", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            synchronized (lock) {
                resumedActivities.remove(activity);
            }

            decrementCount(activity, resumedActivityCounts);
            Application.ActivityLifecycleCallbacks delegate = this.delegate;

            if (delegate != null) {
                delegate.onActivityPaused(activity);
            }

            if (trackingEnabled) {
                storage.addGeneralEvent(
                        LifecycleEvent.ActivityPaused.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity paused event.", e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // The started count must drop before the emptiness check below, or the last stop would
            // never schedule the check.
            trackStopped(activity);

            Application.ActivityLifecycleCallbacks delegate = this.delegate;
            if (delegate != null) {
                delegate.onActivityStopped(activity);
            }

            // report going to background after 1 second unless another activity starts meanwhile
            if (startedActivityCounts.isEmpty()) {
                // Each time the map empties, a new check is scheduled and the field keeps only the
                // newest one.
                backgroundFuture = JalvibexCore.getInstance().getScheduledExecutor().schedule(new BackgroundCheckTask(this), 1000, TimeUnit.MILLISECONDS);
            }

            if (trackingEnabled) {
                storage.addGeneralEvent(
                        LifecycleEvent.ActivityStopped.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity stopped event.", e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            Application.ActivityLifecycleCallbacks delegate = this.delegate;

            if (delegate != null) {
                delegate.onActivitySaveInstanceState(activity, bundle);
            }

            if (trackingEnabled) {
                storage.addGeneralEvent(
                        LifecycleEvent.ActivitySaveInstanceState.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity save instance state event.", e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            Application.ActivityLifecycleCallbacks delegate = this.delegate;

            if (delegate != null) {
                delegate.onActivityDestroyed(activity);
            }

            if (trackingEnabled) {
                storage.addGeneralEvent(
                        LifecycleEvent.ActivityDestroyed.createNamedEvent(activity.getLocalClassName(), System.currentTimeMillis()),
                        false
                );
            }

            if (activity instanceof SendBundleActivity) {
                // Together with the increment on create, this keeps hasSendBundleActivity true
                // from create to destroy.
                sendBundleActivityCount--;
            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(TAG, "Failed to handle activity destroyed event.", e);
        }
    }

    @Override
    public void disableTracking() {
        trackingEnabled = false;
    }

    @Override
    public void enableTracking() {
        trackingEnabled = true;
    }

    @Override
    public HashMap<String, TraceEvent> getEvents() {
        final HashMap<String, TraceEvent> result = new HashMap<>(lastEvents.size());

        for (Map.Entry<String, TraceEvent> entry : lastEvents.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        result.put("capture", createCurrentCaptureEvent());

        return result;
    }

    /**
     * Caches whether a sensitive screen is shown, reading the outer startedActivityCounts. Its
     * methods synchronize on this object. Callers invalidate the cache whenever the started
     * classes or screen names change.
     */
    private class SensitiveScreenTracker {
        private boolean computed;
        private boolean sensitive;
        private final List<String> screens = new ArrayList<>();
        private boolean secureWindow;

        /**
         * Called only from the synchronized isSensitive and recomputed only after invalidate.
         * Names are compared to fully qualified class names; for example, adding
         * "com.example.PayActivity" matches while that class is started.
         */
        private boolean computeSensitive() {
            if (!computed) {
                ArrayList<String> startedClassNames = new ArrayList<>(CollectionUtils.keySetOrNull(startedActivityCounts));

                // check explicitly added screens first, then known prefixes
                this.sensitive = !Collections.disjoint(this.screens, startedClassNames);

                if (!this.sensitive) {
                    this.sensitive = this.containsSensitivePrefix(startedClassNames);
                }

                this.computed = true;
            }

            return this.sensitive;
        }

        /**
         * True when any started class name begins with one of two hard-coded package prefixes. A
         * null list gives false.
         */
        private boolean containsSensitivePrefix(ArrayList<String> list) {
            if (list == null) {
                return false;
            }

            for (String screen : list) {
                if (screen != null && screen.startsWith("com.braintreepayments")
                        || screen.startsWith("io.card.payment")
                ) {
                    return true;
                }
            }

            return false;
        }

        synchronized void invalidate() {
            this.computed = false;
        }

        synchronized void setSecureWindow(boolean secure) {
            this.secureWindow = secure;
        }

        /**
         * A secure window short-circuits, so the name-based cache is not refreshed on that call.
         */
        synchronized boolean isSensitive() {
            return this.secureWindow || this.computeSensitive();
        }

        synchronized void addScreen(String screen) {
            this.screens.add(screen);
            this.invalidate();
        }

        synchronized void removeScreen(String screen) {
            this.screens.remove(screen);
            this.invalidate();
        }

        synchronized boolean containsScreen(String screen) {
            return this.screens.contains(screen);
        }
    }
}
