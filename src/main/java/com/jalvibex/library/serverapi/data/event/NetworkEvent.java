/*
 * Holds one network request or WebSocket message as an Event and converts it to and from org.json
 * objects. fromJson parses the text and passes the object to fromJsonObject, which lets the Event
 * base fill its shared fields before reading each optional key. fillJsonObject mirrors this after
 * the base class writes its own keys. Two more constructors build an event from another
 * NetworkEvent or from an ExchangeNetworkEvent, and each gives the new event its own
 * NetworkEventGeneralCustom object. Failures inside the try blocks are logged through AppLogger
 * rather than thrown, and the parse methods then return null.
 */
package com.jalvibex.library.serverapi.data.event;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.support.AppLogger;

public class NetworkEvent extends Event {
    private static final String sLogTag = "NetworkEvent";

    /**
     * Maps the lowercase wire strings of the "event" key to constants. toString returns that wire
     * string rather than the constant name, so writing and lookup use the same text.
     */
    public enum WebSocketEventType {
        Create("create"), Open("open"), Send("send"), Message("message"), Close("close"), Error("error");

        private String mStringValue;

        WebSocketEventType(String stringValue) {
            mStringValue = stringValue;
        }

        /**
         * Scans every constant and compares its wire string with strValue, so "message" gives
         * Message. Text that matches no constant gives null instead of throwing as valueOf would.
         */
        public static WebSocketEventType get(String strValue) {
            WebSocketEventType[] events = WebSocketEventType.values();
            for (WebSocketEventType event : events)
                if (ObjectUtils.equals(event.toString(), strValue))
                    return event;
            return null;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public String id;
    public String type;
    public String url;
    /**
     * Private so that setSize can clamp it. The parsing, copy and exchange paths assign it
     * directly, so only setSize guarantees a value of zero or more.
     */
    private long size;
    public String method;
    public int status;
    public String error;
    public NetworkEventGeneralCustom custom;
    /**
     * fromJsonObject does not read this flag and fillJsonObject does not write it. Only the copy
     * constructor and the ExchangeNetworkEvent constructor carry it over.
     */
    public boolean isSupplement;
    public boolean isFiltered;
    public String no_body_reason;
    /**
     * Boxed so it can stay null when the key is absent. putOpt then leaves it out of the output,
     * unlike the primitive flags, which are always written.
     */
    public Boolean is_from_cache;
    /**
     * Null when the key is absent or when its string matched no WebSocketEventType.
     */
    public WebSocketEventType event;

    public NetworkEvent(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * fromJsonObject creates the event with this constructor and then fills only the keys present
     * in the input.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public NetworkEvent() {

    }

    public NetworkEvent(long timestamp) {
        super(timestamp);
    }

    /**
     * Any failure, including malformed text, is logged with the raw input and becomes null, so
     * callers must check the result.
     */
    public static NetworkEvent fromJson(String jsonString) {
        try {
            return fromJsonObject(new JSONObject(jsonString));
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    /**
     * A null object gives null at once. A missing key leaves its field at the default (null, 0 or
     * false). A key the typed getter cannot read turns the whole event into a logged null.
     */
    public static NetworkEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            NetworkEvent result = new NetworkEvent();
            // Fills the base Event fields first, so the keys below cover only network-specific
            // data.
            Event.fillFromJson(jsonObject, result);

            if (jsonObject.has("id")) {
                result.id = jsonObject.getString("id");
            }

            if (jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            if (jsonObject.has("url")) {
                result.url = jsonObject.getString("url");
            }

            if (jsonObject.has("size")) {
                result.size = jsonObject.getLong("size");
            }

            if (jsonObject.has("method")) {
                result.method = jsonObject.getString("method");
            }

            if (jsonObject.has("status")) {
                result.status = jsonObject.getInt("status");
            }

            if (jsonObject.has("error")) {
                result.error = jsonObject.getString("error");
            }

            if (jsonObject.has("custom")) {
                result.custom = NetworkEventGeneralCustom.fromJsonObject(jsonObject.getJSONObject("custom"));
            }

            if (jsonObject.has("isSupplement")) {
                result.isSupplement = jsonObject.getBoolean("isSupplement");
            }

            if (jsonObject.has("no_body_reason")) {
                result.no_body_reason = jsonObject.getString("no_body_reason");
            }

            if (jsonObject.has("is_from_cache")) {
                result.is_from_cache = jsonObject.getBoolean("is_from_cache");
            }

            // An unrecognised event string does not fail the parse; event simply stays null.
            if(jsonObject.has("event")) {
                result.event = WebSocketEventType.get(jsonObject.getString("event"));
            }

            return result;
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return null;
        }
    }

    /**
     * Copies field by field. Strings and the enum are shared references, while custom goes through
     * NetworkEventGeneralCustom's copy constructor, which gives this event a separate object.
     */
    public NetworkEvent(NetworkEvent origin) {
        super(origin);

        this.id = origin.id;
        this.type = origin.type;
        this.url = origin.url;
        this.size = origin.size;
        this.method = origin.method;
        this.status = origin.status;
        this.error = origin.error;
        this.custom = new NetworkEventGeneralCustom(origin.custom);
        this.isSupplement = origin.isSupplement;
        this.no_body_reason = origin.no_body_reason;
        this.is_from_cache = origin.is_from_cache;
        this.event = origin.event;
        this.isFiltered = origin.isFiltered;
    }

    /**
     * Builds an event from the flat exchange form. The timestamp goes to the Event base, and body,
     * headers and the custom error are folded into a fresh NetworkEventGeneralCustom.
     */
    public NetworkEvent(ExchangeNetworkEvent eventExchange) {
        super(eventExchange.timestamp);
        this.id = eventExchange.id;
        this.type = eventExchange.type;
        this.url = eventExchange.url;
        this.size = eventExchange.size;
        this.method =eventExchange.method;
        this.status = eventExchange.status;
        this.error =eventExchange.error;
        this.isSupplement =eventExchange.isSupplement;
        this.isFiltered =eventExchange.isFiltered;
        // no_body_reason is stored here and again on custom below.
        this.no_body_reason =eventExchange.no_body_reason;
        this.is_from_cache =eventExchange.is_from_cache;
        // The exchange carries the WebSocket type as text, and text that matches no constant
        // leaves event null.
        this.event = WebSocketEventType.get(eventExchange.webSocketEventType);

        NetworkEventGeneralCustom custom = new NetworkEventGeneralCustom();
        this.custom = custom;
        custom.body = eventExchange.body;
        custom.no_body_reason = eventExchange.no_body_reason;
        custom.setError(eventExchange.customError);
        // Headers are copied into a new HashMap, so later changes to the exchange's map do not
        // show up here. A null map leaves custom.headers empty rather than null.
        custom.headers = new HashMap<>();
        if( eventExchange.headers != null){
            for (Map.Entry<String, String> entry : eventExchange.headers.entrySet() ){
                custom.headers.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public long getSize() {
        return size;
    }

    /**
     * Clamps negatives to zero: -1 becomes 0, while 512 is stored as is.
     */
    public void setSize(long size) {
        this.size = Math.max(0, size);
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);

        try {
            // putOpt skips null values, so an absent string produces no key rather than a JSON
            // null. size, status and isSupplement go through put and are always present, even when
            // zero or false.
            result.putOpt("id", id);
            result.putOpt("type", type);
            result.putOpt("url", url);
            result.put("size", size);
            result.putOpt("method", method);
            result.put("status", status);
            result.putOpt("error", error);

            if(custom != null) {
                result.putOpt("custom", custom.toJsonObject());
            }

            result.put("isSupplement", isSupplement);
            result.putOpt("no_body_reason", no_body_reason);
            result.putOpt("is_from_cache", is_from_cache);

            // The enum is written as its wire string, which WebSocketEventType.get reads back on
            // parse.
            if(event != null) {
                result.put("event", event.toString());
            }

        } catch (Exception exception) {
            // A failure here is only logged, so result may already hold some of the keys above.
            AppLogger.logError(sLogTag, "Failed to convert to json.", exception);
        }
    }
}
