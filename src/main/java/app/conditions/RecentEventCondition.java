/*
 * Skips a frame when the view manager reports a view displayed as of 500 ms before now.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;

public class RecentEventCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {

        // Same 500 ms offset as the recent-action rule, but it asks hasViewDisplayed instead of
        // hasViewActiveAt.
        long timeToShowView = System.currentTimeMillis() - 500;
        return manager.hasViewDisplayed(timeToShowView);
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
