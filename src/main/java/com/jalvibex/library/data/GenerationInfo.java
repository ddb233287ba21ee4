/*
 * Holds one queued report generation: its number, storage, the send step reached, error counters
 * and the server's create-issue reply. toJsonObject and fromJsonObject persist it field by field,
 * storing enums by name, and fromJsonObject keeps defaults for missing keys. GenerationComparator
 * orders a queue by generation number, and the copy constructor gives a snapshot whose plain
 * fields can change without touching the source.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;

import json.JsonCreator;
import json.JsonSerializable;

import java.util.Comparator;

import org.json.JSONObject;

import app.support.AppLogger;

/**
 * One report generation in the send queue, with the step it has reached. The queue is persisted
 * as JSON, so an interrupted send resumes at the same step, with the upload endpoint the server
 * gave when the issue was created.
 */
public class GenerationInfo implements JsonSerializable {
    private static final String sLogTag = "GenerationInfo";

    /**
     * Steps a generation goes through, in order.
     */
    public enum State {
        /**
         * Steps are stored by name, so renaming a constant makes saved generations at that step
         * read back as SaveData.
         */
        SaveData,
        FormBundle,
        CreateIssue,
        UploadBundle,
        Cleanup,
        Complete;

        /**
         * True once nothing is left to send, that is from Cleanup on.
         */
        public static boolean isSendingFinished(State state) {
            // Only the two last steps count; a generation at UploadBundle still has work to send.
            return state == Cleanup || state == Complete;
        }
    }

    /**
     * Orders by ascending generation number.
     */
    public static final Comparator<GenerationInfo> GenerationComparator = new Comparator<GenerationInfo>() {
        @Override
        public int compare(GenerationInfo lhs, GenerationInfo rhs) {
            // Integer.compare avoids the overflow that subtracting two generation numbers could
            // cause.
            return Integer.compare(lhs.Generation, rhs.Generation);
        }
    };

    /**
     * Lets generic JSON readers build generations; null and malformed objects come out as null, as
     * in fromJsonObject.
     */
    public static final JsonCreator<GenerationInfo> FROM_JSON_CREATOR = new JsonCreator<GenerationInfo>() {
        @Override
        public GenerationInfo create(JSONObject object) {
            return fromJsonObject(object);
        }
    };

    public int Generation;
    // The field name hides the type inside this class, so the type is written in full.
    public com.jalvibex.library.data.StorageType StorageType;
    /**
     * New generations start at the first step.
     */
    public State BundleState = State.SaveData;
    public int SendErrorCount;
    public int FormBundleErrorCount;
    public boolean NotifyServerOnBundleUploadError;
    public CreateIssueResponse CreateIssueResponse;

    public GenerationInfo(int generation, com.jalvibex.library.data.StorageType storageType) {
        this.Generation = generation;
        // StorageType may be null; toJsonObject then leaves the key out.
        this.StorageType = storageType;
    }

    public GenerationInfo(GenerationInfo source) {
        this.Generation = source.Generation;
        this.StorageType = source.StorageType;
        this.BundleState = source.BundleState;
        this.SendErrorCount = source.SendErrorCount;
        this.FormBundleErrorCount = source.FormBundleErrorCount;
        this.NotifyServerOnBundleUploadError = source.NotifyServerOnBundleUploadError;
        // The CreateIssueResponse reference is shared with the source, not copied.
        this.CreateIssueResponse = source.CreateIssueResponse;
    }

    /**
     * Returns null for null input or when a value has the wrong type. An unknown enum name leaves
     * that field at its default.
     */
    public static GenerationInfo fromJsonObject(JSONObject jsonValue) {
        if (jsonValue == null) {
            return null;
        }

        try {
            // Generation is the one required key: getInt throws when it is missing, and the outer
            // catch turns that into null.
            GenerationInfo result = new GenerationInfo(jsonValue.getInt("Generation"), null);

            if (jsonValue.has("StorageType")) {
                // Only IllegalArgumentException from valueOf is caught here, so an unknown name
                // keeps the null from the constructor while the rest of the object still loads.
                try {
                    result.StorageType = com.jalvibex.library.data.StorageType.valueOf(jsonValue.getString("StorageType"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse StorageType field for: " + jsonValue.toString(), ex);
                }
            }

            if (jsonValue.has("BundleState")) {
                try {
                    result.BundleState = State.valueOf(jsonValue.getString("BundleState"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse BundleState field for: " + jsonValue.toString(), ex);
                }
            }

            if (jsonValue.has("SendErrorCount")) {
                // getInt throws for a value it cannot read as an int, for example "abc", and then
                // the whole generation reads as null, not just this field.
                result.SendErrorCount = jsonValue.getInt("SendErrorCount");
            }

            if (jsonValue.has("FormBundleErrorCount")) {
                result.FormBundleErrorCount = jsonValue.getInt("FormBundleErrorCount");
            }

            if (jsonValue.has("NotifyServerOnBundleUploadError")) {
                result.NotifyServerOnBundleUploadError = jsonValue.getBoolean("NotifyServerOnBundleUploadError");
            }

            if (jsonValue.has("CreateIssueResponse")) {
                // The nested reply is parsed by CreateIssueResponse's own fromJsonObject, and
                // whatever it returns is stored as is.
                result.CreateIssueResponse = com.jalvibex.library.serverapi.data.CreateIssueResponse.fromJsonObject(
                        jsonValue.getJSONObject("CreateIssueResponse"));
            }

            return result;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonValue.toString(), e);
            return null;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // Every primitive field is always written, so a saved generation reads back with the
            // same counts and flag.
            result.put("Generation", Generation);
            if (StorageType != null) {
                result.put("StorageType", StorageType.name());
            }
            if (BundleState != null) {
                result.put("BundleState", BundleState.name());
            }
            result.put("SendErrorCount", SendErrorCount);
            result.put("FormBundleErrorCount", FormBundleErrorCount);
            result.put("NotifyServerOnBundleUploadError", NotifyServerOnBundleUploadError);
            if (CreateIssueResponse != null) {
                result.put("CreateIssueResponse", CreateIssueResponse.toJsonObject());
            }
        } catch (Exception e) {
            // On failure the object holds whatever keys were put before the error.
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
