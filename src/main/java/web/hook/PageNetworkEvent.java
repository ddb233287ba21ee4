/*
 * Holds one network event from the page script and converts it to and from org.json objects.
 * fromJson copies each known key that is present, building maps through JsonUtils and a
 * NetworkBody from the nested body object. toJsonObject writes back only fields that are set.
 */
package web.hook;

import java.util.HashMap;

import javax.annotation.Nullable;

import app.support.AppLogger;

import json.JsonSerializable;
import json.JsonUtils;

import org.json.JSONObject;

/**
 * A network event reported by the page script; every key is optional.
 */
public class PageNetworkEvent implements JsonSerializable {

   private final static String logTag = "g";

   /**
    * stage, requestType and url are not marked nullable, yet they stay null when their keys are
    * missing.
    */
   public String stage;
   public String requestType;
   @Nullable public String initiator;
   public String url;
   @Nullable public String method;
   @Nullable public NetworkBody body;
   @Nullable public HashMap<String, Object> attributes;
   @Nullable public HashMap<String, String> headers;
   @Nullable public HashMap<String, Object> timing;

   /**
    * Missing keys leave fields null. A key of the wrong type, such as non-object headers, makes
    * the whole event null.
    */
   public static PageNetworkEvent fromJson(JSONObject data){
      if (data == null) {
         return null;
      }

      // Stays null when anything below throws, so callers get a complete event or none.
      PageNetworkEvent result = null;
      try {
         result = new PageNetworkEvent();

         if (data.has("stage")) {
            result.stage = data.getString("stage");
         }

         if (data.has("requestType")) {
            result.requestType = data.getString("requestType");
         }

         if (data.has("initiator")) {
            result.initiator = data.getString("initiator");
         }

         if (data.has("url")) {
            result.url = data.getString("url");
         }

         if (data.has("method")) {
            result.method = data.getString("method");
         }

         if (data.has("headers")) {
            // getJSONObject throws when the value is not an object, and the catch below turns that
            // into a null event.
            result.headers = JsonUtils.toMap(data.getJSONObject("headers"));
         }

         if (data.has("attributes")) {
            result.attributes = JsonUtils.toMap(data.getJSONObject("attributes"));
         }

         if (data.has("timing")) {
            result.timing = JsonUtils.toMap(data.getJSONObject("timing"));
         }

         // Size is read with getInt, so 12.9 becomes 12.
         if (data.has("body")) {
            // A body key creates a NetworkBody even when the nested object has none of size, body
            // or noBodyReason.
            result.body = new NetworkBody();
            final JSONObject body = data.getJSONObject("body");
            if (body.has("size")) {
               result.body.size = body.getInt("size");
            }

            if (body.has("body")) {
               result.body.body = body.getString("body");
            }

            if (body.has("noBodyReason")){
               result.body.noBodyReason = body.getString("noBodyReason");
            }
         }

      } catch (Exception ex) {
         result = null;
         AppLogger.logError(logTag, "Failed to create network event from JSON object", ex);
      }
      return result;
   }

   /**
    * Null fields are omitted, including a body left null.
    */
   @Override
   public JSONObject toJsonObject() {
      JSONObject result = new JSONObject();
      try {
         // putOpt skips null values, so unset fields leave no key rather than a JSON null.
         result.putOpt("stage", stage);
         result.putOpt("requestType", requestType);
         result.putOpt("initiator", initiator);
         result.putOpt("url", url);
         result.putOpt("method", method);
         if (body != null) {
            result.putOpt("body", body.toJsonObject());
         }
         if (attributes != null) {
            result.putOpt("attributes", JsonUtils.toJsonObject(attributes));
         }
         if (headers != null) {
            result.putOpt("headers", JsonUtils.toJsonObject(headers));
         }
         if (timing != null) {
            result.putOpt("timing", JsonUtils.toJsonObject(timing));
         }
      } catch (Exception ex) {
         // The failure is logged and the object built so far is returned, never null.
         AppLogger.logError(logTag, "Failed to convert to json.", ex);
      }

      return result;
   }
}
