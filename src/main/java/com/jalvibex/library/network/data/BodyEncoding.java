/*
 * Maps a Content-Encoding header value to a decoding that BodyEncodingUtils can apply, where None
 * means the body is read as it is.
 */
package com.jalvibex.library.network.data;

import java.util.Locale;

/**
 * Content-Encoding of a body that can be decoded before it is recorded.
 */
public enum BodyEncoding {
    None,
    Gzip,
    Deflate;

    /**
     * "gzip" gives Gzip and "deflate" gives Deflate, in any case. Null and any other value give
     * None.
     */
    public static BodyEncoding parse(String contentEncoding) {
        if (contentEncoding == null) {
            return None;
        }

        // Trimming and lowercasing make " GZIP " match as well, while a list such as "gzip, br"
        // gives None; Locale.ENGLISH keeps the case mapping free of locale rules.
        String encoding = contentEncoding.trim().toLowerCase(Locale.ENGLISH);
        if (encoding.equals("gzip")) {
            return Gzip;
        } else if (encoding.equals("deflate")) {
            return Deflate;
        }
        return None;
    }

    /**
     * False for null and None.
     */
    public static boolean hasEncoding(BodyEncoding encoding) {
        return encoding != null && encoding != None;
    }
}
