/*
 * Adds a name and a free-form parameter map to the timestamped event, with chained setters for
 * building one. Parsing fills the timestamp through the inherited fillFromJson, then reads the
 * name and params. Writing appends them after the timestamp, with params as a nested object.
 */
package com.jalvibex.library.serverapi.data.event;

import json.JsonUtils;
import app.support.AppLogger;

import java.util.HashMap;

import org.json.JSONObject;

public class GeneralEvent extends Event {

    public String name;
    public HashMap<String, Object> params;

    private static final String sLogTag = "GeneralEvent";

    public GeneralEvent() {
    }

    public GeneralEvent(long time) {
        super(time);
    }

    public static GeneralEvent fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            // The no-arg constructor stamps the current time, which remains if the JSON has no
            // timestamp.
            GeneralEvent event = new GeneralEvent();
            fillFromJson(json, event);

            if (json.has("name")) {
                event.name = json.getString("name");
            }

            if (json.has("params")) {
                event.params = JsonUtils.toMap(json.getJSONObject("params"));
            }

            return event;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Stores the given map itself, so later changes made through the caller's reference show up in
     * this event.
     */
    public GeneralEvent withParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject resultJson) {
        super.fillJsonObject(resultJson);
        try {
            // putOpt skips a null name and a null map adds no params key, so neither appears as
            // JSON null.
            resultJson.putOpt("name", name);
            if (params != null) {
                resultJson.put("params", JsonUtils.toJsonObject(params));
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Both sides must be GeneralEvent. Then timestamp, name and params are compared, and two
        // nulls count as equal; hashCode combines the same three values so equal events hash
        // alike.
        if (!(o instanceof GeneralEvent)) return false;
        if (!super.equals(o)) return false;

        GeneralEvent that = (GeneralEvent) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(params != null ? !params.equals(that.params) : that.params != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }
}
