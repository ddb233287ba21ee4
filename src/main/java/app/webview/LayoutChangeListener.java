/*
 * Handles layout passes of registered secure views. When the new right and bottom edges are both
 * non-zero, it first refreshes the keyboard area for the view. It then stamps the manager's
 * lastLayoutTime and records the view's current screen rect. It queues LayoutChangeTask to record
 * the rect again along with the layout bounds, and re-measures the record's secondary view. A
 * failure in either step is logged rather than thrown.
 */
package app.webview;

import android.view.View;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

import app.support.AppLogger;
import app.support.BackgroundExecutor;

class LayoutChangeListener implements View.OnLayoutChangeListener {

    final SecureViewManager manager;

    LayoutChangeListener(SecureViewManager m) {
        this.manager = m;
    }

    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A zero right or bottom edge skips only the keyboard step. The view is still measured
        // below.
        if (right != 0 && bottom != 0) {
            try {
                DeviceInfoProvider.Resolution res = JalvibexCore.getInstance().getDeviceInfoProvider().getResolution(view.getContext());
                this.manager.updateKeyboardRect(view, res);
            } catch (Exception | OutOfMemoryError e) {
                AppLogger.logError(SecureViewManager.TAG, "Failed to register touch event.", e);
                return;
            }
        }

        try {
            // Opens the 200 ms window used by refreshVisibleViews. The view is measured now and
            // measured again in a task posted to the main looper.
            this.manager.lastLayoutTime = System.currentTimeMillis();
            RectHistory info = this.manager.secureViews.get(view);
            this.manager.updateViewInfo(view, info);
            BackgroundExecutor.execute(new LayoutChangeTask(this, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            this.manager.refreshViewInfo(view);
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(SecureViewManager.TAG, "Failed to register touch event.", e);
        }

    }
}
