/*
 * Single callback receiving which report or feedback step is being announced.
 */
package com.jalvibex.library.lifecycle;

/**
 * Set by the app to be told about report and feedback steps. Called on the SDK's lifecycle
 * thread, not the main thread.
 */
public interface LifecycleEventListener {
    void onEvent(LifecycleEventTypes eventType);
}
