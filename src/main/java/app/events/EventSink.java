/*
 * Contract for a destination fed one event at a time that can report it is exhausted.
 */
package app.events;

import java.io.IOException;

public interface EventSink<T> {
    boolean isExhausted();

    void add(T evt) throws IOException;
}
