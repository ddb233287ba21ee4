/*
 * Adapts a platform drag event to the TouchInput interface as a single pointer with id 0 at the
 * drag's location. The drag action sets the phase: drag start is Start, a location update is Move,
 * a drop is End, and any other action is Unknown. Pressure and tool size are reported as 0. The
 * tool type is copied from pointer 0 of a previous touch input when one is given.
 */
package app.touch;

import android.view.DragEvent;
import android.view.MotionEvent;

class DragEventWrapper implements TouchInput
{
    private final float eventX;
    private final float eventY;
    private final int toolType;
    private final Phase phase;

    public DragEventWrapper(DragEvent event, TouchInput touchInput)
    {
        eventX = event.getX();
        eventY = event.getY();

        int action = event.getAction();
        if (action == DragEvent.ACTION_DRAG_STARTED)
            phase = Phase.Start;
        else if (action == DragEvent.ACTION_DRAG_LOCATION)
            phase = Phase.Move;
        else if (action == DragEvent.ACTION_DROP)
            phase = Phase.End;
        else
            phase = Phase.Unknown;

        // With no previous input, such as a drag that no cancelled touch preceded, the tool type
        // is unknown.
        if (touchInput != null)
            toolType = touchInput.getToolType(0);
        else
            toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    @Override
    public Phase getPhase()
    {
        return phase;
    }

    @Override
    public float getPressure(int i)
    {
        return 0;
    }

    @Override
    public float getToolMajor(int i)
    {
        return 0;
    }

    @Override
    public float getToolMinor(int i)
    {
        return 0;
    }

    @Override
    public int getToolType(int i)
    {
        return this.toolType;
    }

    public int getActionIndex()
    {
        return 0;
    }

    public int getPointerId(int index)
    {
        return 0;
    }

    public float getX(int index)
    {
        return eventX;
    }

    public float getY(int index)
    {
        return eventY;
    }

    @Override
    public int getPointerCount()
    {
        return 1;
    }
}
