/*
 * Holds an error message and numeric code and converts them to and from JSON. A missing "code"
 * parses as 0, and code is always written, while a null message is left out. Parse failures are
 * logged and yield null.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

/**
 * Error with a message and a code, read from and written to JSON.
 */
public class Error implements JsonSerializable {

    private static final String sLogTag = "Error";

    public String message;
    public int code;

    /**
     * Returns null for null input or when a value has the wrong type, such as a non-numeric
     * "code". Missing keys only leave the defaults in place.
     */
    public static Error fromJsonObject(JSONObject jsonObj) {

        if (jsonObj == null) {
            return null;
        }

        try {

            Error error = new Error();

            if (jsonObj.has("message")) {
                error.message = jsonObj.getString("message");
            }

            if (jsonObj.has("code")) {
                error.code = jsonObj.getInt("code");
            }

            return error;

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), ex);
        }

        return null;
    }

    @Override
    public String toString() {
        return "Error{" +
                "message='" + message + '\'' +
                ", code=" + code +
                '}';
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject jsonObj = new JSONObject();

        try {

            jsonObj.putOpt("message", message);
            jsonObj.put("code", code);

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObj;
    }
}
