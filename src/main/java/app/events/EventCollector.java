/*
 * Keeps in memory every event that survives the pipe's filter and listener step, in arrival order.
 */
package app.events;

import com.jalvibex.library.serverapi.data.event.Event;

import java.util.ArrayList;
import java.util.List;

public class EventCollector<T extends Event> extends EventPipe<T> {
    private final List<T> events = new ArrayList<T>();

    @Override
    public void add(T event) {
        event = process(event);
        if (event == null) {
            return;
        }
        events.add(event);
    }

    /**
     * Returns the live backing list rather than a copy, so later add calls show up in it.
     */
    public List<T> getEvents() {
        return events;
    }
}
