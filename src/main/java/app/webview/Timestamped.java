/*
 * Gives a common timestamp view to history items, and the nested helpers trim the oldest entries
 * of a list or history once they fall out of an age window.
 */
package app.webview;

import java.util.List;

interface Timestamped {
    long getTimestamp();

    class TimestampedLists {
        static void removeExpired(RectHistory history, long maxAge) {
            long threshold = System.currentTimeMillis() - maxAge;
            // Checks index 1 because entry 0 stays valid until the next entry's timestamp. Entry 0
            // is dropped only when that successor is already older than the threshold, and one
            // entry always remains.
            while (history.getRects().size() > 1 && history.getRects().get(1).getTimestamp() < threshold) {
                history.removeAt(0);
            }
        }

        static void removeExpired(List<? extends Timestamped> items, long maxAge) {
            long threshold = System.currentTimeMillis() - maxAge;
            while (items.size() > 1 && items.get(1).getTimestamp() < threshold) {
                items.remove(0);
            }
        }
    }
}
