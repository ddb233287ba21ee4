/*
 * Turns Ktor request and response data into NetworkEvent objects for NetworkTracker. logRequest
 * builds the request data, tags its attributes with a random event id and posts a Before event.
 * logResponse later looks that id up on the call, posts a Redirect event when a Location header is
 * present, and then posts a Complete event. Both paths capture headers and, for textual, unencoded
 * bodies within the configured size limit, the body text decoded with a resolved charset. Both
 * paths return early when the session is inactive or HttpUtils.isNotDataUrl rejects the URL.
 */
package network;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import app.support.AppLogger;
import app.support.CoroutineRunner;
import com.jalvibex.library.util.StringUtils;

import io.ktor.client.call.HttpClientCall;
import io.ktor.client.request.HttpRequest;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpRequestData;
import io.ktor.client.statement.HttpResponse;
import io.ktor.client.statement.HttpResponseContainer;
import io.ktor.http.ContentType;
import io.ktor.http.Headers;
import io.ktor.http.content.ByteArrayContent;
import io.ktor.http.content.OutgoingContent;
import io.ktor.http.content.OutputStreamContent;
import io.ktor.http.content.TextContent;
import io.ktor.util.AttributeKey;
import io.ktor.util.Attributes;
import io.ktor.util.pipeline.PipelineContext;
import io.ktor.utils.io.ByteReadChannel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;

/**
 * Turns Ktor request and response data into NetworkEvent objects posted to NetworkTracker. The
 * request, redirect and completion events of one call share one event id so they can be matched
 * up.
 */
public class KtorNetworkLogger {
    private static final String LOG_TAG = "f";

    /**
     * logRequest stores the event id under this key, and logResponse reads it back from the call's
     * attributes or from the request's attributes.
     */
    public static final AttributeKey<String> EVENT_ID_KEY = new AttributeKey<>(
        "KTOR_JALVIBEX_EVENT_ID");

    /**
     * Returns 0 when the header is missing or not a number (for example "abc" throws and is
     * caught), so callers treat 0 as an unknown length and fall back to a measured size.
     */
    private static long getContentLength(Headers headers) {
        long result = 0;
        String contentLengthHeaderVal = headers.get("content-length");
        if (contentLengthHeaderVal != null) {
            try {
                result = Long.parseLong(contentLengthHeaderVal);
            } catch (Throwable e) {
                // unparsable value is treated as unknown length
            }
        }
        return result;
    }

    /**
     * Prefers the length the body object reports and uses the content-length header only when that
     * is null or throws.
     */
    private static long getRequestContentLength(HttpRequestData requestData) {
        OutgoingContent body = requestData.getBody();
        if (body != null) {
            try {
                Long contentLengthVal = body.getContentLength();
                if (contentLengthVal != null) {
                    return contentLengthVal;
                }
            } catch (Throwable e) {
                // fall back to the header value
            }
        }
        return getContentLength(requestData.getHeaders());
    }

    /**
     * Any Content-Encoding other than identity, compared case-insensitively, counts as encoded
     * (gzip gives true). Such bodies are not decoded and are reported as EncodedContent.
     */
    private static boolean isEncoded(Headers headers) {
        String encoding = headers.get("Content-Encoding");
        return encoding != null && !encoding.equalsIgnoreCase("identity");
    }

    /**
     * defVal decides only when no content type is present; otherwise HttpUtils.isTextual decides
     * from the type and subtype.
     */
    private static boolean isLoggableContentType(ContentType contentType, boolean defVal) {
        return contentType == null ? defVal :
            HttpUtils.isTextual(new com.jalvibex.library.network.data.ContentType(
                contentType.getContentType(),
                contentType.getContentSubtype()));
    }

    private static boolean isLoggableMediaType(MediaType contentType, boolean defVal) {
        return contentType == null ? defVal :
            HttpUtils.isTextual(new com.jalvibex.library.network.data.ContentType(
                contentType.type(),
                contentType.subtype()));
    }

    /**
     * Reads the given number of bytes from specified channel.
     * @param sizeToRead number of bytes to read
     * @param channel channel to read from
     * @return bytes read, or null if sizeToRead is less than 1
     */
    private static byte[] readBytes(int sizeToRead, ByteReadChannel channel) {
        if (sizeToRead < 1) {
            return null;
        }

        // runBlockingSafely drives the suspend readFully. The whole backing array is returned,
        // exactly sizeToRead bytes long.
        ByteBuffer buffer = ByteBuffer.allocate(sizeToRead);
        CoroutineRunner.runBlockingSafely((cont) -> {
            return channel.readFully(
                buffer,
                cont
            );
        });
        // The thrown exception is caught by the body builders' catch blocks, which then report
        // CantReadData.
        if (buffer.hasRemaining()) {
            throw new IllegalStateException("Channel ended before the declared length was read");
        }

        return buffer.array();
    }

    /**
     * Reads in chunks until the channel ends or the running total exceeds maxContentLength, so the
     * result can be longer than the limit. For example, with max 100 and chunks of 60 and 60, the
     * loop stops at 120 and returns 120 bytes, and the caller then compares the length against the
     * limit.
     */
    @Nullable
    private static byte[] readAllBytes(ByteReadChannel channel, int maxContentLength) {
        int size = 0;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The extra byte lets a single read go past maxContentLength, so the size check below can
        // notice the overflow.
        ByteBuffer buffer = ByteBuffer.allocate(maxContentLength + 1);
        Object readAvailableResult;

        // Reads until the channel ends or more than maxContentLength bytes were read
        while (true) {
            // clear resets the position, so each read fills the buffer from index 0, which matches
            // the write from offset 0 below.
            buffer.clear();

            readAvailableResult = CoroutineRunner.runBlockingSafely((cont) -> {
                return channel.readAvailable(
                    buffer,
                    cont
                );
            });

            // A null result or a negative count marks the end of the channel.
            if (readAvailableResult == null
                || (readAvailableResult instanceof Integer && (Integer)readAvailableResult < 0)) {
                break;
            }

            size += (Integer)readAvailableResult;
            outputStream.write(buffer.array(), 0, (Integer)readAvailableResult);

            if (size > maxContentLength) {
                break;
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * Checks run in this order: a missing body gives NoData, a non-textual type gives
     * UnsupportedContentType, then the charset is resolved, encoding is checked and size is
     * checked before and after reading. Any exception or OutOfMemoryError ends as CantReadData.
     */
    private static BodyInfo buildRequestBodyInfo(HttpRequestData requestData) {
        try {
            OutgoingContent requestBody = requestData.getBody();
            if (requestBody == null) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.NoData);
            }

            // 0 stands for an unknown length until it is taken from the declared length or the
            // captured bytes.
            long contentLength = 0;

            String charsetHeader = requestData.getHeaders().get("Charset");

            boolean allowedTextContentTypeByDefault = JalvibexCore.getInstance().getOptions().isAnyContentTypeAllowed();
            ContentType contentType = requestBody.getContentType();
            boolean isTextContentType = isLoggableContentType(contentType, allowedTextContentTypeByDefault);
            if (!isTextContentType) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
            }

            Charset charset = null;
            try {
                if (contentType != null) {
                    // Charset.forName throws on a null or unknown name; the catch leaves charset
                    // null so the Charset header is tried next.
                    charset = Charset.forName(contentType.parameter("charset"));
                }
            } catch (Throwable e) {
                // missing or unknown charset parameter, fall back to the header
            }

            if (charset == null) {
                // An empty header falls back to the platform default and a supported header name
                // is used as given. An unsupported name logs a warning and stops with
                // UnsupportedCharset.
                if (StringUtils.isNullOrEmpty(charsetHeader) || Charset.isSupported(charsetHeader)) {
                    charset = StringUtils.isNullOrEmpty(charsetHeader)
                        ? Charset.defaultCharset()
                        : Charset.forName(charsetHeader);
                } else {
                    AppLogger.logWarning(LOG_TAG, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", charsetHeader));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);
                }
            }

            if (isEncoded(requestData.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
            }

            byte[] body = null;
            String bodyAsText = "";

            // A declared length of 0 is treated like no declared length.
            if (requestBody.getContentLength() != null && requestBody.getContentLength() != 0) {
                contentLength = requestBody.getContentLength();
            }

            // Rejects an oversized declared body before any bytes are read.
            if (contentLength > JalvibexCore.getInstance().getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            }

            // Text and byte-array contents already hold their bytes. Channel content is read
            // exactly to its declared length, or up to the size limit when no length is declared.
            // Stream-written content leaves body null.
            if (requestBody instanceof TextContent) {
                body = ((TextContent)requestBody).bytes();
            } else if (requestBody instanceof ByteArrayContent) {
                body = ((ByteArrayContent)requestBody).bytes();
            } else if (requestBody instanceof OutgoingContent.ReadChannelContent) {
                if (contentLength > 0) {
                    body = readBytes((int)contentLength, (((OutgoingContent.ReadChannelContent)requestBody).readFrom()));
                } else {
                    body = readAllBytes((((OutgoingContent.ReadChannelContent)requestBody).readFrom()), JalvibexCore.getInstance().getMaxNetworkBodySize());
                    if (body == null) {
                        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData, contentLength);
                    }
                }
            } else if (requestBody instanceof OutputStreamContent) {
                // streamed body is not captured
            }

            // When the length is unknown it is measured from the captured bytes. For example, 120
            // bytes read with a limit of 100 give contentLength 120, which the next check rejects
            // as SizeTooLarge.
            if (contentLength == 0) {
                contentLength = body == null ? 0 : body.length;
            }

            if (contentLength > JalvibexCore.getInstance().getMaxNetworkBodySize()) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            }

            // With no captured bytes, as for stream-written content, the empty text is logged
            // together with the length.
            if (body != null) {
                bodyAsText = new String(body, charset);
            }

            return BodyInfo.fromBody(bodyAsText, contentLength);
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(LOG_TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Unlike the request path, a missing or unparsable Content-Type always gives
     * UnsupportedContentType here. The charset comes from the media type, then the Charset header,
     * then the platform default. Failures end as CantReadData.
     */
    private static BodyInfo buildResponseBodyInfo(HttpResponse httpResponse) {
        try {
            long contentLength = getContentLength(httpResponse.getHeaders());

            String charset = httpResponse.getHeaders().get("Charset");

            String contentTypeHeader = httpResponse.getHeaders().get("Content-Type");
            MediaType contentType = HttpUtils.parseMediaType(contentTypeHeader);

            boolean isTextContentType = contentType != null && HttpUtils.isTextual(new com.jalvibex.library.network.data.ContentType(contentType.type(), contentType.subtype()));
            if (!isTextContentType) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
            }

            boolean allowedTextContentTypeByDefault = JalvibexCore.getInstance().getOptions().isAnyContentTypeAllowed();
            if (!isLoggableMediaType(contentType, allowedTextContentTypeByDefault)) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType, contentLength);
            }

            Charset loggedCharset = contentType.charset();
            if (loggedCharset == null) {
                if (StringUtils.isNullOrEmpty(charset) || Charset.isSupported(charset)) {
                    loggedCharset = StringUtils.isNullOrEmpty(charset) ? Charset.defaultCharset() : Charset.forName(charset);
                } else {
                    AppLogger.logWarning(LOG_TAG, StringUtils.formatWithDefaultLocale("Charset {0} is not supported on Android", charset));
                    return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset, contentLength);
                }
            }

            if (isEncoded(httpResponse.getHeaders())) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent, contentLength);
            }

            byte[] body = null;
            String bodyAsText = "";

            int maxContentLengthToRecord = JalvibexCore.getInstance().getMaxNetworkBodySize();

            // Three cases apply. A declared length over the limit is rejected without reading. A
            // declared length within the limit is read exactly. Unknown length (0) is read up to
            // the limit, and the result is rejected if it grew past it.
            if (contentLength > 0 && contentLength > maxContentLengthToRecord) {
                return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge, contentLength);
            } else if (contentLength > 0 && contentLength <= maxContentLengthToRecord) {
                body = readBytes((int)contentLength, httpResponse.getContent());
            } else {
                body = readAllBytes(httpResponse.getContent(), maxContentLengthToRecord);
                if (body != null && body.length > maxContentLengthToRecord) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
                }
                if (body == null) {
                    return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
                }

                // The measured length replaces the unknown 0 so the event reports the real size.
                contentLength = body.length;
            }

            if (body != null) {
                bodyAsText = new String(body, loggedCharset);
            }

            return BodyInfo.fromBody(bodyAsText, contentLength);
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(LOG_TAG, "Failed to read response body", e);
        }

        return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    /**
     * Single-valued headers map to a String and multi-valued ones to their List. For example, one
     * Accept value becomes "a" while two Set-Cookie values stay a two-element list.
     */
    private static Map<String, Object> headersToMap(Headers headers) {
        Map<String, Object> result = new HashMap<>();
        if (headers != null && headers.names() != null) {
            for (String key : headers.names()) {
                List<String> headerValue = headers.getAll(key);
                Object mapValue = headerValue;
                if (headerValue != null && headerValue.size() == 1) {
                    mapValue = headerValue.get(0);
                }
                result.put(key, mapValue);
            }
        }
        return result;
    }

    /**
     * Pairs the request's header map with its body info; buildResponseCustom does the same for a
     * response.
     */
    private static NetworkEventGeneralCustom buildRequestCustom(HttpRequestData requestData) {
        Map<String, Object> headers = KtorNetworkLogger.headersToMap(requestData.getHeaders());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headers);
        result.setBodyInfo(buildRequestBodyInfo(requestData));
        return result;
    }

    private static NetworkEventGeneralCustom buildResponseCustom(HttpResponse httpResponse) {
        Map<String, Object> headers = KtorNetworkLogger.headersToMap(httpResponse.getHeaders());
        NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headers);
        result.setBodyInfo(buildResponseBodyInfo(httpResponse));
        return result;
    }

    public static void logRequest(HttpRequestBuilder requestData) {
        if (!JalvibexCore.getInstance().isSessionActive()) {
            return;
        }

        // build produces the request data from the builder's current state, and the event id is
        // stored in that built data's attributes.
        HttpRequestData requestDataToLog = requestData.build();

        String url = requestDataToLog.getUrl().toString();

        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        // The random id is put into the request attributes so logResponse can give its events the
        // same id.
        String eventId = UUID.randomUUID().toString();
        Attributes attributes = requestDataToLog.getAttributes();
        if (attributes != null) {
            attributes.put(EVENT_ID_KEY, eventId);
        }

        NetworkEvent beforeRequestEvent = new NetworkEvent(eventId, NetworkEventType.Before.toString());
        beforeRequestEvent.url = url;
        beforeRequestEvent.method = requestData.getMethod().getValue();
        beforeRequestEvent.custom = buildRequestCustom(requestDataToLog);
        // The declared body length is used first; when it is 0, the size held by the custom data
        // is used instead.
        long contentLength = getRequestContentLength(requestDataToLog);
        if (contentLength == 0) {
            contentLength = beforeRequestEvent.custom.size;
        }
        beforeRequestEvent.setSize(contentLength);

        NetworkTracker.getInstance().postNetworkEvent(beforeRequestEvent);
    }

    /**
     * Posts an event only when the response has a non-empty Location header. The event records
     * that target URL, the response status and, when available, the request method.
     */
    private static void logRedirect(HttpClientCall httpCall, String eventId) {
        HttpResponse response = httpCall.getResponse();
        if (response == null) {
            return;
        }

        String locationHeader = response.getHeaders().get("location");
        if (!StringUtils.isNullOrEmpty(locationHeader)) {
            NetworkEvent redirectEvent = new NetworkEvent(eventId, NetworkEventType.Redirect.toString());
            redirectEvent.url = locationHeader;
            redirectEvent.status = response.getStatus().getValue();
            HttpRequest request = httpCall.getRequest();
            if (request != null) {
                redirectEvent.method = request.getMethod().getValue();
            }
            NetworkTracker.getInstance().postNetworkEvent(redirectEvent);
        }
    }

    public static void logResponse(PipelineContext<HttpResponseContainer, HttpClientCall> pipelineContext, HttpResponseContainer pipelineResponse) {
        if (!JalvibexCore.getInstance().isSessionActive()) {
            return;
        }

        HttpClientCall httpCall = pipelineContext.getContext();
        if (httpCall != null) {
            String url = httpCall.getRequest().getUrl().toString();

            if (!HttpUtils.isNotDataUrl(url)) {
                return;
            }

            // The id is looked up on the call's attributes, then on the request's attributes. A
            // fresh UUID is used only when both are empty, so those events match no earlier Before
            // event.
            String eventId = httpCall.getAttributes().getOrNull(KtorNetworkLogger.EVENT_ID_KEY);
            if (StringUtils.isNullOrEmpty(eventId)) {
                eventId = httpCall.getRequest().getAttributes().getOrNull(KtorNetworkLogger.EVENT_ID_KEY);
            }

            if (StringUtils.isNullOrEmpty(eventId)) {
                eventId = UUID.randomUUID().toString();
            }

            // The redirect event, if any, is posted before the Complete event and shares its id.
            logRedirect(httpCall, eventId);

            HttpRequest request = httpCall.getRequest();
            HttpResponse response = httpCall.getResponse();
            NetworkEvent event = new NetworkEvent(eventId, NetworkEventType.Complete.toString());
            if (request != null) {
                event.url = request.getUrl().toString();
                event.method = request.getMethod().getValue();
            }

            event.custom = buildResponseCustom(httpCall.getResponse());
            event.status = response.getStatus().getValue();

            // The size uses the same fallback as the request path: the content-length header
            // first, then the custom data's size when the header gives 0.
            long contentLength = getContentLength(response.getHeaders());
            if (contentLength == 0) {
                contentLength = event.custom.size;
            }

            event.setSize(contentLength);

            NetworkTracker.getInstance().postNetworkEvent(event);
        }
    }
}
