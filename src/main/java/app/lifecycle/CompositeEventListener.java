/*
 * Forwards each trace change, in list order, to listeners copied at construction, so later changes
 * to the caller's list have no effect. An exception from one listener skips the rest.
 */
package app.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Distribute events between multiple listeners.
 */
public class CompositeEventListener implements EventListener {
    private final List<EventListener> listeners;

    public CompositeEventListener(List<EventListener> listeners) {
        this.listeners = new ArrayList<>();
        this.listeners.addAll(listeners);
    }

    @Override
    public void onTraceChanged(String route, Object data) {
        for (EventListener listener: this.listeners) {
            listener.onTraceChanged(route, data);
        }
    }
}
