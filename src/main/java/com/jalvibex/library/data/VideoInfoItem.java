/*
 * Describes one video segment: start timestamp, optional duration, whether video exists, screen
 * orientation and disk memory level. The constructor sets everything but the duration, which
 * setEndTimestamp derives from an end time; getEndTimestamp reverses that sum. toJsonObject and
 * fromJsonObject use matching keys, with enums stored by name.
 */
package com.jalvibex.library.data;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.ScreenOrientation;

import json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class VideoInfoItem implements Serializable, JsonSerializable {
    private static final String sLogTag = "VideoInfoItem";

    public long TimestampMs;

    /**
     * Boxed so it can be absent; getEndTimestamp requires it to be set, since unboxing null throws
     * NullPointerException.
     */
    public Long DurationMs;

    public boolean HasVideo;

    public ScreenOrientation Orientation;

    public DiskMemoryLevel diskMemoryLevel;

    public VideoInfoItem(long timestamp, boolean hasVideo, ScreenOrientation orientation, DiskMemoryLevel diskMemoryLevel) {
        this.TimestampMs = timestamp;
        this.HasVideo = hasVideo;
        Orientation = orientation;
        this.diskMemoryLevel = diskMemoryLevel;
    }

    /**
     * Leaves TimestampMs 0, HasVideo false and every object field null until fromJsonObject or
     * direct assignment fills them.
     */
    @VisibleForTesting
    public VideoInfoItem() {

    }

    /**
     * Missing keys keep the defaults above. An unrecognised Orientation or DiskMemoryLevel name is
     * logged and left null, while any other failure, such as a non-numeric timestamp, returns
     * null.
     */
    public static VideoInfoItem fromJsonObject(JSONObject jsonValue) {
        if (jsonValue == null) {
            return null;
        }

        try {
            VideoInfoItem result = new VideoInfoItem();

            if (jsonValue.has("TimestampMs")) {
                result.TimestampMs = jsonValue.getLong("TimestampMs");
            }

            if (jsonValue.has("DurationMs")) {
                result.DurationMs = jsonValue.getLong("DurationMs");
            }

            if (jsonValue.has("HasVideo")) {
                result.HasVideo = jsonValue.getBoolean("HasVideo");
            }

            if (jsonValue.has("Orientation")) {
                try {
                    result.Orientation = ScreenOrientation.valueOf(jsonValue.getString("Orientation"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse Orientation field for: "+jsonValue.toString(), ex);
                }
            }

            if (jsonValue.has("DiskMemoryLevel")) {
                try {
                    result.diskMemoryLevel = DiskMemoryLevel.valueOf(jsonValue.getString("DiskMemoryLevel"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse DiskMemoryLevel field for: "+jsonValue.toString(), ex);
                }
            }

            return result;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: "+jsonValue.toString(), e);
            return null;
        }
    }

    /**
     * Start plus duration: TimestampMs 1000 with DurationMs 250 gives 1250.
     */
    public long getEndTimestamp() {
        return TimestampMs + DurationMs;
    }

    /**
     * Stores the difference, so end 1250 with start 1000 gives 250; an end before the start yields
     * a negative duration, as nothing checks the order.
     */
    public void setEndTimestamp(long endTimestampMs) {
        DurationMs = endTimestampMs - TimestampMs;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try{
            result.put("TimestampMs", TimestampMs);

            // putOpt omits a null duration, so the key is absent and parsing it back leaves
            // DurationMs null.
            result.putOpt("DurationMs", DurationMs);
            result.put("HasVideo", HasVideo);

            if (Orientation != null) {
                result.put("Orientation", Orientation.name());
            }

            if (diskMemoryLevel != null) {
                result.put("DiskMemoryLevel", diskMemoryLevel.name());
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
