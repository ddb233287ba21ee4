/*
 * Event cache for internal log events that limits how many are accepted per file and how much
 * message text is exported. write resets a per-file counter, and acceptEvent applies the timestamp
 * cutoff and the count cap. sendLogs exports through a size filter with a caller-supplied end
 * listener such as ErrorLogDetector.
 */
package events;

import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.events.EventEndListener;
import app.events.EventFilter;

class InternalLogWriter extends EventCache<InternalLogEvent> {

    private static final String TAG = "d";
    private volatile int eventCount;

    public InternalLogWriter() {
        super(TAG);
    }

    public void sendLogs(List<String> fileList, long crashDate, String destinationPath, EventEndListener<InternalLogEvent> listener) throws IOException {
        writeEvents(fileList, crashDate, destinationPath, "logs", 1, new SizeLimitedEventFilter(1048576), listener);
    }

    @Override
    public boolean write(String filePath, Long maxTimestamp, boolean foregroundRequest, boolean waitForClose) {
        eventCount = 0;
        return super.write(filePath, maxTimestamp, foregroundRequest, waitForClose);
    }

    @Override
    protected boolean acceptEvent(InternalLogEvent event, boolean cacheOnly) {
        if (!isBeforeMax(event)) {
            return false;
        }
        // After 1000 accepted events, the next one is swapped for a new event built from it that
        // carries the marker message, and everything later is refused, so at most 1001 events are
        // accepted per file until write resets the count.
        if (eventCount == 1000) {
            InternalLogEvent copy = new InternalLogEvent(event);
            copy.withMessage("Too many internal logs for the fragment.");
            event = copy;
        } else if (eventCount > 1000) {
            return false;
        }
        boolean accepted = super.acceptEvent(event, cacheOnly);
        // Only accepted events are counted, so a refused marker is tried again on the next event.
        if (accepted) {
            eventCount += 1;
        }
        return accepted;
    }

    static class ErrorLogDetector implements EventEndListener<InternalLogEvent> {
        private boolean hasErrors;

        public boolean hasErrors() {
            return hasErrors;
        }

        @Override
        public void accept(InternalLogEvent evt) {
            if (evt == null || evt.message == null) {
                return;
            }
            String message = evt.message.toLowerCase(Locale.ENGLISH);
            // The check ignores case and stays true once set.
            hasErrors |= message.contains("exception") || message.contains("error");
        }
    }

    static class SizeLimitedEventFilter implements EventFilter<InternalLogEvent> {
        private final int limit;
        private int totalLength;

        public SizeLimitedEventFilter(int limit) {
            this.limit = limit;
        }

        @Override
        public InternalLogEvent apply(InternalLogEvent value) {
            // The event that crosses the limit still passes; with a limit of 10 and messages of 6,
            // 6 and 3 characters, the first two pass and the third is dropped.
            if (totalLength >= limit) {
                return null;
            }

            if (value != null && value.message != null) {
                totalLength += value.message.length();
            }

            return value;
        }

        @Override
        public boolean isExhausted() {
            return totalLength >= limit;
        }
    }
}
