/*
 * Classifies an activity as normal, split screen or picture-in-picture.
 */
package com.jalvibex.library.data;

import android.app.Activity;
import android.os.Build;

/**
 * Multi-window state of an activity. The name is sent as the "multi_window_mode" trace value.
 */
public enum MultiWindowMode {
    No,
    SplitScreen,
    PictureInPicture;

    /**
     * Before API 24 there is no multi-window mode, so the result is always No.
     */
    public static MultiWindowMode get(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return No;
        }

        // Picture-in-picture is tested first because a picture-in-picture activity also reports
        // multi-window mode; the other order would label it SplitScreen.
        if (activity.isInPictureInPictureMode()) {
            return PictureInPicture;
        } else if (activity.isInMultiWindowMode()) {
            return SplitScreen;
        } else {
            return No;
        }
    }
}
