/*
 * Parses and writes a versioned JSON document that holds a list of TouchEvent samples. Each array
 * element passes through TouchEvent.fromJsonObject on the way in, and each event's toJsonObject on
 * the way out.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

public class TouchFile implements JsonSerializable {
    private static final String sLogTag = "TouchFile";

    public int version;
    public List<TouchEvent> events;

    /**
     * Returns null for null text or when the document itself cannot be read, including a non-array
     * "events" value or a non-object element. A single element that TouchEvent rejects is skipped
     * instead, and the rest keep their order.
     */
    public static TouchFile fromJsonString(String jsonString) {
        if(jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                TouchFile result = new TouchFile();

                // Absent keys give version 0 and null events, not an empty list.
                if (jsonObject.has("version")) {
                    result.version = jsonObject.getInt("version");
                }

                if (jsonObject.has("events")) {
                    JSONArray eventsArray = (JSONArray)jsonObject.get("events");
                    // The capacity matches the array length, which is the largest size the list
                    // can reach.
                    result.events = new ArrayList<>(eventsArray.length());

                    for (int i = 0; i < eventsArray.length(); i++) {

                        TouchEvent event = TouchEvent.fromJsonObject(eventsArray.getJSONObject(i));

                        if (event != null) {
                            result.events.add(event);
                        }
                    }
                }

                return result;
            } catch (Exception ex) {
                AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
            }
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            // Written even when 0.
            result.put("version", version);

            // A null list leaves out the "events" key, while an empty list writes an empty array.
            // fromJsonString reads these back as null and as an empty list.
            if (events != null) {
                JSONArray eventsArray = new JSONArray();

                for (TouchEvent event : events) {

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
