/*
 * Classifies HTTP traffic for the tracking code: it decides whether a content type is worth
 * reading as text, sorts status codes into success and redirect ranges, and spots data URLs. It
 * also parses media types leniently, giving null instead of an exception.
 */
package network;

import com.jalvibex.library.network.data.ContentType;

import java.util.Locale;

import okhttp3.MediaType;

public class HttpUtils {

    /**
     * 20 * 1024 = 20480 bytes.
     */
    public static final int MAX_BUFFER_SIZE = 20 * 1024;

    static boolean isTextual(ContentType contentType) {
        if (contentType == null) {
            return false;
        }

        if ("text".equalsIgnoreCase(contentType.Type)) {
            return true;
        }

        // SubType must be non-null once Type is not "text". For example,
        // "application/vnd.api+json" leaves "vnd.api+json", which contains "json", so the type
        // counts as textual.
        String subtype = contentType.SubType.toLowerCase();
        return subtype.contains("json") ||
                subtype.contains("xml") ||
                subtype.contains("x-www-form-urlencoded");
    }

    static MediaType parseMediaType(String mediaTypeString) {
        MediaType mediaType = null;
        try {
            mediaType = MediaType.parse(mediaTypeString);
        } catch (Exception ignored) {
        }
        return mediaType;
    }

    static boolean isSuccessCode(int responseCode) {
        // Informational 1xx codes count as success too: 101 and 204 give true, 300 gives false.
        return responseCode >= 100 && responseCode < 300;
    }

    static boolean isRedirectCode(int responseCode) {
        return responseCode >= 300 && responseCode < 400;
    }

    static boolean isSuccessOrRedirect(int responseCode) {
        return isSuccessCode(responseCode) || isRedirectCode(responseCode);
    }

    static boolean isNotDataUrl(String url) {
        if (url == null) {
            return true;
        }

        // A fixed locale keeps the lowercasing independent of the device language, so "DATA:..."
        // is also rejected. A null URL counts as not a data URL.
        if (url.toLowerCase(Locale.UK).startsWith("data:")) {
            return false;
        }

        return true;
    }
}
