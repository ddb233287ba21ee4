/*
 * Holds the process-wide state of the SDK through one lazily created singleton. Every part reaches
 * the launch-time components, the configuration, the executors and the derived status through it.
 * Getters read volatile fields without locks and return null, a default or false until the launch
 * code assigns the package-private fields. Session and Options are views over those fields, so
 * they always reflect the current launch. The disk level and the display context are computed on
 * demand and cached. The kill list in the preferences, matched against appToken, keeps the session
 * inactive across launches.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import app.crash.CrashHandler;
import app.lifecycle.SystemInfoPoller;
import app.support.AppLogger;
import app.support.BuildConfigHelper;
import app.touch.TouchOverlay;
import app.webview.NetworkTracker;
import app.webview.SecureViewManager;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;
import events.EventStorage;
import feedback.FeedbackModel;
import network.HttpUtils;
import nativeloader.NativeLibLoader;
import web.hook.WebViewInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The one SDK core. It exists before launch (getInstance is never null); the parts the launch
 * creates stay null until JalvibexInternal fills the package-private fields below. The executors,
 * the frame lock, the app state, the input state, the appearance and the test settings exist from
 * the start, and the secure view manager, the web view injector, the device info provider and the
 * event storage are created on first use, so calls made before launch are kept.
 */
public class JalvibexCore {
    private static final String TAG = "JalvibexCore";

    /**
     * The SDK's own activities. Their decor views are not registered with the secure view manager.
     */
    public static final Set<Class<?>> SDK_ACTIVITY_CLASSES = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            SendBundleActivity.class,
            EditScreenshotActivity.class,
            FeedbackActivity.class,
            RequestPermissionsActivity.class)));

    /**
     * Server error code that marks this SDK version as unsupported.
     */
    private static final int UNSUPPORTED_SDK_ERROR_CODE = 99098;

    /**
     * How often getDiskMemoryLevel re-reads the free disk space at most.
     */
    private static final long DISK_CHECK_INTERVAL_MS = 5000;

    /**
     * Published by getInstance with double-checked locking; volatile, so another thread never sees
     * a partly built core.
     */
    private static volatile JalvibexCore instance;

    /**
     * Receives nothing yet; synthetic tests register one.
     */
    public interface EnvironmentListener {
    }

    /**
     * Only logged while the core is not launched.
     */
    public enum InitializationState {
        NotLaunched,
        Launching,
        Launched,
        Stopped
    }

    /**
     * Window, dialog and foreground timestamps. One object for the whole process.
     */
    public final JalvibexState appState = new JalvibexState();

    // Filled by the launch sequence (JalvibexInternal). appToken is the launch key: the kill list
    // is checked against it. launched makes getSession non-null; paused and shuttingDown make it
    // inactive.
    volatile Application application;
    volatile Context displayContext;
    volatile JalvibexConfig config;
    volatile VideoConfig videoConfig;
    volatile HashMap<String, Object> launchOptions;
    volatile JalvibexPreferences preferences;
    volatile ResourceStore resourceStore;
    volatile ActivityTracker activityTracker;
    volatile CrashHandler crashHandler;
    volatile SystemInfoPoller systemInfoPoller;
    volatile ReportNotifier notifier;
    volatile FeedbackModel feedbackModel;
    /**
     * Starts as defaults rather than null, so appearance can be read and changed before launch.
     */
    volatile JalvibexAppearance appearance = new JalvibexAppearance();
    volatile CompositeVideoInfo videoInfo;
    volatile Bitmap screenshot;
    volatile String appToken;
    volatile boolean launched;
    volatile boolean paused;
    volatile boolean shuttingDown;
    volatile InitializationState initializationState = InitializationState.NotLaunched;

    /**
     * Each Lazy builds its component on the first get. The secure view manager's factory reads
     * appState only when first called, after the core is fully built.
     */
    private final Lazy<EventStorage> eventStorage = new Lazy<>(EventStorage::new);
    private final Lazy<DeviceInfoProvider> deviceInfoProvider = new Lazy<>(DeviceInfoProvider::new);
    private final Lazy<SecureViewManager> secureViewManager = new Lazy<>(() -> new SecureViewManager(appState));
    private final Lazy<WebViewInjector> webViewInjector = new Lazy<>(WebViewInjector::new);
    private volatile EnvironmentListener environmentListener;
    private volatile JalvibexEnvironmentTestSettings testSettings = new JalvibexEnvironmentTestSettings();
    // Unknown until the recording knows why a report has no video.
    private volatile NoVideoReason noVideoReason = NoVideoReason.Unknown;
    private volatile String platform;

    /**
     * Normal until the first check, so a call before launch reports Normal.
     */
    private volatile DiskMemoryLevel diskMemoryLevel = DiskMemoryLevel.Normal;
    private volatile long diskMemoryCheckTimestamp;
    /**
     * Starts null, so the first call with a config always reads the disk, whatever the timestamp.
     */
    private volatile JalvibexConfig diskMemoryConfig;
    /**
     * Guards only the recompute in updateDiskMemoryLevel; readers of diskMemoryLevel take no lock.
     */
    private final Object diskMemoryLock = new Object();

    /**
     * One thread: the file writers rely on the order of the tasks they submit.
     */
    private final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("jalvibex-scheduler"));

    /**
     * Bundle forming is long, so it runs apart from the scheduled executor.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("jalvibex-tasks"));

    /**
     * Handed out through getFrameLock; this class never takes the lock itself.
     */
    private final Lock frameLock = new ReentrantLock();

    /**
     * Always exists; getSession hides it until launched is set.
     */
    private final Session session = new Session();

    private final InputState inputState = new InputState();

    private final Options options = new Options();

    /**
     * Private, so only getInstance creates the core.
     */
    private JalvibexCore() {
    }

    public static JalvibexCore getInstance() {
        // The unlocked read serves every call after the first. The re-read under the class lock
        // stops two racing first calls from each creating a core.
        JalvibexCore result = instance;
        if (result == null) {
            synchronized (JalvibexCore.class) {
                result = instance;
                if (result == null) {
                    result = new JalvibexCore();
                    instance = result;
                }
            }
        }
        return result;
    }

    // region Context

    public Application getApplication() {
        return application;
    }

    /**
     * The same object as getApplication.
     */
    public Context getContext() {
        return application;
    }

    /**
     * A context bound to the default display, for window services and inflation on API 30+.
     */
    public Context getDisplayContext() {
        // On API 30+ a context is built once from the default display and cached. On older
        // versions, or before launch, the stored field is returned as is, and it may be null.
        Context context = displayContext;
        if (context == null && application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DisplayManager displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            context = application.createDisplayContext(display);
            displayContext = context;
        }
        return context;
    }

    // endregion

    // region Configuration and options

    public JalvibexConfig getConfig() {
        return config;
    }

    /**
     * Null before launch.
     */
    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The launch options merged over the defaults; null before launch.
     */
    public HashMap<String, Object> getLaunchOptions() {
        return launchOptions;
    }

    /**
     * The value stored under key in the merged launch options, or def when it is missing or of
     * another type than def.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOption(String key, T def) {
        // The map is read into a local once, so a relaunch that swaps it in the middle of the call
        // cannot mix two maps.
        HashMap<String, Object> map = launchOptions;
        if (map == null) {
            return def;
        }

        Object value = map.get(key);
        if (value == null) {
            return def;
        }

        // The check uses def's runtime class: with def Boolean.FALSE and a stored String "true",
        // def is returned. A null def skips the check, so the unchecked cast can return a value of
        // any type, and the mismatch then surfaces at the caller.
        if (def != null && !def.getClass().isInstance(value)) {
            return def;
        }

        return (T) value;
    }

    public String getStringOption(String key, String def) {
        return getOption(key, def);
    }

    public int getMaxNetworkBodySize() {
        JalvibexConfig c = config;
        // Before launch, bodies are limited by the HttpUtils default buffer size.
        return c != null ? c.getMaxNetworkBodySize() : HttpUtils.MAX_BUFFER_SIZE;
    }

    public JalvibexAppearance getAppearance() {
        return appearance;
    }

    /**
     * Never null, so preferences can be written before launch.
     */
    public JalvibexEnvironmentTestSettings getTestSettings() {
        return testSettings;
    }

    public void setTestSettings(JalvibexEnvironmentTestSettings settings) {
        // null resets the settings to fresh defaults, which keeps getTestSettings non-null.
        testSettings = settings != null ? settings : new JalvibexEnvironmentTestSettings();
    }

    public void setEnvironmentListener(EnvironmentListener listener) {
        environmentListener = listener;
    }

    /**
     * True when the "ServiceMode" launch option is on: system info is polled once a second and the
     * first activity start counts as the app becoming active.
     */
    public boolean isServiceMode() {
        // def is non-null, so getOption never returns null here and the unboxing cannot throw; a
        // stored non-Boolean reads as false.
        return getOption(Jalvibex.Option.ServiceMode, Boolean.FALSE);
    }

    // endregion

    // region Platform

    public String getPlatform() {
        return platform;
    }

    public boolean hasPlatform(String name) {
        // Case-insensitive; false while no platform is set, since equalsIgnoreCase(null) is false.
        return name != null && name.equalsIgnoreCase(platform);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    // endregion

    // region Components

    public JalvibexPreferences getPreferences() {
        return preferences;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    /**
     * Created on first use, because internal logs may arrive from anywhere, also before launch.
     */
    public EventStorage getEventStorage() {
        return eventStorage.get();
    }

    /**
     * The video info of the current recording, null before launch.
     */
    public CompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * Set by the recording when a report ends a generation: each generation has its own.
     */
    public void setVideoInfo(CompositeVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public ScheduledThreadPoolExecutor getScheduledExecutor() {
        return scheduledExecutor;
    }

    public Executor getTaskExecutor() {
        return taskExecutor;
    }

    public Lock getFrameLock() {
        return frameLock;
    }

    /**
     * Null until launch.
     */
    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider.get();
    }

    public void setDeviceInfoProvider(DeviceInfoProvider provider) {
        deviceInfoProvider.set(provider);
    }

    public NetworkStatus getNetworkStatus() {
        // Before launch, getContext is null and that null is what the provider receives.
        return getDeviceInfoProvider().getNetworkStatus(getContext());
    }

    /**
     * Created on first use, so views secured before launch are kept.
     */
    public SecureViewManager getSecureViewManager() {
        return secureViewManager.get();
    }

    public WebViewInjector getWebViewInjector() {
        return webViewInjector.get();
    }

    public CrashHandler getCrashHandler() {
        return crashHandler;
    }

    /**
     * Null until launch.
     */
    public SystemInfoPoller getSystemInfoPoller() {
        return systemInfoPoller;
    }

    public ReportNotifier getNotifier() {
        return notifier;
    }

    public FeedbackModel getFeedbackModel() {
        return feedbackModel;
    }

    // endregion

    // region State

    /**
     * Null before launch.
     */
    public Session getSession() {
        return launched ? session : null;
    }

    /**
     * The rule every NetworkTracker.post* method follows: nothing is reported without an active
     * session.
     */
    public boolean isSessionActive() {
        return session.isActive();
    }

    public InputState getInputState() {
        return inputState;
    }

    /**
     * Touches are not recorded while one of the SDK's own screens is started.
     */
    public boolean isTouchIgnored() {
        ActivityTracker tracker = activityTracker;
        // Before launch there is no tracker, so touches count as recorded.
        return tracker != null && tracker.isOwnScreenStarted();
    }

    public boolean isPaused() {
        return paused;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isNativeLibraryLoaded() {
        return NativeLibLoader.ndkLoaded;
    }

    public InitializationState getInitializationState() {
        return initializationState;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * True when the server asked to kill the SDK for the app token in use.
     */
    public boolean isSdkDisabled() {
        // Both values are read into locals once, so the check works on one consistent pair.
        // Without preferences or a token, as before launch, the SDK counts as enabled.
        JalvibexPreferences prefs = preferences;
        String token = appToken;
        if (prefs == null || token == null) {
            return false;
        }

        List<String> killList = prefs.getKillSdkList();
        return killList != null && killList.contains(token);
    }

    /**
     * Marks the app token as killed, so later launches stay disabled, and stops the SDK.
     */
    public void killSdk() {
        JalvibexPreferences prefs = preferences;
        String token = appToken;
        if (prefs != null && token != null) {
            List<String> killList = prefs.getKillSdkList();
            // The update goes to a new list that is stored back, and a token already listed causes
            // no write.
            ArrayList<String> updated = killList != null ? new ArrayList<String>(killList) : new ArrayList<String>();
            if (!updated.contains(token)) {
                updated.add(token);
                prefs.setKillSdkList(updated);
            }
        }

        // Logging and stopping happen even when nothing could be stored; in that case this run
        // ends, but later launches are not disabled.
        AppLogger.logInternal(TAG, "SDK killed for the app token " + token, true);
        JalvibexInternal.stop();
    }

    public boolean isSdkUpdateRequired() {
        JalvibexPreferences prefs = preferences;
        // Any other stored code, or no preferences yet, means no update is required.
        return prefs != null && prefs.getSpecialSessionErrorCode() == UNSUPPORTED_SDK_ERROR_CODE;
    }

    public String getSdkVersion() {
        Context context = application;
        // null before launch, since the version string comes from the application's resources.
        return context != null ? context.getString(R.string.jalvibex_version) : null;
    }

    /**
     * A new id for each crash.
     */
    public String getUuid() {
        // Nothing is stored, so every call returns a fresh random id.
        return UUID.randomUUID().toString();
    }

    /**
     * The report screenshot. After a restart, the one the resource store kept.
     */
    public Bitmap getScreenshot() {
        Bitmap bitmap = screenshot;
        ResourceStore store = resourceStore;
        if (bitmap == null && store != null) {
            // The fallback is read on every call, not cached in screenshot.
            bitmap = store.getInitialScreenshot();
        }
        return bitmap;
    }

    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    public void setNoVideoReason(NoVideoReason reason) {
        noVideoReason = reason;
    }

    /**
     * The reporter email kept in the preferences; null before launch.
     */
    public String getUserEmail() {
        JalvibexPreferences prefs = preferences;
        return prefs != null ? prefs.getReporterEmail() : null;
    }

    public void setUserEmail(String email) {
        JalvibexPreferences prefs = preferences;
        if (prefs != null) {
            // Before launch the email is dropped, not kept for later.
            prefs.setReporterEmail(email);
        }
    }

    // endregion

    // region Disk memory level

    /**
     * Free disk space against the "MaxDataSize" limit, read again at most every 5 seconds, and at
     * once after a launch brought another config. A change is posted as the "disk_memory_level"
     * system trace.
     */
    public DiskMemoryLevel getDiskMemoryLevel() {
        long now = System.currentTimeMillis();
        JalvibexConfig c = config;
        // Cheap unlocked pre-check, so the lock is entered only when a read is due. Example: 3000
        // ms after the last check, under the same config, the cached level is returned; at 5000
        // ms, or with a new config, the disk is read.
        if (c != null && application != null && (c != diskMemoryConfig || now - diskMemoryCheckTimestamp >= DISK_CHECK_INTERVAL_MS)) {
            updateDiskMemoryLevel(c, now);
        }
        return diskMemoryLevel;
    }

    private void updateDiskMemoryLevel(JalvibexConfig c, long now) {
        DiskMemoryLevel oldLevel;
        DiskMemoryLevel newLevel;
        synchronized (diskMemoryLock) {
            // Rechecked under the lock, so of several threads that passed the pre-check together
            // only the first reads the disk.
            if (c == diskMemoryConfig && now - diskMemoryCheckTimestamp < DISK_CHECK_INTERVAL_MS) {
                return;
            }
            diskMemoryCheckTimestamp = now;
            diskMemoryConfig = c;

            // The 1024L factors keep the product in long arithmetic. Example: 100 MB gives
            // 104857600 bytes; less free space is Critical, less than 209715200 is Low, and
            // anything else is Normal.
            long maxDataSize = c.getMaxDataSizeMb() * 1024L * 1024L;
            long free = getDeviceInfoProvider().getDiskFree();

            // Below MaxDataSize nothing more is stored; below twice that the video is dropped.
            if (free < maxDataSize) {
                newLevel = DiskMemoryLevel.Critical;
            } else if (free < 2 * maxDataSize) {
                newLevel = DiskMemoryLevel.Low;
            } else {
                newLevel = DiskMemoryLevel.Normal;
            }

            oldLevel = diskMemoryLevel;
            diskMemoryLevel = newLevel;
        }

        // Logging and the trace happen outside the lock, use the levels captured inside it, and
        // happen only on a change, so an unchanged level posts nothing.
        if (oldLevel != newLevel) {
            AppLogger.logInfo(TAG, "Disk memory level changed to " + newLevel);
            getEventStorage().addSystemTrace("disk_memory_level", new TraceEvent(now).withValue(newLevel.toString()));
        }
    }

    // endregion

    // region Environment

    /**
     * A snapshot of the device, the OS, the SDK and the host app.
     */
    @SuppressLint("HardwareIds")
    public com.jalvibex.library.serverapi.data.Environment getEnvironment(Context context) {
        com.jalvibex.library.serverapi.data.Environment environment = new com.jalvibex.library.serverapi.data.Environment();
        JalvibexPreferences prefs = preferences;
        JalvibexConfig c = config;
        // Device name, network info and carrier are added only when the config allows it; before
        // launch c is null and they are left out.
        boolean captureNames = c != null && c.getCaptureDeviceAndNetworkNames();
        String locale = Locale.getDefault().toString();

        com.jalvibex.library.serverapi.data.Environment.Platform platformInfo = new com.jalvibex.library.serverapi.data.Environment.Platform();
        platformInfo.type = "Android";
        platformInfo.version = Build.VERSION.RELEASE;
        platformInfo.locale = locale;
        platformInfo.supported_abis = Arrays.asList(Build.SUPPORTED_ABIS);

        com.jalvibex.library.serverapi.data.Environment.Memory memory = new com.jalvibex.library.serverapi.data.Environment.Memory();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the service is unavailable, the system memory fields stay unset and the rest is still
        // filled.
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            memory.system_total = toMegabytes(memoryInfo.totalMem);
            memory.system_free = toMegabytes(memoryInfo.availMem);
        }
        // The heap limit of this runtime, not its current use.
        memory.app_total = toMegabytes(Runtime.getRuntime().maxMemory());
        platformInfo.mem = memory;

        // statFs returns null for a path it cannot read, and then the disk fields stay unset.
        StatFs data = statFs(Environment.getDataDirectory().getPath());
        if (data != null) {
            platformInfo.disk_total = toMegabytes(data.getTotalBytes());
            platformInfo.disk_free = toMegabytes(data.getAvailableBytes());
        }
        // External storage is measured only while mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            StatFs sdCard = statFs(Environment.getExternalStorageDirectory().getPath());
            if (sdCard != null) {
                platformInfo.sd_card_total = toMegabytes(sdCard.getTotalBytes());
                platformInfo.sd_card_free = toMegabytes(sdCard.getAvailableBytes());
            }
        }
        environment.platform = platformInfo;

        com.jalvibex.library.serverapi.data.Environment.Hardware hardware = new com.jalvibex.library.serverapi.data.Environment.Hardware();
        if (prefs != null) {
            hardware.device_id = prefs.getDeviceId();
            hardware.device_id2 = prefs.getAdvertisingId();
            hardware.device_id3 = prefs.getVolatileId();
        }
        hardware.android_id = DeviceInfoProvider.getAndroidId(context);
        hardware.manufacturer = Build.MANUFACTURER;
        hardware.model = Build.MODEL;
        float battery = getDeviceInfoProvider().getBatteryLevel(context);
        // A negative level means unknown, and the field then keeps its default.
        if (battery >= 0) {
            hardware.battery = battery;
        }
        hardware.charging = getDeviceInfoProvider().getChargingState(context).isCharging();
        if (captureNames) {
            hardware.name = Settings.Global.getString(context.getContentResolver(), "device_name");
            hardware.network = NetworkTracker.getNetworkInfo();
            List<CellularNetworkInfo> carriers = NetworkTracker.getCarrierInfos();
            if (carriers != null && !carriers.isEmpty()) {
                // Only the first carrier is reported, which is the one tracked earliest.
                hardware.carrier = carriers.get(0);
            }
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DeviceInfoProvider.Resolution resolution = getDeviceInfoProvider().getResolution(context);
        com.jalvibex.library.serverapi.data.Environment.Screen screen = new com.jalvibex.library.serverapi.data.Environment.Screen();
        screen.width = resolution.width;
        screen.height = resolution.height;
        screen.scale = metrics.density;
        screen.xdpi = metrics.xdpi;
        screen.ydpi = metrics.ydpi;
        screen.density = metrics.density;
        screen.density_dpi = metrics.densityDpi;
        screen.density_dpi_name = densityName(metrics.densityDpi);
        screen.scaled_density = metrics.scaledDensity;
        hardware.screen = screen;
        environment.hardware = hardware;

        com.jalvibex.library.serverapi.data.Environment.Sdk sdk = new com.jalvibex.library.serverapi.data.Environment.Sdk();
        sdk.version = context.getString(R.string.jalvibex_version);
        // The merged map itself is attached, not a copy; it is null before launch.
        sdk.options = launchOptions;
        environment.sdk = sdk;

        com.jalvibex.library.serverapi.data.Environment.App app = new com.jalvibex.library.serverapi.data.Environment.App();
        app.package_id = context.getPackageName();
        app.locale = locale;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        com.jalvibex.library.serverapi.data.Environment.AndroidSdk androidSdk = new com.jalvibex.library.serverapi.data.Environment.AndroidSdk();
        androidSdk.target_sdk_version = applicationInfo.targetSdkVersion;
        // ApplicationInfo.minSdkVersion exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            androidSdk.min_sdk_version = applicationInfo.minSdkVersion;
        }
        app.androidSdk = androidSdk;
        app.debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        app.debugger_attached = Debug.isDebuggerConnected();
        app.debug = BuildConfigHelper.getDebug(context);
        app.build_type = BuildConfigHelper.getBuildType(context);
        app.build_flavor = BuildConfigHelper.getFlavor(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.instant = context.getPackageManager().isInstantApp();
        }
        // Any failure in this block leaves version, build and installer unset, while the rest of
        // the environment is still returned.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            app.version = packageInfo.versionName;
            // API 28+ uses getLongVersionCode, which also carries the major part; older versions
            // read the int versionCode.
            app.build = String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            app.installer = packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to read the package info", e);
        }
        environment.app = app;

        return environment;
    }

    private static StatFs statFs(String path) {
        try {
            return new StatFs(path);
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot stat; null tells the
            // caller to skip those fields.
            return null;
        }
    }

    private static int toMegabytes(long bytes) {
        // Integer division rounds down: 1572864 bytes (1.5 MB) gives 1.
        return (int) (bytes / (1024L * 1024L));
    }

    private static String densityName(int densityDpi) {
        // Each bucket includes its upper bound: 160 dpi is mdpi and 161 is hdpi; anything above
        // the xxhigh value is xxxhdpi.
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    // endregion

    // region Holders

    /**
     * The running SDK. Network events and similar are recorded only while it is active.
     */
    public class Session {
        public boolean isActive() {
            // Evaluated on every call from the live fields; the kill list check reads the
            // preferences each time.
            return launched && !paused && !shuttingDown && !isSdkDisabled();
        }
    }

    /**
     * Whether a finger is down, fed by the touch overlay.
     */
    public static class InputState implements TouchOverlay.TouchCountListener {
        /**
         * volatile, so a change written by one thread is seen by readers on others.
         */
        private volatile boolean touching;

        @Override
        public void onTouchStateChanged(boolean isTouching) {
            touching = isTouching;
        }

        public boolean isActive() {
            return touching;
        }
    }

    /**
     * The options the capture code reads, from the config and video config. Before launch,
     * nothing is captured.
     */
    public class Options {
        /**
         * The user may turn video off in the consent screen.
         */
        public boolean canUserDisableVideo() {
            // Each option reads the config into a local once; before launch every flag here is
            // false.
            JalvibexConfig c = config;
            return c != null && c.getRememberUserDecisionForScreenCapture();
        }

        public boolean isNetworkCaptureEnabled() {
            JalvibexConfig c = config;
            return c != null && c.getMonitorNetwork();
        }

        /**
         * "RecordHttpBodyWithoutType": bodies are recorded whatever their content type.
         */
        public boolean isAnyContentTypeAllowed() {
            JalvibexConfig c = config;
            return c != null && c.getRecordHttpBodyWithoutType();
        }

        /**
         * "MaxRecordingTime": the length of video a report keeps.
         */
        public int getMaxRecordingLengthSeconds() {
            // Before launch the length is 0, and the extension and mode below are null.
            VideoConfig v = videoConfig;
            return v != null ? v.getMaxFinalVideoDurationSec() : 0;
        }

        public String getVideoExtension() {
            VideoConfig v = videoConfig;
            return v != null ? v.getFileExtension() : null;
        }

        public InternalVideoMode getVideoMode() {
            VideoConfig v = videoConfig;
            return v != null ? v.getVideoMode() : null;
        }

        /**
         * "ScreenshotEnabled": a report takes the last recorded frame. Unset, on unless the video
         * mode is None.
         */
        public boolean isScreenshotEnabled() {
            // Before launch this is false, whatever the video settings.
            JalvibexConfig c = config;
            return c != null && c.resolveScreenshotEnabled(getVideoMode() != null);
        }
    }

    /**
     * A component made on first use and then kept; set replaces it.
     */
    private static final class Lazy<T> {
        private interface Factory<T> {
            T create();
        }

        private final Factory<T> factory;
        private volatile T value;

        Lazy(Factory<T> factory) {
            this.factory = factory;
        }

        /**
         * Double-checked like getInstance, so concurrent first calls create one component.
         */
        T get() {
            T result = value;
            if (result == null) {
                synchronized (this) {
                    result = value;
                    if (result == null) {
                        result = factory.create();
                        value = result;
                    }
                }
            }
            return result;
        }

        /**
         * set takes no lock; a later get returns the new value, and set(null) makes the next get
         * build a fresh one.
         */
        void set(T value) {
            this.value = value;
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String name;

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // All threads of one factory share its name; each executor here runs a single thread.
            Thread thread = new Thread(runnable, name);
            // Daemon threads never keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        }
    }

    // endregion
}
