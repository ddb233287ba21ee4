/*
 * Mandatory frame-skip rule that also receives activity lifecycle callbacks. It counts how many
 * activities from a fixed set of library classes have started but not yet stopped: permission
 * request, bundle sending, screenshot editing and feedback. While that count is non-zero, every
 * frame is skipped and each skip is logged. The counter is the only state linking the callbacks to
 * shouldSkip, so the count only changes if this object is registered for lifecycle callbacks.
 */
package app.conditions;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.lifecycle.ActivityCallbacks;
import app.support.AppLogger;
import app.webview.SecureViewManager;
import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.send.SendBundleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecialActivityCondition extends ActivityCallbacks implements FrameSkipCondition {

    private static final String TAG = SpecialActivityCondition.class.getSimpleName();

    /**
     * Matching uses the exact runtime class name, so a subclass of one of these activities is not
     * counted.
     */
    private static final List<String> SPECIAL_ACTIVITY_NAMES = new ArrayList<>(Arrays.asList(
            RequestPermissionsActivity.class.getName(),
            SendBundleActivity.class.getName(),
            EditScreenshotActivity.class.getName(),
            FeedbackActivity.class.getName()
    ));

    /**
     * Each start adds one and each stop subtracts one. Two overlapping special activities keep the
     * count at 2 until both have stopped.
     */
    private int activeSpecialCount = 0;

    private boolean isSpecialActivity(Activity activity) {
        // A null activity is never special, so it leaves the counter unchanged.
        if (activity == null) {
            return false;
        }

        String className = activity.getClass().getName();
        return SPECIAL_ACTIVITY_NAMES.contains(className);
    }

    @Override
    public boolean shouldSkip(SecureViewManager manager, ActivityTracker tracker, boolean forceCreate, boolean forceSend, long currentTime) {
        boolean result = false;

        // Any non-zero count skips, including a negative one.
        if (activeSpecialCount != 0) {
            result = true;
        }

        if (result) {
            AppLogger.logInfo(TAG, "skip frame");
        }

        return result;
    }

    @Override
    public boolean isMandatory() {
        return true;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (isSpecialActivity(activity)) {
            ++activeSpecialCount;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (isSpecialActivity(activity)) {
            --activeSpecialCount;
        }
    }
}
