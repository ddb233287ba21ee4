package com.jalvibex.library;

import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.util.DeviceInfoProvider;

import app.support.AppLogger;

/**
 * Additional entry points to the {@link JalvibexCore} class used by synthetic tests.
 */
public class SyntheticTestsAdapter {
    private SyntheticTestsAdapter() { }

    /**
     * Replaces the provider on the shared core. DeviceIdentityHelper reads identities from this
     * same provider.
     */
    public static void setDeviceInfoProvider(DeviceInfoProvider infoProvider) {
        JalvibexCore.getInstance().setDeviceInfoProvider(infoProvider);
    }

    public static void setJalvibexEnvironmentListener(JalvibexCore.EnvironmentListener listener) {
        JalvibexCore.getInstance().setEnvironmentListener(listener);
    }

    public static void logWarn(String tag, String message) {
        AppLogger.logWarning(tag, message);
    }

    public static void removeCurrentGeneration() {
        JalvibexInternal.removeCurrentGeneration(false, null);
    }

    /**
     * The settings go to the singleton core, so they reach every later caller of
     * JalvibexCore.getInstance().
     */
    public static void setJalvibexEnvironmentTestSettings(JalvibexEnvironmentTestSettings settings) {
        JalvibexCore.getInstance().setTestSettings(settings);
    }
}
