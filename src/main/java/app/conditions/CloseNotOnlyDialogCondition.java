/*
 * Skips a frame when a close-not-only-dialog event was stamped less than 1000 ms ago and the view
 * manager reports an unlocked view. Outside that window it returns false and never asks the
 * manager.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;

public class CloseNotOnlyDialogCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        boolean isSkip = false;

        final long now = System.currentTimeMillis();
        final long diff = now - JalvibexCore.getInstance().appState.getCloseNotOnlyDialogTimestamp();
        // A timestamp later than now gives a negative diff, which also counts as inside the
        // window.
        final boolean hasCondition = diff < 1000;
        if (hasCondition) {
            isSkip = manager.hasUnlockedView();
        }

        return isSkip;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
