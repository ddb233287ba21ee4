/*
 * Abstract base for timestamped events. It stores a timestamp in milliseconds, reads and writes it
 * under the timestamp JSON key, and bases equality and hashing on that value alone. Subclasses
 * override fillJsonObject, so toJsonObject here builds the full subclass JSON.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;
import app.support.AppLogger;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class Event implements Serializable, JsonSerializable {

    public long timestamp;

    private static final String sLogTag = "Event";

    /**
     * Defaults to the current wall-clock time in milliseconds.
     */
    public Event() {
        this(System.currentTimeMillis());
    }

    public Event(long time) {
        timestamp = time;
    }

    protected Event(Event another) {
        timestamp = another.timestamp;
    }

    /**
     * A missing key leaves the timestamp already set, such as the construction time from the
     * no-arg constructor.
     */
    public static void fillFromJson(JSONObject json, Event resultEvent) {
        try {
            if (json.has("timestamp")) {
                resultEvent.timestamp = json.getLong("timestamp");
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject resultJson = new JSONObject();
        fillJsonObject(resultJson);
        return resultJson;
    }

    public void fillJsonObject(JSONObject resultJson) {
        try {
            resultJson.put("timestamp", timestamp);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;

        Event event = (Event) o;

        return timestamp == event.timestamp;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into 32 bits. For timestamp 0x100000002, the high word 1 XOR the
        // low word 2 gives 3.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return "Event{" +
                "timestamp=" + timestamp +
                '}';
    }
}
