/*
 * Filter-facing contract for a network event: type, method, status and error are read-only, while
 * url, headers and body can be replaced.
 */
package com.jalvibex.library.network.data;

import java.util.Map;

/**
 * A captured network event as the app's NetworkEventFilter sees it. The filter may redact the
 * url, the headers and the body before passing the event on.
 */
public interface JalvibexNetworkEvent {
    /**
     * One of the NetworkEventType names.
     */
    String getType();

    String getUrl();

    void setUrl(String url);

    String getMethod();

    int getStatus();

    String getError();

    /**
     * A header with one value maps to a String, one with several values to a List of Strings.
     */
    Map<String, Object> getHeaders();

    /**
     * Replaces the whole header map; the same String-or-List value shape applies.
     */
    void setHeaders(Map<String, Object> headers);

    String getBody();

    void setBody(String body);
}
