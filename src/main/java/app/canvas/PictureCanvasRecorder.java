/*
 * Records drawing into a Picture on API 29 and above and rasterizes it into an ARGB_8888 bitmap of
 * the recorder's width and height.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.Q)
class PictureCanvasRecorder extends CanvasRecorder {
    private Picture picture;
    private Canvas canvas;

    PictureCanvasRecorder(int width, int height) {
        super(width, height);
    }

    @Override
    public Canvas createCanvas() {
        picture = new Picture();
        canvas = picture.beginRecording(width, height);

        return canvas;
    }

    @Override
    public Bitmap buildBitmap() {
        // Without a prior createCanvas, or after release, nothing was recorded and null is
        // returned; endRecording closes the picture before it is rasterized.
        if (picture != null) {
            picture.endRecording();
            return Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888);
        }

        return null;
    }

    @Override
    protected void release() {
        picture = null;
        canvas = null;
    }
}
