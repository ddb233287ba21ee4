package com.jalvibex.library;

import android.os.Build;
import android.os.DeadSystemException;

import androidx.annotation.RequiresApi;

import java.net.UnknownHostException;

/**
 * Exception that carries an ErrorReason. The reason defaults to None, and setReason returns this
 * so it can be chained onto a constructor call.
 */
public class JalvibexException extends Exception {

    /**
     * Error reason.
     */
    public enum ErrorReason {

        /**
         * No reason.
         */
        None,

        /**
         * Network is not available.
         */
        NetworkUnavailable,

        /**
         * Session is not initialized
         */
        SessionNotInitialized,

        /**
         * Invalid application token.
         */
        InvalidAppToken,

        /**
         * Server is too busy right now.
         */
        ServerTooBusy,

        /**
         * The system process has died.
         */
        DeadSystem;

        /**
         * Converts Throwable to ErrorReason
         * @param exception throwable to map
         * @return mapped ErrorReason object
         */
        public static ErrorReason fromThrowable(Throwable exception) {
            // A JalvibexException is checked first so it keeps its own reason. The generic mappings
            // below never override it.
            if (exception instanceof JalvibexException) {
                return ((JalvibexException) exception).getReason();
            } else if (exception instanceof UnknownHostException) {
                return ErrorReason.NetworkUnavailable;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                    && isDeadSystemException(exception)) {
                return ErrorReason.DeadSystem;
            }

            // Anything unmatched, including a null throwable, maps to None. instanceof is false
            // for null.
            return ErrorReason.None;
        }

        /**
         * Kept apart from fromThrowable and called only behind its SDK_INT check, because
         * DeadSystemException exists only from API level N.
         */
        @RequiresApi(api = android.os.Build.VERSION_CODES.N)
        private static boolean isDeadSystemException(Throwable exception) {
            return exception instanceof DeadSystemException;
        }
    }

    private ErrorReason reason = ErrorReason.None;

    public JalvibexException() {
        super();
    }

    public JalvibexException(String message) {
        super(message);
    }

    public ErrorReason getReason() {
        return reason;
    }

    public JalvibexException setReason(ErrorReason reason) {
        this.reason = reason;
        return this;
    }
}
