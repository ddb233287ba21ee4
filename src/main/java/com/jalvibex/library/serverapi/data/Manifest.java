/*
 * Describes a set of streamed files plus an id, time stamps, free-form attributes and an optional
 * no-video reason, converted to and from JSON. fromJsonString parses raw text and delegates each
 * file entry to Stream and the "time" object to TimeStamps. toJsonObject calls the same types'
 * toJsonObject methods on the way back out. Any failure during parsing discards the whole
 * manifest, while serialization returns whatever was written before an error.
 */
package com.jalvibex.library.serverapi.data;

import json.JsonSerializable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

/**
 * Manifest listing the streamed files together with their attributes and time stamps.
 */
public class Manifest implements JsonSerializable {

    private static final String sLogTag = "Manifest";

    public int version;
    public ArrayList<Stream> files;
    public JSONObject attrs;
    public TimeStamps time;
    public String id;
    public String no_video_reason;

    /**
     * Returns null for null text, text that is not valid JSON, or any key of the wrong type. A
     * "files" value that is not an array fails the cast and is handled the same way. Either
     * failure is logged.
     */
    public static Manifest fromJsonString(String jsonStr) {

        if (jsonStr == null) {
            return null;
        }

        try {

            JSONObject jsonObj = new JSONObject(jsonStr);

            Manifest manifest = new Manifest();

            if (jsonObj.has("version")) {
                manifest.version = jsonObj.getInt("version");
            }

            if (jsonObj.has("files")) {

                JSONArray array = (JSONArray)jsonObj.get("files");

                // Entries keep the JSON array order, and each is built by Stream.fromJsonObject.
                manifest.files = new ArrayList<Stream>(array.length());

                for (int i = 0; i < array.length(); i++) {

                    JSONObject obj = array.getJSONObject(i);

                    manifest.files.add(Stream.fromJsonObject(obj));
                }
            }

            if (jsonObj.has("attrs")) {
                // attrs stays a raw JSONObject rather than being typed, so arbitrary keys survive
                // a round trip.
                manifest.attrs = jsonObj.getJSONObject("attrs");
            }

            if (jsonObj.has("time")) {
                manifest.time = TimeStamps.fromJsonObject(jsonObj.getJSONObject("time"));
            }

            if (jsonObj.has("id")) {
                manifest.id = jsonObj.getString("id");
            }

            if (jsonObj.has("no_video_reason")) {
                manifest.no_video_reason = jsonObj.getString("no_video_reason");
            }

            return manifest;

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonStr, ex);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject jsonObj = new JSONObject();

        try {

            // version is primitive and always written, as 0 when the source lacked it.
            jsonObj.put("version", this.version);

            if (this.files != null) {

                JSONArray filesJson = new JSONArray();

                // Each Stream serializes itself, in list order.
                for (Stream stream : this.files) {
                    filesJson.put(stream.toJsonObject());
                }

                jsonObj.put("files", filesJson);
            }

            if (this.attrs != null) {
                jsonObj.put("attrs", this.attrs);
            }

            if (this.time != null) {
                jsonObj.put("time", this.time.toJsonObject());
            }

            // putOpt omits id and no_video_reason when they are null.
            jsonObj.putOpt("id", this.id);
            jsonObj.putOpt("no_video_reason", no_video_reason);

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return jsonObj;
    }
}
