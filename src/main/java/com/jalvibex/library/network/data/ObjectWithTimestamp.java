/*
 * Pairs a value with its storage time in milliseconds and prunes maps of such pairs by age.
 */
package com.jalvibex.library.network.data;

import java.util.Iterator;
import java.util.Map;

/**
 * A value with the time (ms) it was stored, so maps of pending values can drop stale entries.
 */
public class ObjectWithTimestamp<T> {
    public final long Timestamp;
    public final T Object;

    public ObjectWithTimestamp(long timestamp, T object) {
        Timestamp = timestamp;
        Object = object;
    }

    /**
     * Removes the entries stored more than maxAgeMs ago. The caller holds the map's lock.
     */
    public static <K, T> void removeOldValuesFromMap(Map<K, ObjectWithTimestamp<T>> map, long maxAgeMs) {
        // An entry exactly maxAgeMs old is kept: with now at 10000 and maxAgeMs 3000, only
        // timestamps below 7000 are removed.
        long oldest = System.currentTimeMillis() - maxAgeMs;
        Iterator<Map.Entry<K, ObjectWithTimestamp<T>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().Timestamp < oldest) {
                // Removing through the iterator avoids a ConcurrentModificationException.
                iterator.remove();
            }
        }
    }
}
