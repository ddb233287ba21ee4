/*
 * Runs the deferred half of a secure view's layout handling, carrying the ten edge values from
 * onLayoutChange. It stamps lastLayoutTime again, records the view's current screen rect into its
 * WindowRecord, and then passes the old and new bounds to updateBounds. A view with no record is
 * still measured, where updateViewInfo only logs a warning, and updateBounds is skipped.
 */
package app.webview;

import android.view.View;

import app.support.AppLogger;

class LayoutChangeTask implements Runnable {

    final LayoutChangeListener listener;

    final View view;

    final int left;

    final int top;

    final int right;

    final int bottom;

    final int oldLeft;

    final int oldTop;

    final int oldRight;

    final int oldBottom;

    LayoutChangeTask(LayoutChangeListener listener, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        this.listener = listener;
        this.view = v;
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        this.oldLeft = ol;
        this.oldTop = ot;
        this.oldRight = or;
        this.oldBottom = ob;
    }

    @Override
    public void run() {
        try {
            // Stamped again so that the 200 ms window in refreshVisibleViews counts from this
            // later measurement.
            this.listener.manager.lastLayoutTime = System.currentTimeMillis();
            WindowRecord record = this.listener.manager.secureViews.get(this.view);
            this.listener.manager.updateViewInfo(this.view, record);
            if (record != null) {
                record.updateBounds(this.left, this.top, this.right, this.bottom, this.oldLeft, this.oldTop, this.oldRight, this.oldBottom);
            }

        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(SecureViewManager.TAG, "Failed to handle layout change event.", e);
        }
    }
}
