/*
 * Single-method contract for writing a value out as a JSONObject, paired with JsonCreator.
 */
package json;

import org.json.JSONObject;

/**
 * A value that writes itself as a JSON object by hand.
 */
public interface JsonSerializable {
    JSONObject toJsonObject();
}
