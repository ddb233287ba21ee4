/*
 * Holds the name and email of a message author, both optional, and converts them to and from a
 * JSON object with those two keys. A parse exception makes fromJsonObject return null.
 * toJsonObject never returns null, and a User with both fields null serializes to an empty object.
 */
package com.jalvibex.library.serverapi.data.feedback;

import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class User implements JsonSerializable {

    //region public fields

    public String email;

    public String name;

    //endregion

    //region static members

    public static User fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        User newObj = null;
        try {
            newObj = new User();

            if(object.has("email")) {
                newObj.email = object.getString("email");
            }
            if(object.has("name")) {
                newObj.name = object.getString("name");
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
            // putOpt omits a key whose value is null instead of writing JSON null.
            res.putOpt("email", email);
            res.putOpt("name", name);
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return res;
    }

    //endregion

    //region private static members

    private static final String sLogTag = User.class.getSimpleName();

    //endregion
}
