/*
 * Generic per-event hook that can both rewrite events and end reading early.
 */
package app.events;

/**
 * Sees each event before it is written. apply returns the event to keep (possibly changed) or
 * null to drop it; once isExhausted is true no further events are read.
 */
public interface EventFilter<T> {
    T apply(T value);

    boolean isExhausted();
}
