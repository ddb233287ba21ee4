/*
 * Models a message the user composes on the device and exposes it through the Message interface as
 * a user message. It round-trips three optional keys: text, a creation timestamp stored as a long
 * through DateUtils, and a local id. A parse exception makes fromJsonObject return null, and a
 * serialization exception leaves toJsonObject with a partial object.
 */
package com.jalvibex.library.serverapi.data.feedback;

import json.JsonCreator;
import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;
import util.DateUtils;

public class InitialMessage implements JsonSerializable, Message {

    //region public fields

    public String text;

    /**
     * Zero means unset: an absent key parses to zero, and toJsonObject skips a zero value.
     */
    public long created_on;

    public String local_id;

    //endregion

    //region static members

    public static InitialMessage fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        InitialMessage newObj = null;
        try {
            newObj = new InitialMessage();

            if(object.has("text")) {
                newObj.text = object.getString("text");
            }
            if(object.has("created_on")) {
                newObj.created_on = DateUtils.parseTimestamp(object.getString("created_on"));
            }
            if(object.has("local_id")) {
                newObj.local_id = object.getString("local_id");
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + object.toString(), ex);
            return null;
        }

        return newObj;
    }

    public static final JsonCreator<InitialMessage> FROM_JSON_CREATOR = new JsonCreator<InitialMessage>() {
        @Override
        public InitialMessage create(JSONObject source) {
            return fromJsonObject(source);
        }
    };

    //endregion

    //region JsonSerializable implementation

    @Override
    public JSONObject toJsonObject() {
        JSONObject res = new JSONObject();
        try {
            res.putOpt("text", text);
            {
                final long value = created_on;
                if(value != 0L) {
                    res.put("created_on", DateUtils.toTimestamp(value));
                }
            }
            res.putOpt("local_id", local_id);
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return res;
    }

    //endregion

    //region Message implementation

    @Override
    public String getId() {
        // Returns local_id, so the id is whatever the client assigned and may be null;
        // ReceivedMessage returns the server's _id instead.
        return this.local_id;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public MessageType getType() {
        // Always User; no type is stored or read for this class.
        return MessageType.User;
    }

    @Override
    public long getTimestamp() {
        // The creation time serves as the timestamp here, whereas ReceivedMessage reports its
        // received time.
        return this.created_on;
    }

    //endregion

    //region private static members

    private static final String sLogTag = InitialMessage.class.getSimpleName();

    //endregion
}
