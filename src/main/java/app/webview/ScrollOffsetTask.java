/*
 * Applies an app bar offset change to the scroll view that owns that app bar and to the secure
 * views inside it. Under the manager's lock it maps the app bar back to its scroll view and
 * ignores offsets that moved less than getScrollThreshold() from the stored one. Otherwise it
 * stores the new offset, re-measures the scroll view, and then re-measures every secure record
 * whose getView() is that scroll view.
 */
package app.webview;

import android.view.View;

import java.util.Map;

import app.support.AppLogger;

class ScrollOffsetTask implements Runnable {

    final OffsetDispatcher dispatcher;

    final View view;

    final int offset;

    ScrollOffsetTask(OffsetDispatcher dispatcher, View view, int offset) {
        this.dispatcher = dispatcher;
        this.view = view;
        this.offset = offset;
    }

    @Override
    public void run() {
        try {
            synchronized (this.dispatcher.manager.lock) {
                View scrollView = this.dispatcher.manager.findViewByInfo(this.view);
                if (scrollView == null) {
                    return;
                }

                ViewRecord info = this.dispatcher.manager.scrollViewInfos.get(scrollView);
                Integer lastIndex = info.index;
                if (lastIndex != null) {
                    // Example: stored 40, new 44 and threshold 6 give delta 4, so the change is
                    // dropped and index stays 40. A null index always lets the first offset
                    // through.
                    int delta = Math.abs(lastIndex - this.offset);
                    if (delta < this.dispatcher.manager.getScrollThreshold()) {
                        return;
                    }
                }

                info.index = this.offset;
                this.dispatcher.manager.updateViewInfo(scrollView, info);

                for (Map.Entry<View, WindowRecord> entry : this.dispatcher.manager.secureViews.entrySet()) {
                    if (entry.getValue().getView() == scrollView) {
                        this.dispatcher.manager.updateViewInfo(entry.getKey(), entry.getValue());
                    }
                }

            }
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.logError(SecureViewManager.TAG, "Failed to handle offset changed event.", e);
        }
    }
}
