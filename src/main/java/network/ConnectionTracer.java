/*
 * Traces the lifecycle and streams of one HttpURLConnection. start(), finish() and onError() may
 * be called many times; a flag set under the object lock makes each kind of report happen once.
 * getOutputStream and getInputStream lazily wrap the real streams in capturing streams capped at
 * the core's maximum body size, which copy the bytes into in-memory buffers. The request buffer is
 * read when the exchange completes, and the response buffer is read when the input stream is
 * closed.
 */
package network;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.data.BufferInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import app.support.AppLogger;

/**
 * Reports one HttpURLConnection to NetworkTracker. The first start posts the Before event, while
 * the request properties can still be read. The first finish or error posts the Complete or
 * Errors event, with the request body captured from the output stream. Closing the input stream
 * posts the response body as a supplement. All three events share one id.
 */
class ConnectionTracer {
    private final HttpURLConnection delegate;
    /**
     * When set, every reported stage is also written to the debug log under tag.
     */
    private final boolean logStages;
    private final String tag;
    /**
     * A random UUID made once per tracer and passed with every post and log line.
     */
    private final String eventId = UUID.randomUUID().toString();

    private boolean started;
    private boolean finished;

    private CaptureOutputStream requestStream;
    private ByteArrayOutputStream requestBody;
    private CaptureInputStream responseStream;

    ConnectionTracer(HttpURLConnection delegate, boolean logStages, String tag) {
        this.delegate = delegate;
        this.logStages = logStages;
        this.tag = tag;
    }

    private void logStage(String stage) {
        if (logStages) {
            AppLogger.logDebug(tag, stage + " " + eventId);
        }
    }

    void start() {
        // Only the check-and-set of the flag is locked; the post runs outside the lock, so the
        // lock is not held while NetworkTracker is called.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }

        logStage("start");
        NetworkTracker.getInstance().postBeforeEvent(delegate, eventId);
    }

    void finish() {
        complete(null);
    }

    void onError(Exception e) {
        complete(e);
    }

    /**
     * Only the first finish or error is reported; the connection's later accessors call it again.
     */
    private void complete(Exception error) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }

        logStage(error == null ? "finish" : "error");
        // The request body is a snapshot of what was written up to this point; bytes written after
        // completion are not in this event.
        NetworkTracker.getInstance().postCompleteEvent(delegate, getRequestBuffer(), error, eventId);
    }

    /**
     * Null when the app never asked for the output stream, which means no request body.
     */
    private synchronized BufferInfo getRequestBuffer() {
        if (requestStream == null) {
            return null;
        }

        // requestBody is assigned before requestStream in getOutputStream, so it is non-null
        // whenever requestStream is.
        byte[] bytes = requestBody.toByteArray();
        // The third argument passes on whether the capturing stream reported reaching its size
        // limit.
        return new BufferInfo(bytes, bytes.length, requestStream.isLimitReached());
    }

    /**
     * The same capturing stream is handed out on every call, as the connection itself returns one
     * stream, so the body is reported once when it is closed.
     */
    synchronized InputStream getInputStream(HttpURLConnection connection) throws IOException {
        if (responseStream == null) {
            final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            // If connection.getInputStream throws, responseStream stays null and the next call
            // tries again.
            final CaptureInputStream stream = new CaptureInputStream(connection.getInputStream())
                    .setLimit(JalvibexCore.getInstance().getMaxNetworkBodySize());
            stream.addOutput(responseBody);
            // The listener holds this stream and its buffer, so it reports the bytes read up to
            // the close along with the limit flag.
            stream.setCloseListener(new CaptureInputStream.CloseListener() {
                @Override
                public void onClose() {
                    logStage("close");
                    byte[] bytes = responseBody.toByteArray();
                    NetworkTracker.getInstance().postInputStreamClosedEvent(delegate,
                            new BufferInfo(bytes, bytes.length, stream.isLimitReached()), eventId);
                }
            });
            responseStream = stream;
        }

        return responseStream;
    }

    synchronized OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        if (requestStream == null) {
            requestBody = new ByteArrayOutputStream();
            // If connection.getOutputStream throws, requestBody is already set but requestStream
            // stays null, so getRequestBuffer still returns null and the next call retries.
            requestStream = new CaptureOutputStream(connection.getOutputStream())
                    .setLimit(JalvibexCore.getInstance().getMaxNetworkBodySize());
            requestStream.addTap(requestBody);
        }

        return requestStream;
    }
}
