/*
 * Snapshots a Paint into a private copy at construction, and restore() and close() copy that
 * snapshot back with Paint.set, so a try-with-resources block undoes any temporary changes.
 */
package graphics;

import android.graphics.Paint;

/**
 * Saves a Paint's settings when created and puts them back on restore() or close(), so code can
 * change the color or stroke width for a while and leave the Paint as it found it.
 */
public class PaintSession implements AutoCloseable {
    private final Paint paint;
    private final Paint saved;

    public PaintSession(Paint paint) {
        this.paint = paint;
        // The snapshot is taken here, so changes made before the session starts are kept on
        // restore.
        this.saved = new Paint(paint);
    }

    public void restore() {
        paint.set(saved);
    }

    @Override
    public void close() {
        restore();
    }
}
