/*
 * Static checks of device state: whether the app's external files directory exists on mounted
 * storage, and whether notifications may be posted, the latter answered by ReportNotifier.
 */
package app.support;

import android.content.Context;
import android.os.Environment;

import com.jalvibex.library.ReportNotifier;

import java.io.File;

public final class DeviceEnvironment {
    private DeviceEnvironment() {
    }

    /**
     * True when the app's external storage (the SD card) is missing or not mounted.
     */
    public static boolean isSdCardUnavailable(Context context) {
        File dir = context.getExternalFilesDir(null);
        // A null directory counts as unavailable, and the mount state is read for that very
        // directory rather than for the primary storage.
        return dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    /**
     * True when the app may not post notifications (POST_NOTIFICATIONS not granted on API 33+).
     */
    public static boolean shouldSuppressNotifications(Context context) {
        return !ReportNotifier.canPostNotifications(context);
    }
}
