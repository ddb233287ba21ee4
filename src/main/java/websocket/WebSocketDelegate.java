/*
 * Sits between OkHttp and the app. The code that opens the socket passes getListener's listener to
 * OkHttp and may hand the result to setWebSocket, while setListener names the app's listener.
 * Events and accepted sends are reported only while JalvibexCore has an active session. Closing
 * and cancelling are passed on unreported, and a finished close is reported from onClosed.
 */
package websocket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;

import java.util.UUID;

import network.WebSocketEventReporter;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The socket handed to the app in place of OkHttp's own. Sends made through it are passed on to
 * the real socket and reported as WebSocket events when it takes them; the callbacks of the
 * listener it supplies are reported, then passed on to the app's listener. Events go under one id
 * per socket; binary messages are reported as base64 text.
 */
public class WebSocketDelegate implements WebSocket {
    /**
     * Random for each delegate, so the reporter can tell sockets apart.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * One reporter per socket, so the URL and the queue of sends made before the open stay with
     * this socket.
     */
    private final WebSocketEventReporter reporter = new WebSocketEventReporter();

    /**
     * Callbacks can arrive on OkHttp's threads before setWebSocket has run, so the real socket is
     * volatile and is also taken from the first callback.
     */
    private volatile WebSocket webSocket;
    private volatile WebSocketListener listener;

    private final WebSocketListener reportingListener = new WebSocketListener() {
        @Override
        public void onOpen(@NonNull WebSocket ws, @NonNull Response response) {
            // Adopting first lets the delegate serve calls the app makes from within this
            // callback, even when setWebSocket has not run yet.
            adopt(ws);
            if (JalvibexCore.getInstance().isSessionActive()) {
                reporter.onOpened(id, response);
            }
            // The volatile field is read once, so a concurrent setListener cannot turn it null
            // between the check and the call; with no listener the event is only reported.
            WebSocketListener appListener = listener;
            if (appListener != null) {
                appListener.onOpen(WebSocketDelegate.this, response);
            }
        }

        @Override
        public void onMessage(@NonNull WebSocket ws, @NonNull String text) {
            adopt(ws);
            if (JalvibexCore.getInstance().isSessionActive()) {
                reporter.onMessage(id, text);
            }
            WebSocketListener appListener = listener;
            if (appListener != null) {
                appListener.onMessage(WebSocketDelegate.this, text);
            }
        }

        @Override
        public void onMessage(@NonNull WebSocket ws, @NonNull ByteString bytes) {
            adopt(ws);
            if (JalvibexCore.getInstance().isSessionActive()) {
                reporter.onMessage(id, bytes.base64());
            }
            WebSocketListener appListener = listener;
            if (appListener != null) {
                appListener.onMessage(WebSocketDelegate.this, bytes);
            }
        }

        @Override
        public void onClosing(@NonNull WebSocket ws, int code, @NonNull String reason) {
            // Only passed on; the reporter learns of the close in onClosed.
            adopt(ws);
            WebSocketListener appListener = listener;
            if (appListener != null) {
                appListener.onClosing(WebSocketDelegate.this, code, reason);
            }
        }

        @Override
        public void onClosed(@NonNull WebSocket ws, int code, @NonNull String reason) {
            adopt(ws);
            if (JalvibexCore.getInstance().isSessionActive()) {
                reporter.onClose(id, code, reason);
            }
            WebSocketListener appListener = listener;
            if (appListener != null) {
                appListener.onClosed(WebSocketDelegate.this, code, reason);
            }
        }

        @Override
        public void onFailure(@NonNull WebSocket ws, @NonNull Throwable t, @Nullable Response response) {
            adopt(ws);
            if (JalvibexCore.getInstance().isSessionActive()) {
                reporter.onFailure(id, t, response);
            }
            WebSocketListener appListener = listener;
            if (appListener != null) {
                appListener.onFailure(WebSocketDelegate.this, t, response);
            }
        }
    };

    /**
     * Keeps the first socket seen, whereas setWebSocket always overwrites.
     */
    private void adopt(WebSocket ws) {
        if (webSocket == null) {
            webSocket = ws;
        }
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * The listener to open the real socket with.
     */
    public WebSocketListener getListener() {
        return reportingListener;
    }

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    @NonNull
    @Override
    public Request request() {
        // These calls go straight to the real socket, so they throw NullPointerException until
        // setWebSocket or a callback has supplied it.
        return webSocket.request();
    }

    @Override
    public long queueSize() {
        return webSocket.queueSize();
    }

    @Override
    public boolean send(@NonNull String text) {
        // Reported only when OkHttp accepted the message; a refused send, such as one on a closing
        // socket, leaves no event.
        boolean sent = webSocket.send(text);
        if (sent && JalvibexCore.getInstance().isSessionActive()) {
            reporter.onSend(id, text);
        }
        return sent;
    }

    @Override
    public boolean send(@NonNull ByteString bytes) {
        boolean sent = webSocket.send(bytes);
        if (sent && JalvibexCore.getInstance().isSessionActive()) {
            reporter.onSend(id, bytes.base64());
        }
        return sent;
    }

    @Override
    public boolean close(int code, @Nullable String reason) {
        // Close and cancel are not reported here; a completed close is reported by onClosed.
        return webSocket.close(code, reason);
    }

    @Override
    public void cancel() {
        webSocket.cancel();
    }
}
