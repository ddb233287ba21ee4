/*
 * Parses and writes a versioned JSON document that holds a list of NetworkEvent entries.
 * fromJsonString reads the version and passes each array element to NetworkEvent.fromJsonObject.
 * toJsonObject turns each event back into an object through that event's own toJsonObject.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

public class NetworkEventFile implements JsonSerializable {
    private static final String sLogTag = "NetworkEventFile";

    public int version;
    public List<NetworkEvent> events;

    /**
     * Null input returns null. Malformed JSON, an "events" value that is not an array, or an
     * element that is not an object is logged and makes the whole file null. An element that
     * NetworkEvent cannot parse is only dropped, so events can end up shorter than the array.
     */
    public static NetworkEventFile fromJsonString(String jsonString) {
        if(jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                NetworkEventFile result = new NetworkEventFile();

                // A missing version stays 0, and a missing events key leaves events null rather
                // than empty.
                if (jsonObject.has("version")) {
                    result.version = jsonObject.getInt("version");
                }

                if (jsonObject.has("events")) {
                    JSONArray eventsArray = (JSONArray)jsonObject.get("events");
                    result.events = new ArrayList<>(eventsArray.length());

                    for (int i = 0; i < eventsArray.length(); i++) {
                        NetworkEvent event = NetworkEvent.fromJsonObject(eventsArray.getJSONObject(i));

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
            // version is a primitive int, so putOpt always writes it.
            result.putOpt("version", version);

            // A null list leaves out the "events" key, which fromJsonString reads back as null
            // events. An empty list writes an empty array.
            if (events != null) {
                JSONArray eventsArray = new JSONArray();

                for (NetworkEvent event : events) {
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
