/*
 * Wraps a value with the time it was recorded. collectInRange walks consecutive pairs from newest
 * to oldest and collects each earlier value whose span up to its successor overlaps [start, end].
 * The newest value is then placed at the front of the result, so the returned list runs from
 * newest to oldest.
 */
package app.webview;

import java.util.ArrayList;
import java.util.List;

import app.support.RangeUtils;

public class TimestampedValue<T> implements Timestamped {
    public final T value;
    public final long timestamp;

    TimestampedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public static <T> List<T> collectInRange(List<? extends TimestampedValue<T>> values, long start, long end, boolean includeLast) {
        List<T> result = new ArrayList<>();

        for (int i = values.size() - 1; i > 0; i--) {
            TimestampedValue<T> prev = values.get(i - 1);
            TimestampedValue<T> next = values.get(i);

            if (RangeUtils.overlaps(prev.timestamp, next.timestamp, start, end)) {
                result.add(prev.value);
            } else if (prev.timestamp < start) {
                break;
            }
        }

        if (values.size() > 0) {
            TimestampedValue<T> last = values.get(values.size() - 1);

            // With includeLast false, the newest value is kept only if its own instant falls
            // inside the window, because it has no successor to give it a span.
            if (includeLast || RangeUtils.overlaps(last.timestamp, last.timestamp, start, end)) {
                result.add(0, last.value);
            }
        }

        return result;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CoordinatesInfo{" +
                "Coordinates=" + value +
                ", Timestamp=" + timestamp +
                '}';
    }
}
