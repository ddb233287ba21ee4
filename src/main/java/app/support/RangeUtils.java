/*
 * Small numeric helpers: a long comparison, a test for whether two closed ranges intersect, and
 * the set of characters that make up printed numbers.
 */
package app.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class RangeUtils {
    /**
     * Characters of a decimal or hexadecimal number as logcat prints them, lowercased: digits,
     * the x of the 0x prefix and a-f.
     */
    public static final Set<Character> NUMERIC_CHARS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'x', 'a', 'b', 'c', 'd', 'e', 'f')));

    private RangeUtils() {
    }

    public static int compare(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    /**
     * True when the ranges [start1, end1] and [start2, end2] share at least one point; touching
     * ends count.
     */
    public static boolean overlaps(long start1, long end1, long start2, long end2) {
        // Example: [1, 5] and [5, 9] overlap, since 1 <= 9 and 5 <= 5; [1, 4] and [5, 9] do not,
        // because 5 <= 4 fails.
        return start1 <= end2 && start2 <= end1;
    }
}
