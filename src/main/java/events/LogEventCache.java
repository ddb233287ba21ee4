/*
 * Caches log events with no timestamp limit and exports saved files as a JSON document under
 * "logs" with version 1.
 */
package events;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.io.IOException;
import java.util.List;

public class LogEventCache extends EventCache<LogEvent> {
    private static final String TAG = "e";

    public LogEventCache() {
        super(TAG);
    }

    public void saveLogs(List<String> files, long from, String toFile) throws IOException {
        writeEvents(files, from, toFile, "logs", 1);
    }


    public JalvibexLogLevel getLogLevel() {
        return JalvibexLogLevel.Info;
    }

    @Override
    protected boolean isBeforeMax(Event e) {
        // Always accepting means events are deferred only when no path is open and cacheOnly is
        // set.
        return true;
    }
}
