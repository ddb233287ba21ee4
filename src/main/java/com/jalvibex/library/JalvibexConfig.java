/*
 * Holds the library's runtime settings as one object. JalvibexConfigBuilder gathers values through
 * chained setters, or by direct assignment for five of its public fields, and build() hands them
 * positionally to the public constructor. The constructor copies each value into a field that a
 * matching getter reads back. Most fields are final, so once the constructor returns, every thread
 * that sees the instance sees the same values. The shake and notification bar triggers are
 * volatile instead, so a later set call on the built instance is visible to readers on other
 * threads, and the screenshot flag is the one tri-state setting, resolved against a
 * caller-supplied default.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * Settings snapshot built by JalvibexConfigBuilder. Every field is final except the shake and
 * notification bar triggers, which can still be changed on this instance after construction.
 */
public class JalvibexConfig {

    /**
     * A compile-time constant shared by every instance; it sits outside both the constructor and
     * the builder, so every config reports 10.
     */
    private static final int MAX_CONCURRENT_BUNDLES = 10;

    /**
     * Volatile rather than final because setNotificationBarTrigger can flip it after construction,
     * and volatile makes that write visible to any thread that next calls
     * getNotificationBarTrigger.
     */
    private volatile boolean notificationBarTrigger;
    /**
     * Same arrangement as the notification bar trigger: written by setShakeToTrigger, read by
     * getShakeToTrigger, with no lock around either.
     */
    private volatile boolean shakeToTrigger;
    private final int maxNetworkBodySize;
    private final int bundleSendMaxErrors;
    private final int maxAppInBackgroundSec;
    private final boolean crashReport;
    /**
     * Null when the builder's setMinLogcatLogLevel was never called; this class passes it through
     * without a check.
     */
    private final JalvibexLogLevel minLogcatLogLevel;
    private final int bundleFormMaxErrors;
    private final boolean monitorNetwork;
    private final int maxDataSizeMb;
    private final boolean ndkCrashReport;
    private final boolean rememberUserDecisionForScreenCapture;
    /**
     * Both priorities stay null unless the builder set them.
     */
    private final IssueSeverity defaultCrashPriority;
    private final IssueSeverity defaultBugPriority;
    private final boolean showReportPrioritySelector;
    private final boolean wifiOnlyUpload;
    /**
     * Boxed so it can hold three states: null means no choice was made, and
     * resolveScreenshotEnabled then falls back to the caller's default.
     */
    private final Boolean screenshotEnabled;
    private final boolean viewHierarchyEnabled;
    private final boolean videoFramesSkippedDuringScroll;
    private final boolean captureLogs;
    private final boolean recordHttpBodyWithoutType;
    private final boolean captureDeviceAndNetworkNames;
    private final boolean anrIgnoreDebugger;
    private final boolean handleAnr;
    private final boolean reportSummaryRequired;
    private final boolean reportDescriptionRequired;
    private final boolean reportEmailRequired;
    private final boolean reportLabelsEnabled;
    private final boolean reportLabelsRequired;

    public boolean getAnrIgnoreDebugger() {
        return anrIgnoreDebugger;
    }

    public boolean getHandleAnr() {
        return handleAnr;
    }

    public boolean getCaptureDeviceAndNetworkNames() {
        return captureDeviceAndNetworkNames;
    }

    public boolean getRecordHttpBodyWithoutType() {
        return recordHttpBodyWithoutType;
    }

    public boolean getNdkCrashReport() {
        return ndkCrashReport;
    }

    public boolean getWifiOnlyUpload() {
        return wifiOnlyUpload;
    }

    /**
     * Leaves the unset case to the caller. With def true, a null field returns true, Boolean.FALSE
     * returns false and Boolean.TRUE returns true, so an explicit choice always beats the default.
     */
    boolean resolveScreenshotEnabled(boolean def) {
        return screenshotEnabled != null ? screenshotEnabled : def;
    }

    public boolean getVideoFramesSkippedDuringScroll() {
        return videoFramesSkippedDuringScroll;
    }

    public boolean getCaptureLogs() {
        return captureLogs;
    }

    public IssueSeverity getDefaultCrashPriority() {
        return defaultCrashPriority;
    }

    public IssueSeverity getDefaultBugPriority() {
        return defaultBugPriority;
    }

    public boolean getShowReportPrioritySelector() {
        return showReportPrioritySelector;
    }

    /**
     * Changes only this built instance; the builder that produced it and any other config built
     * from that builder keep their own values.
     */
    public void setShakeToTrigger(boolean val) {
        shakeToTrigger = val;
    }

    public void setNotificationBarTrigger(boolean val) {
        notificationBarTrigger = val;
    }

    public int getMaxDataSizeMb() {
        return maxDataSizeMb;
    }

    public boolean getMonitorNetwork() {
        return monitorNetwork;
    }

    public int getMaxNetworkBodySize() {
        return maxNetworkBodySize;
    }

    public int getBundleSendMaxErrors() {
        return bundleSendMaxErrors;
    }

    /**
     * Generations that may be in progress at once. Fixed: no option sets it.
     */
    public int getMaxConcurrentBundles() {
        return MAX_CONCURRENT_BUNDLES;
    }

    public int getMaxAppInBackgroundSec() { return maxAppInBackgroundSec; }

    public boolean getShakeToTrigger() {
        return shakeToTrigger;
    }

    public boolean getNotificationBarTrigger() {
        return notificationBarTrigger;
    }

    public boolean getCrashReport() {
        return crashReport;
    }

    public JalvibexLogLevel getMinLogcatLogLevel() {
        return minLogcatLogLevel;
    }

    public int getBundleFormMaxErrors() {
        return bundleFormMaxErrors;
    }

    public boolean getViewHierarchyEnabled() { return viewHierarchyEnabled; }

    public boolean getRememberUserDecisionForScreenCapture() { return rememberUserDecisionForScreenCapture; }

    public boolean getReportSummaryRequired() { return reportSummaryRequired; }

    public boolean getReportDescriptionRequired() { return reportDescriptionRequired; }

    public boolean getReportEmailRequired() { return reportEmailRequired; }

    public boolean getReportLabelsEnabled() { return reportLabelsEnabled; }

    public boolean getReportLabelsRequired() { return reportLabelsRequired; }

    /**
     * Each field starts at Java's default until its setter runs: false for booleans, 0 for ints
     * and null for the object fields, so an unset screenshotEnabled reaches the config as null.
     * Setters store values without checks and return this for chaining.
     */
    public static class JalvibexConfigBuilder {
        /**
         * These five are public, unlike the rest, so callers may assign them directly instead of
         * through the setters; build() reads the field either way.
         */
        public boolean shakeToTrigger;
        public boolean notificationBarTrigger;
        public int maxAppInBackgroundSec;
        public boolean crashReport;
        public int bundleSendMaxErrors;
        /**
         * From here on the fields are reachable only through the chained setters.
         */
        private JalvibexLogLevel minLogcatLogLevel;
        private int bundleFormMaxErrors;
        private int maxNetworkBodySize;
        private boolean monitorNetwork;
        private boolean wifiOnlyUpload;
        private Boolean screenshotEnabled;
        private int maxDataSizeMb;
        private boolean ndkCrashReport;
        private IssueSeverity defaultCrashPriority;
        private IssueSeverity defaultBugPriority;
        private boolean showReportPrioritySelector;
        private boolean viewHierarchyEnabled;
        private boolean videoFramesSkippedDuringScroll;
        private boolean captureLogs;
        private boolean recordHttpBodyWithoutType;
        private boolean captureDeviceAndNetworkNames;
        private boolean anrIgnoreDebugger;
        private boolean handleAnr;
        private boolean rememberUserDecisionForScreenCapture;
        private boolean reportSummaryRequired;
        private boolean reportDescriptionRequired;
        private boolean reportEmailRequired;
        private boolean reportLabelsEnabled;
        private boolean reportLabelsRequired;

        /**
         * Leaves every field at its default; no setter is required before build().
         */
        public JalvibexConfigBuilder() {
        }

        public JalvibexConfigBuilder setAnrIgnoreDebugger(boolean val) {
            anrIgnoreDebugger = val;
            return this;
        }

        public JalvibexConfigBuilder setHandleAnr(boolean val) {
            handleAnr = val;
            return this;
        }

        public JalvibexConfigBuilder setCaptureDeviceAndNetworkNames(boolean val) {
            captureDeviceAndNetworkNames = val;
            return this;
        }

        /**
         * Stored as given; a zero or negative size is not rejected here or in the constructor.
         */
        public JalvibexConfigBuilder setMaxNetworkBodySize(int val) {
            maxNetworkBodySize = val;
            return this;
        }

        public JalvibexConfigBuilder setRecordHttpBodyWithoutType(boolean val) {
            recordHttpBodyWithoutType = val;
            return this;
        }

        public JalvibexConfigBuilder setWifiOnlyUpload(boolean val) {
            wifiOnlyUpload = val;
            return this;
        }

        /**
         * Accepts null, which returns the setting to unset so the config's
         * resolveScreenshotEnabled uses its default.
         */
        public JalvibexConfigBuilder setScreenshotEnabled(Boolean val) {
            screenshotEnabled = val;
            return this;
        }

        public JalvibexConfigBuilder setVideoFramesSkippedDuringScroll(boolean val) {
            videoFramesSkippedDuringScroll = val;
            return this;
        }

        public JalvibexConfigBuilder setViewHierarchyEnabled(boolean val) {
            viewHierarchyEnabled = val;
            return this;
        }

        public JalvibexConfigBuilder setCaptureLogs(boolean val) {
            captureLogs = val;
            return this;
        }

        public JalvibexConfigBuilder setDefaultCrashPriority(IssueSeverity val) {
            defaultCrashPriority = val;
            return this;
        }

        public JalvibexConfigBuilder setDefaultBugPriority(IssueSeverity val) {
            defaultBugPriority = val;
            return this;
        }

        public JalvibexConfigBuilder setShowReportPrioritySelector(boolean val) {
            showReportPrioritySelector = val;
            return this;
        }

        public JalvibexConfigBuilder setMonitorNetwork(boolean val) {
            monitorNetwork = val;
            return this;
        }

        public JalvibexConfigBuilder setBundleSendMaxErrors(int val) {
            bundleSendMaxErrors = val;
            return this;
        }

        public JalvibexConfigBuilder setMaxAppInBackgroundSec(int val) {
            maxAppInBackgroundSec = val;
            return this;
        }

        /**
         * Sets the value the built config starts with; after build(), the trigger changes through
         * the config's own setShakeToTrigger instead.
         */
        public JalvibexConfigBuilder setShakeToTrigger(boolean val) {
            shakeToTrigger = val;
            return this;
        }

        /**
         * Like the shake setting, this is only the starting value for the built config's volatile
         * trigger.
         */
        public JalvibexConfigBuilder setNotificationBarTrigger(boolean val) {
            notificationBarTrigger = val;
            return this;
        }

        public JalvibexConfigBuilder setCrashReport(boolean val) {
            crashReport = val;
            return this;
        }

        public JalvibexConfigBuilder setMinLogcatLogLevel(JalvibexLogLevel val) {
            minLogcatLogLevel = val;
            return this;
        }

        public JalvibexConfigBuilder setBundleFormMaxErrors(int val) {
            bundleFormMaxErrors = val;
            return this;
        }

        public JalvibexConfigBuilder setMaxDataSizeMb(int val) {
            maxDataSizeMb = val;
            return this;
        }

        public JalvibexConfigBuilder setNdkCrashReport(boolean val) {
            ndkCrashReport = val;
            return this;
        }

        public JalvibexConfigBuilder setRememberUserDecisionForScreenCapture(boolean val) {
            rememberUserDecisionForScreenCapture = val;
            return this;
        }

        public JalvibexConfigBuilder setReportSummaryRequired(boolean val) {
            reportSummaryRequired = val;
            return this;
        }

        public JalvibexConfigBuilder setReportDescriptionRequired(boolean val) {
            reportDescriptionRequired = val;
            return this;
        }

        public JalvibexConfigBuilder setReportEmailRequired(boolean val) {
            reportEmailRequired = val;
            return this;
        }

        public JalvibexConfigBuilder setReportLabelsEnabled(boolean val) {
            reportLabelsEnabled = val;
            return this;
        }

        public JalvibexConfigBuilder setReportLabelsRequired(boolean val) {
            reportLabelsRequired = val;
            return this;
        }

        /**
         * Arguments are positional and many adjacent ones are booleans, so a reordering here or in
         * the constructor would still compile while silently swapping settings, for example
         * handleAnr with anrIgnoreDebugger; the two lists must stay in step. Each call makes a new
         * config from the current values, and later setter calls do not reach configs already
         * built.
         */
        public JalvibexConfig build() {
            return new JalvibexConfig(bundleSendMaxErrors, maxAppInBackgroundSec, shakeToTrigger, notificationBarTrigger, crashReport, ndkCrashReport, minLogcatLogLevel,
                    monitorNetwork, maxNetworkBodySize, bundleFormMaxErrors, maxDataSizeMb, wifiOnlyUpload, defaultCrashPriority, defaultBugPriority, showReportPrioritySelector,
                    captureLogs, screenshotEnabled, viewHierarchyEnabled, recordHttpBodyWithoutType, captureDeviceAndNetworkNames, handleAnr, anrIgnoreDebugger, rememberUserDecisionForScreenCapture,
                    reportSummaryRequired, reportDescriptionRequired, reportEmailRequired, reportLabelsEnabled, reportLabelsRequired, videoFramesSkippedDuringScroll);
        }
    }


    /**
     * Assigns every argument as given, with no range or null checks, so a zero or negative limit
     * passes straight through to the getters.
     */
    public JalvibexConfig(int bundleSendMaxErrors,
                        int maxAppInBackgroundSec,
                        boolean shakeToTrigger,
                        boolean notificationBarTrigger,
                        boolean crashReport,
                        boolean ndkCrashReport,
                        JalvibexLogLevel minLogcatLogLevel,
                        boolean monitorNetwork,
                        int maxNetworkBodySize,
                        int bundleFormMaxErrors,
                        int maxDataSizeMb,
                        boolean wifiOnlyUpload,
                        IssueSeverity defaultCrashPriority,
                        IssueSeverity defaultBugPriority,
                        boolean showReportPrioritySelector,
                        boolean captureLogs,
                        Boolean screenshotEnabled,
                        boolean viewHierarchyEnabled,
                        boolean recordHttpBodyWithoutType,
                        boolean captureDeviceAndNetworkNames,
                        boolean handleAnr,
                        boolean anrIgnoreDebugger,
                        boolean rememberUserDecisionForScreenCapture,
                        boolean reportSummaryRequired,
                        boolean reportDescriptionRequired,
                        boolean reportEmailRequired,
                        boolean reportLabelsEnabled,
                        boolean reportLabelsRequired,
                        boolean videoFramesSkippedDuringScroll
    )
    {
        this.bundleSendMaxErrors = bundleSendMaxErrors;
        this.maxAppInBackgroundSec = maxAppInBackgroundSec;
        // The triggers start from the builder values but, unlike the fields around them, may be
        // overwritten afterwards through the instance's setters.
        this.shakeToTrigger = shakeToTrigger;
        this.notificationBarTrigger = notificationBarTrigger;
        this.crashReport = crashReport;
        this.ndkCrashReport = ndkCrashReport;
        this.minLogcatLogLevel = minLogcatLogLevel;
        this.monitorNetwork = monitorNetwork;
        this.maxNetworkBodySize = maxNetworkBodySize;
        this.bundleFormMaxErrors = bundleFormMaxErrors;
        this.maxDataSizeMb = maxDataSizeMb;
        this.wifiOnlyUpload = wifiOnlyUpload;
        this.defaultCrashPriority = defaultCrashPriority;
        this.defaultBugPriority = defaultBugPriority;
        this.showReportPrioritySelector = showReportPrioritySelector;
        this.captureLogs = captureLogs;
        // Stored as the boxed value, which keeps null distinct from false for
        // resolveScreenshotEnabled.
        this.screenshotEnabled = screenshotEnabled;
        this.viewHierarchyEnabled = viewHierarchyEnabled;
        this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
        this.captureDeviceAndNetworkNames = captureDeviceAndNetworkNames;
        this.handleAnr = handleAnr;
        this.anrIgnoreDebugger = anrIgnoreDebugger;
        this.rememberUserDecisionForScreenCapture = rememberUserDecisionForScreenCapture;
        this.reportSummaryRequired = reportSummaryRequired;
        this.reportDescriptionRequired = reportDescriptionRequired;
        this.reportEmailRequired = reportEmailRequired;
        this.reportLabelsEnabled = reportLabelsEnabled;
        this.reportLabelsRequired = reportLabelsRequired;
        this.videoFramesSkippedDuringScroll = videoFramesSkippedDuringScroll;
    }
}
