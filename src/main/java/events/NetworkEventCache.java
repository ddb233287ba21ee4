/*
 * Caches network events and remembers requests still in flight: a Before event is kept by id until
 * any other event with that id arrives. When saving, requests that started before the window are
 * copied with their timestamp moved to the window start and written ahead of the file contents.
 * The output is filtered by a NetworkEventMatcher built from the supplied data. pendingById has
 * its own lock, separate from the base cache lock.
 */
package events;

import androidx.annotation.NonNull;

import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import app.events.NetworkEventMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class NetworkEventCache extends EventCache<NetworkEvent> {
    private static final String TAG = "f";
    private final HashMap<String, NetworkEvent> pendingById = new HashMap<String, NetworkEvent>();
    private final Object pendingLock = new Object();

    protected NetworkEventCache() {
        super(TAG);
    }

    /**
     * Copies keep the stored events unchanged. For example, with timestamp 5000, a Before at 4200
     * yields a copy stamped 5000, while a Before at 5200 is left out.
     */
    private List<NetworkEvent> collectStale(long timestamp) {
        List<NetworkEvent> list = new ArrayList<>();

        synchronized (pendingLock) {
            for (NetworkEvent ev : pendingById.values()) {
                if (ev.timestamp < timestamp) {
                    NetworkEvent copy = new NetworkEvent(ev);
                    copy.timestamp = timestamp;
                    list.add(copy);
                }
            }
        }

        return list;
    }

    public void track(@NonNull NetworkEvent ev) {
        synchronized (pendingLock) {
            // Every type other than Before removes the id; an id that is not tracked leaves the
            // map unchanged.
            if (ev.type.equals(NetworkEventType.Before.toString())) {
                pendingById.put(ev.id, ev);
            } else {
                pendingById.remove(ev.id);
            }
        }
    }

    public void clear() {
        synchronized (pendingLock) {
            pendingById.clear();
        }
    }

    void saveNetworkEvents(List<String> files, long from, String toFile, List<NetworkEvent> data) throws IOException {
        List<NetworkEvent> pending = collectStale(from);
        NetworkEventMatcher matcher = new NetworkEventMatcher(data);
        writeEvents(files, from, toFile, "events", 1, matcher, null, pending);
    }
}
