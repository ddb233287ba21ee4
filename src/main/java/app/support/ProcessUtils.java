/*
 * Decides whether code runs in the app's main process by comparing the process name in the
 * package's ApplicationInfo with the running process whose pid matches this one. Any lookup
 * failure or missing name counts as the main process.
 */
package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.jalvibex.library.util.StringUtils;

public class ProcessUtils
{
    private static final String TAG = "m";

    public static boolean isMainProcess(Context context)
    {
        String mainProcessName;

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mainProcessName = packageInfo.applicationInfo.processName;
        }
        catch (Exception e)
        {
            return true;
        }

        final String currentProcessName = getCurrentProcessName(context);

        // Unknown names default to true as well; e.g. a process "pkg:remote" compared with main
        // "pkg" returns false.
        if (StringUtils.isNullOrEmpty(currentProcessName) || StringUtils.isNullOrEmpty(mainProcessName))
        {
            return true;
        }

        // if the main process name equals current process name we're in the main process
        return mainProcessName.equals(currentProcessName);
    }

    /**
     * Scans running app processes for this pid. Returns null if the ActivityManager is missing or
     * no entry matches, and logs any throwable before returning null.
     */
    public static String getCurrentProcessName(Context context)
    {
        try
        {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null)
            {
                return null;
            }

            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
            {
                if (processInfo.pid == pid)
                {
                    return processInfo.processName;
                }
            }

            return null;
        }
        catch (Throwable t)
        {
            AppLogger.logError(TAG, "", t);
            return null;
        }
    }
}
