/*
 * Event cache for general events whose export writes the given files under the name "events" with
 * the number 1, through the shared writeEvents.
 */
package events;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.io.IOException;
import java.util.List;

class GeneralEventWriter extends EventCache<GeneralEvent> {

    private static final String TAG = "c";

    public GeneralEventWriter() {
        super(TAG);
    }

    public void sendEvents(List<String> fileList, long crashDate, String destinationPath) throws IOException {
        writeEvents(fileList, crashDate, destinationPath, "events", 1);
    }
}
