/*
 * Runs on the background executor and asks an AdditionalDataCapture for its data under the key
 * "vh". It hands over an AdditionalDataCallback bound to this task, which later reads the event
 * and callback kept in these fields.
 */
package app.inspect;

import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import app.support.AppLogger;

class CaptureTask implements Runnable {
    final AdditionalDataCapture capture;
    final ViewTreeEvent event;
    final Runnable callback;
    final ViewTreeCapturer capturer;

    CaptureTask(ViewTreeCapturer ownerCapturer, AdditionalDataCapture dataHandler, ViewTreeEvent event, Runnable callback) {
        this.capturer = ownerCapturer;
        this.capture = dataHandler;
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            capture.captureAdditionalData("vh", new AdditionalDataCallback(this));
        }
        catch (Exception ex) {
            // Only exceptions thrown synchronously by the request reach this handler.
            AppLogger.logInternal(ViewTreeCapturer.logTag, "Failed to request managed hierarchy view. Error:\n" + ex.getMessage(), true);
            // No data came, so the callback still writes the event with its native tree.
            new AdditionalDataCallback(this).onAdditionalDataCaptured(null);
        }
    }
}
