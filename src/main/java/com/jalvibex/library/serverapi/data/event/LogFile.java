/*
 * Parses and builds a versioned document whose logs array holds plain LogEvent objects, taking a
 * raw JSON string in and giving a JSONObject out.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;
import app.support.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFile implements JsonSerializable {

    public int version;
    public List<LogEvent> logs;

    private static final String sLogTag = "LogFile";

    public static LogFile fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            LogFile logFile = new LogFile();
            if (json.has("version")) {
                logFile.version = json.getInt("version");
            }

            if (json.has("logs")) {
                // A missing logs key leaves logs null. A non-array value or a non-object entry
                // throws, and the whole file parses to null.
                JSONArray logEventsJsonArray = (JSONArray)json.get("logs");

                logFile.logs = new ArrayList<>(logEventsJsonArray.length());
                for (int i = 0; i < logEventsJsonArray.length(); ++i) {
                    JSONObject singleLogEventJson = logEventsJsonArray.getJSONObject(i);
                    // LogEvent.fromJsonObject catches field errors itself, so an entry with a bad
                    // field is still added, partly filled, rather than dropped.
                    LogEvent logEvent = LogEvent.fromJsonObject(singleLogEventJson);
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
            // version is boxed from an int, so it is never null and putOpt always writes it. logs
            // appears only for a non-null list, as [] when empty.
            resultJson.putOpt("version", this.version);
            if (this.logs != null) {
                JSONArray logsArray = new JSONArray();
                for (LogEvent log : this.logs) {
                    logsArray.put(log.toJsonObject());
                }
                resultJson.put("logs", logsArray);
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
