/*
 * Holds facts about one source's frames that the capture side sets and RecordingContext reads. The
 * rotation flag is fixed at construction. Orientation and content size are volatile, so a value
 * written on one thread is seen on another without a lock here.
 */
package app.buffer;

import android.content.Context;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;

/**
 * What the encoder must know about the frames one source puts in its buffer: whether they still
 * need converting, the screen orientation they were taken in (refreshed by update, under the frame
 * lock together with the frame) and, when the source knows it, the size of the picture in the
 * buffer.
 */
public class FrameBuffer {
    private final boolean engineFrames;
    private volatile ScreenOrientation orientation;
    /**
     * 0 means unknown; RecordingContext.placeContent then falls back to the screen region, capped
     * by the row stride.
     */
    private volatile int contentWidth;
    private volatile int contentHeight;

    /**
     * For frames a host engine hands in: OpenGL rows of 3 bytes a pixel, bottom-up, which must be
     * turned upright into 4-byte pixels before they are encoded.
     */
    public FrameBuffer() {
        this(true);
    }

    /**
     * @param engineFrames false for sources that already hold upright RGBA pixels (view drawing,
     *                     screen projection)
     */
    public FrameBuffer(boolean engineFrames) {
        this.engineFrames = engineFrames;
    }

    /**
     * Reads the current screen orientation. Before launch (no context yet) the last value stays.
     */
    public void update(JalvibexCore core) {
        Context context = core.getContext();
        if (context != null && core.getDeviceInfoProvider() != null) {
            orientation = ScreenOrientation.getCurrentOrientation(context);
        }
    }

    /**
     * True for the no-argument constructor (engine frames), false when a source passes false.
     */
    public boolean needsRotation() {
        return engineFrames;
    }

    /**
     * Null until the first update.
     */
    public ScreenOrientation getOrientation() {
        return orientation;
    }

    /**
     * Size of the picture at the top left of the buffer; 0 when the source does not know it, and
     * the picture then covers the screen below the window offset, pixel for pixel.
     */
    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }
}
