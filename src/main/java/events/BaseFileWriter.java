/*
 * Shared state and helpers for the storage writers: the current file path, an optional timestamp
 * cutoff, the open output stream and a reopen flag. Subclasses supply write, flush and writeFile.
 * scheduleWrite hands writeFile to the core's scheduled executor whenever the path has changed or
 * a reopen was requested.
 */
package events;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

import app.support.AppLogger;

abstract class BaseFileWriter {
    protected final Object lock = new Object();
    protected final ByteBuffer sizeBuffer;
    protected volatile String path;
    protected volatile Long maxTimestamp;
    protected volatile String lastPath;
    protected volatile boolean needsReopen = true;
    protected OutputStream output;
    protected volatile Future closeFuture;

    protected BaseFileWriter() {
        // Four-byte buffer with its mark at position 0, so reset() returns to the start.
        sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.mark();
    }

    public void setMaxTimestamp(long timestamp) {
        this.maxTimestamp = timestamp;
    }

    public Long getMaxTimestamp() {
        return maxTimestamp;
    }

    public String getPath() {
        return path;
    }

    public abstract boolean write(final String path, final Long maxTimestamp, boolean needsReopen, boolean destroy);

    public abstract void flush();

    protected abstract void writeFile(final String path);

    protected boolean isBeforeMax(Event evt) {
        // With no cutoff every event is accepted; otherwise an event exactly at the cutoff still
        // counts.
        return maxTimestamp == null || evt.timestamp <= maxTimestamp;
    }

    protected void closeStream() {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
        // Close failures are ignored and the field is cleared either way, so a second call does
        // nothing.
        output = null;
    }

    protected void awaitClose(String tag) {
        if (closeFuture != null) {
            try {
                closeFuture.get();
            } catch (Exception ex) {
                AppLogger.logError(tag, "mCloseFileFuture failed", ex);
            }
        }
    }

    protected Future<?> scheduleWrite() {
        // When the path is unchanged and no reopen is requested, the file in use is kept, nothing
        // is scheduled and the caller gets null.
        if (!needsReopen && ObjectUtils.equals(path, lastPath)) {
            return null;
        }
        lastPath = path;
        // Captured now so the task writes to the path current at scheduling time even if path
        // changes before it runs.
        final String currentPath = path;
        Future future = JalvibexCore.getInstance().getScheduledExecutor().submit(new Runnable() {
            @Override
            public void run() {
                writeFile(currentPath);
            }
        });
        needsReopen = false;
        return future;
    }
}
