/*
 * Static logging facade that writes to Android logcat only when loggingEnabled is set. For
 * warnings, errors and opted-in internal messages it also builds an InternalLogEvent and hands it
 * to the core's event storage. Stored events carry the current video's bundle id (or "unknown"
 * when no video info exists), a JalvibexLogLevel value and a "tag: text" message. Info and debug
 * never store anything, warnings always do, and errors do unless the throwable is an
 * UnknownHostException.
 */
package app.support;

import android.util.Log;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.StringUtils;

import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class AppLogger
{
    /**
     * Gates only logcat output; storing events in the event storage does not depend on this flag.
     */
    public static boolean loggingEnabled = false;

    private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    public static void logInfo(String tag, String text)
    {
        if (loggingEnabled)
        {
            Log.i(tag, text);
        }
    }

    /**
     * Prints like logInfo and, only when persist is true, also stores an Info-level event; e.g.
     * tag "Net" and text "retry" store the message "Net: retry".
     */
    public static void logInternal(String tag, String text, boolean persist)
    {
        logInfo(tag, text);

        if (persist)
        {
            CompositeVideoInfo video = JalvibexCore.getInstance().getVideoInfo();
            InternalLogEvent logEvent = new InternalLogEvent();
            // The builder chain's result is cast back to InternalLogEvent because addInternalLog
            // takes that type.
            logEvent = (InternalLogEvent) logEvent.withBundleId(video == null ? "unknown" : video.getBundleId())
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(JalvibexLogLevel.Info.getIntValue())
                    .withMessage(StringUtils.formatWithDefaultLocale("{0}: {1}", tag, text));

            JalvibexCore.getInstance().getEventStorage().addInternalLog(logEvent);
        }
    }

    public static void logDebug(String tag, String text)
    {
        if (loggingEnabled)
        {
            Log.d(tag, text);
        }
    }

    /**
     * Unlike info and debug, the Warning-level event is stored even when loggingEnabled is false.
     */
    public static void logWarning(String tag, String text)
    {
        if (loggingEnabled)
        {
            Log.w(tag, text);
        }

        CompositeVideoInfo video = JalvibexCore.getInstance().getVideoInfo();
        InternalLogEvent logEvent = new InternalLogEvent();
        logEvent = (InternalLogEvent) logEvent.withBundleId(video == null ? "unknown" : video.getBundleId())
                .withSource(LogEvent.LogSource.Internal)
                .withLevel(JalvibexLogLevel.Warning.getIntValue())
                .withMessage(StringUtils.formatWithDefaultLocale("{0}: {1}", tag, text));

        JalvibexCore.getInstance().getEventStorage().addInternalLog(logEvent);
    }

    public static InternalLogEvent logError(String tag, String text, Throwable throwable)
    {
        return logError(tag, text, throwable, null);
    }

    /**
     * Returns the stored event, or null when the throwable is an UnknownHostException or when
     * building or storing the event fails.
     */
    public static InternalLogEvent logError(String tag, String text, Throwable throwable, @Nullable String cacheKey)
    {
        try
        {
            if (loggingEnabled)
            {
                if (throwable != null)
                {
                    Log.e(tag, text, throwable);
                }
                else
                {
                    Log.e(tag, text);
                }
            }

            if (throwable instanceof UnknownHostException)
            {
                // unknown host errors are not reported
                return null;
            }

            String message;
            if (throwable == null)
            {
                message = StringUtils.formatWithDefaultLocale("{0}: {1}", tag, text);
            }
            else
            {
                // With a throwable, a CrashInfo built from it and the optional cacheKey is
                // appended to the message after "Throwable:".
                CrashInfo crashInfo = CrashInfo.getForInternalLog(throwable, cacheKey);
                message = StringUtils.formatWithDefaultLocale("{0}: {1}. Throwable: {2}", tag, text, crashInfo);
            }

            CompositeVideoInfo video = JalvibexCore.getInstance().getVideoInfo();
            LogEvent logEvent = new InternalLogEvent().withBundleId(video == null ? "unknown" : video.getBundleId())
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(JalvibexLogLevel.Error.getIntValue())
                    .withMessage(message);

            JalvibexCore.getInstance().getEventStorage().addInternalLog((InternalLogEvent) logEvent);
            return (InternalLogEvent) logEvent;
        }
        catch (Exception ex)
        {
            // Exceptions and OutOfMemoryError are both turned into a null return so a logging call
            // never throws; callers must accept null.
            return null;
        }
        catch (OutOfMemoryError ex)
        {
            return null;
        }
    }
}
