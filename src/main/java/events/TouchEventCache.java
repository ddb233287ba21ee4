/*
 * Caches touch events and exports them as JSON under "events" with version 1, filtered against the
 * given skip frames.
 */
package events;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import app.events.TouchSkipFilter;

import java.io.IOException;
import java.util.List;

class TouchEventCache extends EventCache<TouchEvent> {
    private static final String TAG = "i";

    public TouchEventCache() {
        super(TAG);
    }

    public void writeTouchEvents(List<String> files, long from, String toFile, List<SkipFrameEvent> skipFrames) throws IOException {
        writeEvents(files, from, toFile, "events", 1, new TouchSkipFilter(skipFrames), null);
    }
}
