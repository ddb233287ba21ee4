/*
 * Pairs a pixel ByteBuffer with the row and pixel strides needed to address it, either copied from
 * a PlaneLayout or given directly; all three fields are final and public.
 */
package app.buffer;

import java.nio.ByteBuffer;

public class PlaneData {
    public final ByteBuffer buffer;
    public final int rowStride;
    public final int pixelStride;

    public PlaneData(final ByteBuffer pBuffer, final PlaneLayout pLayout) {
        buffer = pBuffer;
        rowStride = pLayout.getRowStride();
        pixelStride = pLayout.getPixelStride();
    }

    public PlaneData(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }
}
