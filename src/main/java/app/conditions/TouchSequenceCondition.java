/*
 * Skips frames around a forced send. When forceSend is true it takes a snapshot of three things:
 * the frame time, whether the input state was active, and whether a fragment view appeared in the
 * preceding second. Every call then compares its frame time with that snapshot. Until the first
 * forced send the fields stay at zero and false, so only a very small frame time could fall inside
 * the windows.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;

public class TouchSequenceCondition implements FrameSkipCondition {

    private long eventTime;
    private boolean wasActive;
    private boolean wasClosed;

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (forceSend) {
            eventTime = currentTime;
            wasActive = core.getInputState().isActive();
            wasClosed = manager.hasRecentFragmentView(currentTime - 1000);
        }

        boolean isSkip = false;
        final boolean isActive = manager.hasActiveSecureView(currentTime - 300);

        // Example: with a snapshot at 10,000, a frame at 10,600 is inside 700 ms, so an active
        // secure view causes a skip. A frame at 11,200 is still inside 1500 ms. It skips if a
        // recent fragment view was seen at the snapshot, or if a secure view is active and input
        // was active at the snapshot.
        final boolean isActiveSoon = currentTime - eventTime < 700;
        final boolean isActiveRecent = currentTime - eventTime < 1500;
        if (wasClosed && isActiveRecent) {
            isSkip = true;

        } else if (isActive) {
            if (isActiveSoon) {
                isSkip = true;

            } else if (wasActive && isActiveRecent) {
                isSkip = true;
            }
        }

        return isSkip;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
