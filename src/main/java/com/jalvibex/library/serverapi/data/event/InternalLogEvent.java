/*
 * A LogEvent with an extra bundle_id string, which is parsed and written on top of the LogEvent
 * fields.
 */
package com.jalvibex.library.serverapi.data.event;

import app.support.AppLogger;

import org.json.JSONObject;

public class InternalLogEvent extends LogEvent {

    public String bundle_id;

    private static final String sLogTag = "InternalLogEvent";

    public InternalLogEvent() {
    }

    /**
     * Only this constructor sets the source to Internal. The no-arg constructor used by parsing
     * leaves the source to come from the JSON.
     */
    public InternalLogEvent(long time) {
        super(LogSource.Internal, time);
    }

    public InternalLogEvent(InternalLogEvent another) {
        super(another);
        bundle_id = another.bundle_id;
    }

    public static InternalLogEvent fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            InternalLogEvent event = new InternalLogEvent();
            // Overload resolution picks LogEvent.fillFromJson here because the argument is a
            // LogEvent, so source, message and level are read as well as the timestamp.
            fillFromJson(json, event);

            if (json.has("bundle_id")) {
                event.bundle_id = json.getString("bundle_id");
            }

            return event;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    /**
     * Parses from raw text. Text that is not a JSON object makes the JSONObject constructor throw,
     * which is logged and gives null.
     */
    public static InternalLogEvent fromJson(String jsonString) {
        try {
            return InternalLogEvent.fromJsonObject(new JSONObject(jsonString));
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }

        return null;
    }

    public InternalLogEvent withBundleId(String bundleId) {
        bundle_id = bundleId;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject resultJson) {
        super.fillJsonObject(resultJson);
        try {
            resultJson.putOpt("bundle_id", bundle_id);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }
}
