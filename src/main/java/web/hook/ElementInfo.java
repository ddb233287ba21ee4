/*
 * Maps one element's type and bounding Rect to and from JSON, with the rectangle stored as an
 * object keyed left, right, top and bottom. fromJsonArray builds an array by calling fromJson on
 * each entry in order. Each method logs a failure. The parsers return null on failure, and
 * toJsonObject returns whatever it built before the error.
 */
package web.hook;

import android.graphics.Rect;

import app.support.AppLogger;

import json.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ElementInfo implements JsonSerializable {

   private final static String logTag = "b";

   public String type;
   public Rect rect;

   public static ElementInfo fromJson(JSONObject object) {
      if (object == null) {
         return null;
      }
      try {
         final ElementInfo result = new ElementInfo();

         // A missing "type" or "rect" key leaves that field null rather than failing.
         if (object.has("type")) {
            result.type = object.getString("type");
         }

         if (object.has("rect")) {
            result.rect = new Rect();
            // All four edges are required. If one is absent, getInt throws and the whole element
            // becomes null.
            final JSONObject rect = object.getJSONObject("rect");
            result.rect.left = rect.getInt("left");
            result.rect.right = rect.getInt("right");
            result.rect.top = rect.getInt("top");
            result.rect.bottom = rect.getInt("bottom");
         }

         return result;
      } catch (Exception ex) {
         AppLogger.logError(logTag, "Failed to parse json for: " + object.toString(), ex);
      }
      return null;
   }

   public static ElementInfo[] fromJsonArray(JSONArray obj) {
      try {
         // The result has the input's length. An entry that fromJson fails to parse stays null in
         // its slot, because fromJson catches its own errors. A non-object entry makes
         // getJSONObject throw, and a null array throws on length(); either one makes the whole
         // call return null.
         final ElementInfo[] items = new ElementInfo[obj.length()];
         for (int i = 0; i < items.length; i++) {
            items[i] = ElementInfo.fromJson(obj.getJSONObject(i));
         }
         return items;
      } catch (Exception ex) {
         AppLogger.logError(logTag, "Failed to convert json data to ElementInfo[]", ex);
      }
      return null;
   }


   @Override
   public JSONObject toJsonObject() {
      final JSONObject result = new JSONObject();
      try {
         result.putOpt("type", this.type);

         // With a null rect the "rect" key is omitted, which fromJson reads back as a null rect.
         if (this.rect != null) {
            JSONObject rect = new JSONObject();
            rect.put("left", this.rect.left);
            rect.put("right", this.rect.right);
            rect.put("top", this.rect.top);
            rect.put("bottom", this.rect.bottom);

            result.put("rect", rect);
         }
      } catch (Exception ex) {
         AppLogger.logError(logTag, "Failed to convert to json.", ex);
      }
      return result;
   }
}
