/*
 * Caches skip-frame events but drops a synthetic event when there is no earlier frame or when the
 * type has not changed, so synthetic events are recorded only on a type change. readFrames waits
 * for the stream to close before collecting events from the saved files.
 */
package events;

import com.jalvibex.library.data.SkipFrameEvent;

import app.events.EventCollector;

import java.io.IOException;
import java.util.List;

class SkipFrameCache extends EventCache<SkipFrameEvent> {
    private static final String TAG = "h";

    private SkipFrameEvent lastFrame;

    SkipFrameCache() {
        super(TAG);
    }

    @Override
    protected boolean acceptEvent(SkipFrameEvent e, boolean cacheOnly) {
        if (e.isSynthetic && (lastFrame == null || lastFrame.type == e.type)) {
            return false;
        }
        // lastFrame is updated before the base check, so an event that the base class defers still
        // counts as the previous frame.
        lastFrame = e;
        return super.acceptEvent(e, cacheOnly);
    }

    public List<SkipFrameEvent> readFrames(List<String> files, long from) throws IOException {
        awaitClose(TAG);
        EventCollector<SkipFrameEvent> sink = new EventCollector<>();
        readEvents(files, from, sink);
        return sink.getEvents();
    }
}
