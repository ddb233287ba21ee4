/*
 * Reads a 16-byte body through CaptureInputStream in 4-byte chunks. It checks that the reader gets
 * every byte, that the copy capped at 10 bytes holds only the first 8, that the limit is flagged
 * and that close calls the close listener.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class CaptureInputStreamTest {
    @Test
    public void readerGetsEveryByteWhileCaptureStopsAtTheLimit() throws IOException {
        byte[] body = "0123456789abcdef".getBytes();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        boolean[] closed = new boolean[1];
        CaptureInputStream in = new CaptureInputStream(new ByteArrayInputStream(body))
                .setLimit(10)
                .setCloseListener(() -> closed[0] = true);
        in.addOutput(captured);

        byte[] chunk = new byte[4];
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) > 0) {
            read.write(chunk, 0, n);
        }
        in.close();

        assertArrayEquals(body, read.toByteArray());
        // With a limit of 10 and 4-byte reads, the chunks at 0 and 4 fit (8 bytes); the third
        // would reach 12, so the test expects it to be left out whole.
        assertEquals("01234567", captured.toString());
        assertTrue(in.isLimitReached());
        assertTrue(closed[0]);
    }
}
