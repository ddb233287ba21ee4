/*
 * Reads and writes the server's reply to issue creation: an ok flag, an optional error and an
 * optional result holding issue_id, recording_id and endpoint. Parsing follows the same
 * key-presence pattern as the request classes, and any failure is logged and gives null. The error
 * object is parsed and written by Error, while the result is handled inline. toString prints all
 * three parts for logging.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class CreateIssueResponse implements JsonSerializable {
    private final static String sLogTag = "CreateIssueResponse";

    /**
     * All three result values are kept as strings exactly as the server sends them.
     */
    public static class Data {
        public String issue_id;
        public String recording_id;
        public String endpoint;

        @Override
        public String toString() {
            return "Data{" +
                    "issue_id='" + issue_id + '\'' +
                    ", recording_id='" + recording_id + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    '}';
        }
    }

    public Data result;
    public boolean ok;
    public Error error;

    /**
     * Null input gives null; text that is not valid JSON is logged and also gives null.
     */
    public static CreateIssueResponse fromJsonString(String jsonString) {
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

    public static CreateIssueResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        try {
            CreateIssueResponse createIssueResponse = new CreateIssueResponse();

            // A Data object exists whenever "result" is present, even an empty one, so a non-null
            // result does not mean issue_id is set.
            if(jsonObject.has("result")) {
                JSONObject result = jsonObject.getJSONObject("result");
                createIssueResponse.result = new Data();
                if(result.has("issue_id"))
                    createIssueResponse.result.issue_id = result.getString("issue_id");
                if(result.has("recording_id"))
                    createIssueResponse.result.recording_id = result.getString("recording_id");
                if(result.has("endpoint"))
                    createIssueResponse.result.endpoint = result.getString("endpoint");
            }

            if(jsonObject.has("error"))
                createIssueResponse.error = Error.fromJsonObject(jsonObject.getJSONObject("error"));

            // A reply without "ok" reads as false, the same as an explicit failure.
            if(jsonObject.has("ok"))
                createIssueResponse.ok = jsonObject.getBoolean("ok");

            return createIssueResponse;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "CreateIssueResponse{" +
                "result=" + result +
                ", ok=" + ok +
                ", error=" + error +
                '}';
    }

    /**
     * "ok" is always written. A result whose fields are null writes as {}, so a result with only
     * issue_id becomes {"result":{"issue_id":...},"ok":false} when ok is unset.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (result != null) {
                JSONObject resultObject = new JSONObject();
                resultObject.putOpt("issue_id", result.issue_id);
                resultObject.putOpt("recording_id", result.recording_id);
                resultObject.putOpt("endpoint", result.endpoint);
                jsonObject.putOpt("result", resultObject);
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
