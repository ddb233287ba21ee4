/*
 * Server reply to session creation: an ok flag, an optional error and an optional result holding
 * an access token, an anonymous flag, a config and an isInvalid flag. It is parsed from text or a
 * JSONObject using key-presence checks, and failures are logged and give null. withIsInvalid and
 * withError change this object in place and return it for chaining, creating the result first when
 * it is missing.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class CreateSessionResponse implements JsonSerializable {
    private final static String sLogTag = "CreateSessionResponse";

    public static class Data {
        public String access_token;
        public boolean anonymous;
        public Config config;
        /**
         * Can come from the reply JSON or be set locally through withIsInvalid or withError.
         */
        public boolean isInvalid;
    }

    public Data result;
    public boolean ok;
    public Error error;

    public static CreateSessionResponse fromJsonString(String jsonString) {
        if (jsonString == null)
            return null;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return fromJsonObject(jsonObject);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    public static CreateSessionResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        try {
            CreateSessionResponse createSessionResponse = new CreateSessionResponse();

            if(jsonObject.has("result")) {
                JSONObject result = jsonObject.getJSONObject("result");
                createSessionResponse.result = new Data();
                if(result.has("access_token"))
                    createSessionResponse.result.access_token = result.getString("access_token");
                if(result.has("anonymous"))
                    createSessionResponse.result.anonymous = result.getBoolean("anonymous");
                // A Config is created whenever the key exists, and only allow_anonymous is read
                // from it; any other keys are ignored.
                if(result.has("config")) {
                    JSONObject config = result.getJSONObject("config");
                    createSessionResponse.result.config = new Config();
                    if (config.has("allow_anonymous"))
                        createSessionResponse.result.config.allow_anonymous = config.getBoolean("allow_anonymous");
                }
                if(result.has("isInvalid"))
                    createSessionResponse.result.isInvalid = result.getBoolean("isInvalid");
            }

            if(jsonObject.has("error"))
                createSessionResponse.error = Error.fromJsonObject(jsonObject.getJSONObject("error"));

            if(jsonObject.has("ok"))
                createSessionResponse.ok = jsonObject.getBoolean("ok");

            return createSessionResponse;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    /**
     * On a freshly parsed reply with no result, withIsInvalid(true) creates a result with a null
     * token, anonymous false and isInvalid true.
     */
    public CreateSessionResponse withIsInvalid(boolean isInvalid) {
        if (result == null)
            result = new Data();
        result.isInvalid = isInvalid;
        return this;
    }

    /**
     * Always marks the result invalid and replaces the error; ok keeps its current value.
     */
    public CreateSessionResponse withError(Error error) {
        if (result == null)
            result = new Data();
        result.isInvalid = true;
        this.error = error;
        return this;
    }

    /**
     * When a result exists, anonymous and isInvalid are always written and the token only when
     * non-null. A config is written with its one allow_anonymous key. Writing then parsing keeps
     * every field shown here.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (result != null) {
                JSONObject resultObject = new JSONObject();
                resultObject.putOpt("access_token", result.access_token);
                resultObject.put("anonymous", result.anonymous);
                if (result.config != null) {
                    JSONObject configObject = new JSONObject();
                    configObject.put("allow_anonymous", result.config.allow_anonymous);
                    resultObject.put("config", configObject);
                }
                resultObject.put("isInvalid", result.isInvalid);
                jsonObject.put("result", resultObject);
            }
            jsonObject.put("ok", ok);
            if (error != null)
                jsonObject.put("error", error.toJsonObject());
        } catch(Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
