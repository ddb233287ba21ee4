package events;

import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.io.IOException;
import java.util.List;

/**
 * View tree events are merged under the key "events", which ViewTreeFile reads, with version 1,
 * and addEvent waits for submission before returning.
 */
class ViewTreeCache extends EventCache<ViewTreeEvent> {
    private static final String TAG = "k";

    public ViewTreeCache() {
        super(TAG);
    }

    public void writeViewTrees(List<String> files, long lastTimestamp, String path) throws IOException {
        writeEvents(files, lastTimestamp, path, "events", 1);
    }
    
    public boolean addEvent(ViewTreeEvent event, boolean cacheOnly) {
        boolean ret = super.addEvent(event, cacheOnly);
        waitForSubmission();
        return ret;
    }
}
