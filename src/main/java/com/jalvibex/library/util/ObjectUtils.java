/*
 * Static helpers for null-tolerant equality and hashing and for a key tied to one object's
 * identity; the class holds no state and cannot be instantiated.
 */
package com.jalvibex.library.util;

import java.util.Arrays;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equals(Object lhs, Object rhs) {
        return (lhs == rhs) || (lhs != null && lhs.equals(rhs));
    }

    /**
     * A hash code over all values, null-tolerant.
     */
    public static int hash(Object... values) {
        // Hashes the array element by element, so hash(a, b) equals Arrays.asList(a, b).hashCode()
        // and a null element counts as 0.
        return Arrays.hashCode(values);
    }

    /**
     * A key that identifies this instance, not an equal one: the class name plus the identity
     * hash, for example "com.example.MainActivity@1b6d3586".
     */
    public static String getInstanceKey(Object object) {
        if (object == null) {
            return "null";
        }

        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
