/*
 * Frame rate setting; High is the only value it offers.
 */
package com.jalvibex.library.data;

/**
 * Frames per second setting for the recorded video.
 */
public enum FrameRate {
    High
}
