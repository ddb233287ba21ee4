/*
 * Holds the row stride and pixel stride of an image plane, read once from an
 * android.media.Image.Plane or given as numbers, and exposes them through getters.
 */
package app.buffer;

import android.media.Image;

public class PlaneLayout {
    private final int rowStride;
    private final int pixelStride;

    public PlaneLayout(Image.Plane plane) {
        rowStride = plane.getRowStride();
        pixelStride = plane.getPixelStride();
    }

    public PlaneLayout(final int rowStride, final int pixelStride) {
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public int getRowStride() {
        return rowStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
