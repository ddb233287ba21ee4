/*
 * Builds and reads the request body that carries a user's first feedback message together with the
 * sender and the environment details. fromJsonObject fills each public field from its own key
 * through the matching nested parser, and toJsonObject writes back only the fields that are set,
 * so a missing key and a null field map onto each other. Both directions catch every exception and
 * log it under the class tag: parsing then returns null for the whole request, while serializing
 * returns whatever was written before the failure.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serverapi.data.Environment;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class AddMessageRequest implements JsonSerializable {

    //region public fields

    public InitialMessage message;

    public User user;

    public Environment environment;

    //endregion

    //region static members

    public static AddMessageRequest fromJsonObject(JSONObject object) {
        // A null source is a normal case, not an error: the caller gets null and nothing is
        // logged.
        if (object == null) {
            return null;
        }

        AddMessageRequest newObj = null;
        try {
            newObj = new AddMessageRequest();

            // Keys are optional, and an absent key leaves its field null. A key whose value is not
            // an object makes getJSONObject throw, which discards the whole request and not just
            // this field.
            if(object.has("message")) {
                newObj.message = InitialMessage.fromJsonObject(object.getJSONObject("message"));
            }
            if(object.has("user")) {
                newObj.user = User.fromJsonObject(object.getJSONObject("user"));
            }
            if(object.has("environment")) {
                newObj.environment = Environment.fromJsonObject(object.getJSONObject("environment"));
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + object.toString(), ex);
            return null;
        }

        return newObj;
    }

    //endregion

    //region JsonSerializable implementation

    @Override
    public JSONObject toJsonObject() {
        JSONObject res = new JSONObject();
        try {
            {
                final InitialMessage value = message;
                if(value != null) {
                    // No null check on the result is needed, because InitialMessage.toJsonObject
                    // always returns an object, even an empty one.
                    res.put("message", value.toJsonObject());
                }
            }
            {
                final User value = user;
                if(value != null) {
                    JSONObject obj = value.toJsonObject();
                    if(obj != null) {
                        res.put("user", obj);
                    }
                }
            }
            {
                final Environment value = environment;
                if(value != null) {
                    JSONObject obj = value.toJsonObject();
                    if(obj != null) {
                        res.put("environment", obj);
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return res;
    }

    //endregion

    //region private static members

    private final static String sLogTag = AddMessageRequest.class.getSimpleName();

    //endregion
}
