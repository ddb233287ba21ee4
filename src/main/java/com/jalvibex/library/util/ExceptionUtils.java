/*
 * Checks whether an exception chain contains a given exception class, following cause links until
 * they end.
 */
package com.jalvibex.library.util;

import com.jalvibex.library.data.CrashInfo;

public class ExceptionUtils {
    /**
     * Uses isInstance, so subclasses of the requested class also match.
     */
    public static boolean hasSpecificException(Throwable throwable, Class<? extends Throwable> specificThrowableClass) {
        while (throwable != null) {
            if (specificThrowableClass.isInstance(throwable)) {
                return true;
            }

            throwable = throwable.getCause();
        }

        return false;
    }

    /**
     * Compares exact class names, so unlike the Throwable overload a subclass of the requested
     * class does not match.
     */
    public static boolean hasSpecificException(CrashInfo.ExceptionInfo exceptionInfo, Class<? extends Throwable> specificThrowableClass) {
        String specificThrowableClassName = specificThrowableClass.getName();

        while (exceptionInfo != null) {
            if (specificThrowableClassName.equals(exceptionInfo.name)) {
                return true;
            }

            exceptionInfo = exceptionInfo.cause;
        }

        return false;
    }

    private ExceptionUtils() {

    }
}
