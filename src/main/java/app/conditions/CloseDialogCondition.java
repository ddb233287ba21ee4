/*
 * Skips a frame for a short time after the app records a dialog close, but only if the view
 * manager reports a view whose state is true. The time window is normally 1000 ms. It widens to
 * 1500 ms when a keyboard was shown at the moment 2500 ms before now.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;

public class CloseDialogCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        boolean isSkip = false;

        long showViewTimeout;
        long now = System.currentTimeMillis();
        // Example: a close stamped 1200 ms ago leads to a skip only when this keyboard check
        // widened the window to 1500 ms.
        if (manager.isKeyboardShownAt(now - 2500)) {
            showViewTimeout = 1500;
        } else {
            showViewTimeout = 1000;
        }
        final long diff = now - JalvibexCore.getInstance().appState.getLastCloseDialogTimestamp();
        final boolean withinTimeout = diff < showViewTimeout;
        if (withinTimeout) {
            isSkip = manager.hasViewWithState(true);
        }

        return isSkip;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
