package com.jalvibex.library.data;

/**
 * Video recording mode chosen in the launch options.
 */
public enum VideoMode {
    /**
     * No video is recorded.
     */
    None,

    /**
     * The app's own windows are drawn into the video.
     */
    V1
}
