/*
 * Decodes the reply to a request for the message list: an optional result holding paging metadata,
 * the messages and a greeting, plus the ok flag and an optional Error. fromJsonObject walks
 * result, then its meta and messages. It converts the since and till strings to long timestamps
 * through DateUtils, and builds each array element through ReceivedMessage.FROM_JSON_CREATOR.
 * toJsonObject mirrors that walk, leaving out zero timestamps, a null limit and null members. Any
 * exception in either direction is logged, and parsing then returns null for the whole response.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.serverapi.data.Error;

import json.JsonCreator;
import json.JsonSerializable;
import json.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;
import util.DateUtils;

public class GetMessagesResponse implements JsonSerializable {

    //region public fields

    public static class Meta {
        public long since;
        public long till;
        public Integer limit;
    }

    /**
     * Payload found under "result"; each member is null when its key is absent.
     */
    public static class Data {
        public Meta meta;
        public ArrayList<ReceivedMessage> messages;
        public String greeting;
    }

    public Data result;

    public boolean ok;

    public Error error;

    //endregion

    //region static members

    public static GetMessagesResponse fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        GetMessagesResponse newObj = null;
        try {
            newObj = new GetMessagesResponse();

            if(object.has("result")) {
                JSONObject resultObj = object.getJSONObject("result");
                // Data is created as soon as "result" exists, even when it holds none of the known
                // keys. A caller can therefore tell an empty result (non-null Data with null
                // members) from no result at all.
                newObj.result = new Data();

                if(resultObj.has("meta")) {
                    JSONObject metaObj = resultObj.getJSONObject("meta");
                    newObj.result.meta = new Meta();

                    if(metaObj.has("since")) {
                        newObj.result.meta.since = DateUtils.parseTimestamp(metaObj.getString("since"));
                    }
                    if(metaObj.has("till")) {
                        newObj.result.meta.till = DateUtils.parseTimestamp(metaObj.getString("till"));
                    }
                    if(metaObj.has("limit")) {
                        newObj.result.meta.limit = metaObj.getInt("limit");
                    }
                }
                if(resultObj.has("messages")) {
                    JSONArray messagesArray = resultObj.getJSONArray("messages");
                    // The creator passed here builds each element through
                    // ReceivedMessage.fromJsonObject.
                    newObj.result.messages = JsonUtils.<ReceivedMessage>listFromJsonArray(messagesArray, ReceivedMessage.FROM_JSON_CREATOR);
                }
                if(resultObj.has("greeting")) {
                    newObj.result.greeting = resultObj.getString("greeting");
                }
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

    public static final JsonCreator<GetMessagesResponse> FROM_JSON_CREATOR = new JsonCreator<GetMessagesResponse>() {
        @Override
        public GetMessagesResponse create(JSONObject source) {
            return fromJsonObject(source);
        }
    };

    //endregion

    //region JsonSerializable implementation

    @Override
    public JSONObject toJsonObject() {
        JSONObject res = new JSONObject();
        try {
            if(result != null) {
                JSONObject resultObj = new JSONObject();

                if(result.meta != null) {
                    JSONObject metaObj = new JSONObject();

                    {
                        final long value = result.meta.since;
                        // Zero is treated as unset and left out, so a since of 0 and a missing
                        // since both end up with no key. For example, meta with only limit 20
                        // serializes as {"limit":20}.
                        if (value != 0L) {
                            metaObj.put("since", DateUtils.toTimestamp(value));
                        }
                    }
                    {
                        final long value = result.meta.till;
                        if (value != 0L) {
                            metaObj.put("till", DateUtils.toTimestamp(value));
                        }
                    }
                    {
                        final Integer value = result.meta.limit;
                        if (value != null) {
                            metaObj.put("limit", value);
                        }
                    }

                    // Meta is written even when all three values were skipped, which gives
                    // "meta":{} rather than no key.
                    resultObj.put("meta", metaObj);
                }

                {
                    final ArrayList<ReceivedMessage> value = result.messages;
                    if (value != null) {
                        JSONArray messagesArray = JsonUtils.<ReceivedMessage>toJsonArray(value);
                        if (messagesArray != null) {
                            resultObj.put("messages", messagesArray);
                        }
                    }
                }

                // putOpt skips a null greeting, so the key is omitted rather than written as null.
                resultObj.putOpt("greeting", result.greeting);

                res.putOpt("result", resultObj);
            }

            // ok has no unset state, so it is always written, with false as its default.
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

    private static final String sLogTag = GetMessagesResponse.class.getSimpleName();

    //endregion
}
