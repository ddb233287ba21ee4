/*
 * Single-method factory that turns a JSONObject back into a value of type T.
 */
package json;

import org.json.JSONObject;

/**
 * Builds a value from its JSON object, the reverse of {@link JsonSerializable#toJsonObject()}.
 */
public interface JsonCreator<T> {
    T create(JSONObject object);
}
