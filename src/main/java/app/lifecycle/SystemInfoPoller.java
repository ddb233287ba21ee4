/*
 * Samples device state on a timer (orientation, network and carrier, storage, charging, bluetooth,
 * RAM, CPU, density, multi-window mode) and records each reading as a named trace. start schedules
 * pollSystemInfo on a one-thread executor, which writes readings straight to the core's event
 * storage. flush runs one more pass in onboarding mode that collects readings into the events map
 * and returns it. Orientation reaches handleOrientation on the executor from each poll and from
 * onScreenChanged. A native crash seen at the start of a poll stops the library once, and every
 * later poll then returns at once.
 */
package app.lifecycle;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.data.DisplayOrientation;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nativeloader.NativeCrashHandler;
import app.webview.NetworkTracker;
import app.support.AppLogger;
import app.support.CollectionUtils;
import app.support.CpuUsageCalculator;
import app.support.DeviceEnvironment;

public class SystemInfoPoller implements SystemInfoSource {
    private static final String TAG = "h";

    private Context context;
    /**
     * One thread, so scheduled polls and onScreenChanged tasks run one after another, never
     * concurrently with each other.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Non-null while polling is scheduled; start uses it to ignore repeated calls.
     */
    private ScheduledFuture pollFuture;

    /**
     * Counts every scheduled tick and gates the once-per-10 work; slowTickCount counts the passes
     * that get past that gate and drives the storage and carrier intervals.
     */
    private int tickCount;
    private int slowTickCount;

    /**
     * Onboarding-mode readings by trace name; a later reading with the same key replaces the
     * earlier one. This class never clears the map, and flush returns it directly.
     */
    private final HashMap<String, TraceEvent> events = new HashMap<>();

    private final CpuUsageCalculator sampler = new CpuUsageCalculator();
    /**
     * Holds CPU samples across passes; usage is computed only once it reports complete.
     */
    private final CpuUsageCalculator.CpuSample accumulator = new CpuUsageCalculator.CpuSample();
    /**
     * Guards sampler and accumulator, which are reached from the executor and from the thread that
     * calls flush.
     */
    private final Object lock = new Object();
    private final int pid = android.os.Process.myPid();
    /**
     * Null means no known previous orientation, so the next change records a trace but no
     * transition event.
     */
    private volatile DeviceOrientation lastOrientation;
    private NetworkStatus lastNetworkStatus;
    /**
     * Once true, checkNdkCrash keeps returning true and no further readings are taken.
     */
    private boolean ndkCrashHandled;

    public SystemInfoPoller(Context context) {
        this.context = context;
    }

    /**
     * Records an orientation trace only when the reading is consistent with the rotation and
     * differs from the last one. Example: a device that is naturally portrait reporting 1080x1920
     * at rotation 90 matches its natural orientation at an odd quarter turn, so the reading is
     * dropped.
     */
    private void handleOrientation(int width, int height, int rotation) {
        final JalvibexCore jalvibexCore = JalvibexCore.getInstance();

        final DeviceInfoProvider dip = jalvibexCore.getDeviceInfoProvider();

        final Application app = jalvibexCore.getApplication();
        final DisplayOrientation naturalOrientation = DisplayOrientation.get(
                dip.getNaturalOrientation(app)
        );

        final DisplayOrientation providedOrientation
                = DisplayOrientation.get(width, height);

        // Drops readings whose dimensions disagree with the rotation. At 0 or 180 degrees the
        // width/height orientation must match the natural one, and at 90 or 270 it must differ.
        if (naturalOrientation != providedOrientation && rotation % 180 == 0) {
            return;
        } else if (naturalOrientation == providedOrientation && rotation % 180 != 0) {
            return;
        }

        DeviceOrientation newOrientation = DeviceOrientation.fromRotation(width, height, rotation);
        if (lastOrientation == newOrientation) {
            return;
        }

        TraceEvent e = new TraceEvent().withValue(newOrientation.getValue());
        jalvibexCore.getEventStorage().addSystemTrace("orientation", e);

        // The transition event needs the previous value, so it is read before being replaced.
        DeviceOrientation old = lastOrientation;
        lastOrientation = newOrientation;

        if (old == null) {
            return;
        }

        // Shares the trace's timestamp so the two records line up.
        GeneralEvent orientationEvent = LifecycleEvent.UIApplicationStatusBarOrientationUserInfoKey.createOrientationEvent(old, newOrientation, e.timestamp);
        jalvibexCore.getEventStorage().addGeneralEvent(orientationEvent, false);
    }

    /**
     * Puts the current orientation into the given map, reading rotation and resolution from the
     * provider without the consistency check in handleOrientation. Clearing lastOrientation makes
     * the next handleOrientation store a trace but no transition event, even if nothing turned.
     */
    private void addOrientationEvent(HashMap<String, TraceEvent> events) {
        final JalvibexCore core = JalvibexCore.getInstance();
        final int rotation = core.getDeviceInfoProvider().getDisplayRotation(core.getApplication());

        DeviceInfoProvider.Resolution res = core.getDeviceInfoProvider().getResolution(
                JalvibexCore.getInstance().getApplication());

        DeviceOrientation deviceOrientation = DeviceOrientation.fromRotation(
                res.width,
                res.height, rotation);
        events.put("orientation", new TraceEvent().withValue(deviceOrientation.getValue()));
        lastOrientation = null;
    }

    /**
     * Acts only when NDK crash reporting is enabled, the native library is loaded and the native
     * handler reports a crash. It stops the library, then tells the native handler the Java side
     * is done.
     */
    private boolean checkNdkCrash() {
        final JalvibexCore core = JalvibexCore.getInstance();

        if (!ndkCrashHandled && core.getConfig().getNdkCrashReport()
                && core.isNativeLibraryLoaded() &&
                NativeCrashHandler.hasNativeCrashed()) {

            AppLogger.logWarning(TAG, "Ndk crash detected");

            // Saved so the thread's own priority can be put back after the stop.
            final int previousThreadPriority = Thread.currentThread().getPriority();

            // Run at the group's maximum priority while stopping
            Thread.currentThread().setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());

            JalvibexInternalAdapter.stop(true);

            NativeCrashHandler.notifyJavaCodeFinished();

            // Restore our priority
            Thread.currentThread().setPriority(previousThreadPriority);
            ndkCrashHandled = true;
        }

        return ndkCrashHandled;
    }

    /**
     * Onboarding mode skips orientation and tick gating, always polls network and carrier info,
     * adds battery level, and sends readings to the events map. Exceptions and OutOfMemoryError
     * are logged rather than thrown, because a task that throws would end the fixed-rate schedule.
     */
    private void pollSystemInfo(boolean onlyOnboarding) {
        try {
            if (checkNdkCrash()) return;

            final long timestamp = System.currentTimeMillis();

            final DisplayMetrics dm = context.getResources().getDisplayMetrics();

            final DeviceInfoProvider dip = JalvibexCore.getInstance().getDeviceInfoProvider();
            final Application app = JalvibexCore.getInstance().getApplication();

            if (!onlyOnboarding) {
                // With the 100 ms interval, the rest runs on every 10th tick, about once a second;
                // in service mode, every 1000 ms tick proceeds.
                tickCount = nextCounter(tickCount);

                /**  Handle Android-specific device orientation
                 *   (like landscape-left & landscape-right)
                 */
                final int rotation = dip.getDisplayRotation(app);
                // Runs on every tick, before the gate, so rotation is picked up within one
                // interval.
                handleOrientation(dm.widthPixels, dm.heightPixels, rotation);

                // Do not proceed further if that's not time yet:
                if (tickCount % 10 != 0 && !JalvibexCore.getInstance().isServiceMode()) {
                    return;
                }
            }

            // Onboarding passes advance this too, so a flush moves the storage and carrier
            // schedule forward by one.
            slowTickCount = nextCounter(slowTickCount);

            final boolean isFastPolling = JalvibexCore.getInstance().isServiceMode();
            // At about one slow tick per second, the storage stats are refreshed roughly every 60 s
            // in service mode and every 20 s otherwise.
            if (isFastPolling && slowTickCount % 60 == 0) {
                dip.refreshStorageStats();
            } else if (!isFastPolling && slowTickCount % 20 == 0) {
                dip.refreshStorageStats();
            }

            final NetworkStatus status = dip.getNetworkStatus(context);

            // Carrier data is read when slowTickCount is a multiple of 30 (about every 30 s) or
            // during onboarding. Otherwise only the network type is read, and only when the status
            // differs from the previous pass.
            if (slowTickCount % 30 == 0 || onlyOnboarding) {
                // Time to poll carrier/cellular info:
                pollNetworkInfo(dip, onlyOnboarding, true);
            } else if (status != lastNetworkStatus) {
                pollNetworkInfo(dip, onlyOnboarding, false);
            }

            // Also updated on onboarding passes, so a flush resets change detection for the next
            // scheduled pass.
            lastNetworkStatus = status;

            // SD card size, charging and bluetooth are all skipped when the SD card is
            // unavailable.
            if (!DeviceEnvironment.isSdCardUnavailable(app)) {
                TraceEvent sdCardFree = new TraceEvent(timestamp);
                sdCardFree.value = dip.getSdCardFree();
                recordEvent("sd_card_free", sdCardFree, onlyOnboarding);

                TraceEvent sdCardTotal = new TraceEvent(timestamp);
                sdCardTotal.value = dip.getSdCardTotal();
                recordEvent("sd_card_total", sdCardTotal, onlyOnboarding);

                DeviceInfoProvider.ChargingState chargingState = dip.getChargingState(context);

                TraceEvent chargingPresent = new TraceEvent(timestamp);
                chargingPresent.value = chargingState.isCharging();
                recordEvent("charging", chargingPresent, onlyOnboarding);

                DeviceInfoProvider.BluetoothState bluetooth = dip.getBluetoothState(context);
                if (bluetooth != null) {
                    TraceEvent bluetoothTrace = new TraceEvent(timestamp);
                    bluetoothTrace.value = bluetooth.toString();
                    recordEvent("bluetooth", bluetoothTrace, onlyOnboarding);
                }
            }

            TraceEvent diskMemFree = new TraceEvent(timestamp);
            diskMemFree.value = dip.getDiskFree();
            recordEvent("disk_mem_free", diskMemFree, onlyOnboarding);

            // Free RAM is recorded only when total RAM reads non-zero.
            if (dip.getTotalRam(context) != 0) {
                TraceEvent ramFree = new TraceEvent(timestamp);
                ramFree.value = dip.getFreeRam(context);
                recordEvent("ram_mem_system_free", ramFree, onlyOnboarding);
            }

            TraceEvent scaleDensity = new TraceEvent(timestamp);
            scaleDensity.value = dm.scaledDensity;
            recordEvent("scaled_density", scaleDensity, onlyOnboarding);

            CpuUsageCalculator.CpuUsageResult result = null;

            // use lock only while accessing mutable objects
            synchronized (lock) {
                // Reading and computing stay under the lock; recording happens outside it on the
                // local result.
                accumulator.update(
                    sampler.readSystemStatLine(),
                    sampler.readProcessStat(pid)
                );

                // Until the accumulator is complete, for example on the first pass, no CPU traces
                // are recorded.
                if (accumulator.isComplete()) {
                    result = new CpuUsageCalculator.CpuUsageResult();
                    sampler.computeUsage(accumulator, result);
                }
            }

            if (result != null) {
                // A negative percentage is not recorded.
                if (result.systemCpuPercent >= 0.0f) {
                    TraceEvent systemCpu = new TraceEvent(timestamp);
                    systemCpu.value = result.systemCpuPercent;
                    recordEvent("cpu", systemCpu, onlyOnboarding);
                }

                if (result.processCpuPercent >= 0.0f) {
                    TraceEvent appCpu = new TraceEvent(timestamp);
                    appCpu.value = result.processCpuPercent;
                    recordEvent("app_cpu", appCpu, onlyOnboarding);
                }
            }

            // Multi-window state is only read on API 24 (N) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TraceEvent multiWindowMode = new TraceEvent(timestamp);
                multiWindowMode.value = JalvibexCore.getInstance().getActivityTracker().getMultiWindowMode().toString();
                recordEvent("multi_window_mode", multiWindowMode, onlyOnboarding);
            }

            // Battery level is taken only on onboarding passes.
            if (onlyOnboarding) {
                TraceEvent batteryLevel = new TraceEvent(timestamp);
                batteryLevel.value = dip.getBatteryLevel(app);
                recordEvent("battery", batteryLevel, onlyOnboarding);
            }

        } catch (Exception | OutOfMemoryError ex) {
            AppLogger.logError(TAG, "pollSystemInfo() failed", ex);
        }
    }

    /**
     * Always records the network type, with its type name as valueForListener. The carrier reading
     * is added only when withCarrier is true.
     */
    private void pollNetworkInfo(DeviceInfoProvider dip, boolean onlyOnboarding, boolean withCarrier) {
        final long timestamp = System.currentTimeMillis();

        TraceEvent networkType = new TraceEvent(timestamp);

        final boolean skipNameTracking =
                !JalvibexCore.getInstance().getConfig().getCaptureDeviceAndNetworkNames();

        GeneralNetworkInfo general = dip.getNetworkInfo(context);
        if (!skipNameTracking) {
            NetworkTracker.trackNetwork(general);
        }

        networkType.value = general;
        networkType.valueForListener = general.Type.toString();
        recordEvent("network", networkType, onlyOnboarding);

        if (!withCarrier) {
            return;
        }

        TraceEvent carrierInfo = new TraceEvent(timestamp);
        List<CellularNetworkInfo> cellularNetworkInfos = CollectionUtils.nullIfEmpty(
                dip.getCellularInfo(context)
        );

        // Tracking is skipped when device and network names are not captured, but the readings
        // are still recorded.
        if (!skipNameTracking && cellularNetworkInfos != null) {
            for (CellularNetworkInfo info : cellularNetworkInfos) {
                NetworkTracker.trackCellular(info);
            }
        }

        // One entry is stored on its own and several as the list, so two SIMs give a list of two.
        // An empty or null list becomes a Mobile placeholder marked "no_sim".
        carrierInfo.value = (cellularNetworkInfos != null && cellularNetworkInfos.size() == 1)
                ? cellularNetworkInfos.get(0) : cellularNetworkInfos;

        if (carrierInfo.value == null) {
            carrierInfo.value = new CellularNetworkInfo(NetworkStatus.Mobile, "no_sim");
        }

        recordEvent("carrier", carrierInfo, onlyOnboarding);
    }

    /**
     * Onboarding readings wait in the events map for flush; others go to event storage at once.
     */
    private void recordEvent(String key, TraceEvent value, boolean onlyOnboarding) {
        if (onlyOnboarding) {
            events.put(key, value);
        } else {
            JalvibexCore.getInstance().getEventStorage().addSystemTrace(
                    key,
                    value
            );
        }
    }

    /**
     * Wraps at Integer.MAX_VALUE to 0 instead of overflowing to a negative value; 0 passes every
     * modulo check, so the wrap also triggers the gated work.
     */
    private static int nextCounter(int counter) {
        return (counter == Integer.MAX_VALUE) ? 0 : counter + 1;
    }

    @Override
    public void start() {
        // Repeated calls leave the existing schedule in place.
        if (pollFuture != null) {
            return;
        }

        // The interval is fixed here, so a later change of the service mode alters only the
        // per-tick gating, not the rate.
        final long interval = (JalvibexCore.getInstance().isServiceMode()) ? 1000L : 100L;

        // The first poll runs at once (delay 0).
        pollFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pollSystemInfo(false);
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // Local copy so the null check and cancel act on the same future.
        final ScheduledFuture f = pollFuture;
        if (f == null) {
            return;
        }

        // false lets a poll already running finish.
        f.cancel(false);
        pollFuture = null;
    }

    @Override
    public HashMap<String, TraceEvent> flush() {
        // One more time, record disposable events:
        pollSystemInfo(true);
        addOrientationEvent(events);

        return events;
    }

    public void onScreenChanged(final int width, final int height) {
        // Rotation is read on the caller's thread at call time, while handling is queued on the
        // executor so it runs in turn with the polls.
        final int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getDisplayRotation(JalvibexCore.getInstance().getApplication());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleOrientation(width, height, rotation);
            }
        });
    }
}
