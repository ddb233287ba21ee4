/*
 * A timestamped log line with a message, an integer level and a LogSource, usable as a JalvibexLog
 * and mappable to and from JSON. The level is stored as JalvibexLogLevel's integer and converted
 * back in getLevel. The source travels as its integer code. Static fillFromJson layers the log
 * fields on Event's timestamp parsing, and fillJsonObject does the same when writing, so
 * subclasses build on both.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.logs.JalvibexLog;
import com.jalvibex.library.util.ObjectUtils;

import app.support.AppLogger;

import java.util.logging.LogRecord;

import org.json.JSONObject;

public class LogEvent extends Event implements JalvibexLog {

    /**
     * Each source has a fixed integer code used in JSON. fromIntValue scans the values in order
     * and returns null for an unknown code such as 7.
     */
    public enum LogSource {
        StdOut(0),
        StdErr(1),
        Jalvibex(2),
        Internal(3);

        private int value;

        LogSource(int val) {
            value = val;
        }

        public static LogSource fromIntValue(int val) {
            for (LogSource s : LogSource.values()) {
                if (s.value == val) {
                    return s;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    public String message;
    public int level;
    public LogSource source;

    private static final String sLogTag = "LogEvent";

    public LogEvent() {
    }

    protected LogEvent(LogEvent another) {
        super(another);
        message = another.message;
        level = another.level;
        source = another.source;
    }

    public LogEvent(LogSource source, long time) {
        super(time);
        this.source = source;
    }

    /**
     * Timestamp and message come from the record, and the level is mapped through JalvibexLogLevel.
     * source is left unset.
     */
    public LogEvent(LogRecord record) {
        super(record.getMillis());
        message = record.getMessage();
        level = JalvibexLogLevel.fromLogRecordLevel(record.getLevel()).getIntValue();
    }

    /**
     * No try block is needed because fillFromJson catches its own errors. A bad field gives a
     * partly filled event rather than null, so this returns null only for null input.
     */
    public static LogEvent fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        LogEvent event = new LogEvent();
        fillFromJson(json, event);
        return event;
    }

    public static void fillFromJson(JSONObject json, LogEvent resultEvent) {
        if (json == null) {
            return;
        }

        try {
            // Fields are read in the order timestamp, source, message, level, and the first getter
            // that throws stops the rest. A non-numeric source, for example, leaves message and
            // level unread.
            Event.fillFromJson(json, resultEvent);
            if (json.has("source")) {
                LogSource source = LogSource.fromIntValue(json.getInt("source"));
                // An unknown source code keeps the source the event already had instead of
                // clearing it.
                if (source != null) {
                    resultEvent.source = source;
                }
            }

            if (json.has("message")) {
                resultEvent.message = json.getString("message");
            }

            if (json.has("level")) {
                resultEvent.level = json.getInt("level");
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withSource(LogSource source) {
        this.source = source;
        return this;
    }

    @Override
    public void fillJsonObject(JSONObject resultJson) {
        super.fillJsonObject(resultJson);
        try {
            // A null source adds no key. The level is written every time, as 0 if it was never
            // set.
            if (source != null) {
                resultJson.put("source", source.getValue());
            }
            resultJson.putOpt("message", message);
            resultJson.put("level", level);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a LogEvent never equals an InternalLogEvent. InternalLogEvent
        // inherits this comparison, which does not look at bundle_id.
        if (o == null || getClass() != o.getClass()) return false;

        LogEvent logEvent = (LogEvent) o;

        if (!super.equals(o)) return false;
        if (source != logEvent.source) return false;
        if (level != logEvent.level) return false;
        return message != null ? message.equals(logEvent.message) : logEvent.message == null;

    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(super.hashCode(), source, message, level);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public JalvibexLogLevel getLevel() {
        return JalvibexLogLevel.fromIntValue(this.level);
    }

    @Override
    public void setLevel(JalvibexLogLevel level) {
        this.level = level == null ? JalvibexLogLevel.Info.getIntValue() : level.getIntValue();
    }

    public LogSource getSource() {
        return source;
    }

    public void setSource(LogSource source) {
        this.source = source;
    }
}
