/*
 * Draws recorded content over a screenshot: beginDraw wraps the screenshot in a Canvas and returns
 * a recorder's canvas, and flush paints the recorder's bitmap onto the screenshot at the origin.
 * The recorder is Picture-based from API 29, RenderNode-based from API 26, and below that
 * chooseRecorder throws.
 */
package app.canvas;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public class RenderSurface {
    private Canvas canvas;
    private CanvasRecorder recorder;

    private void chooseRecorder(int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recorder = new PictureCanvasRecorder(width, height);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            recorder = new HardwareCanvasRecorder(width, height);
        } else {
            throw new RuntimeException();
        }
    }

    public Canvas beginDraw(Bitmap screenshot) {
        canvas = new Canvas(screenshot);

        if (recorder == null) {
            chooseRecorder(screenshot.getWidth(), screenshot.getHeight());
        }

        return recorder.createCanvas();
    }

    /**
     * Needs a prior beginDraw, since recorder is null otherwise; the closing reset means each
     * beginDraw builds a new recorder sized to its screenshot.
     */
    public void flush() {
        final Bitmap renderBitmap = recorder.buildBitmap();
        if (renderBitmap != null) {
            canvas.drawBitmap(renderBitmap, 0, 0, null);
            renderBitmap.recycle();
        }

        reset();
    }

    public void reset() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
