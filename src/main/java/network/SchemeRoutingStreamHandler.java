/*
 * Routes URL opening by scheme: a URL whose protocol is exactly "https" is opened by the first
 * base handler, and any other protocol by the second. The constructor finds each base handler's
 * protected openConnection overloads by reflection once, and each open invokes the matching one.
 * The resulting connection is then wrapped, https ones in ConnectionWrapper and plain http ones in
 * TracedHttpConnection, while any other type is returned as is. Any failure while opening or
 * wrapping is logged and rethrown as an IOException.
 */
package network;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

import app.support.AppLogger;
import app.support.ReflectionUtils;

/**
 *
 * Handler that opens https URLs through one base handler and other URLs through another,
 * wrapping the resulting http(s) connections.
 *
 */
public class SchemeRoutingStreamHandler extends URLStreamHandler {
    private static final String TAG = "a";

    private URLStreamHandler httpsHandler;
    private URLStreamHandler httpHandler;
    /**
     * The four reflected Method fields are filled once by the constructor and read on every open;
     * none is reassigned later.
     */
    private Method openUrlMethodHttps;
    private Method openUrlProxyMethodHttps;
    private Method openUrlMethodHttp;
    private Method openUrlProxyMethodHttp;

    public SchemeRoutingStreamHandler(URLStreamHandler httpsHandler, URLStreamHandler httpHandler) {
        this.httpsHandler = httpsHandler;
        this.httpHandler = httpHandler;
        // The one-argument lookup runs before the proxy lookup, and each one handles its own
        // failure independently.
        resolveOpenMethods();
        resolveProxyOpenMethods();
    }

    /**
     * Looks up openConnection(URL) on each handler's runtime class; setAccessible is needed
     * because URLStreamHandler.openConnection is protected.
     */
    private void resolveOpenMethods() {
        final Class<?>[] paramTypes = new Class<?>[] { URL.class };
        try {
            openUrlMethodHttps = ReflectionUtils.findMethod(null, httpsHandler.getClass(), "openConnection", paramTypes, true);
            openUrlMethodHttps.setAccessible(true);

            openUrlMethodHttp = ReflectionUtils.findMethod(null, httpHandler.getClass(), "openConnection", paramTypes, true);
            openUrlMethodHttp.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // After a failed lookup, the http method takes whatever the https field holds at that
            // moment, so both schemes would invoke the same Method.
            if (httpsHandler != null) {
                openUrlMethodHttp = openUrlMethodHttps;
            }
        }
    }

    /**
     * Same lookup and fallback as resolveOpenMethods, but for the openConnection(URL, Proxy)
     * overload.
     */
    private void resolveProxyOpenMethods() {
        final Class<?>[] paramTypes = new Class<?>[] { URL.class, Proxy.class };
        try {
            openUrlProxyMethodHttps = ReflectionUtils.findMethod(null, httpsHandler.getClass(), "openConnection", paramTypes, true);
            openUrlProxyMethodHttps.setAccessible(true);

            openUrlProxyMethodHttp = ReflectionUtils.findMethod(null, httpHandler.getClass(), "openConnection", paramTypes, true);
            openUrlProxyMethodHttp.setAccessible(true);
        } catch (NoSuchMethodException e) {
            if (httpsHandler != null) {
                openUrlProxyMethodHttp = openUrlProxyMethodHttps;
            }
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // A null proxy makes the two-argument overload take the no-proxy branch and use the
        // one-argument reflected method.
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Only the exact string "https" picks httpsHandler; "http" or any other protocol goes to
        // httpHandler.
        final boolean isHttps = "https".equals(url.getProtocol());
        try {
            URLConnection baseCon;
            if (proxy != null) {
                // invoke returns Object, hence the cast; an exception thrown inside the base
                // handler arrives wrapped in InvocationTargetException and is caught below.
                baseCon = (URLConnection) (isHttps ? openUrlProxyMethodHttps.invoke(httpsHandler, url, proxy) : openUrlProxyMethodHttp.invoke(httpHandler, url, proxy));
            } else {
                baseCon = (URLConnection) (isHttps ? openUrlMethodHttps.invoke(httpsHandler, url) : openUrlMethodHttp.invoke(httpHandler, url));
            }

            // Wrap connection
            if (baseCon instanceof HttpsURLConnection) {
                return new ConnectionWrapper((HttpsURLConnection) baseCon);
            } else if (baseCon instanceof HttpURLConnection) {
                return new TracedHttpConnection((HttpURLConnection) baseCon);

            } else {
                return baseCon;
            }
        } catch (Exception e) {
            // The message records isHttps so a log entry shows which handler and Method were in
            // use when opening failed.
            final String msg = "Failed to wrap base openConnection(). isHttps = " + isHttps;
            AppLogger.logError(TAG, msg, e);
            throw new IOException(msg, e);
        }
    }
}
