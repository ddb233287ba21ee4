/*
 * An Event that marks a Start or End point, with JSON conversion layered on top of the base Event
 * fields. fromJsonObject lets Event.fillFromJson fill the shared fields before reading "type", and
 * fillJsonObject likewise calls the superclass first and then adds the type name.
 */
package com.jalvibex.library.data;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.serverapi.data.event.Event;

import org.json.JSONObject;

import app.support.AppLogger;

public class SkipFrameEvent extends Event {
    private static final String sLogTag = "SkipFrameEvent";

    /**
     * transient excludes this from Java serialization, and neither JSON method reads or writes it,
     * so a parsed event always has it false.
     */
    public transient boolean isSynthetic;

    public enum Type {
        Start,
        End
    }

    public Type type;

    @VisibleForTesting
    public SkipFrameEvent() {

    }

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);
        this.type = type;
    }

    public static SkipFrameEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            SkipFrameEvent result = new SkipFrameEvent();

            Event.fillFromJson(jsonObject, result);

            // A type name matching neither Start nor End is logged and leaves type null, but the
            // event is still returned.
            if (jsonObject.has("type")) {
                try {
                    result.type = Type.valueOf(jsonObject.getString("type"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
                }
            }

            return result;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: "+jsonObject.toString(), e);
            return null;
        }
    }

    /**
     * Returns the same instance so it can be chained, as in new SkipFrameEvent(t,
     * Type.Start).withIsSynthetic(true).
     */
    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        this.isSynthetic = isSynthetic;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject resultJson) {
        super.fillJsonObject(resultJson);
        try {
            if (this.type != null) {
                resultJson.putOpt("type", this.type.name());
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }
}
