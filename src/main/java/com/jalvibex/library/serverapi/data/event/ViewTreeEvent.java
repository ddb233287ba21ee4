/*
 * Holds a native and a managed ViewNode tree as an Event and converts them to and from org.json
 * objects. ViewNode.fromJsonString reads each tree, and ViewNode.toJson writes it.
 */
package com.jalvibex.library.serverapi.data.event;

import app.inspect.ViewNode;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.util.StringUtils;

import org.json.JSONObject;

import app.support.AppLogger;

public class ViewTreeEvent extends Event {
    private static final String sLogTag = "ViewTreeEvent";

    public ViewTreeEvent(long timestamp) {
        super(timestamp);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public ViewTreeEvent() {

    }

    public ViewNode nativeViewTree;
    public ViewNode managedViewTree;

    /**
     * Has no null check and no try/catch. A null argument, or any exception from the base fill or
     * from ViewNode parsing, reaches the caller, and the method never returns null.
     */
    public static ViewTreeEvent fromJsonObject(final JSONObject from) {
        ViewTreeEvent to = new ViewTreeEvent();
        Event.fillFromJson(from, to);

        // optString gives an empty string for a missing key, so an absent tree leaves its field
        // null.
        String nativeTreeJson = from.optString("native");
        String managedTreeJson = from.optString("managed");

        if (!StringUtils.isNullOrEmpty(nativeTreeJson)) {
            to.nativeViewTree = ViewNode.fromJsonString(nativeTreeJson);
        }

        if (!StringUtils.isNullOrEmpty(managedTreeJson)) {
            to.managedViewTree = ViewNode.fromJsonString(managedTreeJson);
        }
        return to;
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            // native is put without a null check, while managed below is written only when
            // present.
            result.put("native", ViewNode.toJson(nativeViewTree));

            ViewNode managedViewTree = this.managedViewTree;
            if (managedViewTree != null) {
                result.put("managed", ViewNode.toJson(managedViewTree));
            }
        } catch (Exception exception) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", exception);
        }
    }
}
