/*
 * Holds per-drag bookkeeping: weakly held views, a last touched view, a touch count, an active
 * flag and the last drag coordinates. reset() clears the counters and the last view but keeps the
 * tracked views, and clear() also empties those.
 */
package app.touch;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class DragState
{
    private final WeakHashMap<View, Boolean> trackedViews;
    private WeakReference<View> lastTouchedView;
    public int touchCount;
    public boolean active;
    public float lastX;
    public float lastY;

    DragState()
    {
        trackedViews = new WeakHashMap<View, Boolean>();
    }

    public void clear()
    {
        reset();
        trackedViews.clear();
        lastTouchedView = null;
    }

    public void reset()
    {
        lastTouchedView = null;
        touchCount = 0;
        active = false;
    }
}
