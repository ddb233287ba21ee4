package json;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLogger;

public class JsonUtils
{
    private static final String TAG = "c";

    //region JSONObject conversion utils

    /**
     * Converts {@link JSONObject} or {@link JSONArray} to {@link Map}.
     *
     * @param json Json object: {@link JSONObject} or {@link JSONArray}.
     * @return Map with the object content or null if {@literal json} is not a {@link JSONObject} or a {@link JSONArray}
     * @throws JSONException Failed to parse
     */
    public static <V> HashMap<String, V> toMap(Object json) throws JSONException {
        HashMap<String, V> map;
        // The casts select the private overloads, so this dispatches rather than recurses. Values
        // are cast to V unchecked, so a wrong V fails only where values are read.
        if (json instanceof JSONObject) {
            // map from json object
            map = toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            // map from name-value pairs
            map = toMapFromPairs((JSONArray) json);
        } else {
            map = null;
        }

        return map;
    }

    /**
     * Converts {@link JSONArray} to {@link List}.
     *
     * @param array Json array
     * @return List of objects.
     * @throws JSONException Failed to parse.
     */
    private static ArrayList<Object> toList(JSONArray array) throws JSONException {
        // Each element goes through unwrapJsonValue, so nested arrays and objects also become List
        // and Map.
        int count = array.length();
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Object value = array.get(i);
            result.add(unwrapJsonValue(value));
        }

        return result;
    }

    /**
     * Converts {@link JSONObject} to {@link Map}.
     *
     * @param json Json object.
     * @return Map with the object content.
     * @throws JSONException Failed to parse.
     */
    private static <V> HashMap<String, V> toMap(JSONObject json) throws JSONException {
        // JSON nulls become Java null values. Nested arrays and objects are converted recursively,
        // and the cast to V is unchecked.
        HashMap<String, V> map = new HashMap<>(json.length());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (json.isNull(key)) {
                // put null
                map.put(key, null);
            } else {
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    // unwrap array
                    value = toList((JSONArray) value);
                    map.put(key, (V) value);
                } else if (value instanceof JSONObject) {
                    // nested object
                    value = toMap((JSONObject) value);
                    map.put(key, (V) value);
                } else {
                    map.put(key, (V) value);
                }
            }
        }

        return map;
    }

    /**
     * Converts array of name-value pairs to {@link Map}.
     *
     * @param pairs Array or json pairs.
     * @return Map with the object contents.
     * @throws JSONException Failed to parse.
     */
    private static <V> HashMap<String, V> toMapFromPairs(JSONArray pairs) throws JSONException {
        // Each element must be an array of key then value. Items after the second are ignored, a
        // later duplicate key overwrites an earlier one, and values are stored without unwrapping.
        // An element that is not an array, or is too short, throws JSONException.
        HashMap<String, V> map = new HashMap<>(pairs.length());
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            map.put(pair.getString(0), (V) pair.get(1));
        }

        return map;
    }
    //endregion

    public static String toJsonString(JSONObject jsonObject) {
        return jsonObject.toString();
    }

    /**
     * A null list or a null item throws NullPointerException. The result is never null.
     */
    public static JSONArray toJsonArray(List<? extends JsonSerializable> items) {
        JSONArray values = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject itemJson = items.get(i).toJsonObject();
            values.put(itemJson);
        }

        return values;
    }

    /**
     * Any element that can't be read as a string throws JSONException, and no partial list is
     * returned.
     */
    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * Converts json values to java primitive types.
     *
     * @param value Json object or array. See documented json types.
     * @return The corresponding java object, or null if the type is not supported.
     * @throws JSONException Failed to parse.
     * @see JSONObject#NULL
     * @see JSONObject#put(String, boolean)
     * @see JSONObject#put(String, double)
     * @see JSONObject#put(String, int)
     * @see JSONObject#put(String, long)
     * @see JSONObject#put(String, Object)
     * @see JSONArray#put(boolean)
     * @see JSONArray#put(double)
     * @see JSONArray#put(int)
     * @see JSONArray#put(long)
     * @see JSONArray#put(Object)
     */
    public static Object unwrapJsonValue(Object value) throws JSONException {
        // Boxed primitives and String are Serializable and pass through unchanged. The array and
        // object branches are reached only for values that are not Serializable.
        if (value == null || value instanceof Serializable) {

            // null or primitive
            return value;
        } else if (value instanceof JSONArray) {

            // list
            return toList((JSONArray) value);
        } else if (value instanceof JSONObject) {

            // object-value pairs
            return toMap((JSONObject) value);
        } else {

            // Any other non-serializable value becomes null.
            return null;
        }
    }

    /**
     * Returns null for null input and for any parse or creator failure, logging the full input
     * text.
     */
    public static <T extends JsonSerializable> T fromJson(String json, JsonCreator<T> creator) {
        if (json == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return creator.create(jsonObject);
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to parse json for: " + json, e);
            return null;
        }
    }

    public static <T extends JsonSerializable> ArrayList<T> listFromJson(String json, JsonCreator<T> creator) {
        if (json == null) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(json);
            return listFromJsonArray(jsonArray, creator);
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to parse json for: " + json, e);
            return null;
        }
    }

    /**
     * Items the creator maps to null are skipped. Any exception, such as an element that is not an
     * object, discards the whole list and returns null.
     */
    public static <T extends JsonSerializable> ArrayList<T> listFromJsonArray(JSONArray jsonArray, JsonCreator<T> creator) {
        if (jsonArray == null) {
            return null;
        }

        try {
            ArrayList<T> result = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                T item = creator.create(jsonArray.getJSONObject(i));
                if (item != null) {
                    result.add(item);
                }
            }
            return result;
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to parse json for: " + jsonArray.toString(), e);
            return null;
        }
    }

    //region JSON serialization utils

    /**
     * Creates {@link JSONObject} from a {@link Map}.
     *
     * @param map Source map.
     * @return json object.
     * @throws JSONException Failed to put a value.
     * @see JsonUtils#wrapJsonValue(Object) for the list of supported types
     */
    public static JSONObject toJsonObject(Map<String, ? extends Object> map) throws JSONException {
        return mapToJson(map);
    }

    /**
     * Creates {@link JSONObject} from a {@link Map}. Entries with non-String keys are skipped.
     *
     * @param map Source map.
     * @return json object.
     * @throws JSONException Failed to put a value.
     * @see #wrapJsonValue(Object) for the list of supported types
     */
    private static JSONObject mapToJson(Map<?, ?> map) throws JSONException {
        if (map == null) {
            // null to json
            return null;
        }

        // Entries whose key is not a String, including null keys, are skipped.
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                continue;
            }

            String key = entry.getKey() != null ? (String) entry.getKey() : JSONObject.NULL.toString();

            json.put(key, wrapJsonValue(entry.getValue()));
        }

        return json;
    }

    /**
     * Converts object to json compatible type. Unsupported types are converted to strings.
     *
     * @param v Object to wrap
     * @return Wrapped object
     * @throws JSONException Failed to put a value.
     * @see JSONObject#NULL
     * @see JSONObject#put(String, boolean)
     * @see JSONObject#put(String, double)
     * @see JSONObject#put(String, int)
     * @see JSONObject#put(String, long)
     * @see JSONObject#put(String, Object)
     * @see JSONArray#put(boolean)
     * @see JSONArray#put(double)
     * @see JSONArray#put(int)
     * @see JSONArray#put(long)
     * @see JSONArray#put(Object)
     */
    public static Object wrapJsonValue(Object v) throws JSONException {
        // Maps are checked before the native test because a HashMap is not native. Lists and
        // arrays are not converted this way, so they become display strings. Example: a List of
        // "a" and 1 becomes the string ["a", 1].
        if (v == null) {
            return JSONObject.NULL;
        } else if (v instanceof Map) {
            return mapToJson((Map<?, ?>) v);
        } else if (!isJsonNative(v)) {
            return toDisplayString(v, false);
        } else {
            return v;
        }
    }


    /**
     * Converts object to a readable string.
     * <p>
     * Prepared to handle primitive types and arrays.
     */
    public static String toDisplayString(Object value, boolean addQuotes) {
        // Null input returns null, but a nested null appends as the text null, since StringBuilder
        // writes a null String that way. Top-level strings follow addQuotes, while nested elements
        // are always quoted.
        if (value == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        Class<?> cls = value.getClass();
        if (cls.isPrimitive() || PRIMITIVE_WRAPPER_TYPES.contains(cls)) {

            // Boxed values are lowercased. Example: Double 1.0E10 is written as 1.0e10.
            result.append(value.toString().toLowerCase());
        } else if (cls == String.class) {

            result.append(addQuotes ? "\"" + value.toString() + "\"" : value.toString());
        } else if (cls.isArray()) {

            result.append("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    result.append(", ");
                }
                Object innerValue = Array.get(value, i);
                result.append(toDisplayString(innerValue, true));
            }
            result.append("]");
        } else if (value instanceof List) {

            List<?> list = (List<?>) value;

            result.append("[");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    result.append(", ");
                }
                Object itemValue = list.get(i);
                result.append(toDisplayString(itemValue, true));
            }
            result.append("]");
        } else if (value instanceof Map) {

            Map<?, ?> map = (Map<?, ?>) value;

            result.append("{");
            int i = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (i > 0) {
                    result.append(", ");
                }
                // Keys are always quoted. Values follow the nested call's quoting rules.
                result.append("\"" + entry.getKey() + "\": " + toDisplayString(entry.getValue(), true));
                i++;
            }
            result.append("}");
        } else if (value instanceof Dictionary) {

            Dictionary<?, ?> dictionary = (Dictionary<?, ?>) value;

            result.append("{");
            int i = 0;
            for (Enumeration<?> enumeration = dictionary.keys(); enumeration.hasMoreElements(); ) {
                Object key = enumeration.nextElement();
                if (i > 0) {
                    result.append(", ");
                }
                result.append("\"" + key + "\": " + toDisplayString(dictionary.get(key), true));
                i++;
            }
            result.append("}");
        } else {

            result.append(addQuotes ? "\"" + value.toString() + "\"" : value.toString());
        }

        return result.toString();
    }

    /**
     * Compares exact classes, so subclasses and Short or Byte values are not native, and
     * wrapJsonValue turns them into strings. A null value throws NullPointerException here, which
     * is why wrapJsonValue checks null first.
     */
    public static boolean isJsonNative(Object value) {
        // Check JSONObject.put(Object)
        Class<?> cls = value.getClass();
        return value == JSONObject.NULL ||
            cls == JSONObject.class ||
            cls == JSONArray.class ||
            cls == String.class ||
            cls == Boolean.class ||
            cls == Integer.class ||
            cls == Long.class ||
            cls == Double.class ||
            cls == Float.class;
    }

    /**
     * Calculates the length of the json text representation of the value.
     * Note: probably a rough approximation.
     *
     * @param value An object to calculate json text length.
     * @return Length of json text.
     */
    public static int jsonLength(Object value) {
        // Wraps the value in a one-element array and subtracts 2 for the brackets. Example: the
        // string ab serializes as ["ab"], 6 characters, giving 4. A value the array rejects leaves
        // the result at 0.
        int length = 0;
        try {
            JSONArray array = new JSONArray();
            array.put(0, value);
            length = array.toString().length() - 2; // []
        } catch (JSONException ignored) {
        }

        return length;
    }

    //endregion

    private static final Set<Class<?>> PRIMITIVE_WRAPPER_TYPES = createPrimitiveWrapperSet();

    /**
     * Boxed types that toDisplayString lowercases instead of quoting.
     */
    private static Set<Class<?>> createPrimitiveWrapperSet() {
        Set<Class<?>> primitives = new HashSet<>();
        primitives.add(Boolean.class);
        primitives.add(Character.class);
        primitives.add(Byte.class);
        primitives.add(Short.class);
        primitives.add(Integer.class);
        primitives.add(Long.class);
        primitives.add(Float.class);
        primitives.add(Double.class);
        return primitives;
    }
}
