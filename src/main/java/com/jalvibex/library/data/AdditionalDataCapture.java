/*
 * The key names what is asked for, and the callback can be invoked from a different thread than
 * the caller's.
 */
package com.jalvibex.library.data;

/**
 * Host hook that adds its own data to a capture, for example the view hierarchy ("vh") of a
 * managed UI framework. The answer may come later, on any thread, through the callback.
 */
public interface AdditionalDataCapture {
    void captureAdditionalData(String key, AdditionalDataCaptureCallback callback);
}
