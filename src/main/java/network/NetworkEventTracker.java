/*
 * Turns staged page network events into NetworkEvent records posted through the NetworkTracker
 * singleton. onRequestEvent is the entry point: it drops URLs that HttpUtils.isNotDataUrl rejects,
 * ignores the timing stage, and routes start, complete and every other stage to its own sender. A
 * map keyed by request id, guarded by synchronizing on itself, holds the last stage seen and when
 * it was stored, so the complete and error senders can first post a Before event for requests
 * whose start never arrived, and can mark repeated completions as supplements.
 */
package network;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.ObjectWithTimestamp;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.HashMap;

import web.hook.PageNetworkEvent;

public class NetworkEventTracker {
    /**
     * Request id to last stage and the millis it was stored; all access runs inside synchronized
     * (timestamps), and only the complete and error paths prune it.
     */
    private final HashMap<String, ObjectWithTimestamp<String>> timestamps = new HashMap<>();

    private void sendStartEvent(String requestId, PageNetworkEvent networkEvent) {
        synchronized (timestamps) {
            // Storing stage start here means a later complete or error finds the id, so
            // sendBeforeEvent posts nothing more for it.
            timestamps.put(requestId, new ObjectWithTimestamp<>(System.currentTimeMillis(), networkEvent.stage));
        }

        NetworkEvent eventToSend = new NetworkEvent(requestId, NetworkEventType.Before.toString());
        eventToSend.url = networkEvent.url;
        eventToSend.method = networkEvent.method;
        eventToSend.custom = new NetworkEventGeneralCustom(networkEvent.headers);

        if (networkEvent.body != null) {
            // The Before posted here carries headers and body, unlike the bare one from
            // sendBeforeEvent; body.size is narrowed with intValue for setSize.
            eventToSend.setSize(networkEvent.body.size.intValue());
            eventToSend.custom.body = networkEvent.body.body;
            eventToSend.custom.no_body_reason = networkEvent.body.noBodyReason;
        }

        NetworkTracker.getInstance().postNetworkEvent(eventToSend);
    }

    private void sendErrorEvent(String requestId, PageNetworkEvent networkEvent) {
        synchronized (timestamps) {
            // Must run before this request's entry is written, so containsKey still shows whether
            // a start was recorded; an error with no prior start posts Before, then Errors.
            sendBeforeEvent(requestId, networkEvent);

            // Stores the error's stage, which is not complete, so a later complete for this id is
            // not marked as a supplement.
            timestamps.put(requestId, new ObjectWithTimestamp<>(System.currentTimeMillis(), networkEvent.stage));
            // Drop entries older than six hours
            ObjectWithTimestamp.removeOldValuesFromMap(timestamps, 21600000L);
        }

        NetworkEvent eventToSend = new NetworkEvent(requestId, NetworkEventType.Errors.toString());
        eventToSend.url = networkEvent.url;
        eventToSend.method = networkEvent.method;
        eventToSend.custom = new NetworkEventGeneralCustom(networkEvent.headers);

        if (networkEvent.body != null) {
            eventToSend.setSize(networkEvent.body.size.intValue());
            eventToSend.custom.body = networkEvent.body.body;
            eventToSend.custom.no_body_reason = networkEvent.body.noBodyReason;
        }

        if (networkEvent.attributes != null) {
            // status is copied only when it arrived as an Integer and statusText only as a String;
            // any other type, e.g. a Double 404.0, leaves the field unset.
            Object statusObj = networkEvent.attributes.get("status");
            if (statusObj instanceof Integer) {
                eventToSend.status = (Integer) statusObj;
            }

            Object errorObj = networkEvent.attributes.get("statusText");
            if (errorObj instanceof String) {
                eventToSend.error = (String) errorObj;
            }
        }

        NetworkTracker.getInstance().postNetworkEvent(eventToSend);
    }

    private void sendCompleteEvent(String requestId, PageNetworkEvent networkEvent) {
        // True when this id already recorded a complete: a first complete with a body posts
        // normally, a second with a body posts with isSupplement true, and a second without a body
        // posts nothing.
        boolean isSupplementEvent = false;

        synchronized (timestamps) {
            sendBeforeEvent(requestId, networkEvent);

            if (timestamps.containsKey(requestId)) {
                ObjectWithTimestamp<String> existingObjWithTimestamp = timestamps.get(requestId);
                if ((existingObjWithTimestamp != null) && (existingObjWithTimestamp.Object.equals("complete"))) {
                    if (networkEvent.body == null) {
                        // Returning inside the synchronized block releases the lock and skips both
                        // the timestamp refresh and the post.
                        return;
                    }

                    isSupplementEvent = true;
                }
            }

            timestamps.put(requestId, new ObjectWithTimestamp<>(System.currentTimeMillis(), networkEvent.stage));
            // Drop entries older than six hours
            ObjectWithTimestamp.removeOldValuesFromMap(timestamps, 21600000L);
        }

        NetworkEvent eventToSend = new NetworkEvent(requestId, NetworkEventType.Complete.toString());
        eventToSend.url = networkEvent.url;
        eventToSend.method = networkEvent.method;
        eventToSend.custom = new NetworkEventGeneralCustom(networkEvent.headers);

        if (networkEvent.body != null) {
            eventToSend.setSize(networkEvent.body.size.intValue());
            eventToSend.custom.body = networkEvent.body.body;
            eventToSend.custom.no_body_reason = networkEvent.body.noBodyReason;
        }

        eventToSend.isSupplement = isSupplementEvent;

        if (networkEvent.attributes != null) {
            Object statusObj = networkEvent.attributes.get("status");
            if (statusObj instanceof Integer) {
                eventToSend.status = (Integer) statusObj;
            }
        }

        NetworkTracker.getInstance().postNetworkEvent(eventToSend);
    }

    // Posts a Before event for a request that has not been seen yet
    private void sendBeforeEvent(String requestId, PageNetworkEvent networkEvent) {
        // Callers hold the timestamps lock, keeping this check and their following put atomic, so
        // two complete or error calls for one id cannot both post a Before.
        if (!timestamps.containsKey(requestId)) {
            NetworkEvent eventToSend = new NetworkEvent(requestId, NetworkEventType.Before.toString());
            eventToSend.url = networkEvent.url;
            eventToSend.method = networkEvent.method;

            if (networkEvent.timing != null) {
                Object originTimestampObj = networkEvent.timing.get("timeOrigin");
                Object startTimeMillisObj = networkEvent.timing.get("startTime");

                if (originTimestampObj instanceof Double && startTimeMillisObj instanceof Double) {
                    // Adds timeOrigin and startTime and truncates, e.g. 1000.5 + 20.25 = 1020.75
                    // becomes 1020; if either value is missing or not a Double the timestamp stays
                    // unset.
                    eventToSend.timestamp = (long) ((Double) originTimestampObj + (Double) startTimeMillisObj);
                }
            }

            NetworkTracker.getInstance().postNetworkEvent(eventToSend);
        }
    }

    public void onRequestEvent(String requestId, PageNetworkEvent networkEvent)
    {
        // Continues only when isNotDataUrl returns true; otherwise no event is posted and no map
        // entry is made.
        if (!HttpUtils.isNotDataUrl(networkEvent.url)) {
            return;
        }

        // stage is compared by calling equals on it, so a null stage throws NullPointerException
        // here.
        if (networkEvent.stage.equals("start")) {
            sendStartEvent(requestId, networkEvent);
        }
        else if (networkEvent.stage.equals("timing")) {
            return;
        }
        else if (networkEvent.stage.equals("complete")) {
            sendCompleteEvent(requestId, networkEvent);
        }
        else {
            // Any stage other than start, timing and complete is handled as an error.
            sendErrorEvent(requestId, networkEvent);
        }
    }
}
