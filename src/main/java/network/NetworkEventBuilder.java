/*
 * Turns OkHttp 2 and OkHttp 3 requests and responses into NetworkEvent records and posts them to
 * NetworkTracker, using near-identical overloads for each library's types. A call yields a Before
 * event from reportRequest and later a Complete or Errors event from reportResponse, both under
 * the id the caller passes. A Redirect event is added when the response followed a redirect.
 * Headers become a map. The direct readers capture a body as text only when its type is textual,
 * it is not content-encoded and it fits the configured maximum; otherwise they record a
 * NoBodyReason. The reflective readers pull body bytes out of okio buffers by reflection, caching
 * one OkioReflector per package name.
 */
package network;

import android.net.Uri;
import android.os.Build;

import com.jalvibex.library.network.data.BodyEncoding;
import com.jalvibex.library.network.data.BodyEncodingUtils;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.IOUtils;

class NetworkEventBuilder {

    private static final String logTag = "l";

    /**
     * Shared across threads. It is read and written only inside reflectorFor while holding this
     * map's own lock, because HashMap itself is not synchronized.
     */
    private static final HashMap<String, OkioReflector> reflectorCache = new HashMap<>();

    /**
     * Percent-escapes are decoded for readability, so "a%20b" becomes "a b". Yields null for a
     * null request or a null URL.
     */
    private static String requestUrl(Request request) {
        return request != null && request.url() != null ? Uri.decode(request.url().toString()) : null;
    }

    static String requestUrl(okhttp3.Request request) {
        return request != null && request.url() != null ? Uri.decode(request.url().toString()) : null;
    }

    /**
     * Starts from the bare error event and fills in URL and method from the chain's current
     * request, since there is no response to take them from.
     */
    private static com.jalvibex.library.serverapi.data.event.NetworkEvent buildErrorEvent(okhttp3.Interceptor.Chain chain, String id, Exception exception) {
        com.jalvibex.library.serverapi.data.event.NetworkEvent event = NetworkEventBuilder.buildErrorEvent(id, exception);
        event.url = NetworkEventBuilder.requestUrl(chain.request());
        event.method = chain.request().method();
        return event;
    }

    private static com.jalvibex.library.serverapi.data.event.NetworkEvent buildErrorEvent(com.squareup.okhttp.Interceptor.Chain chain, String id, Exception exception) {
        com.jalvibex.library.serverapi.data.event.NetworkEvent event = NetworkEventBuilder.buildErrorEvent(id, exception);
        event.url = NetworkEventBuilder.requestUrl(chain.request());
        event.method = chain.request().method();
        return event;
    }

    /**
     * Error event of type Errors whose custom part holds the exception text as formatted by
     * IoUtils. Callers set url and method; status is left unset.
     */
    private static com.jalvibex.library.serverapi.data.event.NetworkEvent buildErrorEvent(String id, Exception exception) {
        com.jalvibex.library.serverapi.data.event.NetworkEvent event = new com.jalvibex.library.serverapi.data.event.NetworkEvent(id, NetworkEventType.Errors.toString());
        com.jalvibex.library.network.data.NetworkEventGeneralCustom custom = new com.jalvibex.library.network.data.NetworkEventGeneralCustom();
        event.custom = custom;
        custom.setError(IoUtils.fromExceptionToString(exception));
        return event;
    }

    /**
     * Emits a separate Redirect event only when there is a prior response with a request. For
     * example, GET /a answered 302 and then /b answered 200 yields a Redirect with url /b and
     * status 302, under the id that was passed in. The URL comes from the final request, while the
     * status comes from the prior response.
     */
    private static void reportRedirect(Response response, String networkEventId) {
        if (response == null) {
            return;
        }

        if (response.priorResponse() != null && response.priorResponse().request() != null) {
            com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent = new com.jalvibex.library.serverapi.data.event.NetworkEvent(networkEventId, NetworkEventType.Redirect.toString());
            networkEvent.url = NetworkEventBuilder.requestUrl(response.request());
            networkEvent.status = response.priorResponse().code();
            if (response.request() != null) {
                networkEvent.method = response.request().method();
            }
            NetworkTracker.getInstance().postNetworkEvent(networkEvent);
        }
    }

    /**
     * OkHttp 2 counterpart with the same rule for when a Redirect is posted and where its URL and
     * status come from.
     */
    private static void reportRedirect(com.squareup.okhttp.Response response, String networkEventId) {
        if (response == null) {
            return;
        }

        if (response.priorResponse() != null && response.priorResponse().request() != null) {
            com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent = new com.jalvibex.library.serverapi.data.event.NetworkEvent(networkEventId, NetworkEventType.Redirect.toString());
            networkEvent.url = NetworkEventBuilder.requestUrl(response.request());
            networkEvent.status = response.priorResponse().code();
            if (response.request() != null) {
                networkEvent.method = response.request().method();
            }
            NetworkTracker.getInstance().postNetworkEvent(networkEvent);
        }
    }

    /**
     * A name with one value maps to a plain String, and a name with several values maps to the
     * whole List. For example, a single Accept gives "text/html", while two Set-Cookie headers
     * give a two-element list. A null headers object gives an empty map.
     */
    static Map<String, Object> headersToMap(Headers headers) {
        Map<String, Object> headersMap = new HashMap<>();

        if (headers != null && headers.names() != null) {
            for (String name : headers.names()) {
                List<String> values = headers.values(name);
                Object headerValue = values;
                if (values != null && values.size() == 1) {
                    headerValue = values.get(0);
                }
                headersMap.put(name, headerValue);
            }
        }

        return headersMap;
    }

    /**
     * Adds Content-Type from the body's media type when the headers lack it, since the body may
     * carry a type that is not yet a header. The presence check uses the exact key "Content-Type".
     */
    private static Map<String, Object> buildRequestHeaders(okhttp3.Request request) {
        Map<String, Object> requestHeaders = NetworkEventBuilder.headersToMap(request.headers());
        if (!requestHeaders.containsKey("Content-Type") && request.body() != null) {
            RequestBody body = request.body();
            if (body.contentType() != null) {
                requestHeaders.put("Content-Type", body.contentType().toString());
            }
        }
        return requestHeaders;
    }

    private static Map<String, Object> buildRequestHeaders(Request request) {
        Map<String, Object> requestHeaders = NetworkEventBuilder.headersToMap(request.headers());
        if (!requestHeaders.containsKey("Content-Type") && request.body() != null) {
            com.squareup.okhttp.RequestBody body = request.body();
            if (body.contentType() != null) {
                requestHeaders.put("Content-Type", body.contentType().toString());
            }
        }
        return requestHeaders;
    }

    /**
     * OkHttp 2 counterpart of the map conversion, with the same rule of storing a single value as
     * a String.
     */
    private static Map<String, Object> headersToMap(com.squareup.okhttp.Headers headers) {
        Map<String, Object> headersMap = new HashMap<>();

        if (headers != null && headers.names() != null) {
            for (String name : headers.names()) {
                List<String> values = headers.values(name);
                Object headerValue = values;
                if (values != null && values.size() == 1) {
                    headerValue = values.get(0);
                }
                headersMap.put(name, headerValue);
            }
        }

        return headersMap;
    }

    /**
     * Response headers go into the custom part's map, then the body is read and attached as
     * BodyInfo.
     */
    private static com.jalvibex.library.network.data.NetworkEventGeneralCustom buildResponseCustom(com.squareup.okhttp.Response response) {
        Map<String, Object> headersMap = NetworkEventBuilder.headersToMap(response.headers());
        com.jalvibex.library.network.data.NetworkEventGeneralCustom custom = new com.jalvibex.library.network.data.NetworkEventGeneralCustom(headersMap);
        custom.setBodyInfo(NetworkEventBuilder.readResponseBody(response));

        return custom;
    }

    private static com.jalvibex.library.network.data.NetworkEventGeneralCustom buildResponseCustom(Response response) {
        Map<String, Object> headersMap = NetworkEventBuilder.headersToMap(response.headers());
        com.jalvibex.library.network.data.NetworkEventGeneralCustom custom = new com.jalvibex.library.network.data.NetworkEventGeneralCustom(headersMap);
        custom.setBodyInfo(NetworkEventBuilder.readResponseBody(response));

        return custom;
    }

    /**
     * Checks run in this order. No body or a declared length of 0 gives None. A non-textual type
     * gives UnsupportedContentType, and a missing type passes only when
     * getRecordHttpBodyWithoutType is set. A Content-Encoding other than identity gives
     * EncodedContent. A declared length above the maximum gives SizeTooLarge. A length of -1
     * (unknown) passes all these checks and is bounded while reading instead.
     */
    static BodyInfo readResponseBody(Response response) {
        if (response.body() == null || response.body().contentLength() == 0) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.None);
        } else {
            boolean useSafeValue = com.jalvibex.library.JalvibexCore.getInstance().getConfig().getRecordHttpBodyWithoutType();
            MediaType contentType = response.body().contentType();
            if (!NetworkEventBuilder.shouldCaptureBody(contentType, useSafeValue)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            } else if (NetworkEventBuilder.hasContentEncoding(response.headers())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            try {
                // The declared length is compared here, and readBodyFromSource applies the limit
                // again to the bytes actually buffered.
                if (response.body().contentLength() > com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize()) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }

                BufferedSource source = response.body().source();
                // A null charset is resolved to the platform default inside readBodyFromSource.
                Charset charset = contentType == null ? null : contentType.charset();

                return readBodyFromSource(source, charset);
            } catch (IOException e) {
                app.support.AppLogger.logError(logTag, "Failed to read response body", e);
                return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
            }
        }
    }

    /**
     * The OkHttp 2 body's contentLength can throw IOException, so the whole check sequence sits
     * inside the try and any failure becomes CantReadData. This overload takes the size limit from
     * the config object rather than from JalvibexCore.
     */
    private static BodyInfo readResponseBody(com.squareup.okhttp.Response response) {
        try {
            if (response.body() == null || response.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            } else {
                com.jalvibex.library.JalvibexConfig config = com.jalvibex.library.JalvibexCore.getInstance().getConfig();
                boolean useSafeValue = config.getRecordHttpBodyWithoutType();
                com.squareup.okhttp.MediaType contentType = response.body().contentType();
                if (!NetworkEventBuilder.shouldCaptureBody(contentType, useSafeValue)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                } else if (NetworkEventBuilder.hasContentEncoding(response.headers())) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
                }
                if (response.body().contentLength() > config.getMaxNetworkBodySize()) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                BufferedSource source = response.body().source();
                Charset charset = contentType == null ? null : contentType.charset();

                return readBodyFromSource(source, charset);
            }
        } catch (IOException e) {
            app.support.AppLogger.logError(logTag, "Failed to read response body", e);
            return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
        }
    }

    /**
     * The charset is chosen in this order: the media type's charset, else the name passed in
     * (taken from a "Charset" header by buildRequestCustom), else the platform default. A named
     * but unsupported charset gives UnsupportedCharset. Checks run type, charset, encoding, then
     * size. Any exception, including one from writeTo, ends in CantReadData.
     */
    private static BodyInfo readRequestBody(okhttp3.Request request, String charset) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            } else {
                boolean useSafeValue = com.jalvibex.library.JalvibexCore.getInstance().getConfig().getRecordHttpBodyWithoutType();
                MediaType mediaType = request.body().contentType();
                if (!NetworkEventBuilder.shouldCaptureBody(mediaType, useSafeValue)) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
                Charset requestCharset = mediaType == null ? null : mediaType.charset();
                if (requestCharset == null) {
                    if (!StringUtils.isNullOrEmpty(charset) && !Charset.isSupported(charset)) {
                        app.support.AppLogger.logWarning(logTag, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", charset));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                    requestCharset = StringUtils.isNullOrEmpty(charset) ? Charset.defaultCharset() : Charset.forName(charset);
                }

                if (NetworkEventBuilder.hasContentEncoding(request.headers())) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
                }
                if (request.body().contentLength() > com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize()) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                // The output is presized to the declared length. A length of -1 (unknown) makes
                // the ByteArrayOutputStream constructor throw IllegalArgumentException, which the
                // outer catch turns into CantReadData.
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) request.body().contentLength());
                try {
                    // writeTo copies the body through an okio sink into memory. The flush is
                    // needed because the buffered sink holds bytes until flushed; without it the
                    // array could be short or empty.
                    BufferedSink sink = Okio.buffer(Okio.sink(output));
                    request.body().writeTo(sink);
                    sink.flush();
                    return BodyInfo.fromBody(new String(output.toByteArray(), requestCharset));
                } finally {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            app.support.AppLogger.logError(logTag, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Mirrors the OkHttp 3 overload for OkHttp 2 request bodies, with the same check order, but
     * reads the size limit from the config object.
     */
    private static BodyInfo readRequestBody(Request request, String charset) {
        try {
            if (request.body() == null || request.body().contentLength() == 0) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.None);
            } else {
                com.jalvibex.library.JalvibexConfig config = com.jalvibex.library.JalvibexCore.getInstance().getConfig();
                boolean useSafeValue = config.getRecordHttpBodyWithoutType();
                com.squareup.okhttp.MediaType mediaType = request.body().contentType();
                if (!(NetworkEventBuilder.shouldCaptureBody(mediaType, useSafeValue))) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
                }
                Charset requestCharset = mediaType == null ? null : mediaType.charset();
                if (requestCharset == null) {
                    if (!StringUtils.isNullOrEmpty(charset) && !Charset.isSupported(charset)) {
                        app.support.AppLogger.logWarning(logTag, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", charset));
                        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                    }
                    requestCharset = StringUtils.isNullOrEmpty(charset) ? Charset.defaultCharset() : Charset.forName(charset);
                }

                if (hasContentEncoding(request.headers())) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
                }
                if (request.body().contentLength() > config.getMaxNetworkBodySize()) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) request.body().contentLength());
                try {
                    BufferedSink sink = Okio.buffer(Okio.sink(output));
                    request.body().writeTo(sink);
                    sink.flush();
                    return BodyInfo.fromBody(new String(output.toByteArray(), requestCharset));
                } finally {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            app.support.AppLogger.logError(logTag, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    // One cached reflection helper per okio package name.
    private static OkioReflector reflectorFor(String pkg) {
        synchronized (reflectorCache) {
            OkioReflector result = reflectorCache.get(pkg);
            if (result == null) {
                result = new OkioReflector(pkg);
                reflectorCache.put(pkg, result);
            }
            return result;
        }
    }


    /**
     * Asks the source for one byte more than the maximum, so a buffer of at most len bytes means
     * the body ended within the limit. request returns false at end of stream instead of throwing,
     * so short bodies work. With a maximum of 1000, request(1001) that buffers 700 bytes returns
     * the text, while 1001 buffered bytes give SizeTooLarge.
     */
    private static BodyInfo readBodyFromSource(BufferedSource source, Charset charset) throws IOException {
        final int len = com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize();

        source.request(len + 1);
        Buffer buf = source.buffer();
        if (buf.size() < (long) len + 1) {
            if (charset == null) {
                charset = Charset.defaultCharset();
            }

            // Reading from a clone leaves the source's own buffer intact, so the application still
            // receives the full body after it is recorded.
            return BodyInfo.fromBody(buf.clone().readString(charset));
        } else {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

    }

    /**
     * Returns null rather than a BodyInfo on API 29 and above, or when the source's class has no
     * package, so callers must treat null as "not read". The package name keys the cached
     * reflector. Whether a request method was found decides between readBodyViaMethod and
     * readBodyViaBuffer.
     */
    public static BodyInfo readBodyReflective(Object source, Charset charset, BodyEncoding bodyEncoding) throws Exception {
        // Reflective reading is skipped on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }

        Package sourcePackage = source.getClass().getPackage();

        if (sourcePackage == null) {
            return null;
        }

        OkioReflector reflector = reflectorFor(sourcePackage.getName());

        // The wrapped RealBufferedSource behind the given stream
        Object outerSource = reflector.getOuterSourceField().get(source);

        // RealBufferedSource.buffer
        Object bufferObject = reflector.getBufferMethod().invoke(outerSource);

        // RealBufferedSource.request, absent in some okio versions
        Method requestMethod = reflector.getRequestMethod();
        if (requestMethod != null) {
            return readBodyViaMethod(requestMethod, outerSource, bufferObject, reflector, charset, bodyEncoding);
        } else {
            return readBodyViaBuffer(outerSource, bufferObject, reflector, charset, bodyEncoding);
        }
    }

    /**
     * Fills the source's buffer, then compares the buffer size with len. On API 28 and above it
     * returns null, but only after the request call has already filled the buffer. The buffer is
     * cloned before reading, so the source keeps its bytes. Encoded bodies are decoded through
     * BodyEncodingUtils into an array of exactly the maximum size, so the limit also applies to
     * the decoded text.
     */
    private static BodyInfo readBodyViaMethod(
            Method requestMethod,
            Object source,
            Object bufferObject,
            OkioReflector reflectorHolder,
            Charset charset,
            BodyEncoding bodyEncoding) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException, IOException {
        final int len = com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize();

        requestMethod.invoke(source, len + 1); // request one more byte to determine body length

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }
        long bufferSize = (long) reflectorHolder.getBufferSizeMethod().invoke(bufferObject);
        if (bufferSize > len) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        Object clonedBuffer = reflectorHolder.getBufferCloneMethod().invoke(bufferObject);

        if (BodyEncoding.hasEncoding(bodyEncoding)) {
            InputStream wrappedStream = (InputStream) reflectorHolder.getBufferInputStreamMethod().invoke(clonedBuffer);
            wrappedStream = BodyEncodingUtils.wrapWithDecodeStream(wrappedStream, bodyEncoding);

            byte[] data = new byte[com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize()];
            // IOUtils.read keeps reading until the array is full or the stream ends, and returns
            // the count. For example, a 300-byte decoded body read into a 1000-byte array gives
            // 300.
            int decodedLength = IOUtils.read(wrappedStream, data);

            // if the buffer was filled, any further data means the decoded body is too large
            if ((decodedLength == data.length) && (wrappedStream.read(new byte[1]) > 0)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            return BodyInfo.fromBody(new String(data, 0, decodedLength, charset));
        } else {
            // decode the cloned buffer directly
            return BodyInfo.fromBody((String) reflectorHolder.getReadStringMethod().invoke(clonedBuffer, charset));
        }
    }

    /**
     * Used when no request method is found. Here the null return for API 28 and above comes before
     * any reflective call. require is called with len + 1, and its EOFException for shorter bodies
     * is absorbed, so a 500-byte body with a 1000-byte limit leaves 500 bytes buffered and is read
     * in full. Unlike readBodyViaMethod, the clone is first copied into a byte array, which is
     * then either decoded or turned into a String directly.
     */
    private static BodyInfo readBodyViaBuffer(
            Object source,
            Object bufferObject,
            OkioReflector reflectorHolder,
            Charset charset,
            BodyEncoding bodyEncoding) throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException, IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }
        final int len = com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize();

        // RealBufferedSource.require
        Method requestMethod = reflectorHolder.getRequireMethod();
        try {
            requestMethod.invoke(source, len + 1); // request one more byte to determine body length
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof EOFException)) {
                // Only end-of-data is tolerated; any other failure inside require propagates to
                // the caller.
                throw e;
            }

            // EOFException means the end of data was reached; the buffer size below shows how much was read
        }

        long bufferSize = (long) reflectorHolder.getOkBufferSizeMethod().invoke(bufferObject);
        if (bufferSize > len) {
            return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
        }

        Object clonedBuffer = reflectorHolder.getOkBufferCloneMethod().invoke(bufferObject);
        // Reading bufferSize bytes from the clone copies the whole buffered body without draining
        // the original buffer.
        byte[] bufferData = (byte[]) reflectorHolder.getOkBufferReadBytesMethod().invoke(clonedBuffer, bufferSize);

        String body;

        if (BodyEncoding.hasEncoding(bodyEncoding)) {
            InputStream wrappedStream = BodyEncodingUtils.getDecodeStream(bodyEncoding, bufferData);

            byte[] data = new byte[com.jalvibex.library.JalvibexCore.getInstance().getMaxNetworkBodySize()];
            int decodedLength = IOUtils.read(wrappedStream, data);

            // if the buffer was filled, any further data means the decoded body is too large
            if ((decodedLength == data.length) && (wrappedStream.read(new byte[1]) > 0)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
            }

            body = new String(data, 0, decodedLength, charset);
        } else {
            body = new String(bufferData, charset);
        }

        return BodyInfo.fromBody(body);
    }

    /**
     * Matches by the simple class name "RealBufferedSource$1", which is how Java names the first
     * anonymous class declared in RealBufferedSource. A null source gives false.
     */
    public static boolean isRealBufferedSource(Object source) {
        if (source == null) {
            return false;
        }

        return "RealBufferedSource$1".equals(StringUtils.getSimpleClassName(source.getClass().getName()));
    }

    /**
     * "identity" in any letter case means no encoding, so only a real encoding such as gzip blocks
     * body capture.
     */
    private static boolean hasContentEncoding(Headers headers) {
        String encoding = headers.get("Content-Encoding");

        return encoding != null && !encoding.equalsIgnoreCase("identity");
    }

    private static boolean hasContentEncoding(com.squareup.okhttp.Headers headers) {
        String encoding = headers.get("Content-Encoding");

        return encoding != null && !encoding.equalsIgnoreCase("identity");
    }

    /**
     * A missing media type defers to the caller's flag. Otherwise only type and subtype are
     * judged, so "application/json; charset=utf-8" is checked as application/json and its
     * parameters are ignored.
     */
    private static boolean shouldCaptureBody(com.squareup.okhttp.MediaType mediaType, boolean capturePayloadWhenNotContentType) {
        if (mediaType == null) {
            return capturePayloadWhenNotContentType;
        }

        ContentType contentType = new ContentType(mediaType.type(), mediaType.subtype());

        return HttpUtils.isTextual(contentType);
    }

    private static boolean shouldCaptureBody(MediaType mediaType, boolean capturePayloadWhenNotContentType) {
        if (mediaType == null) {
            return capturePayloadWhenNotContentType;
        }

        ContentType contentType = new ContentType(mediaType.type(), mediaType.subtype());

        return HttpUtils.isTextual(contentType);
    }

    /**
     * The request charset comes from a "Charset" header, which readRequestBody uses only when the
     * body's media type has no charset.
     */
    private static com.jalvibex.library.network.data.NetworkEventGeneralCustom buildRequestCustom(okhttp3.Interceptor.Chain chain) {
        Map<String, Object> requestHeaders = NetworkEventBuilder.buildRequestHeaders(chain.request());
        com.jalvibex.library.network.data.NetworkEventGeneralCustom custom = new com.jalvibex.library.network.data.NetworkEventGeneralCustom(requestHeaders);

        Headers headers = chain.request().headers();
        custom.setBodyInfo(NetworkEventBuilder.readRequestBody(chain.request(), headers.get("Charset")));

        return custom;
    }

    private static com.jalvibex.library.network.data.NetworkEventGeneralCustom buildRequestCustom(com.squareup.okhttp.Interceptor.Chain chain) {
        Map<String, Object> requestHeaders = NetworkEventBuilder.buildRequestHeaders(chain.request());
        com.jalvibex.library.network.data.NetworkEventGeneralCustom custom = new com.jalvibex.library.network.data.NetworkEventGeneralCustom(requestHeaders);

        com.squareup.okhttp.Headers headers = chain.request().headers();
        custom.setBodyInfo(NetworkEventBuilder.readRequestBody(chain.request(), headers.get("Charset")));

        return custom;
    }

    /**
     * OkHttp 2 contentLength can throw IOException; a missing body or a failure counts as size 0.
     */
    private static long responseBodyLength(com.squareup.okhttp.Response response) {
        if (response.body() == null) {
            return 0;
        }

        try {
            return response.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A missing body or an IOException from contentLength counts as size 0. An unknown length is
     * returned as -1.
     */
    private static long requestBodyLength(okhttp3.Request request) {
        if (request.body() == null) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    private static long requestBodyLength(Request request) {
        if (request.body() == null) {
            return 0;
        }

        try {
            return request.body().contentLength();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Looks only at the "Upgrade" entry of the custom headers map. It matches "websocket" in any
     * letter case, but only when that header had a single value, because several values are stored
     * as a List.
     */
    private static boolean isWebSocket(com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent) {
        com.jalvibex.library.network.data.NetworkEventGeneralCustom custom = networkEvent.custom;
        if (custom != null) {
            Map<String, Object> headers = custom.headers;
            if (headers != null) {
                Object upgrade = headers.get("Upgrade");

                return upgrade instanceof String && "websocket".equalsIgnoreCase((String) upgrade);
            }
        }

        return false;
    }

    /**
     * A null response means the call failed, so an Errors event is built from the exception and
     * the chain's request. Otherwise, nothing at all is reported when HttpUtils.isNotDataUrl
     * rejects the URL, not even a redirect. A Redirect event is posted first, then a Complete
     * event for success codes or an Errors event carrying the response message. An event whose
     * recorded headers carry Upgrade: websocket is not posted.
     */
    void reportResponse(okhttp3.Interceptor.Chain chain, Response response, String networkEventId, Exception exception) {
        com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent;

        if (response == null) {
            networkEvent = NetworkEventBuilder.buildErrorEvent(chain, networkEventId, exception);
        } else {
            String url = NetworkEventBuilder.requestUrl(response.request());
            if (!HttpUtils.isNotDataUrl(url)) {
                return;
            }

            NetworkEventBuilder.reportRedirect(response, networkEventId);

            boolean isSuccessful = HttpUtils.isSuccessCode(response.code());
            NetworkEventType type = isSuccessful ? NetworkEventType.Complete : NetworkEventType.Errors;
            networkEvent = new com.jalvibex.library.serverapi.data.event.NetworkEvent(networkEventId, type.toString());
            // The declared length is used as is, so an unknown length is recorded as -1.
            networkEvent.setSize(response.body() == null ? 0 : response.body().contentLength());
            networkEvent.url = url;
            networkEvent.custom = NetworkEventBuilder.buildResponseCustom(response);
            networkEvent.status = response.code();

            // A response served purely from cache has no network response but has a cache
            // response. The flag is set only when true, so other events keep the field's default.
            boolean isFromCache = response.networkResponse() == null && response.cacheResponse() != null;
            if (isFromCache) {
                networkEvent.is_from_cache = isFromCache;
            }

            if (!isSuccessful) {
                networkEvent.error = response.message();
            }

            if (response.request() != null) {
                networkEvent.method = response.request().method();
            }
        }

        if (!isWebSocket(networkEvent)) {
            NetworkTracker.getInstance().postNetworkEvent(networkEvent);
        }
    }

    /**
     * OkHttp 2 counterpart. Its size goes through responseBodyLength, so a length failure is
     * recorded as 0. This overload posts without the websocket check.
     */
    void reportResponse(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String networkEventId, Exception exception) {
        com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent;

        if (response == null) {
            networkEvent = NetworkEventBuilder.buildErrorEvent(chain, networkEventId, exception);
        } else {
            String url = NetworkEventBuilder.requestUrl(response.request());
            if (!HttpUtils.isNotDataUrl(url)) {
                return;
            }

            NetworkEventBuilder.reportRedirect(response, networkEventId);

            boolean isSuccessful = HttpUtils.isSuccessCode(response.code());
            NetworkEventType type = isSuccessful ? NetworkEventType.Complete : NetworkEventType.Errors;
            networkEvent = new com.jalvibex.library.serverapi.data.event.NetworkEvent(networkEventId, type.toString());
            networkEvent.setSize(NetworkEventBuilder.responseBodyLength(response));
            networkEvent.url = url;
            networkEvent.custom = NetworkEventBuilder.buildResponseCustom(response);
            networkEvent.status = response.code();

            boolean isFromCache = response.networkResponse() == null && response.cacheResponse() != null;
            if (isFromCache) {
                networkEvent.is_from_cache = isFromCache;
            }

            if (!isSuccessful) {
                networkEvent.error = response.message();
            }

            if (response.request() != null) {
                networkEvent.method = response.request().method();
            }
        }

        NetworkTracker.getInstance().postNetworkEvent(networkEvent);
    }

    /**
     * Posts a Before event for the outgoing request with its headers, size and captured body,
     * under the caller's id so the events of one call can be matched. URLs rejected by
     * HttpUtils.isNotDataUrl and requests whose headers carry Upgrade: websocket are skipped.
     */
    void reportRequest(okhttp3.Interceptor.Chain chain, String networkEventId) {
        String url = NetworkEventBuilder.requestUrl(chain.request());
        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent = new com.jalvibex.library.serverapi.data.event.NetworkEvent(networkEventId, NetworkEventType.Before.toString());
        networkEvent.url = url;
        networkEvent.setSize(chain.request().body() == null ? 0 : NetworkEventBuilder.requestBodyLength(chain.request()));
        networkEvent.custom = NetworkEventBuilder.buildRequestCustom(chain);
        networkEvent.method = chain.request().method();

        if (!isWebSocket(networkEvent)) {
            NetworkTracker.getInstance().postNetworkEvent(networkEvent);
        }
    }

    /**
     * OkHttp 2 counterpart. It has no websocket check, so it posts every request whose URL passes
     * the filter.
     */
    void reportRequest(com.squareup.okhttp.Interceptor.Chain chain, String networkEventId) {
        String url = NetworkEventBuilder.requestUrl(chain.request());
        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        com.jalvibex.library.serverapi.data.event.NetworkEvent networkEvent = new NetworkEvent(networkEventId, NetworkEventType.Before.toString());
        networkEvent.url = url;
        networkEvent.setSize(chain.request().body() == null ? 0 : NetworkEventBuilder.requestBodyLength(chain.request()));
        networkEvent.custom = NetworkEventBuilder.buildRequestCustom(chain);
        networkEvent.method = chain.request().method();

        NetworkTracker.getInstance().postNetworkEvent(networkEvent);
    }
}
