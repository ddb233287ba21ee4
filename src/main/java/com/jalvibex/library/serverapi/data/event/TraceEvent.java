/*
 * Stores one timestamped trace value as an Event, plus an optional text form named
 * valueForListener, and converts it to and from org.json objects. On output, a string value that
 * looks like a JSON object is expanded into a nested object. As a result, such a value set as a
 * String comes back from fromJsonObject as a JSONObject.
 */
package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLogger;

public class TraceEvent extends Event {
    private static final String sLogTag = "TraceEvent";

    /**
     * After parsing, this holds whatever JSONObject.get returned: a String, Number, Boolean,
     * JSONObject, JSONArray or JSONObject.NULL.
     */
    public Object value;
    public java.lang.String valueForListener;

    public TraceEvent() {
    }

    public TraceEvent(long timestamp) {
        super(timestamp);
    }

    /**
     * Null input gives null. The value keeps its parsed JSON type, and a valueForListener that
     * cannot be read as a string makes the whole event a logged null.
     */
    public static TraceEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            TraceEvent result = new TraceEvent();
            Event.fillFromJson(jsonObject, result);

            if (jsonObject.has("value")) {
                result.value = jsonObject.get("value");
            }
            if (jsonObject.has("valueForListener")) {
                result.valueForListener = jsonObject.getString("valueForListener");
            }

            return result;
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return null;
        }
    }

    /**
     * Returns a parsed JSONObject only for a String value wrapped in braces, so "{\"a\":1}"
     * becomes the object {"a":1}. "{oops}" fails to parse, is logged and gives null, so the raw
     * string is written instead. Any value that is not a String also gives null.
     */
    private JSONObject getValueJsonObject() {
        JSONObject result = null;
        if (value instanceof java.lang.String) {
            java.lang.String valueString = (java.lang.String) value;
            if (valueString.startsWith("{") && valueString.endsWith("}")) {
                try {
                    result = new JSONObject(valueString);
                } catch (JSONException e) {
                    AppLogger.logError(sLogTag, "Failed to parse TraceEvent value: " + valueString, e);
                }
            }
        }

        return result;
    }

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);

        try {
            JSONObject valueJsonObject = getValueJsonObject();
            // Prefers the parsed object, so the output nests real JSON instead of an escaped
            // string.
            Object valueObject = valueJsonObject != null ? valueJsonObject : value;
            result.putOpt("value", valueObject);
            result.putOpt("valueForListener", valueForListener);
        } catch (Exception exception) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", exception);
        }
    }

    /**
     * Shows value but not valueForListener, followed by the base Event text.
     */
    @Override
    public java.lang.String toString() {
        return "TraceEvent{" + "value=" + value + "} " + super.toString();
    }
}
