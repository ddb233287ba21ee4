/*
 * Base for event sinks that run each value through an optional filter and then an optional end
 * listener; subclasses call process at the start of add and stop when it returns null, and
 * exhaustion mirrors the filter after each call.
 */
package app.events;

public abstract class EventPipe<T> implements EventSink<T> {
    private EventFilter<T> filter;
    private EventEndListener<T> listener;
    private boolean exhausted;

    public void setFilter(EventFilter<T> filter) {
        this.filter = filter;
    }

    public void setListener(EventEndListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public boolean isExhausted() {
        return exhausted;
    }

    protected T process(T value) {
        if (filter != null) {
            value = filter.apply(value);
            exhausted = filter.isExhausted();
        }
        if (listener != null && value != null) {
            listener.accept(value);
        }
        return value;
    }
}
