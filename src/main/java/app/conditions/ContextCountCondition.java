/*
 * Mandatory rule that skips a frame when at least two activities are tracked and the top activity
 * holds a view known to the secure view manager.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;

public class ContextCountCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        // The count check runs first, so the manager is never queried when fewer than two
        // activities are tracked.
        return tracker.getActivityCount() >= 2 && manager.hasViewInContext(tracker.getTopActivity());
    }

    @Override
    public boolean isMandatory() {
        return true;
    }
}
