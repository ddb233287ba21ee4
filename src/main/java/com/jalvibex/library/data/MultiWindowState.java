/*
 * Locates a rect in one half of a split screen by comparing its edges with the middle of the
 * display. The one-argument get gathers display values from JalvibexCore and hands them to the
 * three-argument get, which does the arithmetic.
 */
package com.jalvibex.library.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

/**
 * Which half of a split screen a rect lies in. A landscape display splits into Left and Right, a
 * portrait one into Top and Bottom. None means the rect is not within one half.
 */
public enum MultiWindowState {
    None,
    Left,
    Top,
    Right,
    Bottom;

    /**
     * Uses the display mode and resolution the core reports now.
     */
    public static MultiWindowState get(Rect rect) {
        // The core is looked up on every call, so the values reflect the display at that moment.
        JalvibexCore core = JalvibexCore.getInstance();
        DeviceInfoProvider infoProvider = core.getDeviceInfoProvider();
        Context context = core.getContext();
        return get(rect, infoProvider.getDisplayId(context), infoProvider.getResolution(context));
    }

    /**
     * @param rect        Rect in screen coordinates.
     * @param orientation The display's {@code Configuration.ORIENTATION_*} value.
     * @param resolution  Full display size in the current orientation.
     * @return The half that holds the whole rect; None when it crosses the middle of the screen.
     */
    public static MultiWindowState get(Rect rect, int orientation, DeviceInfoProvider.Resolution resolution) {
        if (rect == null || resolution == null) {
            return None;
        }

        // For example, with a landscape width of 2400 the middle is 1200: a rect spanning 0 to
        // 1200 is Left because touching the middle still counts, 1200 to 2400 is Right, and 1000
        // to 1400 is None.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int middle = resolution.width / 2;
            if (rect.right <= middle) {
                return Left;
            } else if (rect.left >= middle) {
                return Right;
            }
        } else {
            // Integer division rounds down, so an odd height of 2401 also gives a middle of 1200.
            int middle = resolution.height / 2;
            if (rect.bottom <= middle) {
                return Top;
            } else if (rect.top >= middle) {
                return Bottom;
            }
        }

        return None;
    }
}
