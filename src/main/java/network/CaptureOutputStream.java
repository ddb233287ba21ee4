/*
 * Forwards every write to the target stream and mirrors it to each tap until the mirrored byte
 * count would pass the limit; from then on only the target receives data. flush and close reach
 * the target first and then each tap.
 */
package network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class CaptureOutputStream extends OutputStream {
    private final List<OutputStream> taps = new ArrayList<>();

    private final OutputStream target;

    /**
     * Counts only the bytes mirrored to taps, not the bytes written to the target.
     */
    private int count;

    private boolean limitReached;
    private int limit = Integer.MAX_VALUE;

    CaptureOutputStream(OutputStream target) {
        this.target = target;
    }

    CaptureOutputStream setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    void addTap(OutputStream outputStream) {
        taps.add(outputStream);
    }

    boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public void write(int b) throws IOException {
        // The target is written before the limit check, so forwarding never depends on the limit.
        target.write(b);
        if (limitReached) {
            return;
        }

        if (count >= limit) {
            limitReached = true;
        } else {
            for (OutputStream output : taps) {
                output.write(b);
            }
            count++;
        }
    }

    @Override
    public void close() throws IOException {
        target.close();
        for (OutputStream output : taps) {
            output.close();
        }
    }

    @Override
    public void flush() throws IOException {
        target.flush();
        for (OutputStream output : taps) {
            output.flush();
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        target.write(b);
        if (limitReached) {
            return;
        }

        // The whole array is mirrored or none of it is. With limit 5, count 3 and a 4-byte write,
        // 7 > 5 sets the flag, the taps keep 3 bytes, and later writes return right after reaching
        // the target.
        if (count + b.length > limit) {
            limitReached = true;
        } else {
            for (OutputStream output : taps) {
                output.write(b);
            }
            count += b.length;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        target.write(b, off, len);
        if (limitReached) {
            return;
        }

        // Only the len bytes from off are counted, not the array length.
        if (count + len > limit) {
            limitReached = true;
        } else {
            for (OutputStream output : taps) {
                output.write(b, off, len);
            }
            count += len;
        }
    }
}
