/*
 * Sink that a LogFilter calls once for each log it keeps.
 */
package com.jalvibex.library.logs;

/**
 * Receives the logs a LogFilter keeps.
 */
public interface LogListener {
    void onLog(JalvibexLog log);
}
