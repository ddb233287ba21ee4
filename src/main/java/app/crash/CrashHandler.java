/*
 * Installs a default uncaught exception handler that turns each crash into a CrashInfo. It drops
 * crashes whose exception name contains JavaProxyThrowable or react.common.JavascriptException,
 * and crashes whose signatures are all in the blacklist; the rest are timestamped and handed to
 * the registered listener. The blacklist is loaded lazily from preferences under a lock, and
 * addSignatures extends it and saves it back. handleCrash sends manually reported throwables
 * through the same path and can skip the previously installed handler.
 */
package app.crash;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;

import app.support.AppLogger;
import app.support.CollectionUtils;

public class CrashHandler {
    private static final String TAG = "c";
    private SignatureBlacklist blacklist;
    private final Object lock = new Object();

    private volatile boolean handlingCrash = false;
    private volatile UncaughtHandler handler;
    private volatile CrashListener listener;

    public interface CrashListener {
        void onCrash(CrashInfo crashInfo);
    }

    public CrashHandler() {
        // Replace default application uncaught exception handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtHandler)) {
            handler = new UncaughtHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private SignatureBlacklist getBlacklist() {
        synchronized (lock) {
            ensureBlacklist();
        }

        // Once assigned, blacklist is never reassigned, so reading it after the lock is released
        // returns that same object.
        return blacklist;
    }

    private void ensureBlacklist() {
        if (blacklist == null) {
            blacklist = JalvibexCore.getInstance().getPreferences().getCrashSignatureBlackList();

            // A null from preferences falls back to a fresh empty blacklist.
            if (blacklist == null) {
                blacklist = new SignatureBlacklist();
            }
        }
    }

    public void setListener(CrashListener listener) {
        this.listener = listener;
    }

    public void addSignatures(ArrayList<String> collection) {
        if (CollectionUtils.isEmptyList(collection)) {
            return;
        }

        synchronized (lock) {
            ensureBlacklist();

            blacklist.signatures.addAll(collection);
            // The whole set, earlier entries included, is written back on each call; the HashSet
            // drops duplicate signatures.
            JalvibexCore.getInstance().getPreferences().setCrashSignatureBlackList(blacklist);
        }
    }

    public boolean isHandlingCrash() {
        return handlingCrash;
    }

    public void handleCrash(Thread thread, Throwable throwable, boolean passOn) {
        handler.handleException(thread, throwable, passOn);
    }

    private class UncaughtHandler implements java.lang.Thread.UncaughtExceptionHandler {
        private java.lang.Thread.UncaughtExceptionHandler previousHandler;

        public UncaughtHandler() {
            previousHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
        }

        private void reportCrash(Thread thread, Throwable throwable) {
            // Without a listener nothing is reported, but handleException still passes the crash
            // on.
            if (listener == null) {
                return;
            }

            try {
                CrashInfo crashInfo = new CrashInfo(thread, throwable, false, null);

                if (!StringUtils.isNullOrEmpty(crashInfo.exception.name)) {
                    if (crashInfo.exception.name.contains("JavaProxyThrowable")) {
                        AppLogger.logInternal(TAG, "Got JavaProxyThrowable. Ignoring.", true);
                        return;
                    }

                    if (crashInfo.exception.name.contains("react.common.JavascriptException")) {
                        AppLogger.logInternal(TAG, "Got JavascriptException. Ignoring.", true);
                        return;
                    }
                }

                // containsAll is true when every signature of this crash is already listed, and
                // also when the crash has no signatures at all.
                if (getBlacklist().signatures.containsAll(crashInfo.signatures)) {
                    AppLogger.logInternal(TAG, "Got crash from black list", true);
                    return;
                }

                crashInfo.timestamp = System.currentTimeMillis();

                listener.onCrash(crashInfo);
            } catch (Exception | OutOfMemoryError ex) {
                AppLogger.logError(TAG, "Failed to handle crash", ex);
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            handleException(thread, throwable, true);
        }

        public void handleException(Thread thread, Throwable throwable, boolean passOn) {
            // The field is volatile, so other threads calling isHandlingCrash see true while the
            // report is running.
            handlingCrash = true;
            reportCrash(thread, throwable);
            handlingCrash = false;

            // With passOn false, the crash is only reported and the previous handler is not called.
            // The uncaught path always passes true.
            if (passOn && previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
