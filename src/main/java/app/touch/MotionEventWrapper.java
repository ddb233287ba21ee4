/*
 * Presents a platform MotionEvent through the TouchInput interface and forwards each per-pointer
 * query to the wrapped event with the same index. The phase comes from the masked action: a
 * primary or secondary pointer down is Start, an up, a pointer up or a cancel is End, and a move
 * is Move.
 */
package app.touch;

import android.view.MotionEvent;

class MotionEventWrapper implements TouchInput
{
    /**
     * The event is referenced, not copied, so this wrapper is valid only while the platform has
     * not recycled that event.
     */
    private final MotionEvent event;

    public MotionEventWrapper(MotionEvent event)
    {
        this.event = event;
    }

    @Override
    public Phase getPhase()
    {
        int action = event.getActionMasked();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return Phase.Start;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                return Phase.End;
            case MotionEvent.ACTION_MOVE:
                return Phase.Move;
            // Other masked actions, such as hover events, return null rather than Unknown.
            default:
                return null;
        }
    }

    @Override
    public float getPressure(int i)
    {
        return event.getPressure(i);
    }

    @Override
    public float getToolMajor(int i)
    {
        return event.getToolMajor(i);
    }

    @Override
    public float getToolMinor(int i)
    {
        return event.getToolMinor(i);
    }

    @Override
    public int getToolType(int i)
    {
        return event.getToolType(i);
    }

    public int getActionIndex()
    {
        return event.getActionIndex();
    }

    public int getPointerId(int index)
    {
        return event.getPointerId(index);
    }

    public float getX(int index)
    {
        return event.getX(index);
    }

    public float getY(int index)
    {
        return event.getY(index);
    }

    @Override
    public int getPointerCount()
    {
        return event.getPointerCount();
    }
}
