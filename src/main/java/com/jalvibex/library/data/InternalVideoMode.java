/*
 * Names the capture method in use; capturesVideoWithKeyboard is true for V2 alone, matching its
 * projection-based capture.
 */
package com.jalvibex.library.data;

/**
 * How the video is actually captured.
 */
public enum InternalVideoMode {
    /**
     * The app's views are drawn into frames; the keyboard and other apps' windows are not seen.
     */
    V1,

    /**
     * The screen is captured through media projection, keyboard included.
     */
    V2;

    public boolean capturesVideoWithKeyboard() {
        return this == V2;
    }
}
