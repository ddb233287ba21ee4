/*
 * Adapts a NetworkEvent to the filter's interface by reading and writing its fields directly, and
 * creates the custom part only when headers or a body are first set.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.Map;

/**
 * The filter's view of a NetworkEvent. Every change goes straight to the wrapped event, which
 * NetworkTracker stores when the filter passes this object on.
 */
public class JalvibexNetworkEventImpl implements JalvibexNetworkEvent {
    private final NetworkEvent event;

    public JalvibexNetworkEventImpl(NetworkEvent event) {
        this.event = event;
    }

    /**
     * Gives back the wrapped event once the filter hands this object on, so edits made through the
     * setters are already in it.
     */
    public NetworkEvent getEvent() {
        return event;
    }

    @Override
    public String getType() {
        return event.type;
    }

    @Override
    public String getUrl() {
        return event.url;
    }

    @Override
    public void setUrl(String url) {
        event.url = url;
    }

    @Override
    public String getMethod() {
        return event.method;
    }

    @Override
    public int getStatus() {
        return event.status;
    }

    @Override
    public String getError() {
        return event.error;
    }

    @Override
    public Map<String, Object> getHeaders() {
        // An event without a custom part reports null headers rather than an empty map.
        return event.custom == null ? null : event.custom.headers;
    }

    /**
     * The map is copied, as NetworkEventGeneralCustom copies headers.
     */
    @Override
    public void setHeaders(Map<String, Object> headers) {
        // Built first so the copy is made once; when a custom part already exists only its headers
        // are swapped, which keeps its body, size and error.
        NetworkEventGeneralCustom replacement = new NetworkEventGeneralCustom(headers);
        if (event.custom == null) {
            event.custom = replacement;
        } else {
            event.custom.headers = replacement.headers;
        }
    }

    @Override
    public String getBody() {
        return event.custom == null ? null : event.custom.body;
    }

    @Override
    public void setBody(String body) {
        if (event.custom == null) {
            event.custom = new NetworkEventGeneralCustom();
        }
        event.custom.body = body;
    }
}
