/*
 * Starts, stops and relaunches the SDK, and carries every host call through to the shared
 * JalvibexCore singleton. A launch checks the key, the process and the launched flag, merges the
 * options over their defaults, opens preferences, storage and the send manager, and then starts
 * the parts that belong to that launch. Those parts are kept in a Running object, so that stop,
 * stopOnThisThread or a crash can later stop exactly those parts. Three locks split the shared
 * state: sLock guards launching and detaching, sReportLock guards the report generation and the
 * screenshot, and sAttributesLock guards the user attributes. A report freezes or takes a
 * generation number, finishes it in the RecordingSession and hands it to the SendBundleManager.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.StringUtils;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import app.capture.RecordingSession;
import app.crash.AnrWatchdog;
import app.crash.CrashHandler;
import app.inspect.ViewTreeCapturer;
import app.lifecycle.ActivityCallbacks;
import app.lifecycle.ActivityLifecycleTracker;
import app.lifecycle.CompositeEventListener;
import app.lifecycle.EventListener;
import app.lifecycle.SystemInfoPoller;
import app.lifecycle.TraceCallback;
import app.support.AppLogger;
import app.support.BackgroundExecutor;
import app.support.NetworkLoggingInstaller;
import app.support.ProcessUtils;
import app.touch.TouchOverlay;
import app.webview.SecureViewManager;
import events.EventStorage;
import feedback.FeedbackModel;
import json.JsonUtils;
import lifecycle.LifecycleEventDispatcher;
import logcat.LogCollector;
import nativeloader.NativeCrashHandler;
import nativeloader.NativeLibLoader;
import network.NetworkTracker;
import web.hook.WebViewInjector;

/**
 * What the public facades (Jalvibex, JalvibexInternalAdapter, JalvibexUnityAdapter) run. It
 * launches and stops the SDK: launch creates and starts the runtime parts and puts them into the
 * JalvibexCore, stop stops them again. The listener and filter setters and the secure calls also
 * work before launch: they go to objects that exist from the start, or are kept here and applied
 * at launch.
 */
public final class JalvibexInternal {

    /**
     * The tag of the messages the SDK logs for the developer of the host app.
     */
    public static final String LOG_TAG = "Jalvibex";

    /**
     * Tag for the SDK's own AppLogger messages. LOG_TAG goes through android.util.Log and is what
     * the host developer sees.
     */
    private static final String TAG = "JalvibexInternal";

    // Limits that fit the retry policy of SendBundleManager: its backoff also stops after 10
    // tries.
    private static final int BUNDLE_SEND_MAX_ERRORS = 10;
    /**
     * buildConfig passes this unchanged into JalvibexConfig, as it does the other two limits here;
     * no option can override them.
     */
    private static final int BUNDLE_FORM_MAX_ERRORS = 3;
    /**
     * Given to JalvibexConfig as its background limit in seconds. The launch does not read it
     * anywhere else.
     */
    private static final int MAX_APP_IN_BACKGROUND_SEC = 60;
    // A crash within 5 s of the launch is a crash at app launch (Option.DetectAppLaunchCrash):
    // the app did not get past its start.
    private static final long APP_LAUNCH_CRASH_MS = 5000;

    // Fixed video settings the options do not cover: 10 s fragments with a key frame each second,
    // and at least one frame a second.
    private static final int MAX_FRAGMENT_DURATION_SEC = 10;
    private static final int KEY_FRAME_FREQUENCY_SEC = 1;
    private static final int MAX_PERIOD_BETWEEN_FRAMES_MS = 1000;
    /**
     * The file extension handed to VideoConfig, next to the H264 codec that buildVideoConfig
     * always sets.
     */
    private static final String VIDEO_FILE_EXTENSION = "mp4";

    /**
     * Guards sRunning, sStopping and the pairing of core.launched with them. launch holds it for
     * its whole sequence, so a concurrent launch or stop waits until that sequence ends. detach
     * takes it again inside launch, which works because Java monitors are reentrant.
     */
    private static final Object sLock = new Object();
    /**
     * Guards sPendingReportGeneration, core.screenshot and the finish-then-send step of every
     * report. Holding it means two reports never read the same store generation before one of them
     * moves the store on. Code that needs both locks always takes sLock first.
     */
    private static final Object sReportLock = new Object();
    /**
     * Makes the read, change and write of the attributes JSON in the preferences one step. Without
     * it, two concurrent setAttribute calls could both read the old object, and one of the two
     * keys would be lost.
     */
    private static final Object sAttributesLock = new Object();

    /**
     * The parts the current launch started; null while the SDK is not launched.
     */
    private static Running sRunning;

    /**
     * The parts stop() took from the last launch, while their stop may still wait on the core
     * executor.
     */
    private static Running sStopping;

    /**
     * The options of the last launch as the caller gave them; relaunch() launches with them again.
     */
    private static HashMap<String, Object> sLastOptions;

    /**
     * Activity names given to addSecureActivity, kept so that they also apply to a tracker created
     * by a later launch.
     */
    private static final Set<String> sSecureActivities = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Volatile because it can be set from any thread and is read without a lock.
     * filterReportFields copies it into a local once, so a change made during a report affects
     * only later reports.
     */
    private static volatile ReportFieldsFilter sReportFieldsFilter;
    /**
     * Passed as it is, null included, to ViewTreeCapturer on each captureViewHierarchy call.
     */
    private static volatile AdditionalDataCapture sAdditionalDataCapture;
    /**
     * Kept so that launchSequence can give it to the feedback model. Running.stop clears it only
     * on the model, not here, so a relaunch applies it again.
     */
    private static volatile OnNewFeedbackListener sOnNewFeedbackListener;
    /**
     * Null means the feedback model keeps its own greeting, because launchSequence sets the
     * greeting only when this is not null.
     */
    private static volatile String sDefaultFeedbackGreeting;

    /**
     * The generation frozen for the report form that is open; null when no form waits for a
     * result.
     */
    private static Integer sPendingReportGeneration;

    /**
     * The class has only static members and is never instantiated.
     */
    private JalvibexInternal() {
    }

    // region Launch

    public static void launch(Application application, String apiKey, HashMap<String, Object> options) {
        // A null activity means the launch replays no activity into the tracker. It then learns of
        // activities only through their lifecycle callbacks.
        launch(application, null, apiKey, options);
    }

    public static void launch(Application application, String apiKey) {
        // No options means mergeOptions returns the LaunchOptions defaults unchanged.
        launch(application, null, apiKey, null);
    }

    public static void launch(Application application, String apiKey, LaunchOptions options) {
        // A null LaunchOptions is passed on as null, which is the same as launching without
        // options.
        launch(application, null, apiKey, options != null ? options.toMap() : null);
    }

    public static void launch(Activity activity, String apiKey) {
        // Null options fall back to the defaults, as in the application overloads.
        launch(activity, apiKey, null);
    }

    public static void launch(Activity activity, String apiKey, HashMap<String, Object> options) {
        // A null activity gives a null application, which the private launch rejects with a
        // warning.
        launch(activity != null ? activity.getApplication() : null, activity, apiKey, options);
    }

    /**
     * Runs the launch sequence on the calling thread. An empty key, a process other than the
     * app's main one and a second launch are ignored.
     */
    private static void launch(Application app, @Nullable Activity activity, String apiKey, HashMap<String, Object> options) {
        // Checked before anything else, so an empty key touches no preferences, files or
        // callbacks.
        if (StringUtils.isNullOrEmpty(apiKey)) {
            Log.w(LOG_TAG, "Jalvibex is not launched: the api key is empty.");
            return;
        }

        if (app == null) {
            Log.w(LOG_TAG, "Jalvibex is not launched: no application is given.");
            return;
        }

        // Only the app's main process launches. Other processes of the same app therefore register
        // no callbacks and open no storage.
        if (!ProcessUtils.isMainProcess(app)) {
            AppLogger.logInfo(TAG, "Not the main process, launch ignored.");
            return;
        }

        // Everything from the launched check to the end of the sequence runs under sLock. As a
        // result, a stop or a second launch on another thread sees either no launch or a complete
        // one.
        synchronized (sLock) {
            JalvibexCore core = JalvibexCore.getInstance();
            if (core.launched) {
                AppLogger.logInfo(TAG, "Already launched, launch ignored.");
                return;
            }

            // A stop still queued would stop what this launch starts, so it runs here first.
            Running stopping = sStopping;
            // sStopping is cleared before the stop runs. Running.stop is synchronized and runs
            // only once, so when the queued executor task later calls stop on the same object,
            // that call returns at once.
            sStopping = null;
            if (stopping != null) {
                stopping.stop();
            }

            // Stores a copy of the caller's unmerged options before the sequence runs, so
            // relaunch() reuses them even after a failed or disabled launch. Because it is a new
            // map, later changes to the caller's map do not reach it.
            sLastOptions = options != null ? new HashMap<String, Object>(options) : null;

            try {
                // A false result means the token is disabled. launchSequence has already logged
                // that and reset the state, so nothing more is logged here.
                if (launchSequence(core, app, activity, apiKey, options)) {
                    Log.i(LOG_TAG, "Jalvibex launched.");
                }
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, so a failed allocation during launch ends
                // the launch and does not end the host app.
                AppLogger.logError(TAG, "Launch failed.", e);
                Log.e(LOG_TAG, "Jalvibex failed to launch.", e);
                // Stops whatever had already been assigned to the Running object in sRunning. With
                // false, the core is not marked as shutting down.
                Running running = detach(false);
                if (running != null) {
                    running.stop();
                }
                // Replaces the Stopped state that detach just set, because this launch never
                // finished.
                core.initializationState = JalvibexCore.InitializationState.NotLaunched;
            }
        }
    }

    /**
     * The launch itself, in the order the parts depend on each other. Returns false when the SDK
     * is disabled for this app token.
     */
    private static boolean launchSequence(JalvibexCore core, Application app, @Nullable Activity activity, String apiKey, HashMap<String, Object> options) {
        // shuttingDown is cleared because an earlier stopOnThisThread(true), for example from
        // relaunch, leaves it set.
        core.initializationState = JalvibexCore.InitializationState.Launching;
        core.shuttingDown = false;

        // The core, its app state and its configuration exist from the start.
        core.application = app;
        core.appToken = apiKey;

        // Preferences. A token the server asked to kill stays off.
        JalvibexPreferences prefs = core.preferences;
        // The preferences are opened once per process and reused by every later launch. setEmail
        // and the attribute methods also depend on them existing.
        if (prefs == null) {
            prefs = JalvibexPreferences.open(app);
            core.preferences = prefs;
        }

        // This check reads the preferences, so it must come after they are opened. It returns
        // before sRunning is set, so a disabled launch starts nothing and leaves nothing to stop.
        if (core.isSdkDisabled()) {
            Log.w(LOG_TAG, "Jalvibex is disabled for this app token.");
            core.initializationState = JalvibexCore.InitializationState.NotLaunched;
            return false;
        }

        // The options merged over the defaults, the config and the video config.
        HashMap<String, Object> merged = mergeOptions(options);
        core.launchOptions = merged;
        final JalvibexConfig config = buildConfig(merged);
        core.config = config;
        core.videoConfig = buildVideoConfig(merged);
        // Read here because it is not part of JalvibexConfig but decides, below, whether a launch
        // crash is sent before the launch goes on.
        boolean detectAppLaunchCrash = option(merged, Jalvibex.Option.DetectAppLaunchCrash, Boolean.FALSE);

        // Device identity: the device id must exist before the send manager creates a session.
        core.getDeviceInfoProvider();
        // A changed identity is reset. Otherwise the existing one is kept, or created on the first
        // launch.
        if (DeviceIdentityHelper.isDeviceIdentityChanged(core)) {
            DeviceIdentityHelper.resetDeviceIdentity(core);
        } else {
            DeviceIdentityHelper.ensureDeviceIdentity(core);
        }

        // The executors belong to the core and exist already.

        // Storage, and the event files of this launch.
        if (core.resourceStore == null) {
            // The store is created on the first launch only. A relaunch keeps its generation
            // counter going instead of starting over.
            core.resourceStore = new ResourceStore(app, prefs);
        }
        if (core.videoInfo == null) {
            CompositeVideoInfo videoInfo = prefs.getCurrentVideoInfo();
            // Restores the video info saved in the preferences. A new CompositeVideoInfo is used
            // when none was saved.
            core.videoInfo = videoInfo != null ? videoInfo : new CompositeVideoInfo();
        }

        // The send manager, with the app token, before the cold start takes a generation: a crash
        // soon after the last launch is still the newest generation, and with DetectAppLaunchCrash
        // it is sent on this thread before the launch goes on.
        SendBundleManager.getInstance().start(apiKey, prefs.getGoToBackgroundTimestamp());
        // sendBundleSync runs on the launch thread while sLock is held, so the launch waits for
        // it. The flag is cleared only after it returns. If it throws, the flag stays set, the
        // catch in launch ends this launch, and the next launch tries again.
        if (detectAppLaunchCrash && prefs.isAppLaunchCrashObserved()) {
            SendBundleManager.getInstance().sendBundleSync(apiKey);
            prefs.setAppLaunchCrashObserved(false);
        }

        // The parts started from here on are stopped again if a later step fails.
        final Running running = new Running(app);
        // Published before any part starts. If a later step throws, the detach in launch finds
        // this object and stops every part already assigned to its fields.
        sRunning = running;

        EventStorage storage = core.getEventStorage();
        List<EventListener> traceListeners = new ArrayList<>();
        traceListeners.add(SendBundleManager.getInstance().getTraceListener());
        // The composite holds only the send manager's trace listener at this point.
        storage.setSystemTraceListener(new CompositeEventListener(traceListeners));
        // The storage can ask the Running object, through getLastEvents, for the last value of
        // every trace.
        storage.setSystemTraceCallback(running);
        storage.rotateLogFile(false);
        // Runs after the rotation, so the cold-start files are the first event files of this
        // launch.
        openColdStartFiles(core);

        // Crashes. The handler stays installed once created, so a relaunch reuses it.
        CrashHandler crashHandler = core.crashHandler;
        if (config.getCrashReport()) {
            if (crashHandler == null) {
                crashHandler = new CrashHandler();
                core.crashHandler = crashHandler;
            }
            // The handler is kept in the core across launches and only its listener changes. With
            // crash reporting off, the listener is cleared, so a handler created by an earlier
            // launch reports nothing.
            crashHandler.setListener(sCrashListener);
        } else if (crashHandler != null) {
            crashHandler.setListener(null);
        }
        // Loaded on every launch. The flag only tells the loader whether native crash reporting is
        // wanted.
        NativeLibLoader.loadNativeLibraries(app, config.getNdkCrashReport());

        // ANR watchdog.
        if (config.getHandleAnr()) {
            running.anrWatchdog = new AnrWatchdog();
            // AnrIgnoreDebugger maps onto force-enabled, so the watchdog also runs while a
            // debugger is attached.
            running.anrWatchdog.setForceEnabled(config.getAnrIgnoreDebugger());
            running.anrWatchdog.start();
        }

        // Activity tracking, secure views, web views, touches and system info.
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
        running.tracker = tracker;
        // A new tracker is made for each launch. The core keeps the last one after a stop, which
        // relaunch and getTopActivity rely on.
        core.activityTracker = tracker;
        // Iterating a Collections.synchronizedSet requires holding its monitor by hand. The same
        // lock keeps addSecureActivity from changing the set during the copy.
        synchronized (sSecureActivities) {
            for (String name : sSecureActivities) {
                tracker.addSensitiveScreen(name);
            }
        }

        SecureViewManager secureViewManager = core.getSecureViewManager();
        WebViewInjector webViewInjector = core.getWebViewInjector();
        running.touchOverlay = new TouchOverlay();
        // Touches go to the core's input state.
        running.touchOverlay.setTouchListener(core.getInputState());
        // The fan-out delegate passes every activity callback to the touch overlay and then to the
        // web view injector's callbacks, and also informs the secure view manager.
        tracker.setDelegate(new ActivityCallbacksFanOut(secureViewManager,
                running.touchOverlay, webViewInjector.getActivityCallbacks()));
        // Registered only after the delegate is set, so the first real callback already reaches
        // all the parts.
        app.registerActivityLifecycleCallbacks(tracker);
        running.systemInfoPoller = new SystemInfoPoller(app);
        core.systemInfoPoller = running.systemInfoPoller;

        // The screen recording, once the parts whose values open each fragment exist, and
        // before anything below writes: from here on its fragments hold the events, so what the
        // replay and the later steps write reaches the next report.
        RecordingSession.getInstance().start();
        if (activity != null) {
            // Runs after the recording has started, so the replayed start and resume, and
            // onActivityReplayed, are seen by the recording.
            replayActivity(tracker, activity);
        }
        // Started after the replay, so the first touch and system-info values belong to the
        // activity that is shown.
        running.touchOverlay.start();
        running.systemInfoPoller.start();

        // Logcat, network and the host's lifecycle listener (set directly on the dispatcher).
        if (config.getCaptureLogs()) {
            // Depends only on the option. Running.stop stops the collector on every stop, whatever
            // the option was.
            LogCollector.getInstance().start();
        }
        if (config.getMonitorNetwork()) {
            NetworkTracker.getInstance().initialize();
        }

        // The notification and shake triggers.
        running.notifier = new ReportNotifier();
        core.notifier = running.notifier;
        // The notification is shown only when the option is on and notifications may be posted.
        // The notifier object is created either way, and stop cancels its notification in both
        // cases.
        if (config.getNotificationBarTrigger() && ReportNotifier.canPostNotifications(app)) {
            running.notifier.showNotification(app);
        }
        if (config.getShakeToTrigger()) {
            running.shakeDetector = new ShakeDetector();
            running.shakeDetector.start(app);
        }

        // Feedback, with what was set before launch.
        FeedbackModel feedbackModel = core.feedbackModel;
        // The feedback model is created once and reused by later launches.
        if (feedbackModel == null) {
            feedbackModel = new FeedbackModel();
            core.feedbackModel = feedbackModel;
        }
        if (sDefaultFeedbackGreeting != null) {
            feedbackModel.setDefaultFeedbackGreeting(sDefaultFeedbackGreeting);
        }
        if (sOnNewFeedbackListener != null) {
            feedbackModel.setOnNewFeedbackListener(sOnNewFeedbackListener);
        }

        // The native crashes a previous run left, sent through the send manager.
        if (config.getNdkCrashReport()) {
            // Runs after the libraries were loaded above. The app's label, or its package name,
            // goes to the native handler.
            NativeCrashHandler.setupNativeCrashHandler(true, getApplicationName(app));
        }

        // Cleared here and set again by detach, so the preferences record whether the last run
        // ended through a stop.
        prefs.setStopMethodCalled(false);
        // Set last: methods that check core.launched see true only once every part exists. A
        // failure before this line leaves it false.
        core.launched = true;
        core.initializationState = JalvibexCore.InitializationState.Launched;
        return true;
    }

    /**
     * Opens the event files of this launch. Until the recording gives them a video fragment, the
     * events go to the files of the cold start: a generation of their own, so that the reports,
     * which take the following generations, never delete the files still being written.
     */
    private static void openColdStartFiles(JalvibexCore core) {
        ResourceStore store = core.resourceStore;
        JalvibexPreferences prefs = core.preferences;

        // The current number becomes the cold start's generation, and the store moves on. For
        // example, with the store at 7, the cold-start files take 7 and the first report takes 8.
        int generation = store.getGeneration();
        store.increaseBundleGeneration();

        long now = System.currentTimeMillis();
        // Begin and end start at the same moment. markColdStartEnd moves the end forward when a
        // report is made, and the crash listener measures a launch crash from the begin time.
        prefs.setColdStartBeginTimestamp(now);
        prefs.setColdStartEndTimestamp(now);
        prefs.setColdStartGeneration(generation);

        // Every event file is pointed at the cold-start path for this time and generation.
        core.getEventStorage().writeFileToAll(store.getColdStartPath(now, generation), now, false);
    }

    /**
     * An activity whose window is already shown missed the start and resume callbacks, so they
     * are replayed; otherwise only its reference is kept and its callbacks follow.
     */
    private static void replayActivity(ActivityLifecycleTracker tracker, Activity activity) {
        // The reference is kept in all cases, so a launch from an activity that is still starting
        // knows that activity before its callbacks arrive.
        tracker.rememberActivity(activity);

        // A decor view attached to a window means the activity is already on screen and its start
        // and resume have passed. Without a window, or before attachment, its own callbacks are
        // still to come.
        if (activity.getWindow() != null && activity.getWindow().getDecorView().isAttachedToWindow()) {
            tracker.onActivityStarted(activity);
            tracker.onActivityResumed(activity);
            RecordingSession.getInstance().onActivityReplayed(activity);
        }
    }

    private static String getApplicationName(Application app) {
        try {
            // Uses the label shown for the app. If reading it fails, the package name is used
            // instead.
            return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        } catch (Exception e) {
            return app.getPackageName();
        }
    }

    // endregion

    // region Options

    /**
     * The caller's options over the defaults of LaunchOptions. Values restored from JSON (Unity
     * sends JSON) come as Strings and plain Numbers; each is turned into the type of its default.
     * A null value keeps the default. Keys without a default are kept as given.
     */
    static HashMap<String, Object> mergeOptions(@Nullable Map<String, Object> options) {
        // Starts from the full map of defaults, so the merged map holds every known key even when
        // the caller gives none.
        HashMap<String, Object> merged = new LaunchOptions().toMap();

        if (options == null) {
            return merged;
        }

        for (Map.Entry<String, Object> entry : options.entrySet()) {
            Object value = entry.getValue();
            // Both Java null and JSON null count as missing, and the default stays.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }

            Object def = merged.get(entry.getKey());
            // Keys with a default are converted to the default's type; unknown keys pass through
            // unchanged. For example, "MaxDataSize" given as the String "20" against the Integer
            // default 50 becomes the Integer 20.
            merged.put(entry.getKey(), def != null ? coerce(value, def) : value);
        }

        return merged;
    }

    /**
     * The value read as the type of def, or def when it cannot be.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object coerce(Object value, Object def) {
        // A value already of the default's class is returned as given, with no range check.
        if (def.getClass().isInstance(value)) {
            return value;
        }

        try {
            if (def instanceof Boolean) {
                if (value instanceof String) {
                    String text = ((String) value).trim();
                    // Only the words true and false, in any case, are read. A string such as "yes"
                    // falls through to the warning, and the default is used.
                    if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                        return Boolean.valueOf(text);
                    }
                } else if (value instanceof Number) {
                    // Any non-zero integer part is true. For example, 1 gives true, while 0.5 has
                    // intValue 0 and gives false.
                    return ((Number) value).intValue() != 0;
                }
            } else if (def instanceof Integer) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else if (value instanceof String) {
                    // Parsed as a double and then truncated, so "12.7" becomes 12. A non-number
                    // throws NumberFormatException, which is caught below.
                    return (int) Double.parseDouble(((String) value).trim());
                }
            } else if (def instanceof Long) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                } else if (value instanceof String) {
                    // The same parsing as for Integer, truncated to a long.
                    return (long) Double.parseDouble(((String) value).trim());
                }
            } else if (def instanceof Float) {
                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                } else if (value instanceof String) {
                    return Float.parseFloat(((String) value).trim());
                }
            } else if (def instanceof Enum) {
                // toEnum returns null when nothing matches, and then the code falls through to the
                // warning and the default.
                Object result = toEnum(((Enum) def).getDeclaringClass(), value);
                if (result != null) {
                    return result;
                }
            } else if (def instanceof String) {
                // Any other type is turned into its text, so a number given for a String option is
                // kept as its digits.
                return value.toString();
            }
        } catch (RuntimeException e) {
            // Parse failures are logged here, and then the warning below returns the default as
            // well.
            AppLogger.logError(TAG, "Failed to read the option value " + value, e);
        }

        // Reached for every value that fit no conversion, including types not handled above, such
        // as Double defaults.
        AppLogger.logWarning(TAG, "Option value " + value + " does not fit " + def.getClass().getSimpleName() + ", the default is used.");
        return def;
    }

    /**
     * A constant name (in any case), or the int value of the enums that have one.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, Object value) {
        if (value instanceof String) {
            // Matches constant names after trimming, ignoring case. For example, " high " gives
            // IssueSeverity.High.
            String name = ((String) value).trim();
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) {
                    return constant;
                }
            }
        } else if (value instanceof Number) {
            // Only IssueSeverity and JalvibexLogLevel accept numbers. A Double such as 2.9 is read
            // as 2, and numbers for any other enum type return null.
            int intValue = ((Number) value).intValue();
            if (type == IssueSeverity.class) {
                return type.cast(IssueSeverity.fromIntValue(intValue));
            } else if (type == JalvibexLogLevel.class) {
                return type.cast(JalvibexLogLevel.fromIntValue(intValue));
            }
        }

        return null;
    }

    /**
     * The option under key as the type of def; def when it is missing or does not fit.
     */
    @SuppressWarnings("unchecked")
    private static <T> T option(Map<String, Object> options, String key, @NonNull T def) {
        // Missing and JSON-null values give def without any conversion.
        Object value = options.get(key);
        if (value == null || value == JSONObject.NULL) {
            return def;
        }

        Object result = coerce(value, def);
        // The class check guarantees the unchecked cast. Any result not of def's class gives def.
        return def.getClass().isInstance(result) ? (T) result : def;
    }

    static JalvibexConfig buildConfig(Map<String, Object> options) {
        // Read raw, so that a missing or JSON-null value gives null below instead of the TRUE
        // fallback.
        Object screenshotEnabled = options.get(Jalvibex.Option.ScreenshotEnabled);

        // Every other setting comes through option() with a typed fallback. A negative
        // MaxNetworkBodySize is raised to 0 by Math.max.
        return new JalvibexConfig.JalvibexConfigBuilder()
                .setShakeToTrigger(option(options, Jalvibex.Option.ShakeToTrigger, Boolean.TRUE))
                .setNotificationBarTrigger(option(options, Jalvibex.Option.NotificationBarTrigger, Boolean.TRUE))
                .setCrashReport(option(options, Jalvibex.Option.CrashReport, Boolean.TRUE))
                .setNdkCrashReport(option(options, Jalvibex.Option.NdkCrashReport, Boolean.FALSE))
                .setMinLogcatLogLevel(option(options, Jalvibex.Option.LogLevel, JalvibexLogLevel.Verbose))
                .setCaptureLogs(option(options, Jalvibex.Option.CaptureLogs, Boolean.TRUE))
                .setMonitorNetwork(option(options, Jalvibex.Option.MonitorNetwork, Boolean.TRUE))
                .setMaxNetworkBodySize(Math.max(0, option(options, Jalvibex.Option.MaxNetworkBodySize, network.HttpUtils.MAX_BUFFER_SIZE)))
                .setRecordHttpBodyWithoutType(option(options, Jalvibex.Option.RecordHttpBodyWithoutType, Boolean.FALSE))
                .setMaxDataSizeMb(option(options, Jalvibex.Option.MaxDataSize, 50))
                .setWifiOnlyUpload(option(options, Jalvibex.Option.WifiOnlyUpload, Boolean.FALSE))
                .setShowReportPrioritySelector(option(options, Jalvibex.Option.ReportPrioritySelector, Boolean.FALSE))
                .setDefaultCrashPriority(option(options, Jalvibex.Option.DefaultCrashPriority, IssueSeverity.Blocker))
                .setDefaultBugPriority(option(options, Jalvibex.Option.DefaultBugPriority, IssueSeverity.High))
                // Null leaves the screenshot to follow the video mode.
                .setScreenshotEnabled(screenshotEnabled == null || screenshotEnabled == JSONObject.NULL
                        ? null : option(options, Jalvibex.Option.ScreenshotEnabled, Boolean.TRUE))
                .setViewHierarchyEnabled(option(options, Jalvibex.Option.ViewHierarchyEnabled, Boolean.TRUE))
                .setCaptureDeviceAndNetworkNames(option(options, Jalvibex.Option.CaptureDeviceAndNetworkNames, Boolean.TRUE))
                .setHandleAnr(option(options, Jalvibex.Option.HandleAnr, Boolean.FALSE))
                .setAnrIgnoreDebugger(option(options, Jalvibex.Option.AnrIgnoreDebugger, Boolean.FALSE))
                .setRememberUserDecisionForScreenCapture(option(options, Jalvibex.Option.RememberUserDecisionForScreenCapture, Boolean.FALSE))
                .setReportSummaryRequired(option(options, Jalvibex.Option.ReportSummaryRequired, Boolean.FALSE))
                .setReportDescriptionRequired(option(options, Jalvibex.Option.ReportDescriptionRequired, Boolean.FALSE))
                .setReportEmailRequired(option(options, Jalvibex.Option.ReportEmailRequired, Boolean.FALSE))
                .setReportLabelsEnabled(option(options, Jalvibex.Option.ReportLabelsEnabled, Boolean.FALSE))
                .setReportLabelsRequired(option(options, Jalvibex.Option.ReportLabelsRequired, Boolean.FALSE))
                .setVideoFramesSkippedDuringScroll(option(options, Jalvibex.Option.SkipVideoFramesOnScroll, Boolean.FALSE))
                .setBundleSendMaxErrors(BUNDLE_SEND_MAX_ERRORS)
                .setBundleFormMaxErrors(BUNDLE_FORM_MAX_ERRORS)
                .setMaxAppInBackgroundSec(MAX_APP_IN_BACKGROUND_SEC)
                .build();
    }

    static VideoConfig buildVideoConfig(Map<String, Object> options) {
        // With video turned off, the video mode becomes null. The fallback mode is still set and
        // never takes the extended flag.
        boolean videoEnabled = option(options, Jalvibex.Option.VideoEnabled, Boolean.TRUE);
        boolean extended = option(options, Jalvibex.Option.ExtendedVideoMode, Boolean.FALSE);
        // Only None and non-None matter here. toInternalVideoMode picks V1 or V2 from the
        // ExtendedVideoMode flag alone, so VideoMode.V2 without that flag gives V1.
        VideoMode videoMode = option(options, Jalvibex.Option.VideoMode, VideoMode.V1);
        VideoMode fallbackVideoMode = option(options, Jalvibex.Option.FallbackVideoMode, VideoMode.V1);
        FrameRate frameRate = option(options, Jalvibex.Option.FrameRate, FrameRate.High);

        return new VideoConfig.VideoConfigBuilder()
                .setVideoMode(videoEnabled ? toInternalVideoMode(videoMode, extended) : null)
                .setFallbackVideoMode(toInternalVideoMode(fallbackVideoMode, false))
                .setVideoQuality(option(options, Jalvibex.Option.VideoQuality, VideoQuality.Default))
                .setMaxFinalVideoDurationSec(Math.max(1, option(options, Jalvibex.Option.MaxRecordingTime, 60)))
                .setMaxFragmentDurationSec(MAX_FRAGMENT_DURATION_SEC)
                .setScaleFactor(Math.max(0.05F, option(options, Jalvibex.Option.VideoScale, 1F)))
                .setFrameRateType(frameRate)
                .setFrameRate(toFramesPerSecond(frameRate))
                .setKeyFrameFrequency(KEY_FRAME_FREQUENCY_SEC)
                .setMaxPeriodBetweenFramesMs(MAX_PERIOD_BETWEEN_FRAMES_MS)
                .setCodec(VideoConfig.VideoCodec.H264)
                .setFileExtension(VIDEO_FILE_EXTENSION)
                .build();
    }

    /**
     * None records nothing (null). V1 draws the app's own views; with the "ExtendedVideoMode"
     * option it becomes V2, the screen projection.
     */
    private static InternalVideoMode toInternalVideoMode(VideoMode mode, boolean extended) {
        // A null mode is treated like None, so an unset mode also means no recording mode.
        if (mode == null || mode == VideoMode.None) {
            return null;
        }
        return extended ? InternalVideoMode.V2 : InternalVideoMode.V1;
    }

    private static int toFramesPerSecond(FrameRate frameRate) {
        // High is the only listed case, and the default shares it, so every FrameRate gives 30.
        switch (frameRate) {
            case High:
            default:
                // 30 frames a second, the rate VideoConfig's comments use.
                return 30;
        }
    }

    // endregion

    // region Stop, relaunch, pause

    /**
     * Stops the SDK on the core executor; getLaunched is false at once.
     */
    public static void stop() {
        final Running running;
        synchronized (sLock) {
            // detach runs under sLock. By the time this method returns, getLaunched is false even
            // though the parts are still running.
            running = detach(true);
            if (running == null) {
                return;
            }
            // Recorded so that a launch starting before the executor runs this stop can stop these
            // parts itself first.
            sStopping = running;
        }

        // The stop runs later on the core executor. If a launch already stopped these parts,
        // Running.stop finds its flag set and returns.
        JalvibexCore.getInstance().getScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                running.stop();
            }
        });
    }

    /**
     * Stops the SDK on the calling thread. Without releaseAllResources the send manager goes on
     * with what is queued (a crash report, for example); with it, the SDK counts as shutting down.
     */
    public static void stopOnThisThread(boolean releaseAllResources) {
        // No sLock here because detach takes it itself. The stop then runs on the calling thread
        // before this method returns.
        Running running = detach(releaseAllResources);
        if (running != null) {
            running.stop();
        }
    }

    /**
     * Takes the running parts out of the core's reach and marks the SDK as stopped.
     */
    private static Running detach(boolean releaseAllResources) {
        synchronized (sLock) {
            JalvibexCore core = JalvibexCore.getInstance();
            Running running = sRunning;
            sRunning = null;

            // Nothing running and not launched: the state is left as it is, so a second stop does
            // nothing. If launched is true while nothing is in sRunning, the state is still reset
            // and null is returned.
            if (running == null && !core.launched) {
                return null;
            }

            core.launched = false;
            core.shuttingDown = releaseAllResources;
            core.initializationState = JalvibexCore.InitializationState.Stopped;

            JalvibexPreferences prefs = core.preferences;
            if (prefs != null) {
                // Recorded in the preferences, where launchSequence clears it again on the next
                // launch.
                prefs.setStopMethodCalled(true);
            }

            // Lock order is sLock, then sReportLock. Clearing the frozen generation makes a form
            // result that arrives after the stop return early with a warning in
            // onSendBundleActivityResult.
            synchronized (sReportLock) {
                sPendingReportGeneration = null;
                core.screenshot = null;
            }

            return running;
        }
    }

    public static void relaunch() {
        // sLastOptions is null after a launch without options, so this relaunches with the
        // defaults.
        relaunch(sLastOptions);
    }

    public static void relaunch(LaunchOptions options) {
        relaunch(options != null ? options.toMap() : null);
    }

    /**
     * Stops the SDK and launches it again with the last app token and the given options.
     */
    public static void relaunch(HashMap<String, Object> options) {
        JalvibexCore core = JalvibexCore.getInstance();
        Application app = core.getApplication();
        JalvibexPreferences prefs = core.getPreferences();
        // The core has an application and preferences only after a launch has passed the process
        // check, even a disabled one.
        if (app == null || prefs == null) {
            AppLogger.logWarning(TAG, "relaunch before launch ignored.");
            return;
        }

        // The shown activity is replayed into the new launch's tracker, as a launch from it is.
        // The core keeps the last tracker after a stop.
        ActivityTracker tracker = core.getActivityTracker();
        // Read before the stop, from the tracker the core keeps. The new launch replays this
        // activity, just as a launch from an activity does.
        Activity shown = tracker != null && tracker.getActivityCount() > 0 ? tracker.getTopActivity() : null;

        // Releasing all resources marks the core as shutting down; launchSequence clears that flag
        // again.
        stopOnThisThread(true);
        // The token comes from the preferences, not from core.appToken, so this relaunch uses the
        // token the preferences last recorded.
        launch(app, shown, prefs.getLastAppToken(), options);
    }

    public static boolean getLaunched() {
        return JalvibexCore.getInstance().launched;
    }

    public static void pause() {
        // The core's flag and the recording are paused together. The parts started by the launch
        // keep running.
        JalvibexCore.getInstance().setPaused(true);
        RecordingSession.getInstance().pause();
    }

    public static void resume() {
        JalvibexCore core = JalvibexCore.getInstance();
        // Unpauses the core and the recording even when not launched. The touch polling and the
        // send manager are resumed only while a launch is running.
        core.setPaused(false);
        RecordingSession.getInstance().resume();

        Running running;
        synchronized (sLock) {
            running = sRunning;
        }
        if (running != null) {
            // A launch while paused left the touch polling unscheduled.
            running.touchOverlay.start();
            SendBundleManager.getInstance().resume();
        }
    }

    public static boolean isResumed() {
        return !JalvibexCore.getInstance().isPaused();
    }

    // endregion

    // region Logs, traces, events

    public static void log(String text) {
        JalvibexCore.getInstance().getEventStorage().log(text);
    }

    public static void log(String text, JalvibexLogLevel level) {
        JalvibexCore.getInstance().getEventStorage().log(text, level);
    }

    /**
     * Values are written as Java-serialized records, so a value that is not Serializable is kept
     * as its display text.
     */
    public static void trace(String name, Object value) {
        // JSON null is stored as a plain null trace value.
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value != null && !(value instanceof Serializable)) {
            // For example, an org.json JSONObject is not Serializable, so it is stored as its
            // display text.
            value = JsonUtils.toDisplayString(value, false);
        }

        // Stamped with the time of this call, not the time the value was produced.
        TraceEvent traceEvent = new TraceEvent(System.currentTimeMillis()).withValue(value);
        JalvibexCore.getInstance().getEventStorage().addTrace(name, traceEvent);
    }

    public static void event(String name) {
        event(name, null, System.currentTimeMillis());
    }

    public static void event(String name, HashMap<String, Object> params) {
        event(name, params, System.currentTimeMillis());
    }

    public static void event(String name, HashMap<String, Object> params, long timestamp) {
        // params may be null; the overloads without params pass null.
        GeneralEvent event = new GeneralEvent(timestamp).withName(name).withParams(params);
        JalvibexCore.getInstance().getEventStorage().addGeneralEventWithParams(event);
    }

    // endregion

    // region User data

    public static void setEmail(String email) {
        JalvibexCore core = JalvibexCore.getInstance();
        // The preferences exist after any launch that passed the process check, including one
        // whose token is disabled, so an email can be set then too.
        if (core.getPreferences() == null) {
            AppLogger.logWarning(TAG, "setEmail before launch ignored.");
            return;
        }
        core.setUserEmail(email);
    }

    public static String getEmail() {
        return JalvibexCore.getInstance().getUserEmail();
    }

    /**
     * Attributes are kept in the preferences as one JSON object.
     */
    public static void setAttribute(String key, Object value) {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        // Before any launch, or with a null key, the call is only logged.
        if (prefs == null || key == null) {
            AppLogger.logWarning(TAG, "setAttribute ignored: not launched or no key.");
            return;
        }

        synchronized (sAttributesLock) {
            try {
                // No stored attributes yet means an empty object is started, so the first
                // attribute creates the JSON.
                JSONObject attributes = prefs.getUserAttributes();
                if (attributes == null) {
                    attributes = new JSONObject();
                }
                // The value is wrapped for JSON, and the whole object is written back. put
                // replaces an earlier value under the same key.
                attributes.put(key, JsonUtils.wrapJsonValue(value));
                // Any failure while wrapping or writing is logged, and the stored attributes stay
                // as they were.
                prefs.setUserAttributes(attributes);
            } catch (Exception e) {
                AppLogger.logError(TAG, "Failed to set attribute " + key, e);
            }
        }
    }

    public static Object getAttribute(String key) {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        if (prefs == null || key == null) {
            return null;
        }

        synchronized (sAttributesLock) {
            JSONObject attributes = prefs.getUserAttributes();
            if (attributes == null) {
                return null;
            }

            // opt gives null for a missing key, so missing keys and JSON null both return null.
            Object value = attributes.opt(key);
            if (value == null || value == JSONObject.NULL) {
                return null;
            }

            try {
                // Turns the stored JSON form back into a Java value, the reverse of wrapJsonValue
                // in setAttribute.
                return JsonUtils.unwrapJsonValue(value);
            } catch (Exception e) {
                AppLogger.logError(TAG, "Failed to read attribute " + key, e);
                return null;
            }
        }
    }

    public static void clearAttribute(String key) {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        if (prefs == null || key == null) {
            return;
        }

        synchronized (sAttributesLock) {
            JSONObject attributes = prefs.getUserAttributes();
            // Written back only when the key was present, so removing an unknown key does not
            // write the preferences.
            if (attributes != null && attributes.has(key)) {
                attributes.remove(key);
                prefs.setUserAttributes(attributes);
            }
        }
    }

    public static void clearAllAttributes() {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        if (prefs == null) {
            return;
        }

        synchronized (sAttributesLock) {
            // Held under the attributes lock, so it cannot interleave with the read, change and
            // write in setAttribute.
            prefs.clearUserAttributes();
        }
    }

    /**
     * The device id the launch keeps in the preferences; null before the first launch.
     */
    public static String getDeviceId() {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        return prefs != null ? prefs.getDeviceId() : null;
    }

    /**
     * Forgets that the user refused the screen capture, so the consent screen asks again.
     */
    public static void resetVideoCapturePermissionDecision() {
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        if (prefs != null) {
            // Stores granted as true in the preferences, and the recording session resets its own
            // stored decision as well.
            prefs.setScreenCapturePermissionGranted(true);
        }
        RecordingSession.getInstance().resetVideoCaptureDecision();
    }

    public static JalvibexAppearance getAppearance() {
        return JalvibexCore.getInstance().getAppearance();
    }

    // endregion

    // region Listeners and filters (they work before launch)

    public static void setLogFilter(LogFilter filter) {
        // The collector is a singleton that exists before launch, so the filter applies from the
        // collector's next start.
        LogCollector.getInstance().setFilter(filter);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        // The listener goes straight to the dispatcher singleton and does not depend on any
        // launch.
        LifecycleEventDispatcher.getInstance().setListener(listener);
    }

    /**
     * Used by captureViewHierarchy.
     */
    public static void setAdditionalDataCapture(AdditionalDataCapture additionalDataCapture) {
        sAdditionalDataCapture = additionalDataCapture;
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        // The tracker singleton keeps the filter; launchSequence only initializes the tracker when
        // network monitoring is on.
        NetworkTracker.getInstance().setFilter(filter);
    }

    /**
     * Applied to the fields of every report before the form opens or the report is sent.
     */
    public static void setReportFieldsFilter(ReportFieldsFilter reportFieldsFilter) {
        sReportFieldsFilter = reportFieldsFilter;
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        // Kept by the send manager singleton, which also serves reports of later launches.
        SendBundleManager.getInstance().setAttachmentsProvider(attachmentsProvider);
    }

    // endregion

    // region Secure activities, rectangles and views

    public static void addSecureActivity(String activityName) {
        // Always stored in the set, which launchSequence copies into each new tracker. It is also
        // added to the running tracker at once, if there is one.
        sSecureActivities.add(activityName);
        ActivityLifecycleTracker tracker = getTracker();
        if (tracker != null) {
            tracker.addSensitiveScreen(activityName);
        }
    }

    public static void removeSecureActivity(String activityName) {
        // Removed from both the set and the running tracker, so a later launch no longer applies
        // it.
        sSecureActivities.remove(activityName);
        ActivityLifecycleTracker tracker = getTracker();
        if (tracker != null) {
            tracker.removeSensitiveScreen(activityName);
        }
    }

    public static boolean isSecureActivity(String activityName) {
        ActivityLifecycleTracker tracker = getTracker();
        // While launched, the tracker answers. Otherwise the kept set does.
        return tracker != null ? tracker.isSensitiveScreen(activityName) : sSecureActivities.contains(activityName);
    }

    public static void addSecureRectangle(Rect rect) {
        // The secure view manager belongs to the core and exists before launch, so rectangles can
        // be added at any time.
        JalvibexCore.getInstance().getSecureViewManager().addRect(rect);
    }

    public static void removeSecureRectangle(Rect rect) {
        JalvibexCore.getInstance().getSecureViewManager().removeRect(rect);
    }

    public static void removeAllSecureRectangles() {
        JalvibexCore.getInstance().getSecureViewManager().clearRects();
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexCore.getInstance().getSecureViewManager().getRects();
    }

    public static void addSecureView(Fragment fragment, @Nullable Activity activity) {
        // The false flag is passed the same way for every single view added through these methods.
        JalvibexCore.getInstance().getSecureViewManager().addSecureFragment(fragment, activity, false);
    }

    public static void addSecureView(View view) {
        JalvibexCore.getInstance().getSecureViewManager().addSecureView(view, false);
    }

    public static void addSecureWebView(WebView webView) {
        JalvibexCore.getInstance().getSecureViewManager().addSecureWebView(webView);
    }

    public static boolean addSecureViews(@LayoutRes int layout, @NonNull Activity activity) {
        return JalvibexCore.getInstance().getSecureViewManager().addSecureViewsFromLayout(layout, activity);
    }

    public static void removeSecureView(View view) {
        JalvibexCore.getInstance().getSecureViewManager().removeSecureView(view);
    }

    public static void setSecureRectsInternal(@Nullable List<Rect> rects) {
        // Hands the whole list to the manager's external rectangles; null is passed on unchanged.
        JalvibexCore.getInstance().getSecureViewManager().setExternalRects(rects);
    }

    /**
     * Measures the secured views again and looks for web views added to the shown activity since
     * it started.
     */
    public static void checkHierarchyInternal() {
        // Posted to the main thread, because measuring views and walking an activity's hierarchy
        // happen there.
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JalvibexCore core = JalvibexCore.getInstance();
                core.getSecureViewManager().refreshAllViews();

                // No shown activity means only the re-measuring of secured views happens.
                Activity activity = getTopActivity();
                if (activity != null) {
                    core.getWebViewInjector().instrumentActivity(activity);
                }
            }
        });
    }

    /**
     * Records the view tree of the shown activity, with the host's additional data if set.
     */
    public static void captureViewHierarchy() {
        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexConfig config = core.getConfig();
        // Does nothing when not launched, before any config exists, or when ViewHierarchyEnabled
        // is off.
        if (!core.launched || config == null || !config.getViewHierarchyEnabled()) {
            return;
        }

        Activity activity = getTopActivity();
        if (activity == null) {
            AppLogger.logWarning(TAG, "captureViewHierarchy: no activity is shown.");
            return;
        }

        ViewTreeCapturer.getInstance().captureViewTree(activity, sAdditionalDataCapture);
    }

    @Nullable
    private static ActivityLifecycleTracker getTracker() {
        // Returns the tracker only while a launch is running. The secure activity methods then
        // fall back to the kept set.
        synchronized (sLock) {
            return sRunning != null ? sRunning.tracker : null;
        }
    }

    @Nullable
    private static Activity getTopActivity() {
        // Uses the core's tracker, which survives a stop, so a stopped SDK can still return the
        // last top activity.
        ActivityTracker tracker = JalvibexCore.getInstance().getActivityTracker();
        return tracker != null ? tracker.getTopActivity() : null;
    }

    // endregion

    // region Network logging

    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(OkHttpClient.Builder builder) {
        // Each network-logging method passes straight to NetworkLoggingInstaller and does not
        // depend on the launch state.
        return NetworkLoggingInstaller.addNetworkLoggingInterceptor(builder);
    }

    public static void addNetworkLoggingToOkHttpClient(com.squareup.okhttp.OkHttpClient client) {
        NetworkLoggingInstaller.addNetworkLoggingInterceptor(client);
    }

    public static void addNetworkLoggingToKtorHttpClient(HttpClient client) {
        NetworkLoggingInstaller.installKtorLogging(client);
    }

    public static boolean addNetworkLoggingToPicassoDownloader(OkHttp3Downloader downloader) {
        return NetworkLoggingInstaller.patchPicassoDownloader(downloader);
    }

    public static WebSocket newOkHttpWrappedWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        return NetworkLoggingInstaller.createLoggedWebSocket(client, request, listener);
    }

    // endregion

    // region Reports

    public static void showReportDialog() {
        showReportDialog(ReportType.Manual);
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity, @Nullable ArrayList<String> labels) {
        // Goes to showReportForm directly. The launched check happens there, without the warning
        // that showReportDialog(ReportType) logs.
        showReportForm(createReportFields(summary, description, severity, labels), ReportType.Manual);
    }

    public static void showReportDialog(ReportType type) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.launched) {
            AppLogger.logWarning(TAG, "showReportDialog before launch ignored.");
            return;
        }
        // Empty fields. Severity and labels are left as the ReportFields defaults, and the host
        // filter may still fill them in.
        showReportForm(new ReportFields(), type);
    }

    /**
     * Freezes the generation the report is about and opens the form, prefilled with the fields
     * after the host's filter.
     */
    private static void showReportForm(ReportFields fields, ReportType type) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.launched || core.isSdkDisabled()) {
            AppLogger.logWarning(TAG, "showReportDialog ignored: not launched.");
            return;
        }

        // The host filter runs first, so the form opens with the filtered values.
        fields = filterReportFields(fields);
        SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(), fields.getSummary(),
                fields.getDescription(), fields.getSeverity(), fields.getLabels());
        info.Type = IssueType.Bug;
        info.Email = core.getUserEmail();

        // Frozen before the form starts. When the form's own onSendBundleActivityStarted call
        // comes, it finds the generation already frozen and keeps it.
        freezeReportGeneration();

        Activity activity = getTopActivity();
        // Falls back to the application when no activity is shown. Starting an activity from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        Context context = activity != null ? activity : core.getApplication();
        // The report type is passed to the form as the request's source text.
        Intent intent = SendBundleActivity.getIntent(context, info, new CreateIssueRequest.Source(type.toString()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Keeps the current generation for the form's result. A form opened again (after a rotation,
     * say) keeps the generation frozen first.
     */
    private static void freezeReportGeneration() {
        JalvibexCore core = JalvibexCore.getInstance();
        synchronized (sReportLock) {
            // Only the first freeze takes a generation and a screenshot. Later freezes, up to the
            // form's result or a stop, keep both.
            if (sPendingReportGeneration == null) {
                sPendingReportGeneration = core.getResourceStore().getGeneration();
                // The report screenshot: the last recorded frame, secure areas blacked out.
                core.screenshot = core.getOptions().isScreenshotEnabled() ? RecordingSession.getInstance().getLastFrame() : null;
                // The editor is locked to the orientation the screenshot was taken in.
                Bitmap screenshot = core.screenshot;
                JalvibexPreferences prefs = core.getPreferences();
                if (screenshot != null && prefs != null) {
                    // Wider than tall is landscape; anything else is portrait. For example,
                    // 1920x1080 gives landscape and 1080x1080 gives portrait.
                    prefs.setScreenshotOrientation(screenshot.getWidth() > screenshot.getHeight()
                            ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    /**
     * The form asks whether it has a report to show. One opened without a report (from the
     * notification) freezes the generation here.
     */
    public static boolean onSendBundleActivityStarted(Context context) {
        JalvibexCore core = JalvibexCore.getInstance();
        // False tells the form there is nothing to report, and it freezes nothing.
        if (!core.launched || core.isSdkDisabled() || core.getResourceStore() == null) {
            return false;
        }

        // Freezes a generation for a form opened from the notification. For a form opened by
        // showReportForm, the first freeze already holds.
        freezeReportGeneration();
        return true;
    }

    /**
     * Send: the report goes out for the frozen generation. Otherwise the generation is discarded.
     */
    public static void onSendBundleActivityResult(boolean send, SendBundleInfo bundleInfo) {
        JalvibexCore core = JalvibexCore.getInstance();
        ResourceStore store = core.getResourceStore();
        if (store == null) {
            return;
        }

        synchronized (sReportLock) {
            // Taken and cleared together, so only one result per frozen generation counts; a
            // second result is only logged.
            Integer generation = sPendingReportGeneration;
            sPendingReportGeneration = null;
            if (generation == null) {
                AppLogger.logWarning(TAG, "onSendBundleActivityResult without a frozen generation.");
                return;
            }

            // Send with a null bundle takes the discard branch, like a cancel.
            if (send && bundleInfo != null) {
                if (bundleInfo.Type == null) {
                    bundleInfo.Type = IssueType.Bug;
                }
                // Moves the cold-start end forward, so a report without video fragments includes
                // the events written up to now.
                markColdStartEnd(core);
                RecordingSession.getInstance().finishGeneration(bundleInfo, generation);
                SendBundleManager.getInstance().sendBundle(bundleInfo, generation);
            } else {
                RecordingSession.getInstance().finishGeneration(null, generation);
                SendBundleManager.getInstance().discardGeneration(generation);
            }

            // The screenshot of the form sits in the frozen generation, so the next one starts
            // only now.
            if (store.getGeneration() == generation) {
                store.increaseBundleGeneration();
            }
            // The screenshot is dropped for both outcomes, so the next freeze takes a new one.
            core.screenshot = null;
        }
    }

    public static void upload(String summary, String description, IssueSeverity severity) {
        upload(summary, description, severity, null, true);
    }

    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        upload(summary, description, severity, labels, true);
    }

    /**
     * Sends a bug report without the form. Without includeVideo the report has no video.
     */
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels, boolean includeVideo) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.launched) {
            AppLogger.logWarning(TAG, "upload before launch ignored.");
            return;
        }

        // Null fields get their defaults in createReportFields before the host filter sees them.
        ReportFields fields = filterReportFields(createReportFields(summary, description, severity, labels));
        SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(), fields.getSummary(),
                fields.getDescription(), fields.getSeverity(), fields.getLabels());
        info.Type = IssueType.Bug;
        info.Email = core.getUserEmail();
        // False only stops this report from carrying video; recording itself goes on.
        info.IncludeVideo = includeVideo;

        sendReport(info);
    }

    /**
     * A report for the host to fill and hand to upload(ExtendedReport).
     */
    public static ExtendedReport createReport() {
        ExtendedReport report = new ExtendedReport();
        report.setType(IssueType.Bug);

        JalvibexConfig config = JalvibexCore.getInstance().getConfig();
        if (config != null) {
            // Before the first launch the config is null, and the severity stays as ExtendedReport
            // left it.
            report.setSeverity(config.getDefaultBugPriority());
        }
        return report;
    }

    /**
     * Returns false when the report is not sent (not launched, or no report).
     */
    public static boolean upload(ExtendedReport report) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.launched || report == null) {
            // Returns false without sending, so the host can tell whether the report went out.
            return false;
        }

        SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(), report);
        if (info.Type == null) {
            info.Type = IssueType.Bug;
        }
        if (info.Severity == null) {
            // Bug reports take the bug priority. Any other type takes the crash priority.
            info.Severity = info.Type == IssueType.Bug
                    ? core.getConfig().getDefaultBugPriority()
                    : core.getConfig().getDefaultCrashPriority();
        }
        // The fields are rebuilt, passed through the host filter, and copied back into the bundle,
        // so an extended report goes through the same filter as the other uploads.
        ReportFields fields = filterReportFields(createReportFields(info.Summary, info.Description, info.Severity, info.Labels));
        info.Summary = fields.getSummary();
        info.Description = fields.getDescription();
        info.Severity = fields.getSeverity();
        info.Labels = fields.getLabels();
        info.Email = core.getUserEmail();

        sendReport(info);
        return true;
    }

    /**
     * A native crash a previous run left. Only the last one of a run takes the recorded data.
     */
    public static void uploadNativeCrash(SendBundleInfo bundleInfo, boolean withFragments) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getResourceStore() == null || bundleInfo == null) {
            return;
        }

        if (!withFragments) {
            // Only the report that may take the recorded data keeps IncludeVideo as given. Every
            // other report has it turned off.
            bundleInfo.IncludeVideo = false;
        }
        if (bundleInfo.Severity == null && core.getConfig() != null) {
            // Only a missing severity is filled in; a severity the native report already has is
            // kept.
            bundleInfo.Severity = core.getConfig().getDefaultCrashPriority();
        }

        sendReport(bundleInfo);
    }

    /**
     * Throws away what the current generation holds and goes on with the next one; for tests.
     * With deleteNow the files are removed on this thread, otherwise the send manager removes
     * them. onRemoved, when given, runs afterwards.
     */
    public static void removeCurrentGeneration(boolean deleteNow, @Nullable Runnable onRemoved) {
        JalvibexCore core = JalvibexCore.getInstance();
        ResourceStore store = core.getResourceStore();
        if (store == null) {
            return;
        }

        synchronized (sReportLock) {
            // The current generation is read under the report lock, so a report running at the
            // same time cannot take the same number.
            int generation = store.getGeneration();
            // Moves the store and the recording on to the next generation.
            RecordingSession.getInstance().finishGeneration(null, generation);
            if (deleteNow) {
                // Removes the generation's directory on this thread. Otherwise the send manager is
                // asked to discard it.
                store.deleteGenerationDirectory(generation);
            } else {
                SendBundleManager.getInstance().discardGeneration(generation);
            }
        }

        if (onRemoved != null) {
            // Runs on the calling thread after the lock is released, so it may start a report
            // without deadlocking.
            onRemoved.run();
        }
    }

    /**
     * The report takes the current generation (the screenshot is stored there) and the next
     * report the one after it.
     */
    private static void sendReport(SendBundleInfo info) {
        JalvibexCore core = JalvibexCore.getInstance();
        // Needs the store from a launch. Every caller except uploadNativeCrash checks
        // core.launched first, and uploadNativeCrash checks the store itself.
        ResourceStore store = core.getResourceStore();

        synchronized (sReportLock) {
            // Done under the report lock before the generation is read, so the cold-start end
            // covers everything written before this report.
            markColdStartEnd(core);
            int generation = store.getGeneration();
            // Finishes the generation's video, gives info its video info and moves the store and
            // the recording on to the next generation.
            RecordingSession.getInstance().finishGeneration(info, generation);
            // The send manager gets the same generation number that the recording just finished.
            SendBundleManager.getInstance().sendBundle(info, generation);
        }
    }

    /**
     * A report without video fragments takes the cold start's events up to now.
     */
    private static void markColdStartEnd(JalvibexCore core) {
        JalvibexPreferences prefs = core.getPreferences();
        if (prefs != null) {
            // Before any launch there are no preferences, and nothing is recorded.
            prefs.setColdStartEndTimestamp(System.currentTimeMillis());
        }
    }

    private static ReportFields createReportFields(String summary, String description, IssueSeverity severity, @Nullable ArrayList<String> labels) {
        JalvibexConfig config = JalvibexCore.getInstance().getConfig();
        // Severity falls back to the bug priority. Before the first launch there is no config, and
        // the severity stays null.
        if (severity == null && config != null) {
            severity = config.getDefaultBugPriority();
        }

        // Null summary and description become empty strings, so the filter and the form never see
        // null text.
        return new ReportFields(summary != null ? summary : "",
                description != null ? description : "",
                labels != null ? labels : new ArrayList<String>(Arrays.asList("")),
                severity);
    }

    /**
     * The host's filter may change the fields; a filter that returns null leaves them as they are.
     */
    private static ReportFields filterReportFields(ReportFields fields) {
        // Read once into a local, so the null check and the call use the same filter.
        ReportFieldsFilter filter = sReportFieldsFilter;
        if (filter == null) {
            return fields;
        }

        try {
            ReportFields filtered = filter.filter(fields);
            return filtered != null ? filtered : fields;
        } catch (Exception e) {
            AppLogger.logError(TAG, "The report fields filter failed.", e);
            return fields;
        }
    }

    // endregion

    // region Crashes

    public static void logException(Throwable e) {
        // The cast picks the ExceptionLoggingOptions overload, because a plain null would be
        // ambiguous between String, list and options.
        logException(e, (ExceptionLoggingOptions) null);
    }

    public static void logException(Throwable e, String domain) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setExceptionDomain(domain);
        logException(e, options);
    }

    public static void logException(Throwable e, @Nullable ArrayList<String> labels) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setLabels(labels);
        logException(e, options);
    }

    public static void logException(Throwable e, @Nullable ArrayList<String> labels, boolean attachVideoLog) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setLabels(labels);
        options.setIncludeVideo(attachVideoLog);
        logException(e, options);
    }

    public static void logException(Throwable e, String domain, @Nullable ArrayList<String> labels, boolean attachVideoLog) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setExceptionDomain(domain);
        options.setLabels(labels);
        options.setIncludeVideo(attachVideoLog);
        logException(e, options);
    }

    /**
     * A handled exception, sent as an Error report.
     */
    public static void logException(Throwable e, @Nullable ExceptionLoggingOptions options) {
        JalvibexCore core = JalvibexCore.getInstance();
        // Before launch or with no exception, nothing is recorded and only a warning is logged.
        if (!core.launched || e == null) {
            AppLogger.logWarning(TAG, "logException ignored: not launched or no exception.");
            return;
        }

        // Marked as handled, with the current thread as the thread of the exception.
        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), e, true, options);
        crashInfo.timestamp = System.currentTimeMillis();

        SendBundleInfo info = createCrashBundle(core, crashInfo, IssueType.Error);
        // Options override the labels and the video flag. Without options, the bundle keeps its
        // own defaults.
        if (options != null) {
            info.Labels = options.getLabels();
            info.IncludeVideo = options.getIncludeVideo();
        }

        sendReport(info);
    }

    /**
     * An exception described by a wrapper (Unity). An unhandled one is a Crash; processAsHandled
     * sends it at once, since the wrapper's process goes on running.
     */
    public static void logExceptionInfo(CrashInfo.ExceptionInfo exceptionInfo, boolean handled, boolean processAsHandled, @Nullable ArrayList<String> labels) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.launched || exceptionInfo == null) {
            AppLogger.logWarning(TAG, "logExceptionInfo ignored: not launched or no exception.");
            return;
        }

        CrashInfo crashInfo = new CrashInfo(Thread.currentThread(), exceptionInfo, handled, null);
        crashInfo.timestamp = System.currentTimeMillis();
        // When set, the crash is processed as a handled one, because the wrapper's process keeps
        // running.
        crashInfo.processAsHandled = processAsHandled;

        // A handled exception becomes an Error report; an unhandled one becomes a Crash report.
        // Both take the crash priority from createCrashBundle.
        SendBundleInfo info = createCrashBundle(core, crashInfo, handled ? IssueType.Error : IssueType.Crash);
        // Set as given, null included. Unlike logException, there are no options here.
        info.Labels = labels;

        sendReport(info);
    }

    /**
     * An exception the host caught as uncaught; it goes through the crash handler without ending
     * the process.
     */
    public static void onUncaughtException(Thread thread, Throwable throwable) {
        CrashHandler crashHandler = JalvibexCore.getInstance().getCrashHandler();
        // No handler exists before a launch with crash reporting on, so the exception is only
        // logged.
        if (crashHandler == null) {
            AppLogger.logWarning(TAG, "onUncaughtException ignored: crash reporting is off.");
            return;
        }
        crashHandler.handleCrash(thread, throwable, false);
    }

    private static SendBundleInfo createCrashBundle(JalvibexCore core, CrashInfo crashInfo, IssueType type) {
        SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason());
        info.Type = type;
        // Crashes and errors alike take the configured crash priority, and the host filter does
        // not run for them.
        info.Severity = core.getConfig().getDefaultCrashPriority();
        info.crashInfo = crashInfo;
        info.Email = core.getUserEmail();
        return info;
    }

    /**
     * An uncaught crash: nothing after it is recorded, the report is queued and the SDK stops. The
     * send manager keeps running, so the report is saved.
     */
    private static final CrashHandler.CrashListener sCrashListener = new CrashHandler.CrashListener() {
        @Override
        public void onCrash(CrashInfo crashInfo) {
            JalvibexCore core = JalvibexCore.getInstance();
            // Ignored when the SDK is not launched, because a stop has already cleared or is
            // clearing this listener.
            if (!core.launched) {
                return;
            }

            // Caps every event file at the crash time, so nothing written after the crash reaches
            // the report.
            core.getEventStorage().setAllMaxTimestamps(crashInfo.timestamp);
            // Measured from the cold-start begin of this launch. For example, a begin at 1000 ms
            // and a crash at 4500 ms give 3500 < 5000, which is flagged, so the next launch with
            // DetectAppLaunchCrash sends the report before going on.
            if (crashInfo.timestamp - core.getPreferences().getColdStartBeginTimestamp() < APP_LAUNCH_CRASH_MS) {
                core.getPreferences().setAppLaunchCrashObserved(true);
            }
            sendReport(createCrashBundle(core, crashInfo, IssueType.Crash));
            // False keeps the send manager running and does not mark the core as shutting down, so
            // the queued crash report is still saved.
            stopOnThisThread(false);
        }
    };

    // endregion

    // region Feedback

    public static void showFeedbackActivity(@Nullable Context context) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (!core.launched) {
            AppLogger.logWarning(TAG, "showFeedbackActivity before launch ignored.");
            return;
        }

        // With no context given, the application is used, which needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        Context from = context != null ? context : core.getApplication();
        Intent intent = new Intent(from, FeedbackActivity.class);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /**
     * Kept, and given to the feedback model at launch.
     */
    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        sOnNewFeedbackListener = listener;
        FeedbackModel model = JalvibexCore.getInstance().getFeedbackModel();
        // Passed to the model at once only while launched. Otherwise launchSequence gives the kept
        // listener to the model.
        if (model != null && JalvibexCore.getInstance().launched) {
            model.setOnNewFeedbackListener(listener);
        }
    }

    /**
     * Kept, and given to the feedback model at launch.
     */
    public static void setDefaultFeedbackGreeting(String greeting) {
        sDefaultFeedbackGreeting = greeting;
        FeedbackModel model = JalvibexCore.getInstance().getFeedbackModel();
        // The same rule as for the listener: applied at once while launched, or at the next
        // launch.
        if (model != null && JalvibexCore.getInstance().launched) {
            model.setDefaultFeedbackGreeting(greeting);
        }
    }

    /**
     * The feedback screen is closing: its polling stops.
     */
    public static void onFeedbackActivityClosed() {
        FeedbackModel model = JalvibexCore.getInstance().getFeedbackModel();
        if (model != null) {
            // Only stops the model. Its listener and greeting stay for the next time the screen
            // opens.
            model.stop();
        }
    }

    // endregion

    // region Running parts

    /**
     * The parts one launch started, so that stop stops exactly those, also when a new launch has
     * already begun. It also gives the system trace files their first values.
     */
    private static final class Running implements TraceCallback {
        /**
         * The other fields are filled in by launchSequence as each part starts. A part the config
         * left off stays null, and stop skips it.
         */
        final Application application;
        ActivityLifecycleTracker tracker;
        TouchOverlay touchOverlay;
        SystemInfoPoller systemInfoPoller;
        AnrWatchdog anrWatchdog;
        ReportNotifier notifier;
        ShakeDetector shakeDetector;
        /**
         * Read and written only inside the synchronized stop, so the object's monitor guards it.
         */
        private boolean stopped;

        Running(Application application) {
            this.application = application;
        }

        /**
         * The last value of every trace the running parts know.
         */
        @Override
        public Map<String, TraceEvent> getLastEvents() {
            // Later maps override earlier ones on the same key, in this order: tracker, system
            // info, touch, logcat, network.
            HashMap<String, TraceEvent> result = new HashMap<>();
            putAll(result, tracker != null ? tracker.getEvents() : null);
            putAll(result, systemInfoPoller != null ? systemInfoPoller.flush() : null);
            putAll(result, touchOverlay != null ? touchOverlay.getTraceEvents() : null);
            putAll(result, LogCollector.getInstance().getTraceEvents());
            putAll(result, NetworkTracker.getInstance().getTraceEvents());
            return result;
        }

        private static void putAll(HashMap<String, TraceEvent> result, @Nullable Map<String, TraceEvent> events) {
            if (events != null) {
                result.putAll(events);
            }
        }

        /**
         * Runs once; a second call waits until the first has finished.
         */
        synchronized void stop() {
            // A second call returns without stopping anything again.
            if (stopped) {
                return;
            }
            stopped = true;

            JalvibexCore core = JalvibexCore.getInstance();

            // Every stop step runs in one try, so a failure is logged and never reaches the
            // executor or the crash listener that called stop.
            try {
                if (tracker != null) {
                    // Unregistering first means no further activity callbacks reach the parts
                    // being stopped.
                    application.unregisterActivityLifecycleCallbacks(tracker);
                }
                if (touchOverlay != null) {
                    touchOverlay.stop();
                }
                if (systemInfoPoller != null) {
                    systemInfoPoller.stop();
                }
                if (anrWatchdog != null) {
                    anrWatchdog.stop();
                }
                if (notifier != null) {
                    notifier.cancelNotification(application);
                }
                if (shakeDetector != null) {
                    shakeDetector.stop();
                }
                // Stopped whatever CaptureLogs was; the collector is a singleton shared by all
                // launches.
                LogCollector.getInstance().stop();

                CrashHandler crashHandler = core.getCrashHandler();
                if (crashHandler != null) {
                    // The handler stays in the core for the next launch, and only its listener is
                    // cleared.
                    crashHandler.setListener(null);
                }

                FeedbackModel feedbackModel = core.getFeedbackModel();
                if (feedbackModel != null) {
                    feedbackModel.stop();
                    // Only the model's listener is cleared. The kept static listener is given to
                    // it again by the next launch.
                    feedbackModel.setOnNewFeedbackListener(null);
                }

                RecordingSession.getInstance().stop();
                NativeCrashHandler.notifyJavaCodeFinished();
                // Flushed last, after the recording and native handler steps, so what was written
                // before the stop reaches the files.
                core.getEventStorage().flushAll();
            } catch (Exception | OutOfMemoryError e) {
                AppLogger.logError(TAG, "Stop failed.", e);
            }
        }
    }

    /**
     * The tracker's delegate: every activity callback goes to each of the callbacks in turn, and
     * the secure view manager learns of started and destroyed activities.
     */
    private static final class ActivityCallbacksFanOut extends ActivityCallbacks {
        /**
         * Lets each callback method state its call once as a lambda, which forEach then applies to
         * every callback.
         */
        private interface Call {
            void on(Application.ActivityLifecycleCallbacks callback);
        }

        private final SecureViewManager secureViewManager;
        private final List<Application.ActivityLifecycleCallbacks> callbacks;

        ActivityCallbacksFanOut(SecureViewManager secureViewManager, Application.ActivityLifecycleCallbacks... callbacks) {
            this.secureViewManager = secureViewManager;
            // A fixed-size list over the varargs array, in the order given: the touch overlay,
            // then the web view injector's callbacks.
            this.callbacks = Arrays.asList(callbacks);
        }

        private void forEach(Call call) {
            for (Application.ActivityLifecycleCallbacks callback : callbacks) {
                call.on(callback);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            forEach(callback -> callback.onActivityCreated(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            forEach(callback -> callback.onActivityStarted(activity));
            // The secure view manager hears of the start only after all the callbacks have run.
            secureViewManager.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            forEach(callback -> callback.onActivityResumed(activity));
        }

        @Override
        public void onActivityPaused(Activity activity) {
            forEach(callback -> callback.onActivityPaused(activity));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            forEach(callback -> callback.onActivityStopped(activity));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            forEach(callback -> callback.onActivitySaveInstanceState(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            forEach(callback -> callback.onActivityDestroyed(activity));
            // The activity's secured views are dropped after the callbacks, so no destroyed
            // activity's views stay in the manager.
            secureViewManager.clearActivityViews(activity);
        }
    }

    // endregion
}
