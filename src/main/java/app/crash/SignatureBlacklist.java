/*
 * Holds a set of crash signatures and converts it to and from a JSON object whose "Signatures"
 * array lists them.
 */
package app.crash;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;
import json.JsonSerializable;

public class SignatureBlacklist implements JsonSerializable {
    private static final String TAG = "d";
    public final HashSet<String> signatures = new HashSet<>();

    public static SignatureBlacklist fromJson(String json) {
        if (json == null) {
            return null;
        }

        SignatureBlacklist blacklist = new SignatureBlacklist();

        try {
            JSONObject jsonObject = new JSONObject(json);

            // If the "Signatures" key is missing, the result is an empty blacklist; null input or
            // any parse failure gives null.
            if (jsonObject.has("Signatures")) {
                JSONArray jsonArray = jsonObject.getJSONArray("Signatures");

                for (int i = 0; i < jsonArray.length(); ++i) {
                    String signature = jsonArray.getString(i);
                    blacklist.signatures.add(signature);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to parse json for: " + json, e);
            // Dropping the partly filled blacklist means callers get either every signature or
            // none.
            blacklist = null;
        }

        return blacklist;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // On failure the error is logged and the object is returned without the key.
            jsonObject.put("Signatures", new JSONArray(signatures));
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to convert to json.", e);
        }

        return jsonObject;
    }
}
