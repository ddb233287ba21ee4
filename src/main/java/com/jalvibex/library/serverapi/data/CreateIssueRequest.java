/*
 * Issue-creation payload whose public snake_case fields match JSON keys one to one. fromJsonString
 * and fromJsonObject read it, and toJsonObject writes it. Parsing copies only the keys that are
 * present, so absent ones keep Java defaults (null, 0 or false). Bad input is logged and gives
 * null instead of throwing. The nested environment is delegated to Environment, while Source and
 * the string lists are handled inline. A null labels list is omitted on output and reads back as
 * null, while an empty list writes "labels": [] and reads back as an empty list.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

public class CreateIssueRequest implements JsonSerializable {
    private static final String sLogTag = "CreateIssueRequest";

    /**
     * Nested source object; toString exists for logging.
     */
    public static class Source implements Serializable {
        public String type;
        public String origin;

        public Source() {}

        public Source(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Source{" +
                    "type='" + type + '\'' +
                    ", origin='" + origin + '\'' +
                    '}';
        }
    }

    public String app_token;
    public String access_token;
    public String type;
    public Environment environment;
    /**
     * Plain int, so a missing "severity" reads as 0, and 0 is also written when unset.
     */
    public int severity;
    public String summary;
    public String description;
    public String created_on;
    public String email;
    public ArrayList<String> labels;
    public ArrayList<String> signatures;
    public boolean has_jalvibex_error;
    public long bundle_size;
    public Source source;
    public String bundle_md5;

    /**
     * Null input gives null. Text that is not valid JSON is logged along with the whole input
     * string, and the method returns null.
     */
    public static CreateIssueRequest fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return fromJsonObject(jsonObject);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    public static CreateIssueRequest fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        // A single type mismatch, such as "environment" holding a string, throws here. The catch
        // then discards the whole request, not just that field.
        try {
            CreateIssueRequest createIssueRequest = new CreateIssueRequest();

            if(jsonObject.has("app_token"))
                createIssueRequest.app_token = jsonObject.getString("app_token");

            if(jsonObject.has("access_token"))
                createIssueRequest.access_token = jsonObject.getString("access_token");

            if(jsonObject.has("type"))
                createIssueRequest.type = jsonObject.getString("type");

            if(jsonObject.has("environment"))
                createIssueRequest.environment = Environment.fromJsonObject(jsonObject.getJSONObject("environment"));

            if(jsonObject.has("severity"))
                createIssueRequest.severity = jsonObject.getInt("severity");

            if(jsonObject.has("summary"))
                createIssueRequest.summary = jsonObject.getString("summary");

            if(jsonObject.has("description"))
                createIssueRequest.description = jsonObject.getString("description");

            if(jsonObject.has("created_on"))
                createIssueRequest.created_on = jsonObject.getString("created_on");

            if(jsonObject.has("email"))
                createIssueRequest.email = jsonObject.getString("email");

            if (jsonObject.has("labels")) {
                JSONArray labels = jsonObject.getJSONArray("labels");
                // Sized to the array's length, and each element is read with getString. When the
                // key is missing the list stays null, which differs from an empty array.
                createIssueRequest.labels = new ArrayList<>(labels.length());
                for (int i = 0; i < labels.length(); i++)
                    createIssueRequest.labels.add(labels.getString(i));
            }

            if (jsonObject.has("signatures")) {
                JSONArray signatures = jsonObject.getJSONArray("signatures");
                createIssueRequest.signatures = new ArrayList<>(signatures.length());
                for (int i = 0; i < signatures.length(); i++)
                    createIssueRequest.signatures.add(signatures.getString(i));
            }

            if(jsonObject.has("has_jalvibex_error"))
                createIssueRequest.has_jalvibex_error = jsonObject.getBoolean("has_jalvibex_error");

            if (jsonObject.has("bundle_size")) {
                createIssueRequest.bundle_size = jsonObject.getLong("bundle_size");
            }

            // A Source is created whenever the key exists, even if the nested object has neither
            // key, leaving type and origin both null.
            if (jsonObject.has("source")) {
                createIssueRequest.source = new Source();
                JSONObject source = jsonObject.getJSONObject("source");
                if (source.has("type"))
                    createIssueRequest.source.type = source.getString("type");
                if (source.has("origin"))
                    createIssueRequest.source.origin = source.getString("origin");
            }

            if(jsonObject.has("bundle_md5"))
                createIssueRequest.bundle_md5 = jsonObject.getString("bundle_md5");

            return createIssueRequest;
        } catch (Exception e) {
            // The log message includes the full JSON payload.
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
            return null;
        }
    }

    /**
     * putOpt skips null values, so unset string and object fields are left out. severity,
     * has_jalvibex_error and bundle_size are always written, as 0 or false when unset. If an
     * exception occurs, the partly filled object is still returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("app_token", app_token);
            jsonObject.putOpt("access_token", access_token);
            jsonObject.putOpt("type", type);
            // The environment is written only when set; its JSON comes from
            // Environment.toJsonObject.
            if(environment != null)
                jsonObject.put("environment", environment.toJsonObject());
            jsonObject.put("severity", severity);
            jsonObject.putOpt("summary", summary);
            jsonObject.putOpt("description", description);
            jsonObject.putOpt("created_on", created_on);
            jsonObject.putOpt("email", email);
            if(labels != null)
                jsonObject.putOpt("labels", new JSONArray(labels));
            if (signatures != null)
                jsonObject.put("signatures", new JSONArray(signatures));
            jsonObject.put("has_jalvibex_error", has_jalvibex_error);
            jsonObject.put("bundle_size", bundle_size);
            // Writes {} when source exists but both of its fields are null, because putOpt skips
            // them.
            if (source != null) {
                JSONObject sourceObject = new JSONObject();
                sourceObject.putOpt("type", source.type);
                sourceObject.putOpt("origin", source.origin);
                jsonObject.put("source", sourceObject);
            }
            jsonObject.putOpt("bundle_md5", bundle_md5);
        } catch(Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
