/*
 * Singleton hub that gathers network events from HttpURLConnection, OkHttp (both okhttp3 and
 * com.squareup.okhttp), WebView loads and errors, and JavaScript-intercepted page and WebSocket
 * traffic, handing each to its own reporter. Every post method returns at once when there is no
 * session and reports only while the session is active. Each one catches Exception and
 * OutOfMemoryError, so a tracking failure is logged rather than thrown into the caller. initialize
 * must run before HttpURLConnection traffic can be seen, because it captures the platform handlers
 * and then installs this object as the JVM-wide URLStreamHandlerFactory. postNetworkEvent, reached
 * here from postExchangeEvent, passes an event through the optional filter before it goes to event
 * storage.
 */
package network;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import androidx.annotation.RequiresApi;

import app.lifecycle.LifecycleState;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.network.NetworkEventListener;
import com.jalvibex.library.network.data.BufferInfo;
import com.jalvibex.library.network.data.JalvibexNetworkEvent;
import com.jalvibex.library.network.data.JalvibexNetworkEventImpl;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

import app.support.AppLogger;
import app.support.ReflectionUtils;

import web.hook.PageNetworkEvent;

public class NetworkTracker implements LifecycleState, URLStreamHandlerFactory {

    private static final String TAG = "i";
    /**
     * The platform's own handlers, captured in initialize. They stay null before that, or if the
     * reflective lookup fails.
     */
    private URLStreamHandler httpStreamHandler;
    private URLStreamHandler httpsStreamHandler;

    private final HttpUrlConnectionTracker connectionTracker = new HttpUrlConnectionTracker();
    private final NetworkEventBuilder okHttpTracker = new NetworkEventBuilder();
    private final NetworkEventTracker webViewTracker = new NetworkEventTracker();
    private final WebViewEventReporter pageTracker = new WebViewEventReporter();
    private final WebSocketEventReporter webSocketTracker = new WebSocketEventReporter();
    /**
     * Set after the first initialize call whether or not the factory was installed, so initialize
     * does its work at most once.
     */
    private boolean initialized;
    private static NetworkTracker instance;
    /**
     * Guarded by lock. When null, events skip filtering and go straight to storage.
     */
    private NetworkEventFilter filter;
    private final Object lock = new Object();
    /**
     * Receives events the filter passes on. Events that are not JalvibexNetworkEventImpl are
     * dropped, since only that type carries the underlying NetworkEvent.
     */
    private final NetworkEventListener eventListener = new NetworkEventListener() {
        @Override
        public void onEvent(JalvibexNetworkEvent event) {
            if (event instanceof JalvibexNetworkEventImpl) {
                JalvibexNetworkEventImpl eventImpl = (JalvibexNetworkEventImpl) event;
                JalvibexCore.getInstance().getEventStorage().addNetworkEvent(eventImpl.getEvent());
            }
        }
    };

    /**
     * The null check is repeated inside the class lock so that two threads both passing the first
     * check still construct only one instance.
     */
    public static NetworkTracker getInstance() {
        if (instance == null) {
            synchronized (NetworkTracker.class) {
                if (instance == null) {
                    instance = new NetworkTracker();
                }
            }
        }

        return instance;
    }

    /*
     * Reads the platform's default URLStreamHandler out of a URL instance
     * by reflection; the field name differs before and after API 24.
    */
    private URLStreamHandler createStandardHandler(String protocol) {

        URLStreamHandler standardHandler = null;
        String handlerName = "streamHandler";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            handlerName = "handler";
        }

        try {
            // This must happen before URL.setURLStreamHandlerFactory(this) in initialize, so the
            // handler read from the URL is the platform's own and not one made by this factory.
            URL url = new URL(protocol);
            Class urlClass = url.getClass();
            Field handlerField = ReflectionUtils.findField(urlClass, handlerName);
            handlerField.setAccessible(true);

            standardHandler = (URLStreamHandler) handlerField.get(url);
        } catch (Exception e) {
            // On failure null is returned, and initialize then leaves the factory uninstalled.
            AppLogger.logError(TAG, "Failed to get standard URLStreamHandler for " + protocol, e);
        }

        return standardHandler;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        if (initialized) {
            return;
        }

        // The URLs only need a valid http or https spec; constructing a URL opens no connection.
        httpStreamHandler = createStandardHandler("http://www.google.com");
        httpsStreamHandler = createStandardHandler("https://www.google.com");

        // The routing handler delegates to both captured handlers, so the factory is installed
        // only when both were found.
        if (httpStreamHandler != null && httpsStreamHandler != null) {
            try {
                // The JVM allows a single factory per process and throws an Error if one is
                // already set, which is why Throwable is caught.
                URL.setURLStreamHandlerFactory(this);
            } catch (Throwable tr) {
                AppLogger.logError(TAG, "initialize() method failed", tr);
            }
        }

        initialized = true;
    }

    public void setFilter(NetworkEventFilter filter) {
        synchronized (lock) {
            this.filter = filter;
        }
    }

    public WebSocketEventReporter getWebSocketTracker() {
        return webSocketTracker;
    }

    /**
     * No trace events are kept, so null is returned.
     */
    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }


    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {

        // Returning null lets URL fall back to its default handler for other protocols such as
        // file or jar.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return null;
        }

        // Each call creates a new router. The https handler is passed first and the http handler
        // second.
        return new SchemeRoutingStreamHandler(httpsStreamHandler, httpStreamHandler);
    }

    public void postWebViewLoadEvent(NetworkEventType type, String url, String eventId) {
        // A null session means nothing is recorded. This guard sits outside the try, like in every
        // other post method.
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                pageTracker.reportRequest(type, url, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postWebViewLoadEvent() method failed", tr);
        }
    }

    public void postWebViewError(int code, String description, String url, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                pageTracker.reportLoadError(code, description, url, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postWebViewError() method failed", tr);
        }
    }

    /**
     * WebResourceRequest and WebResourceError need API 23, so callers must check the SDK level
     * before using this overload.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void postWebViewError(WebResourceRequest request, WebResourceError error, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                pageTracker.reportWebResourceError(request, error, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postWebViewError() method failed", tr);
        }
    }

    public void postJsInterceptedEvent(String requestId, PageNetworkEvent networkEvent) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                // Initiator "ws" sends the event to the WebSocket reporter, and anything else goes
                // to the page request tracker. A null initiator throws here and is caught below,
                // so that event is only logged.
                if (networkEvent.initiator.equals("ws")) {
                    webSocketTracker.dispatch(requestId, networkEvent);
                } else {
                    webViewTracker.onRequestEvent(requestId, networkEvent);
                }
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postJSIntercepteedEvent() method failed", tr);
        }
    }

    /**
     * Posts an input-stream-closed event for a tracked HttpUrlConnection
     * @param connection - HttpUrlConnection
     * @param bufferInfo - Buffer containing read information
     * @param eventId - Id of the tracked request
     */
    void postInputStreamClosedEvent(HttpURLConnection connection, BufferInfo bufferInfo, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                connectionTracker.postInputStreamClosed(connection, bufferInfo, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postInputStreamClosedEvent() method failed", tr);
        }
    }

    /**
     * The error is passed through so the connection tracker can report a completion or a failure
     * for the same eventId.
     */
    void postCompleteEvent(HttpURLConnection connection, BufferInfo bufferInfo, Exception error, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                connectionTracker.reportCompleteOrError(connection, bufferInfo, error, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postCompleteEvent() method failed", tr);
        }
    }

    /**
     * The okhttp3 variant; the overload below takes the legacy com.squareup.okhttp types and feeds
     * the same builder.
     */
    void postCompleteEvent(Interceptor.Chain chain, Response response, String eventId, Exception error) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                okHttpTracker.reportResponse(chain, response, eventId, error);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postCompleteEvent() method failed", tr);
        }
    }

    void postCompleteEvent(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String eventId, Exception error) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                okHttpTracker.reportResponse(chain, response, eventId, error);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postCompleteEvent() method failed", tr);
        }
    }

    /**
     * The HttpURLConnection counterpart of the OkHttp before-events below; it reports through the
     * connection tracker.
     */
    void postBeforeEvent(HttpURLConnection connection, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                connectionTracker.reportBefore(connection, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postBeforeEvent() method failed", tr);
        }
    }

    void postBeforeEvent(com.squareup.okhttp.Interceptor.Chain chain, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                okHttpTracker.reportRequest(chain, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postBeforeEvent() method failed", tr);
        }
    }

    void postBeforeEvent(Interceptor.Chain chain, String eventId) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                okHttpTracker.reportRequest(chain, eventId);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postBeforeEvent() method failed", tr);
        }
    }

    /**
     * Events handed over by cross-platform wrappers. They pass the filter unless the wrapper marked
     * them isFiltered, which only these events can carry.
     */
    public void postExchangeEvent(NetworkEvent event) {
        if (JalvibexCore.getInstance().getSession() == null) {
            return;
        }

        try {
            if (JalvibexCore.getInstance().getSession().isActive()) {
                postNetworkEvent(event);
            }
        } catch (Exception | OutOfMemoryError tr) {
            AppLogger.logError(TAG, "postExchangeEvent() method failed", tr);
        }
    }

    void postNetworkEvent(NetworkEvent event) {
        NetworkEventFilter current = null;
        // The filter is copied under the lock and then used outside it, so a slow filter never
        // blocks setFilter.
        synchronized (lock) {
            current = filter;
        }

        // An event already marked isFiltered, or any event when no filter is set, is stored
        // directly. Otherwise it is stored only if the filter passes it on to eventListener.
        if (current != null && !event.isFiltered) {
            // The wrapper gives the filter the public event type, and eventListener unwraps it
            // again before storing.
            current.filter(new JalvibexNetworkEventImpl(event), eventListener);
        } else {
            JalvibexCore.getInstance().getEventStorage().addNetworkEvent(event);
        }
    }
}
