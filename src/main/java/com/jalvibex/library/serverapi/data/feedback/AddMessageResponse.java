/*
 * Decodes the server's reply to adding a message: a received message under "result", a success
 * flag under "ok" and an optional Error. It can also write the same shape back out. Parsing is all
 * or nothing, since any exception is logged and turns the whole response into null.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serverapi.data.Error;

import json.JsonCreator;
import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;

public class AddMessageResponse implements JsonSerializable {

    //region public fields

    public ReceivedMessage result;

    /**
     * Stays false when the key is missing, so a reply with no "ok" reads as a failure; a body of
     * {"result":{...}} alone gives ok false.
     */
    public boolean ok;

    public Error error;

    //endregion

    //region static members

    public static AddMessageResponse fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        AddMessageResponse newObj = null;
        try {
            newObj = new AddMessageResponse();

            if(object.has("result")) {
                newObj.result = ReceivedMessage.fromJsonObject(object.getJSONObject("result"));
            }

            if(object.has("error")) {
                newObj.error = Error.fromJsonObject(object.getJSONObject("error"));
            }

            if(object.has("ok")) {
                newObj.ok = object.getBoolean("ok");
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + object.toString(), ex);
            return null;
        }

        return newObj;
    }

    /**
     * Lets generic JSON helpers that take a JsonCreator build this type; it only forwards to
     * fromJsonObject.
     */
    public static final JsonCreator<AddMessageResponse> FROM_JSON_CREATOR = new JsonCreator<AddMessageResponse>() {
        @Override
        public AddMessageResponse create(JSONObject source) {
            return fromJsonObject(source);
        }
    };

    //endregion

    //region JsonSerializable implementation

    @Override
    public JSONObject toJsonObject() {
        JSONObject res = new JSONObject();
        try {
            {
                final ReceivedMessage value = result;
                if (value != null) {
                    JSONObject obj = value.toJsonObject();
                    if (obj != null) {
                        res.putOpt("result", obj);
                    }
                }
            }
            // Written on every call, so even a freshly constructed response serializes to
            // {"ok":false} rather than to an empty object.
            res.put("ok", ok);
            {
                final Error value = error;
                if (value != null) {
                    res.put("error", value.toJsonObject());
                }
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return res;
    }

    //endregion

    //region private static members

    private static final String sLogTag = AddMessageResponse.class.getSimpleName();

    //endregion
}
