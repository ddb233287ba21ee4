/*
 * Parses and writes a versioned JSON document that holds an array of Trace objects, passing each
 * element to Trace.fromJsonObject and Trace.toJsonObject. Unlike the list-based event files,
 * traces is a fixed-size array indexed like the JSON array.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

public class TraceFile implements JsonSerializable {
    private static final java.lang.String sLogTag = "TraceFile";

    public int version;
    public Trace[] traces;

    /**
     * Null text gives null. Malformed JSON, a non-array "traces" value or a non-object element
     * gives a logged null for the whole file.
     */
    public static TraceFile fromJsonString(java.lang.String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                TraceFile result = new TraceFile();

                if (jsonObject.has("version")) {
                    result.version = jsonObject.getInt("version");
                }

                if (jsonObject.has("traces")) {
                    JSONArray tracesArray = (JSONArray) jsonObject.get("traces");
                    // Sized to the JSON array, so each index matches its source element. A slot
                    // whose Trace failed to parse stays null rather than being removed: three
                    // elements with a bad second one give [t0, null, t2].
                    result.traces = new Trace[tracesArray.length()];

                    for (int i = 0; i < tracesArray.length(); i++) {
                        Trace trace = Trace.fromJsonObject(tracesArray.getJSONObject(i));

                        if (trace != null) {
                            result.traces[i] = trace;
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
            // version is written even when 0, and traces only when the array is non-null.
            result.put("version", version);

            if (traces != null) {
                JSONArray tracesArray = new JSONArray();

                for (Trace trace : traces) {
                    JSONObject traceObject = trace.toJsonObject();
                    tracesArray.put(traceObject);
                }

                result.put("traces", tracesArray);
            }
        } catch (Exception exception) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", exception);
        }

        return result;
    }
}
