/*
 * Turns a JSON record into a DataEntry and back. fromJsonString parses the text and hands the
 * object to fromJson. Each of the two returns null after logging on any failure. fromJson routes
 * the "data" payload to at most one of elements, focusData, networkEvent or data, chosen first by
 * action and then by source. toJsonObject writes the scalar fields plus data and networkEvent, and
 * leaves out elements and focusData.
 */
package web.hook;

import java.util.HashMap;

import app.support.AppLogger;

import json.JsonSerializable;
import json.JsonUtils;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DataEntry implements JsonSerializable {

   private final static String logTag = "f";

   public String sequence;
   public long timestamp;
   public String source;
   public String action;
   public String message;
   public HashMap<String, Object> data;

   public ElementInfo[] elements = null;
   public String focusData = null;
   public PageNetworkEvent networkEvent = null;

   public static DataEntry fromJson(JSONObject data) {
      if (data == null) {
         return null;
      }

      DataEntry entry = null;
      try {
         entry = new DataEntry();
         // If "timestamp" is absent, the parse time in epoch milliseconds is used instead.
         entry.timestamp = data.optLong("timestamp", System.currentTimeMillis());

         if (data.has("source")) {
            entry.source = data.getString("source");
         }

         if (data.has("sequence")) {
            entry.sequence = data.getString("sequence");
         }

         if (data.has("action")) {
            entry.action = data.getString("action");
         }

         if (data.has("message")) {
            entry.message = data.getString("message");
         }

         // Action is tested before source. So a record with source "network" and action
         // "onViewsUpdated" fills elements, and networkEvent stays null.
         if ("onViewsUpdated".equals(entry.action)) { //<-- special case
            // Here "data" must be a JSON array. If it is missing, getJSONArray throws and the
            // whole entry becomes null.
            entry.elements = ElementInfo.fromJsonArray(data.getJSONArray("data"));

         } else if ("onFocusChanged".equals(entry.action)) { //<--special case
            entry.focusData = data.getString("data");

         } else if ("network".equals(entry.source)) {
            entry.networkEvent = PageNetworkEvent.fromJson(data.getJSONObject("data"));

         } else if (data.has("data")) {
            // Any other action or source takes "data" as a JSON object. A record with no "data"
            // key leaves all four payload fields null.
            entry.data = JsonUtils.toMap(data.getJSONObject("data"));
         }
      } catch (Exception ex) {
         // Any failure in any branch drops the whole entry, not just the one field.
         entry = null;
         AppLogger.logError(logTag, "Failed to handle json object for WebView DataEntry", ex);
      }
      return entry;
   }

   public static DataEntry fromJsonString(String jsonString) {
      try {
         final JSONObject jsonObject = new JSONObject(jsonString);
         return fromJson(jsonObject);
      } catch (Exception ex) {
         AppLogger.logError(logTag, "Failed to parse json for: " + jsonString, ex);
         return null;
      }
   }

   @Override
   public JSONObject toJsonObject() {
      JSONObject result = new JSONObject();
      try {
         // putOpt skips null values, so unset string fields do not appear. The primitive timestamp
         // is always written.
         result.putOpt("sequence", sequence);
         result.putOpt("timestamp", timestamp);
         result.putOpt("source", source);
         result.putOpt("action", action);
         result.putOpt("message", message);
         // A null map or event adds no key at all.
         if (data != null) {
            result.putOpt("data", JsonUtils.toJsonObject(data));
         }
         if (networkEvent != null) {
            result.putOpt("networkEvent", networkEvent.toJsonObject());
         }
      } catch (Exception ex) {
         AppLogger.logError(logTag, "Failed to convert to json.", ex);
      }

      return result;
   }
}
