/*
 * Gives the encoder two helpers: the kernel tick rate and a copy of a native RGB frame into an
 * RGBA buffer. The copy reads each source row through NativeMemory, which picks a way to read raw
 * memory once in its static initializer and then uses it for every row.
 */
package com.jalvibex.library.encode.mediacodec;

import android.system.Os;
import android.system.OsConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Frame and system helpers for the encoder. Written in Java: the project ships no native library,
 * so nothing here needs one.
 */
public final class VideoUtilities {
    private VideoUtilities() {
    }

    /**
     * The kernel clock ticks per second (USER_HZ), the unit of the times in /proc/stat. Null when
     * the value cannot be read on this runtime.
     */
    public static Long getTicksPerSecond() {
        try {
            // On a runtime without the android.system classes this line throws a LinkageError,
            // which the catch turns into null; a non-positive result also gives null.
            long ticks = Os.sysconf(OsConstants._SC_CLK_TCK);
            return ticks > 0 ? ticks : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Copies a frame of width x height RGB pixels (3 bytes each) that an engine read from OpenGL
     * at native address src into dst as RGBA pixels (4 bytes, alpha 0xFF). OpenGL rows run
     * bottom-up, so row order is flipped to make the image upright. dst is the caller's square
     * buffer of side max(width, height), whose rows are side * 4 bytes; its position is not
     * changed.
     */
    public static void rotateFrame3To4BytesPixel(long src, int width, int height, ByteBuffer dst) {
        // A zero address or an empty size leaves dst untouched.
        if (src == 0 || width <= 0 || height <= 0) {
            return;
        }

        // For example, width 2 and height 3 give a side of 3 and rows of 12 bytes, of which each
        // copied row fills the first 8.
        final int dstRowStride = Math.max(width, height) * 4;
        // Both row arrays are allocated once and reused for every row.
        final byte[] srcRow = new byte[width * 3];
        final byte[] dstRow = new byte[width * 4];
        // The duplicate has its own position, so moving it leaves dst's position and limit as they
        // were.
        final ByteBuffer out = dst.duplicate();

        for (int y = 0; y < height; y++) {
            // Source rows are packed, width * 3 bytes each, with no padding between them.
            NativeMemory.read(src + (long) y * srcRow.length, srcRow);

            for (int s = 0, d = 0; s < srcRow.length; s += 3, d += 4) {
                dstRow[d] = srcRow[s];
                dstRow[d + 1] = srcRow[s + 1];
                dstRow[d + 2] = srcRow[s + 2];
                dstRow[d + 3] = (byte) 0xFF;
            }

            // Source row y lands in destination row height - 1 - y; in the example above, row 0
            // starts at byte 24 and row 2 at byte 0.
            out.position((height - 1 - y) * dstRowStride);
            out.put(dstRow);
        }
    }

    /**
     * Reads raw memory: through Unsafe where it can copy into arrays (a JVM), else through
     * libcore's Memory (Android).
     */
    private static final class NativeMemory {
        private static Method peekByteArray;
        private static Object unsafe;
        private static Method copyMemory;
        private static long byteArrayBaseOffset;

        static {
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field field = unsafeClass.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                unsafe = field.get(null);
                copyMemory = unsafeClass.getMethod("copyMemory",
                        Object.class, long.class, Object.class, long.class, long.class);
                byteArrayBaseOffset = ((Number) unsafeClass.getMethod("arrayBaseOffset", Class.class)
                        .invoke(unsafe, byte[].class)).longValue();
            } catch (Exception | LinkageError e) {
                // Clearing copyMemory after any failure keeps a half-finished lookup from being
                // chosen in read.
                copyMemory = null;
            }

            if (copyMemory == null) {
                try {
                    peekByteArray = Class.forName("libcore.io.Memory")
                            .getDeclaredMethod("peekByteArray", long.class, byte[].class, int.class, int.class);
                    peekByteArray.setAccessible(true);
                } catch (Exception | LinkageError e) {
                    peekByteArray = null;
                }
            }
        }

        static void read(long address, byte[] dst) {
            try {
                if (copyMemory != null) {
                    // A null base object makes Unsafe treat the address as absolute, while
                    // byteArrayBaseOffset points at the array's first element.
                    copyMemory.invoke(unsafe, null, address, dst, byteArrayBaseOffset, (long) dst.length);
                } else if (peekByteArray != null) {
                    peekByteArray.invoke(null, address, dst, 0, dst.length);
                } else {
                    // This exception is unchecked and passes through the catch below unchanged.
                    throw new UnsupportedOperationException("Native memory cannot be read on this runtime");
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to read native memory", e);
            }
        }
    }
}
