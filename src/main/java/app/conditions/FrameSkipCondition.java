/*
 * Contract for one rule that decides whether the next captured frame is dropped.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;

public interface FrameSkipCondition {

    boolean shouldSkip(
            SecureViewManager secureViewManager,
            ActivityTracker activityTracker,
            boolean isForceCreate,
            boolean isForceSend,
            long nextFrameTime);

    /**
     * Reports whether the rule is flagged mandatory; only the activity-count and special-activity
     * rules return true.
     */
    boolean isMandatory();
}
