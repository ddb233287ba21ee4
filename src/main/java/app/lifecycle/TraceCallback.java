/*
 * Single-method interface returning a map from trace name to that trace's latest event.
 */
package app.lifecycle;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.Map;

/**
 * Supplies the last value of every system trace, which seeds each new system-trace file.
 */
public interface TraceCallback {
    Map<String, TraceEvent> getLastEvents();
}
