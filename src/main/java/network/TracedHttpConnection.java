/*
 * Wraps an HttpURLConnection and forwards every overridden call to it, reporting the calls that
 * touch the response to a ConnectionTracer. Response-reading calls run tracer.start before
 * delegating, then finish on success, or onError and rethrow on failure. Setters and request-side
 * getters forward with no tracing. Bodies are obtained through the tracer rather than straight
 * from the delegate, so the tracer sees the streams it hands out. The superclass is built with a
 * null URL, so connection state lives in the delegate, not in fields inherited by this object.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Simple delegating connection which reports calls on the wrapped connection to a ConnectionTracer.
 */
class TracedHttpConnection extends HttpURLConnection {
    private static final String TAG = "b";

    /**
     * Every overridden method reads and writes this connection; the wrapper keeps no request or
     * response state of its own.
     */
    private HttpURLConnection delegate;
    /**
     * One tracer per wrapper, built over the same delegate and this class's TAG, so all events of
     * one connection go to one tracer.
     */
    private final ConnectionTracer tracer;

    TracedHttpConnection(HttpURLConnection delegate) {
        // HttpURLConnection has no no-argument constructor, so null is passed; getURL is
        // overridden to answer from the delegate instead.
        super(null);
        this.delegate = delegate;
        tracer = new ConnectionTracer(this.delegate, false, TAG);
    }

    private void traceStart() {
        tracer.start();
    }

    private void traceEnd() {
        tracer.finish();
    }

    private void traceError(Exception e) {
        tracer.onError(e);
    }

    @Override
    public void disconnect() {
        // Forwarded without tracing, so closing a connection produces no tracer event.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // Starts the trace but does not finish it; later response getters such as getResponseCode
        // call start again before reading.
        traceStart();
        try {
            delegate.connect();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
    }

    @Override
    public InputStream getErrorStream() {
        // Error bodies come straight from the delegate, unlike getInputStream, which goes through
        // the tracer.
        traceStart();
        final InputStream is;
        try {
            is = delegate.getErrorStream();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return is;
    }

    /**
     * Failures are reported with onError, but no start or finish is recorded for this call.
     */
    @Override
    public Permission getPermission() throws IOException {
        try {
            return delegate.getPermission();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    /**
     * Only IOException is caught here, so an unchecked exception from the delegate propagates
     * without reaching onError.
     */
    @Override
    public int getResponseCode() throws IOException {
        traceStart();
        int res;
        try {
            res = delegate.getResponseCode();
        } catch (IOException e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public String getResponseMessage() throws IOException {
        traceStart();
        String res;
        try {
            res = delegate.getResponseMessage();
        } catch (IOException e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    /**
     * The delegate throws ProtocolException when the method cannot be set or is not valid for
     * HTTP; that failure reaches the tracer before propagating.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        try {
            delegate.setRequestMethod(method);
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
    }

    @Override
    public String getContentEncoding() {
        traceStart();
        String res;
        try {
            res = delegate.getContentEncoding();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * A missing or unparsable header yields defaultValue from the delegate; the trace still
     * finishes normally in that case.
     */
    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        traceStart();
        long res;
        try {
            res = delegate.getHeaderFieldDate(field, defaultValue);
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    /**
     * As with getResponseCode, only IOException is reported; both getContent overloads share this
     * shape.
     */
    @Override
    public Object getContent() throws IOException {
        traceStart();
        Object res;
        try {
            res = delegate.getContent();
        } catch (IOException e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        traceStart();
        Object res;
        try {
            res = delegate.getContent(classes);
        } catch (IOException e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    /**
     * A return of -1 from the delegate, meaning unknown length, counts as success and still ends
     * with finish.
     */
    @Override
    public int getContentLength() {
        traceStart();
        int res;
        try {
            res = delegate.getContentLength();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public String getContentType() {
        traceStart();
        String res;
        try {
            res = delegate.getContentType();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    /**
     * getDate, getExpiration and getLastModified read response headers yet are forwarded with no
     * start or finish around them.
     */
    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    /**
     * Positional header lookups are traced like the named ones; an out-of-range pos gives null
     * from the delegate and the trace still finishes.
     */
    @Override
    public String getHeaderField(int pos) {
        traceStart();
        String res;
        try {
            res = delegate.getHeaderField(pos);
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    /**
     * The map comes straight from the delegate, with no copy, so the caller sees the delegate's
     * own view of the headers.
     */
    @Override
    public Map<String, List<String>> getHeaderFields() {
        traceStart();
        Map<String, List<String>> m;
        try {
            m = delegate.getHeaderFields();
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return m;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // Request-side properties are forwarded untraced, because they are set before any network
        // exchange.
        return delegate.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String name) {
        traceStart();
        String res;
        try {
            res = delegate.getHeaderField(name);
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    /**
     * Default is returned by the delegate when the header is absent or not an integer, and that
     * still counts as a successful traced call.
     */
    @Override
    public int getHeaderFieldInt(String name, int Default) {
        traceStart();
        int res;
        try {
            res = delegate.getHeaderFieldInt(name, Default);
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        traceStart();
        String res;
        try {
            res = delegate.getHeaderFieldKey(posn);
        } catch (Exception e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return res;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    /**
     * finish runs once the stream has been obtained, before any bytes are read; later reads go
     * through whatever stream the tracer returned.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        traceStart();
        InputStream is;
        try {
            is = tracer.getInputStream(delegate);
        } catch (IOException e) {
            traceError(e);
            throw e;
        }
        traceEnd();
        return is;
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        traceStart();
        // Calls start but never finish or onError, so a failure here propagates without being
        // reported to the tracer.
        return tracer.getOutputStream(delegate);
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        delegate.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        delegate.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public void setDoInput(boolean doinput) {
        delegate.setDoInput(doinput);
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        delegate.setDoOutput(dooutput);
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        delegate.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        delegate.setUseCaches(usecaches);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // Timeouts are set on the delegate, the connection that actually opens the socket, so
        // setting them here affects the real exchange.
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String toString() {
        // Delegating toString makes logs show the underlying connection rather than this wrapper.
        return delegate.toString();
    }
}
