/*
 * Small stream helpers: closing resources while swallowing their errors, reading and writing text
 * as UTF-8, rendering a stack trace to a string and saving a bitmap as PNG. The silent close
 * helpers serve as cleanup in the other methods, so a close failure never replaces the result or
 * the original exception.
 */
package com.jalvibex.library.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

import org.apache.commons.io.output.StringBuilderWriter;

public class IoUtils {
    private static final String ENCODING = "UTF-8";

    /**
     * Flushes and closes {@code writer} ignoring failures.
     *
     * @param writer The writer to close.
     */
    public static void flushAndCloseSilently(Writer writer) {
        if (writer == null) {
            return;
        }

        // Flush and close are tried separately so that a failed flush still lets the writer be
        // closed.
        try {
            writer.flush();
        } catch (IOException ignored) {
        }

        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Closes {@code closeable} ignoring failures.
     *
     * @param closeable The resource to close.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Closes {@code closeable} ignoring failures.
     *
     * @param closeable The resource to close.
     */
    public static void closeSilently(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }

        // AutoCloseable.close declares Exception, so this overload catches everything close
        // throws, not only IOException.
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null instead of throwing when the connection cannot provide its input stream, so
     * callers must check for null.
     */
    public static InputStream getInputStreamSilently(HttpURLConnection conn) {
        InputStream inputStream = null;

        try {
            inputStream = conn.getInputStream();
        } catch (IOException ignored) {
        }

        return inputStream;
    }

    public static String fromInputStreamToString(InputStream istream) throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
            // available() is only a sizing hint for the builder; the loop reads until the reader
            // reports end of stream.
            StringBuilder sb = new StringBuilder(istream.available());
            char[] buf = new char[8096];
            int read;

            while ((read = reader.read(buf)) > 0) {
                sb.append(buf, 0, read);
            }

            return sb.toString();
        } finally {
            // Closing the reader also closes istream, so the caller's stream is unusable after
            // this returns.
            closeSilently(reader);
        }
    }

    /**
     * Writes str as UTF-8 bytes. With closeAfter set, the stream is closed even when the write
     * throws, and the write error still propagates.
     */
    public static void writeToOutputStream(@NonNull OutputStream os, @NonNull String str, boolean closeAfter) throws IOException {
        try {
            os.write(str.getBytes(ENCODING));
        } finally {
            if (closeAfter) {
                closeSilently(os);
            }
        }
    }

    /**
     * Returns the full printed stack trace, including causes, as text, or null for a null
     * throwable.
     */
    public static String fromExceptionToString(Throwable t) {
        if (t == null) {
            return null;
        }

        Writer writer = new StringBuilderWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        try {
            t.printStackTrace(printWriter);
        } finally {
            try {
                printWriter.flush();
                printWriter.close();
            } catch (Exception ignored) {

            }
        }

        return writer.toString();
    }

    public static void writeBitmapToFile(Bitmap bitmap, String filePath) throws FileNotFoundException {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fos = new FileOutputStream(filePath);
            bos = new BufferedOutputStream(fos);
            // Quality 100 is passed, but PNG is lossless, so the compressor does not use it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        } finally {
            // Closing bos flushes and closes fos as well; fos is closed directly only when the
            // buffered wrapper was never created. A path that cannot be opened surfaces as
            // FileNotFoundException from the constructor.
            if (bos == null) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
