/*
 * Skips a frame during the first second after the app comes to the foreground, if the view manager
 * reports a visible view at that moment.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;

public class ForegroundRecentCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        boolean isSkip = false;

        final long diff = System.currentTimeMillis() - JalvibexCore.getInstance().appState.getLastAppGoToForegroundTimestamp();
        // Outside this window the result is false no matter what the manager would report.
        final boolean hasCondition = diff < 1000;
        if (hasCondition) {
            isSkip = manager.hasVisibleView();
        }

        return isSkip;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
