/*
 * Server reply holding only an ok flag and an optional error, convertible to and from JSONObject.
 * FROM_JSON_CREATOR adapts fromJsonObject to the JsonCreator interface so generic parsing code can
 * build this type.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonCreator;
import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class EmptyResponse implements JsonSerializable {
    private final static String sLogTag = EmptyResponse.class.getSimpleName();

    public boolean ok;
    public Error error;

    /**
     * Delegates directly to fromJsonObject, so a null or malformed object gives null here as well.
     */
    public static final JsonCreator<EmptyResponse> FROM_JSON_CREATOR = new JsonCreator<EmptyResponse>() {
        @Override
        public EmptyResponse create(JSONObject jsonObject) {
            return EmptyResponse.fromJsonObject(jsonObject);
        }
    };

    /**
     * A missing "ok" reads as false; a non-object "error" throws and the method returns null.
     */
    public static EmptyResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        try {
            EmptyResponse emptyResponse = new EmptyResponse();

            if(jsonObject.has("error"))
                emptyResponse.error = Error.fromJsonObject(jsonObject.getJSONObject("error"));

            if(jsonObject.has("ok"))
                emptyResponse.ok = jsonObject.getBoolean("ok");

            return emptyResponse;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    /**
     * "ok" is always written, and "error" only when set.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ok", ok);
            if (error != null)
                jsonObject.put("error", error.toJsonObject());
        } catch(Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
