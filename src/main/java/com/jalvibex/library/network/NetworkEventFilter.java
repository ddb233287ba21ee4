/*
 * Callback through which the app keeps, edits or drops each captured network event; the listener
 * may be called after filter has returned.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * Set by the app to inspect captured network events. An event is kept only if the filter passes
 * it (edited or not) to listener.onEvent, now or later; an event the filter does not pass on is
 * dropped.
 */
public interface NetworkEventFilter {
    void filter(JalvibexNetworkEvent event, NetworkEventListener listener);
}
