/*
 * Declares the queries a tracker of the app's activities answers: screen and multi-window state,
 * an activity count, the top activity and a class check, plus a method that takes a list of
 * string-to-long timing entries.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.MultiWindowMode;

import java.util.List;
import java.util.Map;

public interface ActivityTracker {
    boolean isOwnScreenStarted();
    boolean hasSendBundleActivity();
    boolean isInMultiWindow();
    boolean isSensitiveScreenShown();
    MultiWindowMode getMultiWindowMode();
    int getActivityCount();

    void addStartTimestamps(List<Map.Entry<String, Long>> timings);

    <T extends Activity> boolean isActivityOf(Class<T> activityClass);
    Activity getTopActivity();
}
