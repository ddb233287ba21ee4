/*
 * Holds a screenshot's size, annotation flag and padding, and converts them to and from a
 * JSONObject with the keys annotated, width, height, vpadding and hpadding. The Bitmap constructor
 * keeps only the pixel dimensions and not the bitmap, so the object stays small and Serializable.
 */
package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;

import androidx.annotation.VisibleForTesting;

import json.JsonSerializable;
import app.support.AppLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class ScreenshotAttrs implements Serializable, JsonSerializable {

    public int width;
    public int height;
    public boolean annotated;

    public int hpadding = 0;
    public int vpadding = 0;

    private static final String sLogTag = "ScreenshotAttrs";

    /**
     * Paddings stay at 0 here. Only the width, height and flag come from the arguments.
     */
    public ScreenshotAttrs(Bitmap screenshot, boolean annotated) {
        width = screenshot.getWidth();
        height = screenshot.getHeight();
        this.annotated = annotated;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public ScreenshotAttrs() {
    }

    /**
     * Absent keys keep their defaults of 0 and false, so {"width":1080} gives width 1080, height 0
     * and not annotated. A present key of the wrong type makes its getter throw, which is logged
     * and makes the whole result null.
     */
    public static ScreenshotAttrs fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            ScreenshotAttrs attrs = new ScreenshotAttrs();

            if (json.has("annotated")) {
                attrs.annotated = json.getBoolean("annotated");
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

            return attrs;

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }

        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        // All five keys are written every time. If a put fails, the failure is logged and the
        // object built so far is returned.
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("annotated", annotated);
            resultJson.put("width", width);
            resultJson.put("height", height);
            resultJson.put("vpadding", vpadding);
            resultJson.put("hpadding", hpadding);

        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return resultJson;
    }
}
