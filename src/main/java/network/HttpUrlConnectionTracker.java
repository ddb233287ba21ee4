/*
 * Turns HttpURLConnection activity into network events posted to NetworkTracker. reportBefore
 * posts a Before event with the request headers, and reportCompleteOrError posts either a Complete
 * or an Errors event with the response headers and body. After either one it posts a supplement of
 * the Before event that carries the request body. postInputStreamClosed later posts a supplement
 * of the Complete event whose body comes from the captured response bytes. Three maps keyed by
 * event id carry state between these calls, each guarded by its own lock, so reportBefore must
 * precede reportCompleteOrError, and a successful reportCompleteOrError must precede
 * postInputStreamClosed, for the supplements to find their events.
 */
package network;

import android.net.Uri;
import android.os.Build;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyEncodingUtils;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import app.support.AppLogger;
import okhttp3.MediaType;

class HttpUrlConnectionTracker {
    private static final String tag = "c";

    /**
     * Reused by every readStreamBody call on this tracker, which holds its lock while reading.
     */
    private final char[] readBuffer = new char[8192];

    /**
     * Request headers saved by reportBefore and looked up by readRequestBody for Content-Type and
     * Charset; readRequestBody removes the entry whatever it returns, so each entry is used at
     * most once.
     */
    private final HashMap<String, ObjectWithTimestamp<Map<String, Object>>> requestHeadersByEventId =
            new HashMap<>();
    /**
     * Separate NetworkEvent objects built from each posted Before event, so the later supplement
     * is a distinct object from the event already posted; taken once by postBeforeEventSupplement.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> beforeEventsById = new HashMap<>();
    /**
     * Separate NetworkEvent objects built from each posted Complete event; only successful
     * responses add entries here, and postInputStreamClosed takes them.
     */
    private final HashMap<String, ObjectWithTimestamp<NetworkEvent>> completeEventsById = new HashMap<>();

    /**
     * Uri.decode turns percent-escapes into readable characters. A connection without a URL yields
     * null, which is then passed to the data-URL check.
     */
    private static String getDecodedUrl(HttpURLConnection connection) {
        return connection.getURL() == null ? null : Uri.decode(connection.getURL().toString());
    }

    /**
     * Reads the error stream in one of two ways. If NetworkEventBuilder treats it as a buffered
     * source, it is read reflectively using the Charset header or the default charset, and any
     * exception gives null. Otherwise it goes through readStreamBody undecoded, which also gives
     * null for a missing or unmarkable stream. A null result makes createErrorCustom fall back to
     * readResponseBody.
     */
    private BodyInfo readErrorBody(HttpURLConnection connection) {
        InputStream inputStream = connection.getErrorStream();
        if (NetworkEventBuilder.isRealBufferedSource(inputStream)) {
            String charsetName = connection.getHeaderField("Charset");

            if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            Charset charset = charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);

            try {
                return NetworkEventBuilder.readBodyReflective(inputStream, charset, null);
            } catch (Exception e) {
                return null;
            }
        } else {
            return readStreamBody(inputStream, BodyEncoding.None, Charset.defaultCharset());
        }
    }

    /**
     * Peeks at a body without consuming it: only streams that support mark are read, and anything
     * else returns null. Reading is capped at markSize / 2 - 1 characters. For example, with a
     * limit of 20000 the threshold is 9999. The first read asks for min(8192, 9999) = 8192
     * characters and the second for min(8192, 1807) = 1807, after which the loop stops. A limit of
     * 2 or less gives a threshold of zero or below, so the first read requests nothing and the
     * body is empty.
     */
    private BodyInfo readStreamBody(InputStream inputStream, BodyEncoding encoding, Charset charset) {
        if (inputStream != null && inputStream.markSupported()) {
            int markSize = JalvibexCore.getInstance().getMaxNetworkBodySize();

            // The stream is rewound after reading so its owner can still consume it.
            inputStream.mark(markSize);

            StringBuilder builder = new StringBuilder();
            try {
                final InputStreamReader reader = new InputStreamReader(decodeStream(inputStream, encoding), charset);
                int readActual;

                int sizeThreshold = markSize / 2 - 1;
                int readTotal = 0;
                // The shared buffer is locked for the whole loop because concurrent calls on this
                // tracker would otherwise overwrite each other's characters.
                synchronized (readBuffer) {
                    while ((readActual = reader.read(readBuffer, 0, Math.min(readBuffer.length, sizeThreshold - readTotal))) > 0) {
                        builder.append(readBuffer, 0, readActual);

                        readTotal += readActual;

                        if (readTotal >= sizeThreshold) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // Keeps whatever text was read before the failure and appends a marker line, so a
                // partial body is still reported rather than dropped.
                AppLogger.logError(tag, "Failed to read error stream for connection", e);
                if (builder.length() > 0) {
                    builder.append(StringUtils.getLineSeparator());
                }
                builder.append("Jalvibex: Failed to read last part of the error stream.");
            }

            try {
                // A failed reset is only logged; the text already read is still returned.
                inputStream.reset();
            } catch (IOException e) {
                AppLogger.logError(tag, "Failed to reset connection error stream", e);
            }
            return BodyInfo.fromBody(builder.toString());
        }

        return null;
    }

    /**
     * Wraps the stream for gzip or deflate; any other encoding, including None, returns the stream
     * unchanged. GZIPInputStream reads the gzip header on construction, so a bad header surfaces
     * here as IOException.
     */
    private static InputStream decodeStream(InputStream inputStream, BodyEncoding encoding) throws IOException {
        if (encoding == BodyEncoding.Gzip) {
            return new GZIPInputStream(inputStream);
        } else if (encoding == BodyEncoding.Deflate) {
            return new InflaterInputStream(inputStream);
        }

        return inputStream;
    }

    /**
     * Reads the request body before taking the Before event, so the stored headers are cleared
     * even when no Before event exists. If reportBefore skipped this URL or the entry has expired,
     * only a warning is logged and nothing is posted.
     */
    private void postBeforeEventSupplement(HttpURLConnection connection,
                                            BufferInfo bufferInfo,
                                            String eventId) {

            BodyInfo requestBody = readRequestBody(eventId, connection, bufferInfo);

            final ObjectWithTimestamp<NetworkEvent> objectWithTimestamp = takeFromMap(beforeEventsById, eventId);
            if (objectWithTimestamp == null) {
                AppLogger.logWarning(tag, "mEventIdToBeforeEventMap does not contain eventId in postBeforeEventSupplement() method");
                return;
            }
            final NetworkEvent event = objectWithTimestamp.Object;

            event.isSupplement = true;
            if (event.custom == null) {
                event.custom = new NetworkEventGeneralCustom();
            }
            event.custom.setBodyInfo(requestBody);

            NetworkTracker.getInstance().postNetworkEvent(event);
    }

    /**
     * Gets and removes under the map's lock, so two threads cannot both take the same event;
     * returns null when the id is absent.
     */
    private ObjectWithTimestamp<NetworkEvent> takeFromMap(
            HashMap<String, ObjectWithTimestamp<NetworkEvent>> map, String eventId) {
        ObjectWithTimestamp<NetworkEvent> objectWithTimestamp;
        synchronized (map) {
            objectWithTimestamp = map.get(eventId);
            map.remove(eventId);
        }
        return objectWithTimestamp;
    }

    /**
     * Stores under the map's lock and replaces any entry with the same id. Pruning only runs on a
     * store, so the map shrinks only when new events arrive.
     */
    private void storeEventInMap(HashMap<String, ObjectWithTimestamp<NetworkEvent>> map,
                                        NetworkEvent event,
                                        String eventId) {
        synchronized (map) {
            final ObjectWithTimestamp<NetworkEvent> objectWithTimestamp =
                    new ObjectWithTimestamp<>(System.currentTimeMillis(), event);
            map.put(eventId, objectWithTimestamp);
            // Entries older than six hours are dropped.
            ObjectWithTimestamp.removeOldValuesFromMap(map, 21600000L);
        }
    }

    /**
     * Keeps the headers map of the Before event's custom data with a timestamp, and prunes entries
     * older than six hours in the same way the event maps are pruned.
     */
    private void storeRequestHeaders(String eventId,
                                            NetworkEventGeneralCustom eventCustom) {
        synchronized (requestHeadersByEventId) {
            final ObjectWithTimestamp<Map<String, Object>> objectWithTimestamp =
                    new ObjectWithTimestamp<>(System.currentTimeMillis(), eventCustom.headers);
            requestHeadersByEventId.put(eventId, objectWithTimestamp);
            ObjectWithTimestamp.removeOldValuesFromMap(requestHeadersByEventId, 21600000L);
        }
    }

    /**
     * With an exception, the exception text becomes the error and the body comes from
     * readResponseBody. Without one, the error stream is tried first. If it yields text, that text
     * and the response message (empty if it cannot be fetched) are used and returned right away.
     * Otherwise it falls back to readResponseBody, whose result is attached unless the reason is
     * NoContentType.
     */
    private NetworkEventGeneralCustom createErrorCustom(HttpURLConnection connection, Exception connectionException) {
        final NetworkEventGeneralCustom customEvent =
                new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Complete));

        BodyInfo bodyInfo = null;

        if (connectionException != null) {
            customEvent.setError(IoUtils.fromExceptionToString(connectionException));
        } else {
            bodyInfo = readErrorBody(connection);
            if (bodyInfo != null && bodyInfo.Body != null) {
                customEvent.setBodyInfo(bodyInfo);
                String errorString;
                try {
                    errorString = connection.getResponseMessage();
                } catch (Exception e) {
                    errorString = "";
                }
                customEvent.setError(errorString);
                return customEvent;
            }
        }

        if ((bodyInfo = readResponseBody(connection, null)) != null && bodyInfo.NoBodyReason != NoBodyReason.NoContentType) {
            customEvent.setBodyInfo(bodyInfo);
        }

        return customEvent;
    }

    /**
     * Checks run in a fixed order. Output disabled or no buffer gives None. An overflowed buffer
     * gives SizeTooLarge. An empty buffer gives None. Missing saved headers give CantReadData.
     * Then comes the content-type filter, then the charset check. Only after all of these are the
     * captured bytes converted to text.
     */
    private BodyInfo readRequestBody(String eventId, HttpURLConnection connection, BufferInfo bufferInfo) {
        try {
            if (!connection.getDoOutput() || bufferInfo == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            } else if (bufferInfo.IsExceeded) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            } else if (bufferInfo.Buffer == null || bufferInfo.Buffer.length == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            }

            Map<String, Object> requestFields;
            synchronized (requestHeadersByEventId) {
                if (!requestHeadersByEventId.containsKey(eventId)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }

                requestFields = requestHeadersByEventId.get(eventId).Object;
            }

            if (!JalvibexCore.getInstance().getOptions().isAnyContentTypeAllowed()) {
                String mediaTypeString = (String) requestFields.get("Content-Type");
                if (mediaTypeString == null) {
                    // Without a Content-Type request header, the type is guessed by sniffing the
                    // connection's input stream.
                    mediaTypeString = guessContentType(connection);
                }

                if (mediaTypeString == null) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
                }

                MediaType mediaType = HttpUtils.parseMediaType(mediaTypeString);

                if (mediaType == null || !HttpUtils.isTextual(new ContentType(mediaType.type(), mediaType.subtype()))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
            }

            String charset = (String) requestFields.get("Charset");

            if (!StringUtils.isNullOrEmpty(charset) && !Charset.isSupported(charset)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
            }

            return BodyInfo.fromBody(StringUtils.convertToString(bufferInfo.Buffer, charset));
        } finally {
            // Runs on every return path, including the early ones, so the saved headers for this
            // id never outlive one request-body read.
            synchronized (requestHeadersByEventId) {
                requestHeadersByEventId.remove(eventId);
            }
        }
    }

    /**
     * A status that cannot be read becomes 0 instead of an exception, and that 0 is then reported
     * as the event status.
     */
    private static int getResponseCodeSafe(HttpURLConnection httpURLConnection) {
        int responseCode;
        try {
            responseCode = httpURLConnection.getResponseCode();
        } catch (IOException e) {
            responseCode = 0;
        }
        return responseCode;
    }

    /**
     * A message that cannot be read becomes null and is stored as the Errors event's error text.
     */
    private static String getResponseMessageSafe(HttpURLConnection httpURLConnection) {
        String responseMessage;
        try {
            responseMessage = httpURLConnection.getResponseMessage();
        } catch (IOException e) {
            responseMessage = null;
        }
        return responseMessage;
    }

    private static NetworkEventGeneralCustom createBeforeCustom(HttpURLConnection connection) {
        return new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Before));
    }

    /**
     * Reads the body live (no captured buffer) so the first Complete event already carries text.
     * postInputStreamClosed later replaces it with a body read from the captured bytes.
     */
    private NetworkEventGeneralCustom createCompleteCustom(HttpURLConnection connection) {
        final NetworkEventGeneralCustom customEvent =
                new NetworkEventGeneralCustom(collectHeaders(connection, NetworkEventType.Complete));

        customEvent.setBodyInfo(readResponseBody(connection, null));

        return customEvent;
    }

    /**
     * Only the first FilledBufferLength bytes are used. For example, with a 10000 limit and
     * compressed bytes that inflate to 12000, the first chunk brings the total to 8192. The next
     * brings it to 12000, which is above 10000, so SizeTooLarge is returned before the rest is
     * decoded.
     */
    private BodyInfo readBufferedBody(BufferInfo bufferInfo, Charset charset, BodyEncoding encoding) throws IOException {
        if (bufferInfo.IsExceeded) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        } else if (bufferInfo.Buffer == null || bufferInfo.Buffer.length == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        // Captured bytes are still compressed; they are decoded like the live stream, and the
        // decoded text is held to the same size limit.
        if (BodyEncoding.hasEncoding(encoding)) {
            final int maxSize = com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize();
            final InputStream decoded = BodyEncodingUtils.getDecodeStream(encoding, Arrays.copyOf(bufferInfo.Buffer, bufferInfo.FilledBufferLength));
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] chunk = new byte[8192];
            int read;
            while ((read = decoded.read(chunk)) > 0) {
                output.write(chunk, 0, read);
                if (output.size() > maxSize) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
            }
            return BodyInfo.fromBody(new String(output.toByteArray(), charset));
        }

        return BodyInfo.fromBody(new String(bufferInfo.Buffer, 0, bufferInfo.FilledBufferLength, charset));
    }

    /**
     * Content-Length 0 means no body. An unknown length (-1) passes both this check and the size
     * check further down, so only declared lengths above the limit are rejected up front.
     */
    private BodyInfo readResponseBody(HttpURLConnection connection, BufferInfo bufferInfo) {
        if (!connection.getDoInput() || connection.getContentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        }

        // Only parsed when the content type is checked; otherwise the charset comes from the header.
        MediaType mediaType = null;
        if (!JalvibexCore.getInstance().getOptions().isAnyContentTypeAllowed()) {
            String mediaTypeString = connection.getContentType();

            if (StringUtils.isNullOrEmpty(mediaTypeString)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoContentType);
            }

            mediaType = HttpUtils.parseMediaType(mediaTypeString);
            if (!HttpUtils.isTextual(mediaType == null ? null : new ContentType(mediaType.type(), mediaType.subtype()))) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }
        }

        if (connection.getContentLength() > JalvibexCore.getInstance().getMaxNetworkBodySize()) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        try {
            // The charset comes from the media type's charset parameter when that was parsed.
            // Otherwise it comes from a Charset header, and otherwise the platform default is
            // used. A named but unsupported Charset header gives UnsupportedCharset.
            Charset charset = null;
            if (mediaType != null) {
                charset = mediaType.charset();
            }
            if (charset == null) {
                final String charsetName = connection.getHeaderField("Charset");

                if (!StringUtils.isNullOrEmpty(charsetName) && !Charset.isSupported(charsetName)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }

                if (charsetName == null) {
                    charset = Charset.defaultCharset();
                }
                else {
                    charset = Charset.forName(charsetName);
                }
            }

            if (bufferInfo == null) {
                // getContent returns whatever object the connection's content handler produces.
                // Buffered-source content is read reflectively only below Android Q (API 29); from
                // Q on only an InputStream is handled, and any other content type yields
                // CantReadData.
                Object content = connection.getContent();
                BodyInfo bodyInfo = null;

                final BodyEncoding encoding = BodyEncoding.parse(connection.getContentEncoding());
                if (NetworkEventBuilder.isRealBufferedSource(content) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    bodyInfo = NetworkEventBuilder.readBodyReflective(content, charset, encoding);
                } else if (content instanceof InputStream) {
                    bodyInfo = readStreamBody((InputStream) content, encoding, charset);
                }

                if (bodyInfo != null) {
                    return bodyInfo;
                }

                return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
            } else {
                return readBufferedBody(bufferInfo, charset, BodyEncoding.parse(connection.getContentEncoding()));
            }
        } catch (Exception e) {
            AppLogger.logError(tag, "Failed to get json representation of HttpURLConnection content.", e);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * Before events use the request properties and others use the response header fields. A list
     * with one value is flattened to that string, so {"Accept": ["a"]} becomes "a", while two
     * values stay a list.
     */
    private static Map<String, Object> collectHeaders(HttpURLConnection connection, NetworkEventType eventTypeForProcessing) {
        final Map<String, Object> result = new HashMap<>();

        final Map<String,List<String>> headers;
        if (eventTypeForProcessing == NetworkEventType.Before) {
            // HttpURLConnection throws IllegalStateException here once the connection is open, so
            // reportBefore has to run before connecting.
            headers = connection.getRequestProperties();
        }
        else {
            headers = connection.getHeaderFields();
        }

        if (headers != null) {
            for (Map.Entry<String,List<String>> header : headers.entrySet()) {
                // The response header map from HttpURLConnection puts the status line under a null
                // key; it gets a readable name for Complete processing, which createErrorCustom
                // also uses.
                final String key = (header.getKey() == null && eventTypeForProcessing == NetworkEventType.Complete)
                        ? "Http-Status-Line(null)"
                        : header.getKey();

                final List<String> headerValues = header.getValue();

                Object fieldValue = headerValues;
                if (headerValues != null && headerValues.size() == 1) {
                    fieldValue = headerValues.get(0);
                }

                result.put(key, fieldValue);
            }
        }

        return result;
    }

    /**
     * URLConnection.guessContentTypeFromStream returns null for streams that do not support mark,
     * so a type is guessed only when the input stream can be rewound; an IOException is logged and
     * also gives null.
     */
    private static String guessContentType(HttpURLConnection connection) {
        try {
            return URLConnection.guessContentTypeFromStream(connection.getInputStream());
        } catch (IOException e) {
            AppLogger.logError(tag, "Failed to get connection input stream", e);
            return null;
        }
    }

    /**
     * Data URLs are skipped entirely. A status that is neither success nor redirect, or any
     * connection exception, produces an Errors event; otherwise a Complete event is produced. The
     * Before supplement is posted in both cases.
     */
    void reportCompleteOrError(HttpURLConnection connection,
                               BufferInfo bufferInfo,
                               Exception connectionException,
                               String eventId) {
        final String urlString = getDecodedUrl(connection);

        if (!HttpUtils.isNotDataUrl(urlString)) {
            return;
        }

        final int responseCode = getResponseCodeSafe(connection);

        final boolean reportError = !HttpUtils.isSuccessOrRedirect(responseCode) || connectionException != null;

        if (reportError) {
            final NetworkEvent errorsEvent = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
            errorsEvent.url = urlString;
            errorsEvent.status = responseCode;
            errorsEvent.method = connection.getRequestMethod();
            errorsEvent.custom = createErrorCustom(connection, connectionException);
            // The size is the character count of the error body, or 0 when no body was attached.
            errorsEvent.setSize(errorsEvent.custom.body == null ? 0 : errorsEvent.custom.body.length());
            errorsEvent.error = getResponseMessageSafe(connection);
            NetworkTracker.getInstance().postNetworkEvent(errorsEvent);
        } else {
            final NetworkEvent completedEvent = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
            completedEvent.url = urlString;
            // Starts as the declared Content-Length (possibly -1) and is replaced by the body text
            // length when a body was read.
            completedEvent.setSize(connection.getContentLength());
            completedEvent.status = responseCode;
            completedEvent.method = connection.getRequestMethod();
            completedEvent.custom = createCompleteCustom(connection);

            if (completedEvent.custom.body != null) {
                completedEvent.setSize(completedEvent.custom.body.length());
            }

            // Stored before posting so the entry already exists for postInputStreamClosed when it
            // runs.
            storeEventInMap(completeEventsById, new NetworkEvent(completedEvent), eventId);

            NetworkTracker.getInstance().postNetworkEvent(completedEvent);
        }

        postBeforeEventSupplement(connection,
                bufferInfo,
                eventId);
    }

    /**
     * The headers are saved and a separate copy of the event is stored before posting, so
     * readRequestBody and postBeforeEventSupplement can later find them by eventId.
     */
    void reportBefore(HttpURLConnection connection, String eventId) {
        final String url = getDecodedUrl(connection);

        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        final NetworkEvent beforeEvent = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        beforeEvent.url = url;
        beforeEvent.method = connection.getRequestMethod();

        final NetworkEventGeneralCustom customEvent = createBeforeCustom(connection);

        beforeEvent.setSize(customEvent.body == null ? 0 : customEvent.body.length());
        beforeEvent.custom = customEvent;

        storeRequestHeaders(eventId, customEvent);
        storeEventInMap(beforeEventsById, new NetworkEvent(beforeEvent), eventId);
        NetworkTracker.getInstance().postNetworkEvent(beforeEvent);
    }

    /**
     * The body is read from the captured bytes before the Complete event is looked up. If
     * reportCompleteOrError took the error path or skipped this URL, no entry exists and only a
     * warning is logged.
     */
    void postInputStreamClosed(
            HttpURLConnection connection,
            BufferInfo bufferInfo,
            String eventId) {
        final String url = getDecodedUrl(connection);

        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        BodyInfo bodyInfo = readResponseBody(connection, bufferInfo);

        final ObjectWithTimestamp<NetworkEvent> objectWithTimestamp = takeFromMap(completeEventsById, eventId);
        if (objectWithTimestamp == null) {
            AppLogger.logWarning(tag, "mEventIdToCompleteEventMap does not contain eventId in postInputStreamClosedEvent() method");
            return;
        }
        final NetworkEvent event = objectWithTimestamp.Object;
        event.isSupplement = true;
        if (event.custom == null) {
            event.custom = new NetworkEventGeneralCustom();
        }
        event.custom.setBodyInfo(bodyInfo);

        NetworkTracker.getInstance().postNetworkEvent(event);
    }
}
