/*
 * Pairs an android id with a device model and turns them to and from JSON, so a saved identity can
 * be compared with the current one. fromJsonString reads what toJsonObject writes, and equals and
 * hashCode compare both fields null-safely, so an identity that has been written and read back
 * equals the one it came from.
 */
package com.jalvibex.library.data;

import json.JsonSerializable;

import java.util.Objects;

import org.json.JSONObject;

import app.support.AppLogger;

/**
 * What the device id was derived from: the device model and its android id. A saved identity that
 * differs from the current one means the app's data now lives on another device.
 */
public class DeviceIdentity implements JsonSerializable {
    private static final String sLogTag = "DeviceIdentity";

    private final String androidId;
    private final String model;

    public DeviceIdentity(String androidId, String model) {
        this.androidId = androidId;
        this.model = model;
    }

    /**
     * Returns null, never throws, for null input or malformed JSON.
     */
    public static DeviceIdentity fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // optString with a null fallback makes a missing key read back as null instead of
            // failing, so partial JSON still yields an identity.
            return new DeviceIdentity(jsonObject.optString("androidId", null), jsonObject.optString("model", null));
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
            return null;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // putOpt skips null values, so a null field is left out and then reads back as null in
            // fromJsonString.
            result.putOpt("androidId", androidId);
            result.putOpt("model", model);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceIdentity)) {
            return false;
        }
        DeviceIdentity other = (DeviceIdentity) o;
        return Objects.equals(androidId, other.androidId) && Objects.equals(model, other.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(androidId, model);
    }
}
