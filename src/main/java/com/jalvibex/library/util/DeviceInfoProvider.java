/*
 * Gathers device readings, each method querying a framework service on demand and returning a
 * plain value, or 0, -1 or null when the reading is unavailable. Display methods all go through
 * the default display's real size and rotation, so width, rotation and natural orientation agree
 * with each other. Network methods take the status from the deprecated NetworkInfo of the active
 * network and add Wi-Fi or per-SIM details when permissions allow, with name fields also gated by
 * the CaptureDeviceAndNetworkNames setting. Storage figures are the only state: they are read
 * once, lazily, and then cached under storageLock until refreshStorageStats runs again.
 */
package com.jalvibex.library.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexConfig;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.serverapi.data.network.PhoneType;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.support.AppLogger;

/**
 * Reads display, device, network, storage, memory and battery state from the Android framework.
 * Instance methods stay overridable, so tests can substitute readings
 * (SyntheticTestsAdapter.setDeviceInfoProvider).
 */
public class DeviceInfoProvider {
    private static final String TAG = "DeviceInfoProvider";

    // Device type codes (own numbering; only the television value 2 is tested by callers).
    private static final int DEVICE_TYPE_PHONE = 0;
    private static final int DEVICE_TYPE_TABLET = 1;
    private static final int DEVICE_TYPE_TELEVISION = 2;

    // Split modes: 0 = the app has the whole screen, 1 = it shares the screen with other windows.
    private static final int SPLIT_MODE_NONE = 0;
    private static final int SPLIT_MODE_SPLIT = 1;

    /**
     * Size of the whole display in pixels, in the current orientation.
     */
    public static class Resolution {
        public final int width;
        public final int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Whether the device is charging.
     */
    public static class ChargingState {
        /**
         * Boxed so that null can stand for an unknown battery state.
         */
        private final Boolean charging;

        public ChargingState(Boolean charging) {
            this.charging = charging;
        }

        /**
         * True while charging or full on external power, false on battery, null when the battery
         * state is unknown.
         */
        public Boolean isCharging() {
            return charging;
        }
    }

    /**
     * State of the Bluetooth adapter. toString gives the wire name.
     */
    public enum BluetoothState {
        Off("off"),
        TurningOn("turning_on"),
        On("on"),
        TurningOff("turning_off");

        private final String mStringValue;

        BluetoothState(String stringValue) {
            mStringValue = stringValue;
        }

        /**
         * Package-private; any value outside the four adapter states gives null, so
         * getBluetoothState can return null even when an adapter exists.
         */
        static BluetoothState fromAdapterState(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return Off;
                case BluetoothAdapter.STATE_TURNING_ON:
                    return TurningOn;
                case BluetoothAdapter.STATE_ON:
                    return On;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return TurningOff;
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            // Gives the snake_case name, for example "turning_on" for TurningOn; name() still
            // gives the constant name.
            return mStringValue;
        }
    }

    // Storage readings are cached; refreshStorageStats renews them.
    private final Object storageLock = new Object();
    /**
     * False until the first read; ensureStorageStats uses it to start one lazy refresh.
     */
    private boolean storageStatsRead;
    private long sdCardFree;
    private long sdCardTotal;
    private long diskFree;

    public DeviceInfoProvider() {
    }

    // region Display

    /**
     * The real size of the default display in the current orientation, system bars included: the
     * space of View.getLocationOnScreen and of full-screen frames.
     */
    public Resolution getResolution(Context context) {
        Point size = new Point();
        // getRealSize includes system bars and follows rotation: a 1080x2400 phone turned to
        // landscape gives 2400x1080.
        getDisplay(context).getRealSize(size);
        return new Resolution(size.x, size.y);
    }

    /**
     * Width of the display in pixels in the current orientation.
     */
    public int getScreenWidth(Context context) {
        // Follows rotation, so on a phone in landscape it is the longer side.
        return getResolution(context).width;
    }

    /**
     * Pixels per density-independent pixel.
     */
    public float getDensity(Context context) {
        // For example 2.75 on a 440 dpi screen, since density is dpi / 160.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Divisor that turns screen pixels into the points touches are recorded in: the display
     * density.
     */
    public float getDisplayScale(Context context) {
        // A screen 1080 pixels wide with density 3 gives 360 points.
        return getDensity(context);
    }

    /**
     * Tag of the current display layout, kept with every secure rect so that rects recorded under
     * another layout are not applied. It is the configuration orientation (1 portrait,
     * 2 landscape); in landscape the keyboard may take the whole screen.
     */
    public int getDisplayId(Context context) {
        // Both landscape rotations, 90 and 270, give the same id 2, so turning between them does
        // not change it.
        return getConfigurationOrientation(context);
    }

    /**
     * Rotation of the display from its natural orientation in degrees: 0, 90, 180 or 270.
     */
    public int getDisplayRotation(Context context) {
        // Surface.ROTATION_* are the codes 0 to 3, not degrees, so ROTATION_90 (code 1) is mapped
        // to 90 here.
        switch (getDisplay(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE (or UNDEFINED).
     */
    public int getConfigurationOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The Configuration orientation the device has at rotation 0.
     */
    public int getNaturalOrientation(Context context) {
        Resolution resolution = getResolution(context);
        int rotation = getDisplayRotation(context);
        boolean landscapeNow = resolution.width > resolution.height;
        boolean rotatedQuarter = rotation == 90 || rotation == 270;

        // Phone held sideways: 2400x1080 is landscape now and rotation 90 is a quarter turn, both
        // true, so portrait; a tablet in landscape at rotation 0 gives landscape. A square display
        // counts as not landscape now.
        return (landscapeNow != rotatedQuarter)
                ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Configuration.SCREENLAYOUT_SIZE_* of the screen (2 = normal).
     */
    public int getScreenSize(Context context) {
        // Masks out the size bits of screenLayout, dropping the long and layout direction bits.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * True for screens of size large or xlarge.
     */
    public boolean isTablet(Context context) {
        // Compares the size constants as numbers: large is 3 and xlarge is 4.
        return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 2 for a television, 1 for a tablet, 0 for a phone.
     */
    public int getDeviceType(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The UI mode is checked first, so a large television screen is reported as 2 rather than
        // as a tablet.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DEVICE_TYPE_TELEVISION;
        }

        return isTablet(context) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    /**
     * 1 while the app's top activity is in multi-window (split screen or picture-in-picture),
     * otherwise 0.
     */
    public int getSplitMode(Context context) {
        // isInMultiWindowMode exists only from API 24, so older releases always report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return SPLIT_MODE_NONE;
        }

        Activity activity = null;
        // An Activity context is used directly; any other context falls back to the tracker's top
        // activity, which may be absent.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            ActivityTracker tracker = JalvibexCore.getInstance().getActivityTracker();
            if (tracker != null) {
                activity = tracker.getTopActivity();
            }
        }

        // When no activity is known, the app counts as having the whole screen.
        return (activity != null && activity.isInMultiWindowMode()) ? SPLIT_MODE_SPLIT : SPLIT_MODE_NONE;
    }

    private static Display getDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Always the default display, so a context on a secondary display still measures the
        // built-in one.
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    // endregion

    // region Identity

    /**
     * What the device id is derived from (android id and model), compared with the saved snapshot
     * to detect that the app data moved to another device.
     */
    public DeviceIdentity getDeviceIdentity(Application application) {
        // A null android id is passed through unchanged.
        return new DeviceIdentity(getAndroidId(application), Build.MODEL);
    }

    /**
     * Settings.Secure.ANDROID_ID, or null if unavailable.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // A 64-bit value as a hex string; from Android 8 it differs per app signing key and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Google advertising id when Google Play services' ads identifier library is present and
     * the user allows ad tracking, otherwise null. It blocks, so it must not run on the main
     * thread (Play services refuses that as well, which also gives null).
     */
    public static String getAdvertisingId(Context context) {
        try {
            // Looked up by reflection, which needs no compile-time dependency on the Play services
            // library; without that library the lookup fails and null is returned.
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info == null) {
                return null;
            }

            // A null flag is treated as tracking allowed.
            Boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            if (limited != null && limited) {
                return null;
            }

            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (ClassNotFoundException e) {
            // A missing library is the normal case and is not logged.
            return null;
        } catch (Exception | LinkageError e) {
            // Logged only to logcat: this runs at launch, before internal logs can be stored.
            AppLogger.logInfo(TAG, "Advertising id is not available: " + e);
            return null;
        }
    }

    /**
     * An id that lives only as long as it is stored: a new random UUID on every call.
     */
    public static String getVolatileId() {
        // Two calls give two different ids, so a caller must store the first if it needs it again.
        return UUID.randomUUID().toString();
    }

    // endregion

    // region Network

    /**
     * The type of the active network, or NotReachable when there is no connected network.
     */
    public NetworkStatus getNetworkStatus(Context context) {
        return toNetworkStatus(getActiveNetworkInfo(context));
    }

    /**
     * The active network with its type set (NotReachable when offline). For Wi-Fi it is a
     * WifiNetworkInfo with the signal level and, if names may be captured, the network name.
     */
    @SuppressWarnings("deprecation")
    public GeneralNetworkInfo getNetworkInfo(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        // Status comes from the same NetworkInfo read below, so the type and the state fields
        // agree.
        NetworkStatus status = toNetworkStatus(active);

        // Offline can still carry an inactive network's state, such as CONNECTING, as
        // DetailedState.
        if (status == NetworkStatus.NotReachable) {
            GeneralNetworkInfo result = new GeneralNetworkInfo(status);
            if (active != null) {
                // toString on the DetailedState gives the enum name, such as DISCONNECTED.
                result.DetailedState = active.getDetailedState().toString();
            }
            return result;
        }

        GeneralNetworkInfo result;
        // Only Wi-Fi gets the richer subclass; fillWifiInfo may leave its fields unset without the
        // permission.
        if (status == NetworkStatus.Wifi) {
            WifiNetworkInfo wifi = new WifiNetworkInfo(status);
            fillWifiInfo(context, wifi);
            result = wifi;
        } else {
            result = new GeneralNetworkInfo(status);
        }

        // An empty subtype name becomes null; mobile networks give names such as "LTE".
        result.Subtype = emptyToNull(active.getSubtypeName());
        result.DetailedState = active.getDetailedState().toString();

        // getActiveNetwork exists from API 23; below it the bandwidth fields stay unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // cm cannot be null here, because a null service would already have given NotReachable
            // and returned above.
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
            if (capabilities != null) {
                // Both are the link's estimated capacity in Kbps, not measured throughput.
                result.LinkUpstreamBandwidthKbps = capabilities.getLinkUpstreamBandwidthKbps();
                result.LinkDownstreamBandwidthKbps = capabilities.getLinkDownstreamBandwidthKbps();
            }
        }

        return result;
    }

    /**
     * One entry per active SIM; empty without a SIM or without telephony. The status says whether
     * mobile data currently goes through that SIM. Several SIMs are told apart only when the app
     * holds READ_PHONE_STATE; otherwise the default SIM is read.
     */
    @SuppressLint("MissingPermission")
    public List<CellularNetworkInfo> getCellularInfo(Context context) {
        List<CellularNetworkInfo> result = new ArrayList<>();

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service, or a phone type of NONE as on Wi-Fi-only tablets, gives an empty
        // list.
        if (telephony == null || telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return result;
        }

        // Read once, so every SIM is judged against the same active network.
        boolean mobileConnected = getNetworkStatus(context).isMobile();

        // getDefaultDataSubscriptionId and createForSubscriptionId need API 24, and the
        // subscription list needs READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            SubscriptionManager subscriptions =
                    (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> active = subscriptions != null ? subscriptions.getActiveSubscriptionInfoList() : null;

            // A null list falls through to the default-SIM path, while an empty list returns empty
            // without it.
            if (active != null) {
                int dataSubscription = SubscriptionManager.getDefaultDataSubscriptionId();
                for (SubscriptionInfo subscription : active) {
                    int id = subscription.getSubscriptionId();
                    // Only the default data SIM can be marked connected: with SIMs 1 and 2, data
                    // on 2 and mobile up, SIM 2 is connected and SIM 1 has no internet.
                    result.add(readCellularInfo(context, telephony.createForSubscriptionId(id),
                            mobileConnected && id == dataSubscription));
                }
                // Returning here keeps the single-SIM fallback below from adding a second entry.
                return result;
            }
        }

        int simState = telephony.getSimState();
        // Only absent and unknown skip the reading; a locked SIM, for example one in PIN_REQUIRED,
        // is still reported.
        if (simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN) {
            result.add(readCellularInfo(context, telephony, mobileConnected));
        }

        return result;
    }

    private CellularNetworkInfo readCellularInfo(Context context, TelephonyManager telephony, boolean dataConnected) {
        // The status is either connected or no internet; there is no separate state for a SIM that
        // is present but out of service.
        CellularNetworkInfo info = new CellularNetworkInfo(NetworkStatus.Mobile,
                dataConnected ? CellularNetworkInfo.STATUS_CONNECTED : CellularNetworkInfo.STATUS_NO_INTERNET);

        info.IsRoaming = telephony.isNetworkRoaming();

        // The operator code is MCC (3 digits) followed by MNC (2 or 3 digits).
        String operator = telephony.getNetworkOperator();
        // More than three characters are needed so the MNC is not empty: "310260" gives MCC "310"
        // and MNC "260", while an empty string, as when not registered, leaves both unset.
        if (operator != null && operator.length() > 3) {
            info.MobileCountryCode = operator.substring(0, 3);
            info.MobileNetworkCode = operator.substring(3);
        }

        if (canCaptureNames()) {
            // The operator name depends on the capture option, unlike the country and numeric
            // codes.
            info.NetworkOperatorName = emptyToNull(telephony.getNetworkOperatorName());
        }

        // Country codes are lowercase ISO 3166 codes from the platform, such as "us", and are kept
        // even when names may not be captured.
        info.NetworkCountryCode = emptyToNull(telephony.getNetworkCountryIso());
        info.SimCountryCode = emptyToNull(telephony.getSimCountryIso());
        info.PhoneType_2 = PhoneType.get(telephony.getPhoneType());

        return info;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void fillWifiInfo(Context context, WifiNetworkInfo wifi) {
        // Without ACCESS_WIFI_STATE the WifiNetworkInfo keeps only what getNetworkInfo sets.
        if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return;
        }

        // Taken from the application context, since a WifiManager got from an activity context can
        // leak that activity on releases before Android 7.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (connection == null) {
            return;
        }

        // Signal level on a 0..MAX_RSSI scale.
        wifi.Rssi = WifiManager.calculateSignalLevel(connection.getRssi(), WifiNetworkInfo.MAX_RSSI + 1);

        if (canCaptureNames()) {
            // Without location access the platform may report the unknown placeholder, which
            // toSsid turns into null.
            wifi.Ssid = toSsid(connection.getSSID());
            String bssid = connection.getBSSID();
            // The platform reports this placeholder when the app may not see the access point.
            wifi.Bssid = "02:00:00:00:00:00".equals(bssid) ? null : bssid;
        }
    }

    /**
     * Strips the quotes the platform puts around UTF-8 names; the unknown placeholder gives null.
     */
    private static String toSsid(String ssid) {
        if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }

        // The length check stops a lone quote from counting as both ends: "\"Home\"" gives Home,
        // while a name without quotes is returned unchanged.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    @SuppressWarnings("deprecation")
    private static NetworkStatus toNetworkStatus(NetworkInfo info) {
        // A known network that is not connected, for example one still CONNECTING, counts as
        // unreachable.
        if (info == null || !info.isConnected()) {
            return NetworkStatus.NotReachable;
        }

        NetworkStatus status = NetworkStatus.get(info.getType());
        // The other connected types are mobile sub-types (MMS, SUPL, HIPRI, ...).
        return status != null ? status : NetworkStatus.Mobile;
    }

    /**
     * The "CaptureDeviceAndNetworkNames" option: whether network and operator names are read.
     */
    private static boolean canCaptureNames() {
        JalvibexConfig config = JalvibexCore.getInstance().getConfig();
        // With no config yet, names are captured by default.
        return config == null || config.getCaptureDeviceAndNetworkNames();
    }

    // endregion

    // region Storage and memory

    /**
     * Reads free and total space of the shared (SD card) storage and free space of the internal
     * data partition again.
     */
    public void refreshStorageStats() {
        // Zero stands for storage that is not mounted or cannot be read.
        long newSdFree = 0;
        long newSdTotal = 0;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalStorageDirectory is deprecated from API 29 but still returns the primary
            // shared storage path.
            StatFs sdCard = statFs(Environment.getExternalStorageDirectory());
            if (sdCard != null) {
                // Available bytes are what an app may use, which can be less than the filesystem's
                // free bytes.
                newSdFree = sdCard.getAvailableBytes();
                newSdTotal = sdCard.getTotalBytes();
            }
        }

        // Internal free space is read whether or not shared storage is mounted.
        StatFs data = statFs(Environment.getDataDirectory());
        long newDiskFree = data != null ? data.getAvailableBytes() : 0;

        // All four values are swapped together under the lock, so a reader never sees free space
        // from one refresh with a total from another; the slow StatFs calls run outside it.
        synchronized (storageLock) {
            sdCardFree = newSdFree;
            sdCardTotal = newSdTotal;
            diskFree = newDiskFree;
            storageStatsRead = true;
        }
    }

    /**
     * Free bytes on the shared storage at the last refresh; 0 when it is not mounted.
     */
    public long getSdCardFree() {
        // The first getter call on a new instance starts the StatFs reads; later calls return
        // cached figures until refreshStorageStats runs.
        ensureStorageStats();
        synchronized (storageLock) {
            return sdCardFree;
        }
    }

    /**
     * Size in bytes of the shared storage at the last refresh; 0 when it is not mounted.
     */
    public long getSdCardTotal() {
        ensureStorageStats();
        synchronized (storageLock) {
            return sdCardTotal;
        }
    }

    /**
     * Free bytes on the internal data partition at the last refresh.
     */
    public long getDiskFree() {
        ensureStorageStats();
        synchronized (storageLock) {
            return diskFree;
        }
    }

    private void ensureStorageStats() {
        boolean read;
        synchronized (storageLock) {
            read = storageStatsRead;
        }

        // Two threads may both see false and refresh twice; the second write just replaces the
        // first with equal or newer figures.
        if (!read) {
            refreshStorageStats();
        }
    }

    private static StatFs statFs(File path) {
        // A null directory gives null, which the callers turn into 0.
        if (path == null) {
            return null;
        }

        try {
            return new StatFs(path.getPath());
        } catch (IllegalArgumentException e) {
            // StatFs rejects a path it cannot stat.
            AppLogger.logError(TAG, "Can't read storage stats for " + path, e);
            return null;
        }
    }

    /**
     * Total RAM in bytes, 0 when unknown.
     */
    public long getTotalRam(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo != null ? memoryInfo.totalMem : 0;
    }

    /**
     * RAM in bytes available to apps without swapping them out, 0 when unknown.
     */
    public long getFreeRam(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo != null ? memoryInfo.availMem : 0;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        // A missing activity service makes both RAM getters return 0.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object passed in rather than returning one.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    // endregion

    // region Battery and Bluetooth

    /**
     * Battery charge from 0 to 1, or -1 when unknown.
     */
    public float getBatteryLevel(Context context) {
        Intent battery = getBatteryStatus(context);
        // Null when the sticky battery broadcast cannot be obtained.
        if (battery == null) {
            return -1f;
        }

        // Defaults of -1 mark a missing extra.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1f;
        }

        // Level 45 on scale 100 gives 0.45; the float cast avoids integer division, which would
        // give 0.
        return level / (float) scale;
    }

    /**
     * Never null; its value is null when the battery state is unknown.
     */
    public ChargingState getChargingState(Context context) {
        Intent battery = getBatteryStatus(context);
        if (battery == null) {
            return new ChargingState(null);
        }

        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // NOT_CHARGING, reported when plugged in but not charging, gives false.
        if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            return new ChargingState(null);
        }

        return new ChargingState(status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * The adapter state, or null without Bluetooth hardware or without the permission to read it
     * (BLUETOOTH up to Android 11, BLUETOOTH_CONNECT from Android 12).
     */
    @SuppressLint("MissingPermission")
    public BluetoothState getBluetoothState(Context context) {
        // BLUETOOTH_CONNECT is a runtime permission from API 31, while BLUETOOTH is granted at
        // install on older releases.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.BLUETOOTH;
        // A missing permission is reported the same way as missing hardware: null.
        if (!hasPermission(context, permission)) {
            return null;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null) {
            return null;
        }

        return BluetoothState.fromAdapterState(adapter.getState());
    }

    private static Intent getBatteryStatus(Context context) {
        // ACTION_BATTERY_CHANGED is sticky: registering without a receiver returns its last value.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // endregion

    private static boolean hasPermission(Context context, String permission) {
        // checkPermission with this process's pid and uid works on any API level, unlike
        // checkSelfPermission, which needs API 23.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static String emptyToNull(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }
}
