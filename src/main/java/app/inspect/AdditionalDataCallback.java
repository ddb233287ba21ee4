/*
 * Receives the JSON from an additional data capture, parses it into a managed view tree, and
 * attaches that tree to the pending event. It then stores the event and schedules the caller's
 * callback on the background executor. Empty data and parse failures are only logged, so the event
 * is still stored with its native tree alone.
 */
package app.inspect;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.AdditionalDataCaptureCallback;
import com.jalvibex.library.util.StringUtils;

import app.support.AppLogger;
import app.support.BackgroundExecutor;

class AdditionalDataCallback implements AdditionalDataCaptureCallback {
    /**
     * The task supplies both the event to complete and the callback to run once it is stored.
     */
    final CaptureTask captureTask;

    AdditionalDataCallback(CaptureTask task) {
        captureTask = task;
    }

    @Override
    public void onAdditionalDataCaptured(@Nullable String data) {
        if (!StringUtils.isNullOrEmpty(data)) {
            try {
                ViewNode managedTree = ViewNode.fromJsonString(data);
                // fromJsonString can return null without throwing; that case is logged, and the
                // event keeps no managed tree.
                if (managedTree != null) {
                    captureTask.event.managedViewTree = managedTree;
                }
                else {
                    AppLogger.logInternal(ViewTreeCapturer.logTag, "Invalid JSON data received from additional data capture", true);
                }
            }
            catch (Exception ex)
            {
                AppLogger.logInternal(ViewTreeCapturer.logTag, "Failed to create managed hierarchy view. Error:\n" + ex.getMessage(), true);
            }
        }
        else {
            AppLogger.logInternal(ViewTreeCapturer.logTag, "Empty data returned from additional data capture", true);
        }

        // The event is stored on every path, including empty or unparsable data, so it is never
        // dropped here.
        JalvibexCore.getInstance().getEventStorage().addViewTreeEvent(captureTask.event);
        if (captureTask.callback != null) {
            BackgroundExecutor.execute(captureTask.callback);
        }
    }
}
