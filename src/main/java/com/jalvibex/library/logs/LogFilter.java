/*
 * Callback through which the app decides, for each captured log, whether it is kept and in what
 * form.
 */
package com.jalvibex.library.logs;

/**
 * Set by the app to inspect captured logs. A log is kept only if the filter passes it (edited or
 * not) to listener.onLog; a log the filter does not pass on is dropped.
 */
public interface LogFilter {
    void filter(JalvibexLog log, LogListener listener);
}
