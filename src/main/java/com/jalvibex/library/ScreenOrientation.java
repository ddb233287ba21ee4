/*
 * Maps the device's configuration orientation, read through the core's device-info provider, onto
 * three values: Portrait, Landscape, or Mixed for anything else.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Enum describing screen orientations.
 */
public enum ScreenOrientation {

    /**
     * Portrait orientation.
     */
    Portrait,

    /**
     * Landscape orientation.
     */
    Landscape,

    /**
     * Mixed orientations.
     */
    Mixed;

    public static ScreenOrientation getCurrentOrientation(Context context) {
        return fromConfigurationOrientation(JalvibexCore.getInstance().getDeviceInfoProvider().getConfigurationOrientation(context));
    }

    private static ScreenOrientation fromConfigurationOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return Landscape;

            case Configuration.ORIENTATION_PORTRAIT:
                return Portrait;

            // Square, undefined and any unknown value all fold into Mixed, so callers never get
            // null.
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return Mixed;
        }
    }
}
