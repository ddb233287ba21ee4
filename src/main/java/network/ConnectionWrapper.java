/*
 * Wraps an existing HttpsURLConnection so callers use it like any other connection while a
 * ConnectionTracer built from the same delegate is told when work on it starts, finishes or fails.
 * Each override forwards to the delegate, and the plain getters and setters do nothing else. Calls
 * that read the response, such as the response code, headers, content and the input and error
 * streams, call startTracking first and finishTracking after a successful result, while connect
 * and getOutputStream only start. Failures go to reportError and are rethrown unchanged, and some
 * setters and the principal and permission getters report failures without starting or finishing
 * tracking.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Package-private, so only code in the network package can wrap a connection; the delegate and
 * tracer are set once in the constructor and never reassigned here.
 */
class ConnectionWrapper extends HttpsURLConnection {
    /**
     * Passed to the tracer as its third constructor argument; this class never reads it otherwise.
     */
    private static final String tag = "d";
    /**
     * All connection state lives here: the superclass is built with a null URL, so reads of the
     * URL, headers, timeouts and flags must go to this object, as the overrides do.
     */
    private HttpsURLConnection delegate;
    private final ConnectionTracer tracker;

    ConnectionWrapper(final HttpsURLConnection delegate) {
        // HttpsURLConnection has no no-argument constructor, so one must be called; null is passed
        // because this instance never uses its own URL field, and getURL returns the delegate's.
        super(null);
        this.delegate = delegate;
        // The tracer gets the raw delegate, not this wrapper, so anything it reads from the
        // connection bypasses the tracking overrides; the meaning of the false argument is set by
        // ConnectionTracer.
        this.tracker = new ConnectionTracer(this.delegate, false, tag);
    }

    /**
     * start, finish and onError are the only tracer notifications this class sends, besides the
     * tracer's stream factories used in getInputStream and getOutputStream.
     */
    private void startTracking() {
        tracker.start();
    }

    private void finishTracking() {
        tracker.finish();
    }

    private void reportError(final Exception e) {
        tracker.onError(e);
    }

    @Override
    public String getCipherSuite() {
        // The SSL getters forward directly; the standard implementation throws
        // IllegalStateException before a connection exists, and that passes through unreported.
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public void disconnect() {
        // Forwarded without telling the tracer, so a connection closed after connect but before
        // any response read gets neither finish nor onError from this class.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // Starts tracking without finishing it on success; the finishTracking call comes from a
        // later response read such as getResponseCode or getInputStream.
        startTracking();

        try {
            delegate.connect();
        } catch (Exception ex) {
            reportError(ex);
            // Rethrowing the caught Exception compiles because precise rethrow limits it to what
            // the try block can throw, here IOException or unchecked exceptions, so the signature
            // stays as declared.
            throw ex;
        }
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Only failures reach the tracker; a successful lookup sends nothing because no start was
        // issued.
        try {
            return delegate.getPeerPrincipal();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public Principal getLocalPrincipal() {
        try {
            return delegate.getLocalPrincipal();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public void setHostnameVerifier(final HostnameVerifier v) {
        // A null verifier makes the standard implementation throw IllegalArgumentException, which
        // is reported before being rethrown; setSSLSocketFactory below behaves the same for a null
        // factory.
        try {
            delegate.setHostnameVerifier(v);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(final javax.net.ssl.SSLSocketFactory sf) {
        try {
            delegate.setSSLSocketFactory(sf);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public javax.net.ssl.SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public InputStream getErrorStream() {

        // Tracked as its own start and finish pair; unlike getInputStream, the stream is returned
        // as the delegate gives it, not through the tracer, and is null when there is no error
        // body.
        startTracking();

        InputStream result = null;
        try {
            result = delegate.getErrorStream();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        // Reached only on success, so an exception leaves the tracker with a start followed by
        // onError and no finish.
        finishTracking();
        return result;
    }

    @Override
    public Permission getPermission() throws IOException {
        try {
            return delegate.getPermission();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }



    @Override
    public int getResponseCode() throws IOException {

        startTracking();

        // Only IOException is caught here, so an unchecked exception from the delegate leaves
        // without onError or finish; getResponseMessage, both getContent overloads and
        // getInputStream catch the same way.
        int result = 0;
        try {
            result = delegate.getResponseCode();
        } catch (IOException ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return result;
    }

    @Override
    public String getResponseMessage() throws IOException {

        startTracking();

        String result = null;
        try {
            result = delegate.getResponseMessage();
        } catch (IOException ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return result;
    }

    @Override
    public void setRequestMethod(final String method) throws ProtocolException {
        try {
            delegate.setRequestMethod(method);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public String getContentEncoding() {
        startTracking();

        String result = null;
        try {
            result = delegate.getContentEncoding();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return result;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(final boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public long getHeaderFieldDate(final String field, final long defaultValue) {
        // Tracked as a read because header access can make the delegate connect and fetch the
        // response; the delegate returns defaultValue when the field is missing or cannot be
        // parsed.
        startTracking();

        long result = 0;
        try {
            result = delegate.getHeaderFieldDate(field, defaultValue);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return result;
    }

    @Override
    public void setFixedLengthStreamingMode(final long contentLength) {
        // Both overloads forward directly; IllegalStateException once connected or
        // IllegalArgumentException for a negative length is reported and rethrown.
        try {
            delegate.setFixedLengthStreamingMode(contentLength);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public void setFixedLengthStreamingMode(final int contentLength) {
        try {
            delegate.setFixedLengthStreamingMode(contentLength);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public void setChunkedStreamingMode(final int chunkLength) {
        // A chunkLength of zero or less lets the delegate pick its default chunk size; an
        // IllegalStateException after connecting is reported and rethrown.
        try {
            delegate.setChunkedStreamingMode(chunkLength);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        // The delegate's content handlers build the result, which is passed back as is rather than
        // through the tracer.
        startTracking();

        Object result = null;

        try {
            result = delegate.getContent();
        } catch (IOException ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return result;
    }


    @Override
    public Object getContent(final Class[] classes) throws IOException {
        // classes lists preferred result types in order; the delegate returns the first it can
        // build or null, and a null still ends with finishTracking.
        startTracking();

        Object result = null;
        try {
            result = delegate.getContent(classes);
        } catch (IOException ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return result;
    }

    @Override
    public int getContentLength() {
        // A delegate result of -1, meaning the length is unknown, is returned unchanged after a
        // normal finish.
        startTracking();

        int result = 0;
        try {
            result = delegate.getContentLength();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }
        finishTracking();
        return result;
    }

    @Override
    public String getContentType() {

        startTracking();
        String res = null;
        try {
            res = delegate.getContentType();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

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

    @Override
    public String getHeaderField(final int pos) {

        // On HttpURLConnection index 0 holds the status line, whose key from getHeaderFieldKey(0)
        // is null; an index past the end gives null, returned after a normal finish.
        startTracking();
        String res = null;
        try {
            res = delegate.getHeaderField(pos);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {

        // Returns the delegate's own map, unmodifiable on standard implementations, which may hold
        // a null key for the status line.
        startTracking();
        Map<String, List<String>> res = null;
        try {
            res = delegate.getHeaderFields();
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void addRequestProperty(final String field, final String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(final String key) {

        startTracking();
        String res = null;
        try {
            res = delegate.getHeaderField(key);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

    @Override
    public int getHeaderFieldInt(final String name, final int Default) {
        // The delegate returns Default when the header is absent or not a number, e.g. a value of
        // "abc" yields Default.
        startTracking();

        int res = 0;
        try {
            res = delegate.getHeaderFieldInt(name, Default);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

    @Override
    public String getHeaderFieldKey(final int posn) {
        startTracking();

        String res = null;
        try {
            res = delegate.getHeaderFieldKey(posn);
        } catch (Exception ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The caller receives whatever the tracer's getInputStream builds from the raw delegate;
        // finishTracking runs as soon as that stream is obtained, before any of it is read.
        startTracking();

        InputStream res = null;
        try {
            res = tracker.getInputStream(delegate);
        } catch (IOException ex) {
            reportError(ex);
            throw ex;
        }

        finishTracking();
        return res;
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // No onError or finish here, so a failure to open the stream leaves the tracker with only
        // a start; the body is written after this returns, and a later response read such as
        // getResponseCode finishes tracking.
        startTracking();
        return tracker.getOutputStream(delegate);
    }

    @Override
    public String getRequestProperty(final String field) {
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
    public void setAllowUserInteraction(final boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(final boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(final boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(final boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(final long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(final String field, final String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(final boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(final int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(final int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String toString() {
        // Describes the delegate, so printing this wrapper shows the real connection and its URL
        // rather than the null URL given to super.
        return delegate.toString();
    }
}
