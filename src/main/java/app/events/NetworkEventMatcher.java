/*
 * Swaps incoming network events for matching events supplied up front. The constructor groups the
 * supplied list by id, and apply returns the first grouped event that shares the incoming id and
 * type and has custom data, after stamping it with the incoming timestamp. Events without such a
 * match pass through unchanged, and the filter never reports exhaustion.
 */
package app.events;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkEventMatcher implements EventFilter<com.jalvibex.library.serverapi.data.event.NetworkEvent> {
    private final HashMap<String, List<com.jalvibex.library.serverapi.data.event.NetworkEvent>> eventsById
            = new HashMap<String, List<NetworkEvent>>();

    public NetworkEventMatcher(List<com.jalvibex.library.serverapi.data.event.NetworkEvent> events) {
        if (events != null) {
            for (com.jalvibex.library.serverapi.data.event.NetworkEvent evt : events) {
                // Events sharing an id stay in supply order, which decides which one apply picks
                // first.
                List<com.jalvibex.library.serverapi.data.event.NetworkEvent> existingEvents = eventsById.get(evt.id);
                if (existingEvents == null) {
                    existingEvents = new ArrayList<com.jalvibex.library.serverapi.data.event.NetworkEvent>();
                }
                existingEvents.add(evt);
                eventsById.put(evt.id, existingEvents);
            }
        }
    }

    @Override
    public com.jalvibex.library.serverapi.data.event.NetworkEvent apply(com.jalvibex.library.serverapi.data.event.NetworkEvent value) {
        List<com.jalvibex.library.serverapi.data.event.NetworkEvent> foundEvents = eventsById.get(value.id);
        if (foundEvents == null) {
            return value;
        }

        for (com.jalvibex.library.serverapi.data.event.NetworkEvent found : foundEvents) {
            if (found != null && found.custom != null && value.type.equals(found.type)) {
                // The stored event itself is modified, so a later match with the same id and type
                // overwrites this timestamp again.
                found.timestamp = value.timestamp;
                return found;
            }
        }
        return value;
    }

    @Override
    public boolean isExhausted() {
        return false;
    }
}
