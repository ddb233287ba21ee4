/*
 * Holds the details of a network event and converts them to and from JSON. Copies go through
 * copyHeaders, which turns header lists into ArrayLists so the object stays Serializable, and the
 * copy constructor also duplicates an error Map. fromJsonObject and toJsonObject mirror each other
 * for headers, body, no_body_reason and error, so size comes back as 0 after a round trip. A
 * WebViewErrorInfo error is written as its own JSON object and read back as a Map.
 */
package com.jalvibex.library.network.data;

import app.support.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonSerializable;
import json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "custom" part of a NetworkEvent: headers, the captured body or the reason it is missing,
 * and error details. It is stored inside serialized event records, so everything it holds is
 * Serializable.
 */
public class NetworkEventGeneralCustom implements JsonSerializable, Serializable {
    private static final String sLogTag = "NetworkEventGeneralCustom";

    /**
     * A header with one value maps to a String, one with several values to a List of Strings.
     */
    public Map<String, Object> headers;
    public String body;
    public String no_body_reason;
    /**
     * Body size the capture saw. It is not written to JSON; the event carries its own size.
     */
    public long size;
    /**
     * A String, a Map or a WebViewErrorInfo.
     */
    private Object error;

    public NetworkEventGeneralCustom() {
    }

    /**
     * Copies the headers. Null leaves them null.
     */
    public NetworkEventGeneralCustom(Map<String, ?> headers) {
        this.headers = copyHeaders(headers);
    }

    /**
     * Deep copy of origin's headers and error map. A null origin gives an empty custom part.
     */
    public NetworkEventGeneralCustom(NetworkEventGeneralCustom origin) {
        if (origin == null) {
            return;
        }

        headers = copyHeaders(origin.headers);
        body = origin.body;
        no_body_reason = origin.no_body_reason;
        size = origin.size;
        // A Map error is copied shallowly; a String or WebViewErrorInfo is shared, so both copies
        // see later edits to a shared WebViewErrorInfo.
        error = origin.error instanceof Map ? new HashMap<>((Map<?, ?>) origin.error) : origin.error;
    }

    /**
     * Copies only the outer map and the lists; Strings and list elements are shared. A null key is
     * kept here, but toJsonObject later skips it.
     */
    private static Map<String, Object> copyHeaders(Map<String, ?> source) {
        if (source == null) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            Object value = entry.getValue();
            // Header lists from the HTTP clients need not be Serializable; an ArrayList is.
            if (value instanceof List) {
                value = new ArrayList<Object>((List<?>) value);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * Accepts a String, a Map or a WebViewErrorInfo.
     */
    public void setError(Object error) {
        this.error = error;
    }

    /**
     * Copies the body, the no-body reason (as its string form) and the size. Null changes nothing.
     */
    public void setBodyInfo(BodyInfo bodyInfo) {
        if (bodyInfo == null) {
            return;
        }

        body = bodyInfo.Body;
        // Stores the enum's name, for example "SizeTooLarge", which is what fromJsonObject reads
        // back.
        no_body_reason = bodyInfo.NoBodyReason == null ? null : bodyInfo.NoBodyReason.toString();
        size = bodyInfo.Size;
    }

    /**
     * Returns null for null input and when a key has the wrong type; the failure is logged.
     */
    public static NetworkEventGeneralCustom fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            NetworkEventGeneralCustom result = new NetworkEventGeneralCustom();

            if (json.has("headers")) {
                // getJSONObject throws when headers is not an object; the catch below then drops
                // the whole record, not just the headers.
                result.headers = JsonUtils.toMap(json.getJSONObject("headers"));
            }

            if (json.has("body")) {
                result.body = json.getString("body");
            }

            if (json.has("no_body_reason")) {
                result.no_body_reason = json.getString("no_body_reason");
            }

            if (json.has("error")) {
                Object error = json.get("error");
                // An error object is read back as a Map.
                result.error = error instanceof JSONObject ? JsonUtils.toMap(error) : error;
            }

            return result;
        } catch (Exception e) {
            // Catching Exception covers JSONException and any failure inside JsonUtils.toMap
            // alike.
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
            return null;
        }
    }

    /**
     * Null fields are left out. A header list becomes a JSON array.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            if (headers != null) {
                JSONObject headersJson = new JSONObject();
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    // JSONObject.put rejects a null name, so a null header key, which copyHeaders
                    // can carry over, is skipped instead of stopping the conversion.
                    if (entry.getKey() == null) {
                        continue;
                    }
                    Object value = entry.getValue();
                    // A single-value header stays a string; {"Accept": ["a", "b"]} becomes a JSON
                    // array of two strings.
                    headersJson.put(entry.getKey(), value instanceof List ? new JSONArray((List<?>) value) : value);
                }
                result.put("headers", headersJson);
            }

            // putOpt skips null values, so a missing body leaves no "body" key and fromJsonObject
            // keeps the field null.
            result.putOpt("body", body);
            result.putOpt("no_body_reason", no_body_reason);

            // WebViewErrorInfo writes its own nested object; a String or a Map goes through
            // JsonUtils.wrapJsonValue.
            if (error instanceof JsonSerializable) {
                result.put("error", ((JsonSerializable) error).toJsonObject());
            } else if (error != null) {
                result.put("error", JsonUtils.wrapJsonValue(error));
            }
        } catch (Exception e) {
            // A failure part way through returns the keys written so far rather than null.
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
