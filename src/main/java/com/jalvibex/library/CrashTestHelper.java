package com.jalvibex.library;

import app.support.AppLogger;

class CrashTestHelper {
    /**
     * Deliberately divides by zero to trigger a crash report.
     */
    @SuppressWarnings("unused")
    static void triggerCrash() {
        // Throws ArithmeticException while the argument is evaluated, so nothing is ever logged.
        AppLogger.logInfo("CrashTestHelper", String.valueOf(1 / Integer.parseInt("0")));
    }
}
