/*
 * Re-measures a tracked scroll view after its layout changes, on the task queued by
 * ScrollLayoutListener. Under the manager's lock it looks up the view's scroll record and appends
 * its current screen rect. A view missing from scrollViewInfos only logs a warning.
 */
package app.webview;

import android.view.View;

import app.support.AppLogger;

class ScrollLayoutTask implements Runnable  {

    final ScrollLayoutListener listener;

    final View view;

    ScrollLayoutTask(ScrollLayoutListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            synchronized (this.listener.manager.lock) {
                if (this.listener.manager.scrollViewInfos.get(this.view) == null) {
                    AppLogger.logWarning(SecureViewManager.TAG, "Didn't find scroll view in mScrollViewToInfoMap map in mScrollViewLayoutChangeListener.");
                } else {
                    this.listener.manager.updateViewInfo(this.view, this.listener.manager.scrollViewInfos.get(this.view));
                }

            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(SecureViewManager.TAG, "Failed to handle ScrollView layout change event.", e);
        }
    }
}
