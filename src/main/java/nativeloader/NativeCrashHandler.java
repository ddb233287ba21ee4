/*
 * Uploads native crash records left in the NDK crash directory, then arms a native crash
 * interceptor for the current run. setupNativeCrashHandler sends every non-empty file there as a
 * crash report, deleting each one it sends, and then reuses or creates an empty file to be the
 * interceptor's output path. When asked to, it builds the interceptor by reflection and caches it
 * and two of its methods in static fields. hasNativeCrashed and notifyJavaCodeFinished call
 * through those fields under the shared lock and do nothing useful until setup has succeeded.
 */
package nativeloader;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import app.support.AppLogger;
import app.support.CollectionUtils;
import app.support.FileSystemUtils;
import app.support.RangeUtils;

public class NativeCrashHandler {

    private static final String TAG = "b";

    // Interceptor state, guarded by lock
    private static final Object lock = new Object();
    /**
     * Created reflectively in initNativeInterceptor; while it is null, both public query methods
     * return without calling anything.
     */
    private static Object interceptor;
    private static Method hasNativeCrashMethod;
    private static Method notifyRecordingFinishedMethod;
    /**
     * Latched to true the first time the ndkCrashed call throws; nothing clears it, so later
     * checks return false without calling again.
     */
    private static boolean signalFailed;

    /**
     * (NDK) Initialize crash interceptor.
     *
     * @return true if there was native crash that was sent to server.
     */
    public static boolean setupNativeCrashHandler(boolean setupInterceptor, String applicationName) {
        try {
            String path = JalvibexCore.getInstance().getResourceStore().getNdkPath();

            File dir = new File(path);
            // A file with content holds a recorded crash; a zero-length file is an unused
            // placeholder for the next record.
            File[] crashFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return (pathname.length() > 0);
                }
            });

            boolean hadNativeCrash = uploadNativeCrashFiles(crashFiles);

            File[] emptyFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return (pathname.length() == 0);
                }
            });

            // When no placeholder exists, one is created and named with the current millisecond
            // time, e.g. crashInfo_<millis>; otherwise an existing empty file is reused.
            if (CollectionUtils.isEmptyArray(emptyFiles)) {
                path = FilenameUtils.concat(path, "crashInfo_" + System.currentTimeMillis());
                FileSystemUtils.createNewFile(new File(path), true);
            }
            else {
                path = emptyFiles[0].getPath();
            }

            // The placeholder file is prepared even when no interceptor is set up.
            if (setupInterceptor) {
                initNativeInterceptor(path, applicationName);
            }

            return hadNativeCrash;
        }
        catch (Exception e) {
            AppLogger.logError(TAG, "NativeCrashHandler failed", e);
            return false;
        }
    }

    /**
     * The lock keeps this call from running while initNativeInterceptor is replacing the cached
     * fields.
     */
    public static void notifyJavaCodeFinished() {
        synchronized (lock) {
            if (interceptor == null || notifyRecordingFinishedMethod == null) {
                return;
            }

            try {
                notifyRecordingFinishedMethod.invoke(interceptor);
            }
            catch (Exception | UnsatisfiedLinkError e) {
                AppLogger.logError(TAG, "Failed to call setJavaCodeFinishedRecording() method", e);
            }
        }
    }

    public static boolean hasNativeCrashed() {
        synchronized (lock) {
            if (interceptor == null || hasNativeCrashMethod == null || signalFailed) {
                return false;
            }

            try {
                // The reflective call returns a boxed Boolean, which the cast unboxes.
                return (boolean) hasNativeCrashMethod.invoke(interceptor);
            }
            catch (Exception | UnsatisfiedLinkError e) {
                AppLogger.logError(TAG, "Failed to call gotSignal() method", e);
                signalFailed = true;
                return false;
            }
        }
    }

    private static boolean uploadNativeCrashFiles(File[] crashFiles) {
        // A null listing, e.g. when the directory cannot be read, counts as no crash.
        if (crashFiles == null) {
            return false;
        }

        // Sorts oldest first by modification time, so the newest file is uploaded last in the
        // loop.
        Arrays.sort(crashFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return RangeUtils.compare(lhs.lastModified(), rhs.lastModified());
            }
        });

        boolean result = false;

        for (int i = 0; i < crashFiles.length; i++) {
            File crashFile = crashFiles[i];

            List<String> crashInfos;

            try {
                crashInfos = FileUtils.readLines(crashFile, Charset.defaultCharset());
            }
            catch (IOException e) {
                AppLogger.logError(TAG, "Failed to read crash file with path: " + crashFile.getPath(), e);
                // A file that cannot be read is left in place and is tried again on the next
                // setup.
                continue;
            }

            // An empty line list skips the file without deleting it.
            if (CollectionUtils.isEmptyList(crashInfos)) {
                AppLogger.logWarning(TAG, "Got empty crash info from crash file with path: " + crashFile.getPath());
                continue;
            }

            final CrashInfo crashInfo = new CrashInfo();
            crashInfo.isNdkCrash = true;
            crashInfo.uuid = JalvibexCore.getInstance().getUuid();
            crashInfo.timestamp = System.currentTimeMillis();

            // The first line becomes the title and all lines joined by newlines the body, e.g.
            // lines "SIGSEGV" and "frame 0" give the title "Native crash: SIGSEGV".
            final SendBundleInfo sendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason(), "Native crash: " + crashInfos.get(0), TextUtils.join("\n", crashInfos), JalvibexCore.getInstance().getConfig().getDefaultCrashPriority());
            sendBundleInfo.Type = IssueType.Error;
            sendBundleInfo.crashInfo = crashInfo;
            sendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();

            // The second argument is true only for the final file: with three files, only index 2
            // passes true.
            JalvibexInternalAdapter.uploadNativeCrash(sendBundleInfo, i == (crashFiles.length - 1));

            if (!FileSystemUtils.deleteFile(crashFile)) {
                AppLogger.logWarning(TAG, "Failed to remove native crash file with path: " + crashFile.getPath());
            }

            // Set even when deletion failed, since the upload was already handed off.
            result = true;
        }

        return result;
    }

    /**
     * The class is looked up by name, so its absence ends in the warning below rather than a
     * failure elsewhere; a failure after newInstance can leave interceptor set while the method
     * fields keep their previous values, and the public methods treat null fields as not
     * initialized.
     */
    private static void initNativeInterceptor(String temporaryCrashFilePath, final String jalvibexAppName) {
        try {
            Class<?> ndkCrashInterceptClass = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");

            synchronized (lock) {
                interceptor = ndkCrashInterceptClass.newInstance();

                Method initializeInterceptorMethod = ndkCrashInterceptClass.getMethod("initialize", new Class[]{String.class, boolean.class});
                // initialize receives the placeholder file path and whether logging is on.
                initializeInterceptorMethod.invoke(interceptor, temporaryCrashFilePath, AppLogger.loggingEnabled);

                hasNativeCrashMethod = ndkCrashInterceptClass.getMethod("ndkCrashed");

                notifyRecordingFinishedMethod = ndkCrashInterceptClass.getMethod("setJavaCodeFinishedRecording");
            }
        }
        catch (Exception | UnsatisfiedLinkError ignored) {
            String warning = "Can't start NDK crashes interception. Is \"jalvibex-ndk-intercept\" library added to the app's dependency list?";
            // The application name is used as the log tag so the warning appears under the app's
            // own name.
            Log.w(jalvibexAppName, warning);
            AppLogger.logWarning(TAG, warning);
        }
    }
}
