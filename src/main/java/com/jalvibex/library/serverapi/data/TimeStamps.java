/*
 * Carries a pair of long values, start and end, and converts it to and from a JSONObject with the
 * same two keys.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;
import app.support.AppLogger;

import org.json.JSONObject;

public class TimeStamps implements JsonSerializable {

    public long start;
    public long end;

    private static final String sLogTag = "TimeStamps";

    /**
     * A missing key leaves that side at 0, so {"start":5} gives start 5 and end 0. A non-numeric
     * value throws, which is logged and gives null.
     */
    public static TimeStamps fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            TimeStamps stamps = new TimeStamps();

            if (json.has("start")) {
                stamps.start = json.getLong("start");
            }

            if (json.has("end")) {
                stamps.end = json.getLong("end");
            }

            return stamps;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        // Both keys are written even when they are zero.
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("start", start);
            resultJson.put("end", end);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
