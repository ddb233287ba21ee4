/*
 * Represents a named, typed series of TraceEvent values and converts it to and from org.json
 * objects. It is also marked java.io.Serializable. withName and withType return the same instance,
 * so a trace can be set up in one chained expression. fromJsonObject and toJsonObject hand each
 * element of "events" to TraceEvent.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

public class Trace implements Serializable, JsonSerializable {
    private static final String sLogTag = "Trace";

    /**
     * Gives the wire strings for the kinds a trace can hold through toString. The type field is a
     * plain String, so any text read from JSON is kept even if it matches none of these.
     */
    public enum Type {
        String("string"), Number("number"), Bool("bool");

        private java.lang.String mStringValue;

        Type(java.lang.String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public java.lang.String toString() {
            return mStringValue;
        }
    }

    public java.lang.String name;
    public java.lang.String type;
    public List<TraceEvent> events;

    /**
     * Sets the name and returns this, as in new
     * Trace().withName(n).withType(Type.Number.toString()).
     */
    public Trace withName(java.lang.String name) {
        this.name = name;
        return this;
    }

    public Trace withType(java.lang.String type) {
        this.type = type;
        return this;
    }

    /**
     * Null input gives null. A key that cannot be read, a non-array "events" value or a non-object
     * element gives a logged null. An element that TraceEvent cannot parse is only dropped from
     * events.
     */
    public static Trace fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            Trace result = new Trace();

            if (jsonObject.has("name")) {
                result.name = jsonObject.getString("name");
            }

            if (jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            // Without this key, events stays null rather than empty.
            if (jsonObject.has("events")) {
                JSONArray eventsArray = (JSONArray) jsonObject.get("events");
                result.events = new ArrayList<>(eventsArray.length());

                for (int i = 0; i < eventsArray.length(); i++) {
                    TraceEvent event = TraceEvent.fromJsonObject(eventsArray.getJSONObject(i));

                    if (event != null) {
                        result.events.add(event);
                    }
                }
            }

            return result;
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return null;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            // putOpt leaves out a null name or type instead of writing a JSON null.
            result.putOpt("name", name);
            result.putOpt("type", type);

            // events is written only when non-null, which mirrors the parse side, where a missing
            // key leaves it null.
            if (events != null) {
                JSONArray eventsArray = new JSONArray();

                for (TraceEvent event : events) {
                    JSONObject eventObject = event.toJsonObject();
                    eventsArray.put(eventObject);
                }

                result.put("events", eventsArray);
            }
        } catch (Exception exception) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", exception);
        }

        return result;
    }
}
