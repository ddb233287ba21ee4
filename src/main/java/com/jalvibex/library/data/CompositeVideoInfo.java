/*
 * Keeps a recording's fragments and converts them to and from JSON under the keys BundleId,
 * PixelStride and Items. Every method that touches the mutable state is synchronized on the
 * instance, so fragments can be added and removed from several threads. getKeys and getEntries
 * return snapshots, so callers can iterate them while other threads change the map. The parsers
 * write fields directly, since no other thread can see the new object yet.
 */
package com.jalvibex.library.data;

import json.JsonSerializable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.support.AppLogger;

/**
 * Video fragments of one recording, keyed by fragment path in the order they were added, with the
 * recording's id and the pixel stride of its frames. The id becomes the bundle manifest's id.
 */
public class CompositeVideoInfo implements Serializable, JsonSerializable {
    private static final String sLogTag = "CompositeVideoInfo";

    /**
     * Final, and set once: a random UUID for a new recording, or whatever the JSON held, which is
     * null when the key is missing.
     */
    private final String bundleId;
    private int pixelStride;
    /**
     * LinkedHashMap keeps insertion order, and putting an existing path again replaces its item
     * without moving its position.
     */
    private final LinkedHashMap<String, VideoInfoItem> items = new LinkedHashMap<>();

    /**
     * Starts a recording with a new random id and no fragments.
     */
    public CompositeVideoInfo() {
        this(UUID.randomUUID().toString());
    }

    private CompositeVideoInfo(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    /**
     * Bytes per pixel of the recorded frames; 0 until the first frame sets it.
     */
    public synchronized int getPixelStride() {
        return pixelStride;
    }

    public synchronized void setPixelStride(int pixelStride) {
        this.pixelStride = pixelStride;
    }

    public synchronized VideoInfoItem get(String path) {
        return items.get(path);
    }

    public synchronized boolean containsKey(String path) {
        return items.containsKey(path);
    }

    public synchronized void put(String path, VideoInfoItem item) {
        items.put(path, item);
    }

    public synchronized VideoInfoItem remove(String path) {
        return items.remove(path);
    }

    /**
     * A copy of the paths, in the order they were added.
     */
    public synchronized List<String> getKeys() {
        return new ArrayList<>(items.keySet());
    }

    /**
     * A copy of the entries, in the order they were added. The items themselves are shared.
     */
    public synchronized ArrayList<Map.Entry<String, VideoInfoItem>> getEntries() {
        ArrayList<Map.Entry<String, VideoInfoItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, VideoInfoItem> entry : items.entrySet()) {
            // Each entry is copied, so the snapshot does not follow later changes to the map, and
            // setValue on it leaves the map unchanged.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
        }
        return entries;
    }

    /**
     * Returns null, never throws, for null input or malformed JSON.
     */
    public static CompositeVideoInfo fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            // Malformed text makes the JSONObject constructor throw, and the catch below turns
            // that into null.
            return fromJsonObject(new JSONObject(jsonString));
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    /**
     * Returns null for null input or when a key holds the wrong JSON type. Items that fail to
     * parse are left out.
     */
    public static CompositeVideoInfo fromJsonObject(JSONObject jsonValue) {
        if (jsonValue == null) {
            return null;
        }

        try {
            // optString with a null fallback gives a null id when BundleId is absent.
            CompositeVideoInfo result = new CompositeVideoInfo(jsonValue.optString("BundleId", null));

            // A missing PixelStride leaves 0. A value that cannot be read as an int throws, and
            // the whole result becomes null.
            if (jsonValue.has("PixelStride")) {
                result.pixelStride = jsonValue.getInt("PixelStride");
            }

            // optJSONObject gives null when Items is missing or is not an object, and the result
            // then has no fragments.
            JSONObject itemsJson = jsonValue.optJSONObject("Items");
            if (itemsJson != null) {
                Iterator<String> paths = itemsJson.keys();
                while (paths.hasNext()) {
                    String path = paths.next();
                    // A value that is not a JSON object throws and fails the whole parse, while an
                    // item whose own parser returns null is just dropped.
                    VideoInfoItem item = VideoInfoItem.fromJsonObject(itemsJson.getJSONObject(path));
                    if (item != null) {
                        result.items.put(path, item);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonValue.toString(), e);
            return null;
        }
    }

    @Override
    public synchronized JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // putOpt skips a null id, so the key is missing and parses back to null.
            result.putOpt("BundleId", bundleId);
            result.put("PixelStride", pixelStride);

            JSONObject itemsJson = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> entry : items.entrySet()) {
                // A path stored with a null item is not written, so after a round trip containsKey
                // returns false for it.
                if (entry.getValue() != null) {
                    itemsJson.put(entry.getKey(), entry.getValue().toJsonObject());
                }
            }
            result.put("Items", itemsJson);
        } catch (Exception e) {
            // On failure the partly filled object is still returned, never null.
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
