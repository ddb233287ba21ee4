/*
 * Every method is a default, so an implementer takes part only in the start, stop, reset, release
 * and tracking calls it overrides.
 */
package app.lifecycle;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * A collector the core drives with the recording. Each implementer overrides only the calls it
 * needs; the rest do nothing, and the two trace getters return null (no traces).
 */
public interface LifecycleState {
    default void start() {
    }

    default void stop() {
    }

    /**
     * The last value of each trace this collector owns, keyed by trace name.
     */
    default HashMap<String, TraceEvent> getTraceEvents() {
        // The default is null, not an empty map, so a caller must handle null for collectors that
        // own no traces.
        return null;
    }

    default void reset() {
    }

    default void release() {
    }

    default void enableTracking() {
    }

    default void disableTracking() {
    }

    /**
     * Like getTraceEvents, for the activity lifecycle tracker.
     */
    default HashMap<String, TraceEvent> getEvents() {
        return null;
    }
}
