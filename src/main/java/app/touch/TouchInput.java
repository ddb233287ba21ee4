/*
 * Common view of one touch or drag sample: a phase plus a per-pointer id, position, pressure, tool
 * size and tool type. Pointers are indexed from 0 to getPointerCount() - 1.
 */
package app.touch;

interface TouchInput
{
    enum Phase
    {
        Unknown,
        Start,
        Move,
        End
    }

    Phase getPhase();

    float getPressure(int index);

    float getToolMajor(int index);

    float getToolMinor(int index);

    int getToolType(int index);

    int getActionIndex();

    int getPointerId(int index);

    float getX(int index);

    float getY(int index);

    int getPointerCount();
}
