/*
 * Geometry helpers for android.graphics.Rect, the main one being mergeRects, which reduces a list
 * of rectangles by joining overlapping ones. Merging runs in two passes. First, rectangles with
 * identical left and right edges are grouped by a packed key and joined where their vertical spans
 * overlap. Then the results with identical top and bottom edges are joined where their horizontal
 * spans overlap. Rectangles that are not merged are returned as the same objects, merged ones as
 * new Rect instances.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.SparseArray;

import app.support.RangeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RectUtils {
    // Combines a pair of coordinates into a single grouping key.
    private static int packKey(int start, int end) {
        return start + 100000 * end;
    }

    /**
     * Returns left, top, width, height in that order, not the right and bottom edges.
     */
    public static int[] toArray(Rect rect) {
        int res[] = new int[4];
        res[0] = rect.left;
        res[1] = rect.top;
        res[2] = rect.width();
        res[3] = rect.height();
        return res;
    }

    /**
     * Raises every edge to at least v; with v = 0, a rect from (-5, -5) to (20, 20) becomes (0, 0)
     * to (20, 20).
     */
    public static void clampMin(Rect r, int v) {
        r.top = Math.max(v, r.top);
        r.bottom = Math.max(v, r.bottom);
        r.left = Math.max(v, r.left);
        r.right = Math.max(v, r.right);
    }

    /**
     * Bounding box of all rects, built on a copy of the first so no input is changed; the list
     * must hold at least one rect.
     */
    public static Rect union(List<Rect> rects) {
        Rect res = new Rect(rects.get(0));
        for (int i = 1; i < rects.size(); i++) {
            Rect other = rects.get(i);
            res.left = Math.min(other.left, res.left);
            res.top = Math.min(other.top, res.top);
            res.right = Math.max(other.right, res.right);
            res.bottom = Math.max(other.bottom, res.bottom);
        }
        return res;
    }

    public static void copyInto(Rect from, Rect to) {
        to.left = from.left;
        to.right = from.right;
        to.top = from.top;
        to.bottom = from.bottom;
    }

    public static boolean isEmpty(Rect rect) {
        return rect.top == rect.bottom || rect.left == rect.right;
    }

    /**
     * True when part of the rect lies inside the screen bounds; a rect whose right or bottom edge
     * is exactly 0, or whose left edge equals the width, does not count.
     */
    public static boolean isOnScreen(DeviceInfoProvider.Resolution resolution, Rect rect) {
        return rect.right > 0 && rect.bottom > 0
            && rect.left < resolution.width
            && rect.top < resolution.height;
    }

    public static boolean isPoint(Rect rect) {
        return rect.left == rect.right && rect.top == rect.bottom;
    }

    /**
     * Returns the input list itself for zero or one rect; the vertical pass is skipped when the
     * horizontal one already produced a single rect.
     */
    public static List<Rect> mergeRects(List<Rect> rects) {
        // Try to squash rects vertically and horizontally.
        if (rects.size() <= 1) {
            return rects;
        }

        List<Rect> rectsH = mergeHorizontal(rects);
        if (rectsH.size() == 1) {
            return rectsH;
        } else {
            return mergeVertical(rectsH);
        }
    }

    private static final Comparator<Rect> leftComparator =
            new Comparator<Rect>() {
                @Override
                public int compare(Rect rect1, Rect rect2) {
                    return RangeUtils.compare(rect1.left, rect2.left);
                }
            };
    private static final Comparator<Rect> topComparator =
            new Comparator<Rect>() {
                @Override
                public int compare(Rect rect1, Rect rect2) {
                    return RangeUtils.compare(rect1.top, rect2.top);
                }
            };

    /**
     * Rects within a column are taken in top order, and each is compared only with the one before
     * it, not with the accumulated bottom of the run; j marks where the current run starts and k
     * the last rect joined to it. For example, (0,0,10,10), (0,5,10,20) and (0,30,10,40) share a
     * column: the first two overlap, raising bottom to 20, and the third starts a new run, giving
     * (0,0,10,20) and (0,30,10,40).
     */
    private static List<Rect> mergeHorizontal(List<Rect> rects) {
        SparseArray<List<Rect>> cols = new SparseArray<>();
        List<Rect> list;
        for (Rect rect : rects) {
            list = cols.get(packKey(rect.left, rect.right));
            if (list == null) {
                list = new ArrayList<>();
                cols.put(packKey(rect.left, rect.right), list);
            }
            list.add(rect);
        }
        List<Rect> resultRects = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            list = cols.valueAt(i);
            if (list.size() == 1) {
                resultRects.add(list.get(0));
            } else {
                Collections.sort(list, topComparator);
                int j = 0, k = 0, bottom = list.get(j).bottom;
                for (int i1 = 1; i1 < list.size(); i1++) {
                    Rect prevRect = list.get(i1 - 1);
                    Rect rect = list.get(i1);
                    if (RangeUtils.overlaps(rect.top, rect.bottom, prevRect.top, prevRect.bottom)) {
                        bottom = Math.max(bottom, rect.bottom);
                        k++;
                    } else {
                        if (j != k) {
                            resultRects.add(new Rect(rect.left, list.get(j).top, rect.right, bottom));
                        } else {
                            resultRects.add(prevRect);
                        }
                        bottom = rect.bottom;
                        k = i1;
                        j = i1;
                    }
                }
                // Flushes the last run, which the loop never closes: a merged run becomes a new
                // Rect, and a lone rect is added as is.
                if (j != k) {
                    resultRects.add(new Rect(list.get(0).left, list.get(j).top, list.get(0).right, bottom));
                } else {
                    resultRects.add(list.get(list.size() - 1));
                }
            }
        }
        return resultRects;
    }

    /**
     * Mirror of mergeHorizontal, with rows keyed by top and bottom, rects in left order and runs
     * extending right instead of bottom.
     */
    private static List<Rect> mergeVertical(List<Rect> rects) {
        SparseArray<List<Rect>> rows = new SparseArray<>();
        List<Rect> list;
        for (Rect rect : rects) {
            list = rows.get(packKey(rect.top, rect.bottom));
            if (list == null) {
                list = new ArrayList<>();
                rows.put(packKey(rect.top, rect.bottom), list);
            }
            list.add(rect);
        }
        List<Rect> resultRects = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list = rows.valueAt(i);
            if (list.size() == 1) {
                resultRects.add(list.get(0));
            } else {
                Collections.sort(list, leftComparator);
                int j = 0, k = 0, right = list.get(j).right;
                for (int i1 = 1; i1 < list.size(); i1++) {
                    Rect prevRect = list.get(i1 - 1);
                    Rect rect = list.get(i1);
                    if (RangeUtils.overlaps(rect.left, rect.right, prevRect.left, prevRect.right)) {
                        right = Math.max(right, rect.right);
                        k++;
                    } else {
                        if (j != k) {
                            resultRects.add(new Rect(list.get(j).left, rect.top, right, rect.bottom));
                        } else {
                            resultRects.add(prevRect);
                        }
                        right = rect.right;
                        k = i1;
                        j = i1;
                    }
                }
                if (j != k) {
                    resultRects.add(new Rect(list.get(j).left, list.get(0).top, right, list.get(0).bottom));
                } else {
                    resultRects.add(list.get(list.size() - 1));
                }
            }
        }
        return resultRects;
    }
}
