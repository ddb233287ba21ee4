package com.jalvibex.library.crashes;

/**
 * Thrown by AnrWatchdog when the watched thread stops responding. It carries the main thread's
 * stack, so the crash report shows where the main thread was blocked.
 */
public class AnrError extends Error {

    public AnrError(StackTraceElement[] mainThreadStack) {
        super("Application Not Responding: the main thread is blocked");
        setStackTrace(mainThreadStack);
    }
}
