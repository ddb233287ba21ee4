/*
 * Represents a message as the server stores it: a server id, the sender type, read status, author,
 * three timestamps, the environment it came from, and flags about synthetic messages and version
 * changes. fromJsonObject fills each field from its own optional key. It turns type and status
 * strings into enum constants and timestamp strings into longs through DateUtils. toJsonObject
 * writes the fields back, leaving out nulls and zero timestamps. The Message implementation
 * exposes the id, text, type and received time, so these messages and InitialMessage can be
 * handled alike. A parse failure is logged and returns null for the whole message.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.util.ObjectUtils;

import json.JsonCreator;
import json.JsonSerializable;

import org.json.JSONObject;

import app.support.AppLogger;
import util.DateUtils;

public class ReceivedMessage implements JsonSerializable, Message {

    //region public fields

    public enum Status {
        Read("read"),
        Unread("unread");

        //region constructor

        private Status(String strValue) {
            mStrValue = strValue;
        }

        //endregion

        //region public methods

        public static Status get(String strValue) {
            // Same lookup as MessageType.get: an unrecognised string yields null.
            for (Status value : values()) {
                if(ObjectUtils.equals(value.toString(), strValue)) {
                    return value;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return mStrValue;
        }

        //endregion

        //region private members

        private String mStrValue;

        //endregion
    }

    public String _id;

    public String text;

    /**
     * Null when the key is missing or its string matches no MessageType, so callers of getType
     * must allow for null.
     */
    public MessageType type;

    public Status status;

    public User created_by;

    /**
     * All three timestamps use 0 as unset, both when the key is absent and when serializing.
     */
    public long created_on;

    public long updated_on;

    public long received_on;

    public Environment environment;

    /**
     * isSynthetic is primitive and defaults to false. isVersionChanged is boxed, so an absent key
     * stays null and is left out on output.
     */
    public boolean isSynthetic;
    public Boolean isVersionChanged;
    public String versionChangedFrom;

    //endregion

    //region static members

    public static ReceivedMessage fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        ReceivedMessage newObj = null;
        try {
            newObj = new ReceivedMessage();

            if(object.has("_id")) {
                newObj._id = object.getString("_id");
            }
            if(object.has("text")) {
                newObj.text = object.getString("text");
            }
            if(object.has("type")) {
                // Unknown values do not throw here: MessageType.get returns null and the rest of
                // the message still parses.
                newObj.type = MessageType.get(object.getString("type"));
            }
            if(object.has("status")) {
                newObj.status = Status.get(object.getString("status"));
            }
            if(object.has("created_by")) {
                newObj.created_by = User.fromJsonObject(object.getJSONObject("created_by"));
            }
            if(object.has("created_on")) {
                newObj.created_on = DateUtils.parseTimestamp(object.getString("created_on"));
            }
            if(object.has("updated_on")) {
                newObj.updated_on = DateUtils.parseTimestamp(object.getString("updated_on"));
            }
            if(object.has("received_on")) {
                newObj.received_on = DateUtils.parseTimestamp(object.getString("received_on"));
            }
            if(object.has("environment")) {
                // Checked with instanceof instead of getJSONObject, so a null or non-object
                // environment is skipped and the message still parses. In AddMessageRequest the
                // same case makes the whole parse fail.
                Object obj = object.get("environment");
                if(obj instanceof JSONObject) {
                    newObj.environment = Environment.fromJsonObject((JSONObject) obj);
                }
            }
            if(object.has("isSynthetic")) {
                newObj.isSynthetic = object.getBoolean("isSynthetic");
            }
            if(object.has("isVersionChanged")) {
                newObj.isVersionChanged = object.getBoolean("isVersionChanged");
            }
            if(object.has("versionChangedFrom")) {
                newObj.versionChangedFrom = object.getString("versionChangedFrom");
            }
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + object.toString(), ex);
            return null;
        }

        return newObj;
    }

    public static final JsonCreator<ReceivedMessage> FROM_JSON_CREATOR = new JsonCreator<ReceivedMessage>() {
        @Override
        public ReceivedMessage create(JSONObject source) {
            return fromJsonObject(source);
        }
    };

    //endregion

    //region JsonSerializable implementation

    @Override
    public JSONObject toJsonObject() {
        JSONObject res = new JSONObject();
        try {
            // putOpt drops null strings, so an unset _id or text is omitted instead of being
            // stored as JSON null.
            res.putOpt("_id", _id);
            res.putOpt("text", text);
            {
                final MessageType value = type;
                if(value != null) {
                    res.put("type", value.toString());
                }
            }
            {
                final Status value = status;
                if(value != null) {
                    res.putOpt("status", value.toString());
                }
            }
            {
                final User value = created_by;
                if(value != null) {
                    JSONObject obj = value.toJsonObject();
                    if(obj != null) {
                        res.putOpt("created_by", obj);
                    }
                }
            }
            {
                final long value = created_on;
                if(value != 0L) {
                    res.put("created_on", DateUtils.toTimestamp(value));
                }
            }
            {
                final long value = updated_on;
                if(value != 0L) {
                    res.put("updated_on", DateUtils.toTimestamp(value));
                }
            }
            {
                final long value = received_on;
                if(value != 0L) {
                    res.put("received_on", DateUtils.toTimestamp(value));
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
            // Always written, so a message that never carried the flag gains "isSynthetic":false
            // on output.
            res.put("isSynthetic", isSynthetic);
            res.putOpt("isVersionChanged", isVersionChanged);
            res.putOpt("versionChangedFrom", versionChangedFrom);
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return res;
    }

    //endregion

    //region Message implementation

    @Override
    public String getId() {
        return this._id;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public MessageType getType() {
        return this.type;
    }

    @Override
    public long getTimestamp() {
        // Uses received_on, not created_on, as the time reported through Message.
        return this.received_on;
    }

    //endregion

    //region private static members

    private static final String sLogTag = ReceivedMessage.class.getSimpleName();

    //endregion
}
