/*
 * Skips a frame when a fragment view shows recent activity in either of two look-back windows.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;

public class RecentGestureCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        long now = System.currentTimeMillis();
        // The 150 ms offset feeds the "recent" check and the 500 ms offset feeds the "displayed"
        // check. Both checks always run, and either one being true is enough to skip.
        long timeToShowView = now - 150;
        boolean isTouchBusy = manager.hasFragmentViewRecent(timeToShowView);

        timeToShowView = now - 500;
        boolean isTouchRecent = manager.hasFragmentViewDisplayed(timeToShowView);

        return isTouchBusy || isTouchRecent;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
