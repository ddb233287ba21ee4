/*
 * Grades free disk space in three steps, and isNormal folds an unknown level into Normal.
 */
package com.jalvibex.library.data;

/**
 * How much free disk space is left for recording.
 */
public enum DiskMemoryLevel {
    Normal,
    Low,
    Critical;

    /**
     * An unknown (null) level counts as normal.
     */
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == null || level == Normal;
    }
}
