package app.inspect;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import app.support.AppLogger;
import app.support.BackgroundExecutor;

/**
 * Asks the handler for "vh" data. Writing the event is left to AdditionalDataCallback, unless the
 * request itself throws.
 */
class CaptureTask implements Runnable {
    final AdditionalDataCapture capture;
    final ViewTreeEvent event;
    final Runnable runnable;
    final ViewTreeCapturer capturer;

    CaptureTask(ViewTreeCapturer ownerCapturer, AdditionalDataCapture dataHandler, ViewTreeEvent event, Runnable callback) {
        this.capturer = ownerCapturer;
        this.capture = dataHandler;
        this.event = event;
        this.runnable = callback;
    }

    @Override
    public void run() {
        try {
            capture.captureAdditionalData("vh", new AdditionalDataCallback(this));
        }
        catch (Exception ex) {
            AppLogger.logInternal(ViewTreeCapturer.logTag, "Failed to request managed hierarchy view. Error:\n" + ex.getMessage(), true);
            // As for data that does not parse, the event is still written with its native tree.
            JalvibexCore.getInstance().getEventStorage().addViewTreeEvent(event);
            if (runnable != null) {
                BackgroundExecutor.execute(runnable);
            }
        }
    }
}
