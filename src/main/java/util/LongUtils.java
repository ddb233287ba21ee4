package util;

public final class LongUtils {

    private LongUtils() {
    }

    /**
     * Orders two longs: negative when lhs is smaller, 0 when equal, positive when larger.
     */
    public static int compare(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }
}
