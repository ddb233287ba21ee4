/*
 * Session-creation payload made of the app token, access token and environment, convertible to and
 * from JSONObject. There is only an object parser, with no string entry point. Absent keys leave
 * fields null, and a parse failure is logged and gives null.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class CreateSessionRequest implements JsonSerializable {
    private final static String sLogTag = "CreateSessionRequest";

    public String app_token;
    public String access_token;
    public Environment environment;

    public static CreateSessionRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        try {
            CreateSessionRequest createSessionRequest = new CreateSessionRequest();

            if(jsonObject.has("app_token"))
                createSessionRequest.app_token = jsonObject.getString("app_token");

            if(jsonObject.has("access_token"))
                createSessionRequest.access_token = jsonObject.getString("access_token");

            // A non-object "environment" value throws, so the whole request is dropped, not just
            // that field.
            if(jsonObject.has("environment"))
                createSessionRequest.environment = Environment.fromJsonObject(jsonObject.getJSONObject("environment"));

            return createSessionRequest;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    /**
     * Null tokens are omitted and the environment is written only when set. A failure is logged,
     * and whatever keys were already added are still returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("app_token", app_token);
            jsonObject.putOpt("access_token", access_token);
            if(environment != null)
                jsonObject.put("environment", environment.toJsonObject());
        } catch(Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
