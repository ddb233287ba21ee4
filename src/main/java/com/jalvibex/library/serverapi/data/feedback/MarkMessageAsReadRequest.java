/*
 * Builds the request that marks messages as read, carrying a list of message ids and an optional
 * since timestamp, and can parse the same body back. Both fields are nullable, and null means the
 * key is left out. Unlike the long fields elsewhere in this package, a since of 0 is still
 * written.
 */
package com.jalvibex.library.serverapi.data.feedback;

import json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;
import util.DateUtils;

public class MarkMessageAsReadRequest implements JsonSerializable {

    //region public fields

    public List<String> ids;

    public Long since;

    //endregion

    //region static members

    public static MarkMessageAsReadRequest fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        MarkMessageAsReadRequest newObj = null;
        try {
            newObj = new MarkMessageAsReadRequest();

            if(object.has("ids")) {
                JSONArray idsArray = object.getJSONArray("ids");
                // The list is sized to the array up front. Each element is read with getString, so
                // an element getString rejects throws and the whole request parses to null.
                newObj.ids = new ArrayList<>(idsArray.length());
                for(int i = 0; i < idsArray.length(); i++) {
                    newObj.ids.add(idsArray.getString(i));
                }
            }
            if(object.has("since")) {
                newObj.since = DateUtils.parseTimestamp(object.getString("since"));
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
                final List<String> value = ids;
                if(value != null) {
                    // An empty list is still written, as "ids":[], because only null is skipped.
                    res.putOpt("ids", new JSONArray(value));
                }
            }
            {
                final Long value = since;
                if(value != null) {
                    res.put("since", DateUtils.toTimestamp(value));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return res;
    }

    //endregion

    //region private static members

    private static final String sLogTag = MarkMessageAsReadRequest.class.getSimpleName();

    //endregion
}
