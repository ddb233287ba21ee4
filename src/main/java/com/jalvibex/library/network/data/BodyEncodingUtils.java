/*
 * Turns a BodyEncoding into a decoding InputStream, over either an in-memory byte array or an
 * existing stream, so captured encoded bodies can be read as plain bytes.
 */
package com.jalvibex.library.network.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class BodyEncodingUtils {

    /**
     * Stream of the decoded content of the given encoded bytes.
     */
    public static InputStream getDecodeStream(BodyEncoding encoding, byte[] data) throws IOException {
        return wrapWithDecodeStream(new ByteArrayInputStream(data), encoding);
    }

    /**
     * Gzip and Deflate wrap the stream in a decoding stream. Any other encoding returns it
     * unchanged.
     */
    public static InputStream wrapWithDecodeStream(InputStream inputStream, BodyEncoding encoding) throws IOException {
        if (encoding == BodyEncoding.Gzip) {
            // GZIPInputStream reads the gzip header in its constructor, so data that is not gzip
            // fails here with an IOException rather than on the first read.
            return new GZIPInputStream(inputStream);
        } else if (encoding == BodyEncoding.Deflate) {
            return new InflaterInputStream(inputStream);
        }
        return inputStream;
    }

    private BodyEncodingUtils() {
    }
}
