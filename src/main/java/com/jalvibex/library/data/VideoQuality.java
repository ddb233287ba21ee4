/*
 * Quality setting with Default as its only value.
 */
package com.jalvibex.library.data;

/**
 * Encoder setting that trades video quality against recording duration.
 */
public enum VideoQuality {
    Default
}
