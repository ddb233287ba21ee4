/*
 * Generic single-method callback; accept receives each kept event of type T.
 */
package app.events;

/**
 * Sees each event that passed the filter.
 */
public interface EventEndListener<T> {
    void accept(T value);
}
