package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtils;
import app.support.AppLogger;
import network.HttpUtils;

import org.json.JSONObject;

/**
 * Holds the SDK launch settings in five groups. All groups write into one shared map, which
 * records only the values that were set explicitly.
 */
public class LaunchOptions
{
    private final static String sLogTag = "LaunchOptions";

    public final General General;
    public final Video Video;
    public final Network Network;
    public final Custom Custom;
    public final Anr Anr;

    private static final String GENERAL_CATEGORY_KEY = "General";
    private static final String VIDEO_CATEGORY_KEY = "Video";
    private static final String NETWORK_CATEGORY_KEY = "Network";
    private static final String CUSTOM_CATEGORY_KEY = "Custom";
    private static final String ANR_CATEGORY_KEY = "Anr";

    /**
     * Keyed by option name, not by JSON key. It holds only values that came from a setter, a JSON
     * restore or Custom.put, so an absent key means the default is in effect. Because the map is
     * flat, option names must stay unique across all groups, and a custom option with the same
     * name as a built-in one replaces it here.
     */
    private final HashMap<String, Object> mSetOptions = new HashMap<>();

    /**
     * Every group receives this same map instance, so a setter on any group marks the option as
     * set for the whole LaunchOptions.
     */
    public LaunchOptions()
    {
        this.Video = new Video(mSetOptions);
        this.General = new General(mSetOptions);
        this.Network = new Network(mSetOptions);
        this.Custom = new Custom(mSetOptions);
        this.Anr = new Anr(mSetOptions);
    }

    /**
     * Returns true if any of the General, Video or Network categories is present. A null argument
     * throws inside the try, is caught, and yields false.
     */
    static boolean canRestoreFrom(final JSONObject jsonObject)
    {
        try
        {
            if (jsonObject.has(GENERAL_CATEGORY_KEY))
            {
                return true;
            }

            if (jsonObject.has(VIDEO_CATEGORY_KEY))
            {
                return true;
            }

            return jsonObject.has(NETWORK_CATEGORY_KEY);
        }
        catch (Exception ex)
        {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);

            return false;
        }
    }

    /**
     * Builds a new instance and applies each category found in the JSON. Categories that are
     * absent keep their defaults. A null argument returns null. If any present category is not a
     * JSON object, getJSONObject throws, and the whole restore returns null rather than a partly
     * filled instance.
     */
    static LaunchOptions fromJsonObject(final JSONObject jsonObject)
    {
        if (jsonObject == null) return null;

        try
        {
            LaunchOptions launchOptions = new LaunchOptions();

            if (jsonObject.has(GENERAL_CATEGORY_KEY))
            {
                final JSONObject generalOptionsJson = jsonObject.getJSONObject(GENERAL_CATEGORY_KEY);
                launchOptions.General.fillFromJsonObject(generalOptionsJson);
            }

            if (jsonObject.has(VIDEO_CATEGORY_KEY))
            {
                final JSONObject videoOptionsJson = jsonObject.getJSONObject(VIDEO_CATEGORY_KEY);
                launchOptions.Video.fillFromJsonObject(videoOptionsJson);
            }

            if (jsonObject.has(NETWORK_CATEGORY_KEY))
            {
                final JSONObject networkOptionsJson = jsonObject.getJSONObject(NETWORK_CATEGORY_KEY);
                launchOptions.Network.fillFromJsonObject(networkOptionsJson);
            }

            if (jsonObject.has(CUSTOM_CATEGORY_KEY))
            {
                final JSONObject customOptionsJson = jsonObject.getJSONObject(CUSTOM_CATEGORY_KEY);
                launchOptions.Custom.fillFromJsonObject(customOptionsJson);
            }

            if (jsonObject.has(ANR_CATEGORY_KEY))
            {
                final JSONObject anrOptionsJson = jsonObject.getJSONObject(ANR_CATEGORY_KEY);
                launchOptions.Anr.fillFromJsonObject(anrOptionsJson);
            }

            return launchOptions;
        }
        catch (Exception ex)
        {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
        }

        return null;
    }

    /**
     * Produces a flat name-to-value map. Defaults are written first, then the explicit values are
     * copied over them, so an explicit value always wins. For example, setMaxDataSize(2) leaves
     * "MaxDataSize" mapped to 3 here, not 50.
     */
    HashMap<String, Object> toMap()
    {
        final HashMap<String, Object> result = new HashMap<>();

        // Fill map with default options values
        this.General.fillMap(result);
        this.Video.fillMap(result);
        this.Network.fillMap(result);
        this.Anr.fillMap(result);

        // Update with options that were explicitly set by user
        for (Map.Entry<String, Object> entry : mSetOptions.entrySet())
        {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Writes one object per category. putOpt skips null values, so a category whose conversion
     * returned null is left out. A group with nothing set still appears as an empty object.
     */
    JSONObject toJsonObject()
    {
        JSONObject result = new JSONObject();

        try
        {
            result.putOpt(GENERAL_CATEGORY_KEY, this.General.toJsonObject());
            result.putOpt(VIDEO_CATEGORY_KEY, this.Video.toJsonObject());
            result.putOpt(NETWORK_CATEGORY_KEY, this.Network.toJsonObject());
            result.putOpt(CUSTOM_CATEGORY_KEY, this.Custom.toJsonObject());
            result.putOpt(ANR_CATEGORY_KEY, this.Anr.toJsonObject());
        }
        catch (Exception ex)
        {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return result;
    }

    /**
     * A single named setting with its current value. The value starts as the default, and setters
     * or JSON restore replace it.
     */
    private static class Option<T>
    {
        private final String name;
        private final String structureName;
        private T value;

        /**
         * No structure name, so this option is stored in JSON under its plain name.
         */
        Option(String name, T defaultValue)
        {
            this.name = name;
            this.structureName = null;
            this.value = defaultValue;
        }

        /**
         * The structure name, when not null or empty, replaces the name as the JSON key only. The
         * shared map and toMap still use the name.
         */
        Option(String name, String structureName, T defaultValue)
        {
            this.structureName = structureName;
            this.name = name;
            this.value = defaultValue;
        }

        // Key used in JSON: the structure name if given, otherwise the option name.
        String jsonKey()
        {
            return StringUtils.isNullOrEmpty(structureName) ? name : structureName;
        }
    }

    /**
     * Base for groups of typed options. Subclasses register each option in mAllOptions, and only
     * registered options are serialized, restored or included in toMap.
     */
    private static class OptionGroup
    {
        protected final HashMap<String, Object> mSetOptions;

        protected final List<Option<?>> mAllOptions = new ArrayList<>();

        private OptionGroup(HashMap<String, Object> setOptions)
        {
            mSetOptions = setOptions;
        }

        /**
         * Only options whose name is in the shared map are written, so defaults are not persisted.
         * After a round trip through fromJsonObject, the same options count as explicitly set.
         * Values are written under jsonKey(), not under the name.
         */
        JSONObject toJsonObject()
        {
            JSONObject result = new JSONObject();

            try
            {
                for (Option<?> option : mAllOptions)
                {
                    // The check uses the name, because that is the key the setters store in the
                    // shared map.
                    if (mSetOptions.containsKey(option.name))
                    {
                        result.putOpt(option.jsonKey(), option.value);
                    }
                }
            }
            catch (Exception ex)
            {
                AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
            }

            return result;
        }

        /**
         * Applies values found under each option's jsonKey(). Every option that is found is also
         * recorded in the shared map as explicitly set. If the outer try fails partway, the
         * options already processed keep their new values.
         */
        void fillFromJsonObject(final JSONObject jsonObject)
        {
            try
            {
                for (Option option : mAllOptions)
                {
                    if (jsonObject.has(option.jsonKey()))
                    {
                        Object value = jsonObject.get(option.jsonKey());
                        // A string value for a non-string option is treated as an enum constant
                        // name. The target enum is chosen from the type of the option's current
                        // value, so this depends on that value not being null.
                        if (value instanceof String && !(option.value instanceof String))
                        {
                            try
                            {
                                final String strValue = (String)value;
                                if (option.value instanceof VideoMode)
                                {
                                    // valueOf needs the exact constant name. Any other string
                                    // throws IllegalArgumentException, which is caught below.
                                    option.value = VideoMode.valueOf(strValue);
                                }
                                else if (option.value instanceof FrameRate)
                                {
                                    option.value = FrameRate.valueOf(strValue);
                                }
                                else if (option.value instanceof JalvibexLogLevel)
                                {
                                    option.value = JalvibexLogLevel.valueOf(strValue);
                                }
                                else if (option.value instanceof IssueSeverity)
                                {
                                    option.value = IssueSeverity.valueOf(strValue);
                                }
                                else if (option.value instanceof VideoQuality)
                                {
                                    option.value = VideoQuality.valueOf(strValue);
                                }
                                else
                                {
                                    option.value = value;
                                }
                            }
                            catch (IllegalArgumentException e)
                            {
                                // When parsing fails, the previous value is kept. The
                                // mSetOptions.put below still records that previous value as
                                // explicitly set.
                                AppLogger.logError(sLogTag, "Failed to parse enum value: " + value, e);
                            }
                        }
                        else
                        {
                            // Non-string values, and strings for string options, are assigned as
                            // they are, except that numbers for float options become floats.
                            option.value = (option.value instanceof Float && value instanceof Number) ? ((Number)value).floatValue() : value;
                        }

                        mSetOptions.put(option.name, option.value);
                    }
                }
            }
            catch (Exception ex)
            {
                AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            }
        }

        /**
         * Writes the current value of every registered option, set or not, under its name.
         * Existing entries with the same names are overwritten.
         */
        void fillMap(HashMap<String, Object> resultMap)
        {
            for (Option<?> option : mAllOptions)
            {
                resultMap.put(option.name, option.value);
            }
        }
    }

    /**
     * General SDK behaviour. Each setter stores the value in its option and also in the shared map
     * under the option name.
     */
    public static class General extends OptionGroup
    {
        private final Option<Boolean> mShakeToTrigger;
        private final Option<Boolean> mNotificationBarTrigger;
        private final Option<Boolean> mCrashReport;
        private final Option<Boolean> mNdkCrashReport;
        private final Option<JalvibexLogLevel> mLogLevel;
        private final Option<Boolean> mCaptureLogs;
        private final Option<Boolean> mServiceMode;
        private final Option<Integer> mMaxDataSize;
        private final Option<Boolean> mWifiOnlyUpload;
        private final Option<Boolean> mReportPrioritySelector;
        private final Option<IssueSeverity> mDefaultCrashPriority;
        private final Option<IssueSeverity> mDefaultBugPriority;
        private Option<Boolean> mCaptureDeviceAndNetworkNames;
        private final Option<Boolean> mViewHierarchyEnabled;
        private final Option<Boolean> mReportSummaryRequired;
        private final Option<Boolean> mReportDescriptionRequired;
        private final Option<Boolean> mReportEmailRequired;
        private final Option<Boolean> mReportShowLabels;
        private final Option<Boolean> mReportLabelsRequired;

        General(HashMap<String, Object> setOptions)
        {
            super(setOptions);
            mShakeToTrigger = new Option<Boolean>("ShakeToReport", Boolean.TRUE);
            mNotificationBarTrigger = new Option<Boolean>("NotificationBarTrigger", Boolean.TRUE);
            mCrashReport = new Option<Boolean>("CrashReport", Boolean.TRUE);
            mNdkCrashReport = new Option<Boolean>("NdkCrashReport", Boolean.FALSE);
            mLogLevel = new Option<JalvibexLogLevel>("LogLevel", JalvibexLogLevel.Verbose);
            mCaptureLogs = new Option<Boolean>("CaptureLogs", Boolean.TRUE);
            mServiceMode = new Option<Boolean>("ServiceMode", Boolean.FALSE);
            // Default is 50. setMaxDataSize never stores less than 3.
            mMaxDataSize = new Option<Integer>("MaxDataSize", 50);
            mWifiOnlyUpload = new Option<Boolean>("WifiOnlyUpload", Boolean.FALSE);
            mReportPrioritySelector = new Option<Boolean>("JalvibexReportPrioritySelector", Boolean.FALSE);
            mDefaultCrashPriority = new Option<IssueSeverity>("JalvibexDefaultCrashPriority", IssueSeverity.Blocker);
            mDefaultBugPriority = new Option<IssueSeverity>("JalvibexDefaultBugPriority", IssueSeverity.High);
            mCaptureDeviceAndNetworkNames = new Option<Boolean>("CaptureDeviceAndNetworkNames", Boolean.TRUE);
            mViewHierarchyEnabled = new Option<Boolean>("ViewHierarchyEnabled", Boolean.TRUE);
            mReportSummaryRequired = new Option<Boolean>("ReportSummaryRequired", Boolean.FALSE);
            mReportDescriptionRequired = new Option<Boolean>("ReportDescriptionRequired", Boolean.FALSE);
            mReportEmailRequired = new Option<Boolean>("ReportEmailRequired", Boolean.FALSE);
            mReportShowLabels = new Option<Boolean>("ReportLabelsEnabled", Boolean.FALSE);
            mReportLabelsRequired = new Option<Boolean>("ReportLabelsRequired", Boolean.FALSE);

            // Registration order here is the order in which fillMap, toJsonObject and
            // fillFromJsonObject visit these options.
            Collections.addAll(
                    mAllOptions,
                    mShakeToTrigger,
                    mNotificationBarTrigger,
                    mCrashReport,
                    mNdkCrashReport,
                    mLogLevel,
                    mCaptureLogs,
                    mServiceMode,
                    mMaxDataSize,
                    mWifiOnlyUpload,
                    mReportPrioritySelector,
                    mDefaultCrashPriority,
                    mDefaultBugPriority,
                    mCaptureDeviceAndNetworkNames,
                    mViewHierarchyEnabled,
                    mReportSummaryRequired,
                    mReportDescriptionRequired,
                    mReportEmailRequired,
                    mReportShowLabels,
                    mReportLabelsRequired
            );
        }

        /**
         * If enabled only uploads data over a WiFi connection.
         *
         * @return a value indicating whether upload occurs over Wi-Fi only.
         */
        public boolean isWifiOnlyUpload() {
            // Unboxes the stored Boolean.
            return this.mWifiOnlyUpload.value;
        }

        /**
         * Use to indicate Jalvibex to upload data over Wi-Fi only.
         *
         * @param wifiOnlyUpload the value indicating whether upload should occur over Wi-Fi only.
         */
        public void setWifiOnlyUpload(boolean wifiOnlyUpload) {
            this.mWifiOnlyUpload.value = wifiOnlyUpload;
            // The shared map entry marks this option as explicitly set, so it is serialized and
            // overrides the default in toMap.
            this.mSetOptions.put(this.mWifiOnlyUpload.name, wifiOnlyUpload);
        }


        /**
         * Defines whether shake gesture triggers report creation or not.
         *
         * @return a value indication whether shake gesture creates report.
         */
        public boolean isShakeToTrigger() {
            return this.mShakeToTrigger.value;
        }

        /**
         * Use to indicate whether shake gesture should trigger report creation or not. Defaults to
         * {@code true}.
         *
         * @param shakeToTrigger the value indication whether shake gesture should create report.
         */
        public void setShakeToTrigger(boolean shakeToTrigger) {
            this.mShakeToTrigger.value = shakeToTrigger;
            this.mSetOptions.put(this.mShakeToTrigger.name, shakeToTrigger);
        }

        /**
         * Defines whether swipe to notification bar gesture triggers report creation or not.
         *
         * @return a value indication whether swipe to notification bar gesture creates report.
         */
        public boolean isNotificationBarTrigger() {
            return this.mNotificationBarTrigger.value;
        }

        /**
         * Use to indicate whether swipe to notification bar gesture should trigger report creation or
         * not. Defaults to {@code true}.
         *
         * @param notificationBarTrigger the value indication whether swipe to notification bar gesture should create report.
         */
        public void setNotificationBarTrigger(boolean notificationBarTrigger) {
            this.mNotificationBarTrigger.value = notificationBarTrigger;
            this.mSetOptions.put(this.mNotificationBarTrigger.name, notificationBarTrigger);
        }

        /**
         * Gets a value indicating whether crash report creation is enabled.
         *
         * @return a value indicating whether crash report creation is enabled.
         */
        public boolean isCrashReport()
        {
            return this.mCrashReport.value;
        }

        /**
         * Use to indicate whether crash report creation is enabled. Defaults to {@code true}.
         *
         * @param crashReport the value indicating whether crash report creation is enabled.
         */
        public void setCrashReport(boolean crashReport)
        {
            this.mCrashReport.value = crashReport;
            this.mSetOptions.put(this.mCrashReport.name, crashReport);
        }

        /**
         * Returns true if ndk crash reporting is enabled.
         *
         * @return true if ndk crash reporting is enabled.
         */
        boolean isNdkCrashReport()
        {
            return this.mNdkCrashReport.value;
        }

        /**
         * Used to indicate whether ndk crash reporting is enabled.
         *
         * @param ndkCrashReport enables ndk crash reporting.
         */
        void setNdkCrashReport(boolean ndkCrashReport)
        {
            this.mNdkCrashReport.value = ndkCrashReport;
            this.mSetOptions.put(this.mNdkCrashReport.name, ndkCrashReport);
        }

        /**
         * Used to indicate whether data should be saved to the sd card (if there is one).
         *
         * @return always false.
         * @deprecated
         */
        @Deprecated
        public boolean isUseSdCard()
        {
            return false;
        }

        /**
         * Used to indicate whether data should be saved to the sd card.
         *
         * @param useSdCard always has no effect.
         * @deprecated
         */
        @Deprecated
        public void setUseSdCard(boolean useSdCard)
        {
            // do nothing
        }

        /**
         * Gets log level.
         *
         * @return log level of logs that are being captured.
         * @see JalvibexLogLevel.
         */
        public JalvibexLogLevel getLogLevel()
        {
            return this.mLogLevel.value;
        }

        /**
         * Used to configure log level of captured logs.
         *
         * @param logLevel sets log level of captured logs.
         * @see JalvibexLogLevel.
         */
        public void setLogLevel(JalvibexLogLevel logLevel)
        {
            this.mLogLevel.value = logLevel;
            this.mSetOptions.put(this.mLogLevel.name, logLevel);
        }

        /**
         * Gets a value indicating whether logs capture is enabled.
         *
         * @return a value indicating whether logs capture is enabled.
         */
        public boolean isCaptureLogs()
        {
            return this.mCaptureLogs.value;
        }

        /**
         * Used to indicate whether logs capture is enabled. Defaults to {@code true}.
         *
         * @param captureLogs the value indicating whether logs should be captured.
         */
        public void setCaptureLogs(boolean captureLogs)
        {
            this.mCaptureLogs.value = captureLogs;
            this.mSetOptions.put(this.mCaptureLogs.name, captureLogs);
        }

        /**
         * Gets a value indicating whether SDK is running in service mode.
         *
         * @return a value indicating whether SDK is running in service mode.
         */
        public boolean isServiceMode()
        {
            return this.mServiceMode.value;
        }

        /**
         * Use to indicate whether SDK is running in service mode. Defaults to {@code false}.
         *
         * @param serviceMode the value indicating whether SDK should operate in service mode.
         */
        public void setServiceMode(boolean serviceMode)
        {
            this.mServiceMode.value = serviceMode;
            this.mSetOptions.put(this.mServiceMode.name, serviceMode);
        }

        /**
         * Gets maximum allowed size of data saved in memory before it's written to disk.
         *
         * @return maximum size of in-memory data.
         */
        public int getMaxDataSize()
        {
            return this.mMaxDataSize.value;
        }

        /**
         * Use to indicate how much data Jalvibex should store in memory before it is written to disk.
         * Defaults to {@code 50}. Values below {@code 3} are raised to {@code 3}.
         *
         * @param maxDataSize maximum amount of in-memory diagnostic data.
         */
        public void setMaxDataSize(int maxDataSize)
        {
            // For example, 0 or -5 becomes 3, while 50 is stored unchanged. The clamped value, not
            // the argument, goes into both the option and the shared map.
            maxDataSize = Math.max(3, maxDataSize); // 3 is the minimum data size

            this.mMaxDataSize.value = maxDataSize;
            this.mSetOptions.put(this.mMaxDataSize.name, maxDataSize);
        }

        /**
         * Returns true if priority selector should be shown in the report screen.
         *
         * @return true if priority selector should be shown to the user.
         */
        public boolean isReportPrioritySelector()
        {
            return this.mReportPrioritySelector.value;
        }

        /**
         * Use to display priority selector in the report screen.
         *
         * @param reportPrioritySelector enables report priority selector in report window.
         */
        public void setReportPrioritySelector(boolean reportPrioritySelector)
        {
            this.mReportPrioritySelector.value = reportPrioritySelector;
            this.mSetOptions.put(this.mReportPrioritySelector.name, reportPrioritySelector);
        }

        /**
         * Returns default crash issue severity.
         *
         * @return default crash issue severity.
         */
        public IssueSeverity getDefaultCrashPriority()
        {
            return this.mDefaultCrashPriority.value;
        }

        /**
         * Default crash issue severity. Defaults to {@code IssueSeverity.Blocker}.
         *
         * @param defaultCrashPriority default crash issue severity.
         */
        public void setDefaultCrashPriority(IssueSeverity defaultCrashPriority)
        {
            this.mDefaultCrashPriority.value = defaultCrashPriority;
            this.mSetOptions.put(this.mDefaultCrashPriority.name, defaultCrashPriority);
        }

        /**
         * Returns default bug issue severity.
         *
         * @return default bug issue severity.
         */
        public IssueSeverity getDefaultBugPriority()
        {
            return this.mDefaultBugPriority.value;
        }

        /**
         * Default bug issue severity. Defaults to {@code IssueSeverity.High}.
         *
         * @param defaultBugPriority default bug issue severity.
         */
        public void setDefaultBugPriority(IssueSeverity defaultBugPriority)
        {
            this.mDefaultBugPriority.value = defaultBugPriority;
            this.mSetOptions.put(this.mDefaultBugPriority.name, defaultBugPriority);
        }

        /**
         * Returns value indicating whether device names and the name of the current network
         * is exposed in the crash log.
         *
         * @return value indicating whether device names are exposed.
         */
        public boolean isCaptureDeviceAndNetworkNames()
        {
            return this.mCaptureDeviceAndNetworkNames.value;
        }

        /**
         * Defines whether the names of the environment in which your application crashed
         * are collected in crash log.
         * Enabled by default.
         *
         * @param captureDeviceAndNetworkNames the value indicating whether device name should be collected.
         */
        public void setCaptureDeviceAndNetworkNames(boolean captureDeviceAndNetworkNames)
        {
            this.mCaptureDeviceAndNetworkNames.value = captureDeviceAndNetworkNames;
            this.mSetOptions.put(this.mCaptureDeviceAndNetworkNames.name, captureDeviceAndNetworkNames);
        }


        /**
         * Returns value indicating whether UI hierarchy information is collected.
         * Enabled by default.
         *
         * @return a value indicating whether view hierarchy information is collected.
         */
        public boolean isViewHierarchyEnabled()
        {
            return this.mViewHierarchyEnabled.value;
        }

        /**
         * Defines whether view hierarchy information is collected.
         * Enabled by default.
         *
         * @param viewHierarchyEnabled the value indicating whether view hierarchy information should be collected.
         */
        public void setViewHierarchyEnabled(boolean viewHierarchyEnabled)
        {
            this.mViewHierarchyEnabled.value = viewHierarchyEnabled;
            this.mSetOptions.put(this.mViewHierarchyEnabled.name, viewHierarchyEnabled);
        }

        public boolean isReportSummaryRequired()
        {
            return this.mReportSummaryRequired.value;
        }

        public void setReportSummaryRequired(boolean required)
        {
            this.mReportSummaryRequired.value = required;
            this.mSetOptions.put(this.mReportSummaryRequired.name, required);
        }

        public boolean isReportDescriptionRequired()
        {
            return this.mReportDescriptionRequired.value;
        }

        public void setReportDescriptionRequired(boolean required)
        {
            this.mReportDescriptionRequired.value = required;
            this.mSetOptions.put(this.mReportDescriptionRequired.name, required);
        }

        public boolean isReportEmailRequired()
        {
            return this.mReportEmailRequired.value;
        }

        public void setReportEmailRequired(boolean required)
        {
            this.mReportEmailRequired.value = required;
            this.mSetOptions.put(this.mReportEmailRequired.name, required);
        }

        public boolean isReportLabelsFieldEnabled() {
            return this.mReportShowLabels.value;
        }

        public void setReportLabelsFieldEnabled(boolean enabled) {
            this.mReportShowLabels.value = enabled;
            this.mSetOptions.put(this.mReportShowLabels.name, enabled);
        }

        public boolean isReportLabelsRequired() {
            return this.mReportLabelsRequired.value;
        }

        public void setReportLabelsRequired(boolean required) {
            this.mReportLabelsRequired.value = required;
            this.mSetOptions.put(this.mReportLabelsRequired.name, required);
        }
    }

    /**
     * Settings for network traffic capture.
     */
    public static class Network extends OptionGroup
    {
        private final Option<Boolean> mRecordHttpBodyWithoutType;
        private final Option<Boolean> mMonitorNetwork;
        private final Option<Integer> mMaxNetworkBodySize;

        Network(HashMap<String, Object> setOptions)
        {
            super(setOptions);
            mRecordHttpBodyWithoutType = new Option<Boolean>("RecordHttpBodyWithoutType", Boolean.FALSE);
            mMonitorNetwork = new Option<Boolean>("MonitorNetwork", Boolean.TRUE);
            // The lowercase name "bodySizeLimit" is used both as the JSON key and as the key in
            // toMap. The default comes from HttpUtils.MAX_BUFFER_SIZE.
            mMaxNetworkBodySize = new Option<Integer>("bodySizeLimit", HttpUtils.MAX_BUFFER_SIZE);

            Collections.addAll(
                    mAllOptions,
                    mRecordHttpBodyWithoutType,
                    mMonitorNetwork,
                    mMaxNetworkBodySize);
        }

        /**
         * Used to control a HTTP body capture for traffic whose content-type is unknown. If set to
         * {@code true}, then network traffic with unknown content-type will have its body collected.
         * Disabled by default.
         *
         * @param recordHttpBodyWithoutType the value indicating whether HTTP body should be captured
         *                                  for network traffic with unknown content-type.
         */
        public void setRecordHttpBodyWithoutType(boolean recordHttpBodyWithoutType)
        {
            this.mRecordHttpBodyWithoutType.value = recordHttpBodyWithoutType;
            this.mSetOptions.put(this.mRecordHttpBodyWithoutType.name, recordHttpBodyWithoutType);
        }

        /**
         * Returns value indicating whether HTTP body should be captured
         * for network traffic with unknown content-type. See {@link Network#setRecordHttpBodyWithoutType(boolean)}
         *
         * @return a value indicating whether HTTP body should be captured for network traffic with unknown content-type.
         */
        public boolean isRecordHttpBodyWithoutType()
        {
            return this.mRecordHttpBodyWithoutType.value;
        }

        /**
         * Used to control a HTTP monitoring. If set to
         * {@code true}, then network traffic monitoring is enabled.
         *
         * @param monitorNetwork the value indicating whether should monitor network traffic. Defaults to
         *                       {@code true}
         */
        public void setMonitorNetwork(boolean monitorNetwork)
        {
            this.mMonitorNetwork.value = monitorNetwork;
            this.mSetOptions.put(this.mMonitorNetwork.name, monitorNetwork);
        }

        /**
         * Returns whether SDK should monitor HTTP traffic.
         * Defaults to {@code true}.
         *
         * @return a value indicating whether SDK should monitor HTTP traffic.
         */
        public boolean isMonitorNetwork()
        {
            return this.mMonitorNetwork.value;
        }

        /**
         * Use to configure the max length of HTTP body. Negative values are raised to {@code 0}.
         *
         * @param maxNetworkBodySize the max length of HTTP body.
         */
        public void setMaxNetworkBodySize(int maxNetworkBodySize)
        {
            // For example, -1 becomes 0, and 0 itself is kept.
            maxNetworkBodySize = Math.max(0, maxNetworkBodySize);

            this.mMaxNetworkBodySize.value = maxNetworkBodySize;
            this.mSetOptions.put(this.mMaxNetworkBodySize.name, maxNetworkBodySize);
        }

        /**
         * Returns the max length of HTTP body.
         *
         * @return the max length of HTTP body.
         */
        public int getMaxNetworkBodySize()
        {
            return this.mMaxNetworkBodySize.value;
        }
    }

    /**
     * Settings for video and screenshot capture.
     */
    public static class Video extends OptionGroup
    {
        private final Option<VideoMode> mVideoMode;
        private final Option<VideoQuality> mVideoQuality;
        private final Option<VideoMode> mFallbackVideoMode;
        private final Option<Integer> mMaxRecordingTime;
        private final Option<Float> mVideoScale;
        private final Option<FrameRate> mFrameRate;
        private final Option<Boolean> mScreenshotEnabled;
        private final Option<Boolean> mSkipVideoFramesOnScroll;

        Video(HashMap<String, Object> setOptions)
        {
            super(setOptions);
            mVideoMode = new Option<VideoMode>("VideoMode", VideoMode.V1);
            mVideoQuality = new Option<VideoQuality>("VideoQuality", VideoQuality.Default);
            mFallbackVideoMode = new Option<VideoMode>("FallbackVideoMode", VideoMode.V1);
            mMaxRecordingTime = new Option<Integer>("MaxRecordingTime", 60);
            mVideoScale = new Option<Float>("VideoScale", 1F);
            mFrameRate = new Option<FrameRate>("FrameRate", FrameRate.High);
            // A null default leaves screenshot capture undecided until it is set.
            // isScreenshotEnabled then derives the value from the video mode, and toJsonObject
            // never writes this option unless it was set.
            mScreenshotEnabled = new Option<Boolean>("ScreenshotEnabled", null); // null means adjust default value
            mSkipVideoFramesOnScroll = new Option<Boolean>("SkipFramesOnScroll", Boolean.FALSE); // scroll skipping disabled by default
            // Registration order here is the order in which fillMap, toJsonObject and
            // fillFromJsonObject visit these options.
            Collections.addAll(
                    mAllOptions,
                    mVideoMode,
                    mVideoQuality,
                    mFallbackVideoMode,
                    mMaxRecordingTime,
                    mVideoScale,
                    mFrameRate,
                    mScreenshotEnabled,
                    mSkipVideoFramesOnScroll);
        }

        /**
         * Use to indicate maximum video recording time. Default {@code 60}.
         *
         * @return a value indicating maximum video recording time.
         */
        public int getMaxRecordingTime()
        {
            return this.mMaxRecordingTime.value;
        }

        /**
         * Use to indicate maximum video recording time. Values below {@code 1} are raised to
         * {@code 1}. Default {@code 60}.
         *
         * @param maxRecordingTime maximum video recording time.
         */
        public void setMaxRecordingTime(int maxRecordingTime)
        {
            // For example, 0 or a negative value becomes 1.
            maxRecordingTime = Math.max(1, maxRecordingTime);

            this.mMaxRecordingTime.value = maxRecordingTime;
            this.mSetOptions.put(this.mMaxRecordingTime.name, maxRecordingTime);
        }

        /**
         * Use to indicate diagnostic mode. Default is {@code VideoMode.V1}.
         *
         * @return indicate diagnostic mode.
         * @see VideoMode
         */
        public VideoMode getVideoMode()
        {
            return this.mVideoMode.value;
        }

        /**
         * Use to indicate diagnostic mode. Default is {@code VideoMode.V1}.
         *
         * @param videoMode the value indicating diagnostic mode.
         * @see VideoMode
         */
        public void setVideoMode(VideoMode videoMode)
        {
            this.mVideoMode.value = videoMode;
            this.mSetOptions.put(this.mVideoMode.name, videoMode);
        }

        /**
         * Gets video recording quality.
         *
         * @return video recording configuration to trade off between quality and duration.
         */
        public VideoQuality getVideoQuality()
        {
            return this.mVideoQuality.value;
        }

        /**
         * Sets video record encoder configuration to trade off between quality and duration.
         * For more details read the enums descriptions. Defaults to {@code VideoQuality.Default}.
         *
         * @param videoQuality video recording configuration to trade off between quality and duration.
         */
        public void setVideoQuality(VideoQuality videoQuality)
        {
            this.mVideoQuality.value = videoQuality;
            this.mSetOptions.put(this.mVideoQuality.name, videoQuality);
        }

        /**
         * Gets video mode Jalvibex will enable if your encoder is incompatible with one selected (see {@link Video#setVideoMode(VideoMode)}).
         * Defaults to {@code VideoMode.V1}.
         *
         * @return video mode Jalvibex will enable if your encoder is incompatible with one selected.
         */
        public VideoMode getFallbackVideoMode()
        {
            return this.mFallbackVideoMode.value;
        }

        /**
         * Use to indicate which video mode Jalvibex will enable if your encoder is incompatible with one selected (see {@link Video#setVideoMode(VideoMode)}).
         * Defaults to {@code VideoMode.V1}.
         *
         * @param fallbackVideoMode Video mode Jalvibex will enable if your encoder is incompatible
         *                          with one selected
         */
        public void setFallbackVideoMode(VideoMode fallbackVideoMode)
        {
            this.mFallbackVideoMode.value = fallbackVideoMode;
            this.mSetOptions.put(this.mFallbackVideoMode.name, fallbackVideoMode);
        }

        /**
         * Video scale. Defaults to {@code 1f}.
         *
         * @return a value indicating video scale.
         */
        public float getVideoScale()
        {
            return this.mVideoScale.value;
        }

        /**
         * Use to specify video scale. Frame dimensions are scaled by video scale value.
         * Values below {@code 0.05f} are raised to {@code 0.05f}. Default to {@code 1f}.
         *
         * @param videoScale the value indicating video scale.
         */
        public void setVideoScale(float videoScale)
        {
            // For example, 0 or 0.01F becomes 0.05F, while 0.5F is kept.
            videoScale = Math.max(0.05F, videoScale);

            this.mVideoScale.value = videoScale;
            this.mSetOptions.put(this.mVideoScale.name, videoScale);
        }

        /**
         * Gets frames per second (FPS) rate configuration that Jalvibex uses when generating video.
         * Defaults to {@code FrameRate.High}.
         *
         * @return frames per second (FPS) rate configuration.
         */
        public FrameRate getFrameRate()
        {
            return this.mFrameRate.value;
        }

        /**
         * Use to configure frames per second (FPS) rate.
         * Defaults to {@code FrameRate.High}.
         *
         * @param frameRate frames per second (FPS) rate configuration.
         */
        public void setFrameRate(FrameRate frameRate)
        {
            this.mFrameRate.value = frameRate;
            this.mSetOptions.put(this.mFrameRate.name, frameRate);
        }

        /**
         * Returns a value indicating whether screenshot capturing functionality is enabled.
         * If not set explicitly returns {@code true} if video mode is different than {@code VideoMode.None}.
         *
         * @return a value indicating whether screenshot capturing functionality is enabled or not.
         */
        public boolean isScreenshotEnabled()
        {
            // An explicit value wins. Otherwise the result follows the current video mode: false
            // only when the mode is VideoMode.None. It is evaluated on each call, so later changes
            // to the mode change the result.
            return this.mScreenshotEnabled.value != null ? this.mScreenshotEnabled.value : this.mVideoMode.value != VideoMode.None;
        }

        /**
         * Use to enable or disable screenshot capturing functionality. Enabled by default only if
         * video mode is different than {@code VideoMode.None}. Should be enabled if
         * {@link Video#setVideoMode(VideoMode)} is set to {@code VideoMode.None} and user still wants
         * to capture screenshots under the hood.
         *
         * @param screenshotEnabled the value indicating whether screenshot capturing functionality should be enabled.
         */
        public void setScreenshotEnabled(boolean screenshotEnabled)
        {
            this.mScreenshotEnabled.value = screenshotEnabled;
            this.mSetOptions.put(this.mScreenshotEnabled.name, screenshotEnabled);
        }

        /**
         * Returns a value indicating whether skipping video frames on scroll is enabled.
         *
         * @return a value indicating whether skipping video frames on scroll is enabled.
         */
        public boolean isSkippingVideoFramesOnScrollEnabled()
        {
            // A null value reads as false instead of failing to unbox.
            return this.mSkipVideoFramesOnScroll.value != null ? this.mSkipVideoFramesOnScroll.value : false;
        }

        /**
         * Sets skipping video frames on scroll according to the value.
         *
         * @param skippingEnabled the value indicating whether skipping video frames on scroll is enabled.
         */
        public void setSkippingVideoFramesOnScroll(boolean skippingEnabled)
        {
            this.mSkipVideoFramesOnScroll.value = skippingEnabled;
            this.mSetOptions.put(this.mSkipVideoFramesOnScroll.name, skippingEnabled);
        }
    }

    /**
     * Free-form options given by name. Each value is kept in a separate map for JSON and lookups,
     * and is also written into the shared map so that toMap returns it.
     */
    public static class Custom
    {
        private final HashMap<String, Object> mSetOptions;

        private final HashMap<String, Object> mCustomOptions = new HashMap<>();

        /**
         * Constructs Custom structure.
         * @param setOptions options map in which the result options will be added.
         */
        public Custom(HashMap<String, Object> setOptions)
        {
            mSetOptions = setOptions;
        }

        /**
         * Setup custom jalvibex option.
         * @param name option name
         * @param value option value
         */
        public void put(String name, Object value)
        {
            this.mSetOptions.put(name, value);
            this.mCustomOptions.put(name, value);
        }

        /**
         * Returns existing jalvibex custom option.
         * @param name option name
         * @return the option value, or {@code null} if there is no such option.
         */
        public Object get(String name)
        {
            return this.mCustomOptions.get(name);
        }

        /**
         * Checks if there is such custom option.
         * @param key option key
         * @return true if there is such option.
         */
        public boolean containsKey(Object key)
        {
            return this.mCustomOptions.containsKey(key);
        }

        /**
         * Serializes only the custom map. On failure it returns null, which the caller's putOpt
         * then skips.
         */
        JSONObject toJsonObject()
        {
            try
            {
                return JsonUtils.toJsonObject(this.mCustomOptions);
            }
            catch (Exception ex)
            {
                AppLogger.logError(sLogTag, "Failed to convert to json.", ex);

                return null;
            }
        }

        /**
         * Goes through put, so every restored entry is also recorded in the shared map. If
         * conversion fails, nothing is applied. If a later put fails, the entries already put
         * stay.
         */
        void fillFromJsonObject(JSONObject jsonObject)
        {
            try
            {
                Map<String, Object> map = JsonUtils.toMap(jsonObject);
                for (Map.Entry<String, Object> entry : map.entrySet())
                {
                    this.put(entry.getKey(), entry.getValue());
                }
            }
            catch (Exception ex)
            {
                AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            }
        }
    }

    /**
     * Settings for ANR handling.
     */
    public static class Anr extends OptionGroup
    {
        private final Option<Boolean> mHandleAnr;
        private final Option<Boolean> mIgnoreDebugger;

        Anr(HashMap<String, Object> setOptions)
        {
            super(setOptions);
            mHandleAnr = new Option<Boolean>("HandleAnr", Boolean.FALSE);
            // Stored in JSON as "IgnoreDebugger", but keyed as "AnrIgnoreDebugger" in the shared
            // map and in toMap.
            mIgnoreDebugger = new Option<Boolean>("AnrIgnoreDebugger", "IgnoreDebugger", Boolean.FALSE);

            Collections.addAll(
                    mAllOptions,
                    mHandleAnr,
                    mIgnoreDebugger);
        }

        public boolean isHandleAnr()
        {
            return this.mHandleAnr.value;
        }

        public void setHandleAnr(boolean handleAnr)
        {
            this.mHandleAnr.value = handleAnr;
            this.mSetOptions.put(this.mHandleAnr.name, handleAnr);
        }

        public boolean isIgnoreDebugger()
        {
            return this.mIgnoreDebugger.value;
        }

        public void setIgnoreDebugger(boolean ignoreDebugger)
        {
            this.mIgnoreDebugger.value = ignoreDebugger;
            // The name, not the JSON key, marks the option as set, which is what toJsonObject
            // checks.
            this.mSetOptions.put(this.mIgnoreDebugger.name, ignoreDebugger);
        }
    }
}
