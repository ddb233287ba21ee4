/*
 * Describes one recorded stream by name, type string and file name, with optional nested
 * attributes for video, log or screenshot data, and maps it to and from JSON. Parsing hands each
 * nested object to the matching fromJsonObject, and writing calls each nested toJsonObject, so the
 * three attribute classes define the nested shapes.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;
import app.support.AppLogger;

import org.json.JSONObject;

public class Stream implements JsonSerializable {

    /**
     * Each constant carries the string used in JSON, which toString returns. For example,
     * InternalLog gives "internal.log" and CustomAttachment gives "attachment", not the constant
     * names.
     */
    public enum Type {
        Video("video"),
        Touch("touch"),
        Events("events"),
        Traces("traces"),
        Log("log"),
        InternalLog("internal.log"),
        Crash("crash"),
        Network("network"),
        Screenshot("screenshot"),
        CustomAttachment("attachment"),
        ViewTree("viewtree");

        private String mStringValue;
        Type(String value) {
            mStringValue = value;

        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    /**
     * Kept as a plain string rather than Type, so a value outside the enum survives being parsed
     * and written again.
     */
    public String type;
    public String filename;
    public String name;

    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
    public ScreenshotAttrs attrs;

    private static final String sLogTag = "Stream";

    public static Stream fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            Stream stream = new Stream();

            if (json.has("name")) {
                stream.name = json.getString("name");
            }

            if (json.has("type")) {
                stream.type = json.getString("type");
            }

            if (json.has("filename")) {
                stream.filename = json.getString("filename");
            }

            // A nested key holding something other than an object makes getJSONObject throw, and
            // the whole Stream becomes null. A nested parse that returns null just leaves that
            // field null.
            if (json.has("video_attrs")) {
                stream.video_attrs = VideoAttrs.fromJsonObject(json.getJSONObject("video_attrs"));
            }

            if (json.has("log_attrs")) {
                stream.log_attrs = LogAttrs.fromJsonObject(json.getJSONObject("log_attrs"));
            }

            if (json.has("attrs")) {
                stream.attrs = ScreenshotAttrs.fromJsonObject(json.getJSONObject("attrs"));
            }

            return stream;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject resultJson = new JSONObject();
        try {
            // putOpt skips null values, so unset strings are left out rather than written as JSON
            // null.
            resultJson.putOpt("name", name);
            resultJson.putOpt("type", type);
            resultJson.putOpt("filename", filename);
            if (video_attrs != null) {
                resultJson.put("video_attrs", video_attrs.toJsonObject());
            }
            if (log_attrs != null) {
                resultJson.put("log_attrs", log_attrs.toJsonObject());
            }
            if (attrs != null) {
                resultJson.put("attrs", attrs.toJsonObject());
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
