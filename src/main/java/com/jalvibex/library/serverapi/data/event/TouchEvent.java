/*
 * Records one pointer sample as an Event: position, pressure, contact size and input tool. It
 * converts the sample to and from org.json objects. fromJsonObject fills the Event base first and
 * then each optional key, and fillJsonObject writes the keys back after the base keys. getTool and
 * setTool translate Android MotionEvent tool types into this class's own TOOL_ codes, and the tool
 * field and the "tool" key hold those codes.
 */
package com.jalvibex.library.serverapi.data.event;

import android.view.MotionEvent;

import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import app.support.AppLogger;

public class TouchEvent extends Event {
    private static final String sLogTag = "TouchEvent";

    /**
     * Tool codes written to the "tool" key. getTool can produce every code except TOOL_REMOTE, and
     * it falls back to TOOL_OTHER.
     */
    public static final int TOOL_TOUCH = 1;
    public static final int TOOL_MOUSE = 2;
    public static final int TOOL_PEN = 3;
    public static final int TOOL_REMOTE = 4;
    public static final int TOOL_OTHER = 5;
    public static final int TOOL_ERASER = 6;

    /**
     * Gives the wire strings for touch phases through toString. The type field itself is a plain
     * String, so any text read from JSON is kept as is.
     */
    public enum Type {
        Begin("begin"), End("end"), Move("move");

        private String mStringValue;

        Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public TouchEvent(long timestamp) {
        super(timestamp);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public TouchEvent() {

    }

    public String id;
    public String type;
    /**
     * Serialized under the key "x", not "xCoordinate".
     */
    public int xCoordinate;
    public int y;
    public float force; // Amount of pressure applied to the input device
    public int tool; // The type of the input device that triggered the event.
    public float majorRadius; // The major radius of a contact ellipse.
    public float minorRadius; // The minor radius of a contact ellipse.

    /**
     * Returns null for null input, or when a present key cannot be read as the expected type.
     * Absent keys leave fields at 0 or null. Floating values are read as double and narrowed to
     * float.
     */
    public static TouchEvent fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            TouchEvent result = new TouchEvent();
            Event.fillFromJson(jsonObject, result);

            if (jsonObject.has("id")) {
                result.id = jsonObject.getString("id");
            }

            if (jsonObject.has("type")) {
                result.type = jsonObject.getString("type");
            }

            if(jsonObject.has("x")) {
                result.xCoordinate = jsonObject.getInt("x");
            }

            if(jsonObject.has("y")) {
                result.y = jsonObject.getInt("y");
            }

            if(jsonObject.has("force")) {
                result.force = (float) jsonObject.getDouble("force");
            }

            if(jsonObject.has("tool")) {
                result.tool = jsonObject.getInt("tool");
            }

            if(jsonObject.has("majorRadius")) {
                result.majorRadius = (float) jsonObject.getDouble("majorRadius");
            }

            if(jsonObject.has("minorRadius")) {
                result.minorRadius = (float) jsonObject.getDouble("minorRadius");
            }

            return result;
        } catch (Exception ex) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return null;
        }
    }

    /**
     * Maps an Android tool type to a TOOL_ code: MotionEvent.TOOL_TYPE_STYLUS gives TOOL_PEN (3).
     * Any value without a case falls through the switch and keeps TOOL_OTHER (5).
     */
    public static int getTool(int androidToolType) {
        int tool = TOOL_OTHER;

        switch (androidToolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                tool = TOOL_TOUCH;
                break;
            case MotionEvent.TOOL_TYPE_MOUSE:
                tool = TOOL_MOUSE;
                break;
            case MotionEvent.TOOL_TYPE_STYLUS:
                tool = TOOL_PEN;
                break;
            case MotionEvent.TOOL_TYPE_ERASER:
                tool = TOOL_ERASER;
                break;
        }

        return tool;
    }

    /**
     * Expects an Android MotionEvent tool type and stores its mapped TOOL_ code. A TOOL_ code
     * passed here would be mapped a second time as if it were an Android type.
     */
    public void setTool(int androidToolType){
        tool = getTool(androidToolType);
    }

    /**
     * Numeric fields go through put, so every key except id and type is always written, as 0 when
     * unset.
     */
    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);

        try {
            result.putOpt("id", id);
            result.putOpt("type", type);
            result.put("x", xCoordinate);
            result.put("y", y);
            // org.json's put rejects NaN and infinite numbers with a JSONException. The catch
            // below logs it, and the keys after it are left out.
            result.put("force", force);
            result.put("tool", tool);
            result.put("majorRadius", majorRadius);
            result.put("minorRadius", minorRadius);
        } catch (Exception exception) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", exception);
        }
    }
}
