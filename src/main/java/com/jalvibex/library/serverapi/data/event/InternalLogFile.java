/*
 * Parses and builds a versioned document whose logs array holds InternalLogEvent objects.
 * InternalLogEvent maps each one, taking a raw JSON string in and giving a JSONObject out.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;
import app.support.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalLogFile implements JsonSerializable {

    public int version;
    public List<InternalLogEvent> logs;

    private static final String sLogTag = "InternalLogFile";

    public static InternalLogFile fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            InternalLogFile logFile = new InternalLogFile();
            if (json.has("version")) {
                logFile.version = json.getInt("version");
            }

            if (json.has("logs")) {
                // A missing logs key leaves logs null rather than empty. A non-array value or a
                // non-object entry throws, and the whole result becomes null rather than a partial
                // list.
                JSONArray logEventsJsonArray = (JSONArray)json.get("logs");

                logFile.logs = new ArrayList<>(logEventsJsonArray.length());
                for (int i = 0; i < logEventsJsonArray.length(); ++i) {
                    JSONObject singleLogEventJson = logEventsJsonArray.getJSONObject(i);
                    // Each entry gets its timestamp, the LogEvent fields and bundle_id. Entries
                    // that parse to null are skipped.
                    InternalLogEvent logEvent = InternalLogEvent.fromJsonObject(singleLogEventJson);
                    if (logEvent != null) {
                        logFile.logs.add(logEvent);
                    }
                }
            }

            return logFile;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject resultJson = new JSONObject();
        try {
            // version is written even when it is 0. logs is written only for a non-null list.
            resultJson.put("version", version);
            if (logs != null) {
                JSONArray logsArray = new JSONArray();
                for (InternalLogEvent logEvent : logs) {
                    logsArray.put(logEvent.toJsonObject());
                }
                resultJson.put("logs", logsArray);
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
