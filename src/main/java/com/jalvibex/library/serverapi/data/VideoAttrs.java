/*
 * Holds a video's format and codec strings plus width, height, paddings and frame rate. It maps
 * them to and from a flat JSONObject keyed by the field names, and Stream nests it under the
 * video_attrs key.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;
import app.support.AppLogger;

import org.json.JSONObject;

public class VideoAttrs implements JsonSerializable {

    public String format;
    public String codec;
    public int width;
    public int height;
    public int hpadding;
    public int vpadding;
    public int frame_rate;

    private static final String sLogTag = "VideoAttrs";

    /**
     * Each key is read only when present, so absent strings stay null and absent numbers stay 0.
     * Any getter failure is logged and gives null rather than a partial object.
     */
    public static VideoAttrs fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            VideoAttrs attrs = new VideoAttrs();

            if (json.has("format")) {
                attrs.format = json.getString("format");
            }

            if (json.has("codec")) {
                attrs.codec = json.getString("codec");
            }

            if (json.has("width")) {
                attrs.width = json.getInt("width");
            }

            if (json.has("height")) {
                attrs.height = json.getInt("height");
            }

            if (json.has("vpadding")) {
                attrs.vpadding = json.getInt("vpadding");
            }

            if (json.has("hpadding")) {
                attrs.hpadding = json.getInt("hpadding");
            }

            if (json.has("frame_rate")) {
                attrs.frame_rate = json.getInt("frame_rate");
            }

            return attrs;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject resultJson = new JSONObject();
        try {
            // A null format or codec is left out by putOpt, while the five int fields are written
            // every time. A parsed object with missing numbers therefore writes them back as 0.
            resultJson.putOpt("format", format);
            resultJson.putOpt("codec", codec);
            resultJson.put("width", width);
            resultJson.put("height", height);
            resultJson.put("vpadding", vpadding);
            resultJson.put("hpadding", hpadding);
            resultJson.put("frame_rate", frame_rate);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
