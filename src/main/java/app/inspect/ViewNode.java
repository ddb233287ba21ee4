/*
 * Represents a node of a view tree with identifiers, bounds, free-form options and child nodes,
 * and converts whole trees to and from JSON recursively. toJson writes bounds as [x, y, width,
 * height], and fromJson reads the same four numbers back into a ViewFrame built from left, top,
 * right and bottom. Parsing is lenient: missing fields are left unset or defaulted, option values
 * that fail conversion and child entries that are not objects are skipped, and only a string that
 * is not a JSON object yields null.
 */
package app.inspect;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLogger;
import json.JsonUtils;

public class ViewNode implements Serializable {
    private static final String TAG = "c";

    private String id;
    private String className;
    private String baseClassName;
    private ViewFrame bounds;
    private HashMap<String, Object> options;
    private ViewNode[] subitems;

    private boolean enabled = false;

    public static JSONObject toJson(ViewNode viewNode) {
        JSONObject json = new JSONObject();

        // Any exception ends serialization early, and the object built up to that point is
        // returned.
        try {
            // putOpt leaves out keys whose value is null.
            json.putOpt("id", viewNode.id);
            json.putOpt("class_name", viewNode.className);
            json.putOpt("base_class_name", viewNode.baseClassName);

            if (viewNode.options != null) {
                json.putOpt("options", new JSONObject(viewNode.options));
            }

            JSONArray boundsJsonArray = new JSONArray();
            boundsJsonArray.put(0, viewNode.bounds.x);
            boundsJsonArray.put(1, viewNode.bounds.y);
            boundsJsonArray.put(2, viewNode.bounds.width);
            boundsJsonArray.put(3, viewNode.bounds.height);
            json.putOpt("bounds", boundsJsonArray);

            if (viewNode.subitems != null) {
                JSONArray subitemsJsonArray = new JSONArray();

                for (int i = 0; i < viewNode.subitems.length; ++i) {
                    // A null child is written as an empty object, because the inner call's own
                    // catch absorbs the failure.
                    subitemsJsonArray.put(toJson(viewNode.subitems[i]));
                }

                json.putOpt("subitems", subitemsJsonArray);
            }
        } catch (Exception e) {
        }

        return json;
    }

    public static ViewNode fromJsonString(String json) {
        JSONObject optJsonObject;

        try {
            optJsonObject = new JSONObject(json);
        } catch (Exception e) {
            return null;
        }

        return fromJson(optJsonObject);
    }

    public static ViewNode fromJson(JSONObject optJsonObject) {
        ViewNode viewNode = new ViewNode();

        // optString returns an empty string, not null, for a missing key, so absent names are
        // stored as empty strings.
        String optId = optJsonObject.optString("id");
        viewNode.setId(optId);

        String optClassName = optJsonObject.optString("class_name");
        viewNode.setClassName(optClassName);

        String optBaseClassName = optJsonObject.optString("base_class_name");
        viewNode.setBaseClassName(optBaseClassName);

        JSONArray optJsonBounds = optJsonObject.optJSONArray("bounds");

        // Without a bounds array the node keeps null bounds.
        if (optJsonBounds != null) {
            int left = optJsonBounds.optInt(0);
            int top = optJsonBounds.optInt(1);
            // The stored pair is width and height, turned into right and bottom here; [10, 20,
            // 100, 50] becomes left 10, top 20, right 110, bottom 70.
            int right = optJsonBounds.optInt(2) + left;
            int bottom = optJsonBounds.optInt(3) + top;

            ViewFrame viewFrame = new ViewFrame(left, top, right, bottom);
            viewNode.setBounds(viewFrame);
        }

        JSONObject optJsonOptions = optJsonObject.optJSONObject("options");

        if (optJsonOptions != null) {
            HashMap<String, Object> viewNodeOptions = new HashMap<>();

            for (Iterator iterator = optJsonOptions.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();

                try {
                    // A key whose conversion throws JSONException is logged and skipped, and a
                    // null result is dropped, so the map may hold fewer keys than the JSON.
                    Object value = JsonUtils.unwrapJsonValue(optJsonOptions.opt(key));

                    if (value != null) {
                        viewNodeOptions.put(key, value);
                    }
                } catch (JSONException exception) {
                    AppLogger.logInternal(TAG, "Failed to make value for key '" + key + "' serializable. Exception: " + exception.getMessage(),true);
                }
            }

            viewNode.setOptions(viewNodeOptions);
        }

        JSONArray optJsonSubitems = optJsonObject.optJSONArray("subitems");

        if (optJsonSubitems != null) {
            int subitemsLength = optJsonSubitems.length();
            ViewNode[] subitems = new ViewNode[subitemsLength];

            for (int i = 0; i < subitemsLength; ++i) {
                JSONObject optJsonSubitem = optJsonSubitems.optJSONObject(i);

                if (optJsonSubitem != null) {
                    ViewNode subitem = fromJson(optJsonSubitem);
                    // Entries that are not objects leave a null slot, so each child keeps its JSON
                    // index.
                    subitems[i] = subitem;
                }
            }

            viewNode.setSubitems(subitems);
        }

        return viewNode;
    }

    void setId(String id) {
        this.id = id;
    }

    void setClassName(String className) {
        this.className = className;
    }

    void setBaseClassName(String baseClassName) {
        this.baseClassName = baseClassName;
    }

    void setOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    void setBounds(ViewFrame viewFrame) {
        this.bounds = viewFrame;
    }

    void setSubitems(ViewNode[] subitems) {
        this.subitems = subitems;
    }
}
