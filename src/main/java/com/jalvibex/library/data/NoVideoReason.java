/*
 * Lists why a report lacks video, from user choice through device and encoder limits.
 */
package com.jalvibex.library.data;

/**
 * Why a report carries no video. The name is written to the bundle manifest.
 */
public enum NoVideoReason {
    Unknown,
    UserDisabled,
    LowDiskMemory,
    EncoderFailure,
    UnsupportedDevice,
    MediaProjectionUnsupported
}
