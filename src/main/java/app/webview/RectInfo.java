/*
 * Pairs a screen rectangle with a timestamp and a display id, plus per-query fields filled in
 * while the coverage is computed. computeRects treats each entry as valid from its own timestamp
 * until the next entry's timestamp. It keeps the non-point, on-screen entries whose span overlaps
 * the query window, stamps them with the point and the edges, and applies multi-window
 * adjustments. The last run of entries on the target display is then copied into out. The union
 * and intersection helpers combine the rectangles of a list.
 */
package app.webview;

import android.graphics.Point;
import android.graphics.Rect;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.support.RangeUtils;

public class RectInfo extends TimestampedValue<Rect> {
    public Integer pointX;
    public Integer pointY;
    public Integer bottomEdge;
    public Integer rightEdge;
    public Integer topOffset;
    public final int displayId;
    public boolean clipped;
    boolean excluded;

    public RectInfo(long timestamp, android.graphics.Rect value, int displayId) {
        super(value, timestamp);
        this.displayId = displayId;
    }

    public static Rect unionRect(List<RectInfo> rects) {
        // The list must not be empty, because get(0) throws on an empty list.
        Rect union = new Rect(rects.get(0).value);

        for (int i = 1; i < rects.size(); i++) {
            Rect r = rects.get(i).value;
            union.left = Math.min(r.left, union.left);
            union.top = Math.min(r.top, union.top);
            union.right = Math.max(r.right, union.right);
            union.bottom = Math.max(r.bottom, union.bottom);
        }

        return union;
    }

    public static Rect intersectRect(List<RectInfo> rects) {
        Rect intersection = new Rect(rects.get(0).value);

        for (int i = 1; i < rects.size(); i++) {
            Rect r = rects.get(i).value;
            intersection.left = Math.max(r.left, intersection.left);
            intersection.top = Math.max(r.top, intersection.top);
            intersection.right = Math.min(r.right, intersection.right);
            intersection.bottom = Math.min(r.bottom, intersection.bottom);
        }

        // Clamps an empty overlap to zero size instead of leaving negative extents. For example,
        // [0,10] and [20,30] horizontally become left 20, right 20.
        intersection.right = Math.max(intersection.left, intersection.right);
        intersection.bottom = Math.max(intersection.top, intersection.bottom);

        return intersection;
    }

    public static CoverageResult computeRects(List<RectInfo> rects, Point point, Rect resolution,
                                              long start, long end, int targetDisplay,
                                              List<RectInfo> out, DeviceInfoProvider.Resolution size) {
        // With no history the result is None and out is left untouched.
        if (rects.size() == 0) {
            return CoverageResult.None;
        }

        boolean multiWindow = JalvibexCore.getInstance().getActivityTracker().isInMultiWindow();
        List<RectInfo> selected = new ArrayList<>();

        for (int i = 1; i < rects.size(); i++) {
            RectInfo prev = rects.get(i - 1);
            RectInfo next = rects.get(i);
            // Entry i-1 is relevant when its span up to entry i's timestamp overlaps [start, end].
            // An excluded entry counts as relevant whatever its time.
            boolean relevant = RangeUtils.overlaps(prev.timestamp, next.timestamp, start, end) || prev.excluded;

            if (relevant && !RectUtils.isPoint(prev.value) && RectUtils.isOnScreen(size, prev.value)) {
                assignBounds(prev, point, resolution, multiWindow);
                if (multiWindow) {
                    CoverageResult decision = applyMultiWindow(prev, resolution, targetDisplay, size);
                    if (decision == CoverageResult.WholeScreen) {
                        return decision;
                    }
                }
                selected.add(prev);
            }
        }

        // The newest entry has no successor to end its span, so it is kept whenever it is a real
        // on-screen rectangle, whatever the time window.
        RectInfo last = rects.get(rects.size() - 1);
        if (!RectUtils.isPoint(last.value) && RectUtils.isOnScreen(size, last.value)) {
            assignBounds(last, point, resolution, multiWindow);
            if (multiWindow) {
                CoverageResult decision = applyMultiWindow(last, resolution, targetDisplay, size);
                if (decision == CoverageResult.WholeScreen) {
                    return decision;
                }
            }
            selected.add(last);
        }

        // Entries are added to out only when no entry forced WholeScreen. A WholeScreen result
        // returns earlier and leaves out unchanged.
        collectSameDisplay(selected, out, targetDisplay);
        return CoverageResult.Rects;
    }

    private static void assignBounds(RectInfo item, Point point, Rect resolution, boolean multiWindow) {
        item.pointY = point == null ? null : point.y;
        item.pointX = point == null ? null : point.x;
        // The edges are recorded only in multi-window mode. Otherwise they are reset to null, so
        // values from an earlier query do not linger.
        item.bottomEdge = resolution == null || !multiWindow ? null : resolution.bottom;
        item.rightEdge = resolution == null || !multiWindow ? null : resolution.right;
    }

    private static CoverageResult applyMultiWindow(RectInfo item, Rect resolution, int targetDisplay, DeviceInfoProvider.Resolution size) {
        // 45 dp converted to pixels for the current display density, used as the top offset when
        // the window sits in the top half of a split.
        int offset = ViewUtils.dipsToPixels(JalvibexCore.getInstance().getContext(), 45.0f);
        // The offset and clip state are reset on every call so that each query starts clean.
        item.topOffset = null;
        item.clipped = false;

        if (resolution != null) {
            MultiWindowState state = MultiWindowState.get(resolution, targetDisplay, size);
            if (state == MultiWindowState.Left) {
                // Changes the stored Rect itself, so the snapped left edge stays in this history
                // entry for later queries.
                item.value.left = resolution.left;
                item.clipped = true;
            } else if (state == MultiWindowState.Right
                    || state == MultiWindowState.Bottom) {
                // A right or bottom split makes the whole computation report WholeScreen instead
                // of a set of rectangles.
                return CoverageResult.WholeScreen;
            } else if (state == MultiWindowState.Top) {
                item.topOffset = offset;
            }
        }

        return CoverageResult.Rects;
    }

    private static void collectSameDisplay(List<RectInfo> source, List<RectInfo> out, int targetDisplay) {
        // Walks backwards, first skipping trailing entries from other displays, then copying the
        // contiguous run on the target display. With displays [0,1,1,0] and target 1, out receives
        // index 2 and then index 1, newest first.
        int index = source.size() - 1;
        while (index >= 0 && source.get(index).displayId != targetDisplay) {
            index--;
        }
        while (index >= 0 && source.get(index).displayId == targetDisplay) {
            out.add(source.get(index));
            index--;
        }
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
