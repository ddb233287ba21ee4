/*
 * Reduces an orientation to portrait or landscape, from either an Android configuration value or a
 * width and height.
 */
package com.jalvibex.library.data;

import android.content.res.Configuration;

/**
 * Orientation of the display. Only landscape is told apart; anything else counts as portrait.
 */
public enum DisplayOrientation {
    Portrait,
    Landscape;

    /**
     * @param configurationOrientation One of the {@code Configuration.ORIENTATION_*} values.
     */
    public static DisplayOrientation get(int configurationOrientation) {
        // Undefined and square configuration values both land on Portrait.
        return configurationOrientation == Configuration.ORIENTATION_LANDSCAPE ? Landscape : Portrait;
    }

    /**
     * Landscape needs the width strictly greater than the height, so a square counts as portrait.
     */
    public static DisplayOrientation get(int width, int height) {
        // For example 1920 x 1080 gives Landscape and 1080 x 1920 gives Portrait.
        return width > height ? Landscape : Portrait;
    }
}
