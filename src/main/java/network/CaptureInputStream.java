/*
 * Wraps an InputStream so that bytes returned by the read methods are also copied to each
 * registered output, up to a byte limit, after which copying stops for good while reads still pass
 * through unchanged. A listener set with setCloseListener runs after the source has been closed.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class CaptureInputStream extends InputStream {
    interface CloseListener {
        void onClose();
    }

    private final InputStream source;

    private final List<OutputStream> outputs = new ArrayList<>();

    /**
     * Bytes copied to the outputs so far; it grows only when a chunk is actually copied.
     */
    private int count;

    /**
     * Once set, this flag is never cleared, so copying stays off for the rest of the stream's
     * life.
     */
    private boolean limitReached;
    private int limit = Integer.MAX_VALUE;

    private CloseListener closeListener;

    CaptureInputStream(InputStream source) {
        this.source = source;
    }

    CaptureInputStream setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    CaptureInputStream setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    /**
     * An output added after reading has begun receives only the bytes read from then on.
     */
    void addOutput(OutputStream outputStream) {
        outputs.add(outputStream);
    }

    boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void mark(int i) {
        source.mark(i);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int nread = source.read(buffer);
        if (!limitReached && nread > 0) {
            // A chunk is copied whole or not at all. For example, with limit 10, count 8 and a
            // 4-byte read, 12 > 10 sets the flag, so the outputs keep only the first 8 bytes.
            if (count + nread > limit) {
                limitReached = true;
            } else {
                for (OutputStream output : outputs) {
                    output.write(buffer, 0, nread);
                }
                count += nread;
            }
        }

        return nread;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int nread = source.read(buffer, off, len);
        if (!limitReached && nread > 0) {
            if (count + nread > limit) {
                limitReached = true;
            } else {
                for (OutputStream output : outputs) {
                    output.write(buffer, off, nread);
                }
                count += nread;
            }
        }

        return nread;
    }

    /**
     * Bytes read again after reset are copied and counted a second time.
     */
    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    /**
     * Skipped bytes bypass both the outputs and the count.
     */
    @Override
    public long skip(long len) throws IOException {
        return source.skip(len);
    }

    @Override
    public int read() throws IOException {
        int ch = source.read();
        if (!limitReached && ch >= 0) {
            // The single-byte path checks before copying, so with count 10 and limit 10 the byte
            // is returned but not copied.
            if (count >= limit) {
                limitReached = true;
            } else {
                for (OutputStream output : outputs) {
                    output.write(ch);
                }
                count++;
            }
        }

        return ch;
    }
}
