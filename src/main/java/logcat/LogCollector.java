/*
 * Controls one logcat reader thread as a lifecycle participant and routes its parsed events into
 * the core event storage. start and stop toggle an enabled flag under a lock, so a repeated call
 * is ignored. start launches a fresh LogcatThread, and stop only asks the current one to stop
 * reading. Events reach dispatchEvent from that thread and go either straight to storage or
 * through the current filter, whose listener stores only LogEvent results.
 */
package logcat;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.logs.JalvibexLog;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.logs.LogListener;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

import app.lifecycle.LifecycleState;
import util.TimeUtils;

public class LogCollector implements LifecycleState {

    private static LogCollector instance;

    public static LogCollector getInstance() {
        if (instance == null) {
            synchronized (LogCollector.class) {
                if (instance == null) {
                    instance = new LogCollector();
                }
            }
        }

        return instance;
    }

    private LogcatThread collectorThread;
    private volatile boolean enabled;
    private final Object lock = new Object();
    private long lastTimestamp = 0;
    private volatile LogFilter filter;

    private LogCollector() {
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Contributes no trace events and returns null, not an empty map.
        return null;
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!enabled) {
                return;
            }

            enabled = false;

            collectorThread.stopReading();
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (enabled) {
                return;
            }

            enabled = true;

            long generationTimestamp = JalvibexCore.getInstance().getResourceStore().getGenerationTimestamp();
            String startTime = null;

            // Resumes from the later of the resource store's generation timestamp and the last
            // event time saved by the previous thread, so 1000 and 2500 give 2500. When both are
            // zero, startTime stays null and logcat is run without -T.
            if (generationTimestamp != 0 || this.lastTimestamp != 0) {
                long maxTimestamp = Math.max(generationTimestamp, this.lastTimestamp);
                startTime = TimeUtils.formatTimestamp(maxTimestamp);
            }

            collectorThread = null;
            collectorThread = new LogcatThread("Logcat collector thread", startTime);
            collectorThread.start();
        }
    }

    public void setTimestamp(long timestamp) {
        // Set by LogcatThread once its read loop ends, so the next start begins after the last
        // parsed event.
        lastTimestamp = timestamp;
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    void dispatchEvent(LogEvent logEvent) {
        LogFilter localFilter = this.filter;

        if (localFilter == null) {
            JalvibexCore.getInstance().getEventStorage().addLogEvent(logEvent);
        } else {
            localFilter.filter(logEvent, logListener);
        }
    }

    private final LogListener logListener = new LogListener() {
        @Override
        public void onLog(JalvibexLog log) {
            if (log instanceof LogEvent) {
                JalvibexCore.getInstance().getEventStorage().addLogEvent((LogEvent) log);
            }
        }
    };

}
