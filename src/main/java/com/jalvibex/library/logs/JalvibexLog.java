/*
 * Mutable view of one captured log record, which a LogFilter reads and may rewrite before passing
 * it to a LogListener.
 */
package com.jalvibex.library.logs;

import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * A captured log record as the app's LogFilter sees it. The filter may edit the message and the
 * level before handing the record back.
 */
public interface JalvibexLog {
    String getMessage();

    void setMessage(String message);

    JalvibexLogLevel getLevel();

    void setLevel(JalvibexLogLevel level);
}
