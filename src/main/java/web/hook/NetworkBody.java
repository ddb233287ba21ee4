/*
 * Holds an optional body size, body text and reason for a missing body, and writes them as JSON.
 * putOpt skips nulls, so an instance with nothing set gives an empty object.
 */
package web.hook;

import javax.annotation.Nullable;

import app.support.AppLogger;

import json.JsonSerializable;

import org.json.JSONObject;

public class NetworkBody implements JsonSerializable {

   private final static String logTag = "h";

   @Nullable public Integer size;
   @Nullable public String body;
   @Nullable public String noBodyReason;

   @Override
   public JSONObject toJsonObject() {
      JSONObject result = new JSONObject();
      try {
         result.putOpt("size", size);
         result.putOpt("body", body);
         result.putOpt("noBodyReason", noBodyReason);
      } catch (Exception ex) {
         AppLogger.logError(logTag, "Failed to convert to json.", ex);
      }

      return result;
   }
}
