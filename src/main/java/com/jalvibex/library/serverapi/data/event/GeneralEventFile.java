/*
 * Parses and builds a document holding a version number and an array of GeneralEvent objects,
 * passing each array entry to GeneralEvent. Unlike the attribute classes, parsing starts from a
 * raw JSON string rather than a JSONObject.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;
import app.support.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralEventFile implements JsonSerializable {

    public int version;
    public List<GeneralEvent> events;

    private static final String sLogTag = "GeneralEventFile";

    public static GeneralEventFile fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            GeneralEventFile eventFile = new GeneralEventFile();
            if (json.has("version")) {
                eventFile.version = json.getInt("version");
            }

            if (json.has("events")) {
                // A non-array events value fails the cast, and a non-object entry makes
                // getJSONObject throw; either is logged and the whole file parses to null. Entries
                // that GeneralEvent rejects with null are dropped, so the list can be shorter than
                // the array.
                JSONArray eventsJsonArray = (JSONArray) json.get("events");

                eventFile.events = new ArrayList<>(eventsJsonArray.length());
                for (int i = 0; i < eventsJsonArray.length(); i++) {
                    JSONObject singleEventJson = eventsJsonArray.getJSONObject(i);
                    GeneralEvent event = GeneralEvent.fromJsonObject(singleEventJson);
                    if (event != null) {
                        eventFile.events.add(event);
                    }
                }
            }

            return eventFile;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject resultJson = new JSONObject();
        try {
            // version is boxed from an int, so it is never null and putOpt always writes it.
            // events is written only for a non-null list: [] for an empty list, and no key for
            // null.
            resultJson.putOpt("version", this.version);
            if (this.events != null) {
                JSONArray eventsArray = new JSONArray();
                for (GeneralEvent event : this.events) {
                    eventsArray.put(event.toJsonObject());
                }
                resultJson.put("events", eventsArray);
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
