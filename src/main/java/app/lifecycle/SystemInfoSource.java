package app.lifecycle;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Device-state polling that can also hand over its latest readings at once.
 */
public interface SystemInfoSource extends Startable {
    /**
     * Takes one more reading and returns the latest event of each kind, keyed by trace name.
     */
    HashMap<String, TraceEvent> flush();
}
