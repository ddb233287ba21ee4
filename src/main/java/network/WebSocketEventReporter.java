/*
 * Turns WebSocket activity into NetworkEvent records and posts each one to the NetworkTracker
 * singleton. The records come from two sources: page-side events routed through dispatch by their
 * stage string, and OkHttp-style callbacks (onOpened, onMessage, onSend, onFailure, onClose).
 * Every path builds a WebSocket-typed NetworkEvent, tags it with a WebSocketEventType and attaches
 * a NetworkEventGeneralCustom holding headers or body. It then posts the event inside a try block
 * that logs and swallows any Exception or OutOfMemoryError. The url field keeps the address
 * learned at open and stamps later events, and sends seen before onOpened wait in pendingEvents
 * until onOpened flushes them.
 */
package network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLogger;
import web.hook.PageNetworkEvent;

public class WebSocketEventReporter {
    private static final String TAG = "o";
    /**
     * Holds sends made before the socket opened; synchronizing on this list also guards the opened
     * flag, so both are read and changed together.
     */
    private final List<NetworkEvent> pendingEvents = new ArrayList<>();
    /**
     * Set by onOpened and never reset here; it is only touched inside synchronized
     * (pendingEvents), so onSend and onOpened agree on whether to queue or post.
     */
    private boolean opened;
    /**
     * Written by reportOpen and onOpened and read by onMessage, onSend and the flush loop;
     * volatile so callback threads see the latest value without taking the lock. It is null until
     * one of the open paths runs.
     */
    private volatile String url;

    /**
     * Posts a Create event carrying the page's headers, plus the body text when a body wrapper is
     * present.
     */
    private void reportCreate(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Create;
            ne.custom = new NetworkEventGeneralCustom(pageEvent.headers);

            if (pageEvent.body != null) {
                // Size is the character count of the body text, so "hello" gives 5; a null or
                // empty text gives 0 instead of failing on length().
                ne.setSize(StringUtils.isNullOrEmpty(pageEvent.body.body) ? 0 : pageEvent.body.body.length());
                ne.custom.body = pageEvent.body.body;
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    private void reportOpen(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Open;
            // The chained assignment also records the address in the shared url field, so later
            // onMessage and onSend events carry it.
            ne.url = url = pageEvent.url;

            if (pageEvent.attributes != null) {
                final Object statusObj = pageEvent.attributes.get("status");
                // Status is taken only when the attribute is a boxed Integer; a missing key or any
                // other type leaves status unset.
                if (statusObj instanceof Integer) {
                    ne.status = (Integer) statusObj;
                }
            }

            // Unlike the other page stages, open wraps its body through BodyInfo.fromBody and also
            // keeps the page's no-body reason.
            ne.custom = createRequestCustom(pageEvent, true);

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    private void reportSend(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Send;
            ne.url = pageEvent.url;

            // With no body wrapper the event is posted with no custom object at all.
            if (pageEvent.body != null) {
                ne.custom = new NetworkEventGeneralCustom();
                ne.custom.body = pageEvent.body.body;
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    private void reportMessage(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Message;
            ne.url = pageEvent.url;

            if (pageEvent.body != null) {
                ne.custom = new NetworkEventGeneralCustom();
                ne.custom.body = pageEvent.body.body;
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    private void reportError(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Error;
            ne.url = pageEvent.url;
            ne.custom = new NetworkEventGeneralCustom(pageEvent.headers);

            // Both attributes are optional and type-checked, so a String status or a numeric
            // statusText is ignored.
            if (pageEvent.attributes != null) {
                final Object statusObj = pageEvent.attributes.get("status");
                if (statusObj instanceof Integer) {
                    ne.status = (Integer) statusObj;
                }

                final Object errorObj = pageEvent.attributes.get("statusText");
                if (errorObj instanceof String) {
                    ne.error = (String) errorObj;
                }
            }

            if (pageEvent.body != null) {
                ne.setSize(StringUtils.isNullOrEmpty(pageEvent.body.body) ? 0 : pageEvent.body.body.length());
                ne.custom.body = pageEvent.body.body;
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    private void reportClose(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Close;
            ne.custom = new NetworkEventGeneralCustom(pageEvent.headers);

            if (pageEvent.body != null) {
                ne.setSize(StringUtils.isNullOrEmpty(pageEvent.body.body) ? 0 : pageEvent.body.body.length());
                ne.custom.body = pageEvent.body.body;
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    /**
     * Builds the custom block from the response headers converted to a map; the response body is
     * read only when needBody is true, which onFailure asks for and onOpened does not.
     */
    @NonNull
    private static NetworkEventGeneralCustom createResponseCustom(@NonNull Response response, boolean needBody) {
        final Map<String, Object> headers = NetworkEventBuilder.headersToMap(response.headers());
        final NetworkEventGeneralCustom ec = new NetworkEventGeneralCustom(headers);
        if (needBody) {
            ec.setBodyInfo(NetworkEventBuilder.readResponseBody(response));
        }

        return ec;
    }

    /**
     * Starts from the page event's own headers; body info and no-body reason are added only when
     * needBody is true and a body wrapper exists, otherwise only headers remain.
     */
    @NonNull
    private static NetworkEventGeneralCustom createRequestCustom(@NonNull PageNetworkEvent pageEvent, boolean needBody) {
        final NetworkEventGeneralCustom ec = new NetworkEventGeneralCustom(pageEvent.headers);

        if (needBody) {
            if (pageEvent.body != null) {
                ec.setBodyInfo(BodyInfo.fromBody(pageEvent.body.body));
                ec.no_body_reason = pageEvent.body.noBodyReason;
            }
        }

        return ec;
    }

    /**
     * Dispatches on pageEvent.stage. "message_in" and "message" are treated as the same stage, as are
     * "message_out" and "send". An unknown stage posts nothing.
     */
    public void dispatch(@NonNull String eventId, @NonNull PageNetworkEvent pageEvent) {
        // A null stage makes this string switch throw NullPointerException, which reaches the
        // caller because this method has no try block.
        switch (pageEvent.stage) {
            case "create":
                reportCreate(eventId, pageEvent);
                break;
            case "open":
                reportOpen(eventId, pageEvent);
                break;
            case "message_in":
            case "message":
                reportMessage(eventId, pageEvent);
                break;
            case "message_out":
            case "send":
                reportSend(eventId, pageEvent);
                break;
            case "error":
                reportError(eventId, pageEvent);
                break;
            case "close":
                reportClose(eventId, pageEvent);
                break;
        }
    }

    /**
     * Posts the Open event, then under the lock snapshots and clears the queued sends and sets
     * opened, so every later onSend posts directly. The snapshot is posted after the lock is
     * released. If building or posting the Open event throws, the method returns before the lock
     * is taken, leaving opened false and the queue untouched.
     */
    public void onOpened(@NonNull String eventId, @NonNull Response response) {
        ArrayList<NetworkEvent> pendingCopy;
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Open;
            // The address from the request is stored in both the event and the shared url field
            // that the flush below relies on.
            ne.url = url = NetworkEventBuilder.requestUrl(response.request());
            ne.status = response.code();
            ne.custom = createResponseCustom(response, false);

            NetworkTracker.getInstance().postNetworkEvent(ne);

            synchronized (pendingEvents) {
                if (pendingEvents.size() > 0) {
                    pendingCopy = new ArrayList<>(pendingEvents);
                    pendingEvents.clear();
                } else {
                    pendingCopy = null;
                }
                opened = true;
            }
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
            return;
        }

        // A null snapshot means nothing was queued, so there is nothing to flush.
        if (pendingCopy == null) {
            return;
        }

        try {
            // Queued events were built while url could still be null, so each gets the address
            // just recorded. A failure stops the loop, and the remaining events are not posted
            // because they are already gone from the queue.
            for (NetworkEvent ne : pendingCopy) {
                ne.url = url;
                NetworkTracker.getInstance().postNetworkEvent(ne);
            }
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    /**
     * Records an incoming message with the raw text as body and the url recorded at open; before
     * any open, url is null.
     */
    public void onMessage(@NonNull String eventId, @NonNull String message) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Message;
            ne.url = url;
            ne.custom = new NetworkEventGeneralCustom();
            ne.custom.body = message;

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    public void onSend(@NonNull String eventId, @NonNull String message) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Send;
            // url may still be null here; if the event is queued, onOpened overwrites it during
            // the flush.
            ne.url = url;
            ne.custom = new NetworkEventGeneralCustom();
            ne.custom.body = message;

            // Sends made before the socket opens are queued and posted once it opens.
            final boolean opened;
            // The check and the enqueue share the lock that onOpened uses, so a send racing with
            // open is either queued before the snapshot is taken or sees opened as true. It cannot
            // be left in the queue after the flush.
            synchronized (pendingEvents) {
                if (this.opened) {
                    opened = true;
                } else {
                    opened = false;
                    pendingEvents.add(ne);
                }
            }

            if (!opened) {
                return;
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    /**
     * With a response, the event gets its status, url, message as error text, and headers plus
     * body; without one, only an empty custom block is made and url stays unset.
     */
    public void onFailure(@NonNull String eventId, @NonNull Throwable t, @Nullable Response response) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Error;

            if (response != null) {
                ne.status = response.code();
                ne.url = NetworkEventBuilder.requestUrl(response.request());
                ne.error = response.message();
                ne.custom = createResponseCustom(response, true);
            } else {
                ne.custom = new NetworkEventGeneralCustom();
            }

            // In both branches the throwable's text from IoUtils becomes the custom error.
            ne.custom.setError(IoUtils.fromExceptionToString(t));

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }

    /**
     * Encodes the close code and reason as a JSON body. For example, code 1000 with reason "bye"
     * gives {"code":1000,"reason":"bye"}. putOpt drops the key when reason is null, giving
     * {"code":1000}.
     */
    public void onClose(@NonNull String eventId, int code, @Nullable String reason) {
        try {
            final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.WebSocket.toString());
            ne.event = NetworkEvent.WebSocketEventType.Close;
            ne.custom = new NetworkEventGeneralCustom();

            try {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", code);
                jsonObject.putOpt("reason", reason);

                ne.custom.body = jsonObject.toString();
            } catch (JSONException err) {
                AppLogger.logError(TAG, "Failed to convert WebSocket info to json.", err);
            }

            NetworkTracker.getInstance().postNetworkEvent(ne);
        } catch (Exception | OutOfMemoryError err) {
            AppLogger.logError(TAG, "Failed to generate WebSocket event.", err);
        }
    }
}
