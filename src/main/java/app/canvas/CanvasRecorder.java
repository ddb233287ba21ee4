/*
 * Base for recorders that hand out a Canvas to draw into, turn that recording into a Bitmap, then
 * drop their state.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;

abstract class CanvasRecorder {
    protected int width;
    protected int height;

    protected CanvasRecorder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected abstract Canvas createCanvas();
    protected abstract Bitmap buildBitmap();
    protected abstract void release();
}
