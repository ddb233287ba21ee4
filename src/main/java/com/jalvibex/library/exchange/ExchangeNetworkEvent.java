/*
 * A plain data holder with public mutable fields and no behaviour, filled in on the wrapper side.
 */
package com.jalvibex.library.exchange;

import java.util.Map;

/**
 * A network event handed in by a cross-platform wrapper through
 * JalvibexInternalAdapter.addNetworkEvent. The fields mirror NetworkEvent's; body, customError
 * and headers become its custom part.
 */
public class ExchangeNetworkEvent {
    public long timestamp;
    public String id;
    /**
     * One of the NetworkEventType names.
     */
    public String type;
    public String url;
    public long size;
    public String method;
    public int status;
    public String error;
    public boolean isSupplement;
    public boolean isFiltered;
    public String no_body_reason;
    /**
     * Boxed Boolean, so it can stay null, unlike the primitive fields such as size and status,
     * which read as 0 when unset.
     */
    public Boolean is_from_cache;
    /**
     * The wire string of a NetworkEvent.WebSocketEventType, for example "open".
     */
    public String webSocketEventType;
    public String body;
    public String customError;
    public Map<String, String> headers;
}
