/*
 * Static null-tolerant helpers for arrays and lists, a weak-keyed set factory and a list lookup
 * driven by a caller-supplied equivalence.
 */
package app.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtils
{
    public static <T> boolean isEmptyArray(T[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyBytes(byte[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyList(List<?> list)
    {
        return list == null || list.isEmpty();
    }

    /**
     * Backed by a WeakHashMap, so elements drop out once nothing else references them strongly;
     * the set is not synchronized.
     */
    public static <T> Set<T> newWeakSet()
    {
        return Collections.newSetFromMap(new WeakHashMap<>());
    }

    /**
     * Returns a new mutable ArrayList, unlike Arrays.asList, so callers may add or remove
     * elements.
     */
    public static <T> List<T> toList(T... array)
    {
        List<T> list = new ArrayList<>();
        Collections.addAll(list, array);
        return list;
    }

    /**
     * Linear scan that returns the first index where the supplied equivalence matches, or -1 when
     * none does.
     */
    public static <T> int indexOf(final List<? extends T> list, final T value, Equivalence<T> comparison)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (comparison.areEqual(list.get(i), value))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The result is the map's live key view, so later map changes show through it.
     */
    public static <T> Set<T> keySetOrNull(ConcurrentHashMap<T, ?> map)
    {
        return map == null ? null : map.keySet();
    }

    public static <T> List<T> nullIfEmpty(List<T> list)
    {
        return CollectionUtils.isEmptyList(list) ? null : list;
    }
}
