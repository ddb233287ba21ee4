/*
 * Records drawing into a RenderNode display list and renders it to a software bitmap on API 26 and
 * above. createCanvas must run first: it stores the node and canvas only when start succeeds, and
 * buildBitmap does nothing unless both are set. A failure in either step is logged and reported as
 * null rather than thrown.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.DisplayListCanvas;
import android.view.RenderNode;
import android.view.ThreadedRenderer;

import androidx.annotation.RequiresApi;

import app.support.AppLogger;

@RequiresApi(api = Build.VERSION_CODES.O)
class HardwareCanvasRecorder extends CanvasRecorder {
    private static final String TAG = "b";

    private RenderNode renderNode;
    private DisplayListCanvas displayCanvas;

    HardwareCanvasRecorder(int width, int height) {
        super(width, height);
    }

    @Override
    public Canvas createCanvas() {
        try {
            final RenderNode renderNode = RenderNode.create("HardwareCanvasApiO", null);
            renderNode.setLeftTopRightBottom(0, 0, width, height);
            renderNode.setClipToBounds(true);

            // start can return null; in that case the fields keep whatever they held before and
            // the caller gets null.
            final DisplayListCanvas displayCanvas = renderNode.start(width, height);
            if (displayCanvas != null) {
                this.renderNode = renderNode;
                this.displayCanvas = displayCanvas;
            } else {
                return null;
            }

            return displayCanvas;
        } catch (Exception exception) {
            AppLogger.logError(TAG, "error creating canvas", exception);
        }

        return null;
    }

    @Override
    public Bitmap buildBitmap() {
        if (renderNode != null && displayCanvas != null) {
            try {
                renderNode.end(this.displayCanvas);

                final Bitmap hardwareBitmap = ThreadedRenderer.createHardwareBitmap(this.renderNode, width, height);
                if (hardwareBitmap != null) {
                    // Copy the hardware bitmap into a software ARGB_8888 bitmap
                    final Bitmap bitmap = hardwareBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    bitmap.setPremultiplied(true);
                    // Only the software copy outlives this call; the hardware bitmap is freed
                    // right after copying, and a null hardware bitmap falls through to the final
                    // return null.
                    hardwareBitmap.recycle();
                    return bitmap;
                }
            } catch (Exception exception) {
                AppLogger.logError(TAG, "error building bitmap", exception);
            }
        }

        return null;
    }

    @Override
    protected void release() {
        // Only clears references, so buildBitmap afterwards returns null until createCanvas runs
        // again.
        renderNode = null;
        displayCanvas = null;
    }
}
