/*
 * Skips frames while the device is in split mode if the app window lacks focus or gained it less
 * than 150 ms ago. A true forceCreate waives the 150 ms wait. The rule applies only in video mode
 * V2. Before reading the last-focused timestamp, it writes the current focus flag into the shared
 * app state.
 */
package app.conditions;

import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.gui.ViewUtils;

public class WindowFocusCondition implements FrameSkipCondition {

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        boolean isSkip = false;
        final JalvibexCore core = JalvibexCore.getInstance();

        // Returning here means the focus flag in app state is not updated in other video modes.
        if (core.getOptions().getVideoMode() != InternalVideoMode.V2) {
            return false;
        }

        final int split = core.getDeviceInfoProvider().getSplitMode(core.getContext());
        final boolean hasAppWindowFocus = ViewUtils.hasAppWindowFocus(core.getContext());
        JalvibexCore.getInstance().appState.setAppWindowHasFocus(hasAppWindowFocus);
        // Example: split 1, focus held, forceCreate false and diff 100 gives a skip; diff 200 does
        // not.
        final long diff = System.currentTimeMillis() - JalvibexCore.getInstance().appState.getLastAppWindowFocusedTimestamp();

        // In split mode skip when the window has no focus, or got it less than 150 ms ago and capture isn't forced
        if (split == 1 && (!hasAppWindowFocus || !forceCreate && diff < 150)) {
            isSkip = true;
        }

        return isSkip;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
