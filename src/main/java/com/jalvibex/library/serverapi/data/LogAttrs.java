/*
 * Holds an optional log format string that round-trips through JSON, where a null format is left
 * out of the output. withFormat sets it and returns the same instance so calls can be chained.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class LogAttrs implements JsonSerializable {

    private static final String sLogTag = "LogAttrs";

    public String format;

    /**
     * Returns null for null input or a non-string "format". A missing key leaves format null.
     */
    public static LogAttrs fromJsonObject(JSONObject jsonObj) {

        if (jsonObj == null) {
            return null;
        }

        try {

            LogAttrs data = new LogAttrs();

            if (jsonObj.has("format")) {
                data.format = jsonObj.getString("format");
            }

            return data;

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), ex);
        }

        return null;
    }

    public LogAttrs() {

    }

    /**
     * Mutates this instance rather than creating a copy.
     */
    public LogAttrs withFormat(String format) {

        this.format = format;

        return this;
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject jsonObj = new JSONObject();

        try {

            jsonObj.putOpt("format", format);

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObj;
    }
}
