/*
 * Keeps an ordered history of RectInfo entries and appends a new one only when its rectangle or
 * display differs from the latest entry. getRects returns the live list, so callers that edit it
 * change this history directly.
 */
package app.webview;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class RectHistory {
    private final List<RectInfo> rects = new ArrayList<>();

    List<RectInfo> getRects() {
        return rects;
    }

    void addRect(RectInfo value) {
        rects.add(value);
    }

    boolean recordRect(long timestamp, Rect rect, int displayId) {
        RectInfo last = rects.size() == 0 ? null : rects.get(rects.size() - 1);
        // A consecutive duplicate is dropped and reported as false, so the timestamp of the first
        // matching entry is kept.
        if (last != null && last.value.equals(rect) && last.displayId == displayId) {
            return false;
        }

        addRect(new RectInfo(timestamp, rect, displayId));
        return true;
    }

    void removeAt(int index) {
        rects.remove(index);
    }
}
