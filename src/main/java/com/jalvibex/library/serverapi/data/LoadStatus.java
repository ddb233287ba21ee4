/*
 * Two-state outcome of a bundle upload, with no in-progress value.
 */
package com.jalvibex.library.serverapi.data;

/**
 * Result of a bundle upload.
 */
public enum LoadStatus {
    Completed,
    Failed
}
