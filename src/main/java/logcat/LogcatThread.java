/*
 * Runs logcat as a child process and turns its long-format output into LogEvent objects for
 * LogCollector. run starts the process with up to three launch attempts. readLogcat then gathers
 * lines into a record until a blank line, parses the record's bracketed header into a timestamp
 * and a level, and dispatches the event. Reading ends when the stream ends, when an error is
 * thrown, or once stopReading has cleared the running flag. The last event's timestamp is then
 * handed back to LogCollector, and the reader and process are released.
 */
package logcat;

import android.text.TextUtils;

import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.support.AppLogger;
import util.TimeUtils;

public class LogcatThread extends Thread {

    /**
     * Shared by every parseNumberField call in parseRecord; each call starts from the position the
     * previous one left.
     */
    private final ParseResult parseResult = new ParseResult();
    /**
     * Never changed here, so the date and time fields are always cut from the header kept in the
     * message.
     */
    private boolean stripHeader = true;

    private String startTime;
    /**
     * Most recent event produced. It stamps header-less records and gives the resume time saved
     * when reading ends.
     */
    private LogEvent lastEvent;
    private Process logcatProcess;
    private BufferedReader reader;

    /**
     * Volatile because stopReading is called from another thread.
     */
    private volatile boolean running = true;

    public LogcatThread(String name, String startTime) {
        super(name);

        this.startTime = startTime;
    }

    private void runLogcat(String startTime) {
        int executionsCount = 0;

        while (true) {
            try {
                // not called on main thread
                char logcatSymbol = JalvibexCore.getInstance().getConfig().getMinLogcatLogLevel().getLogcatSymbol();
                List<String> args = new ArrayList<String>();
                args.add("logcat");
                args.add("-v");
                args.add("long");

                if (startTime != null) {
                    args.add("-T");
                    args.add(startTime);
                }

                // The *:X filter spec asks logcat for the configured minimum level and above.
                args.add("*:" + logcatSymbol);

                logcatProcess =
                        Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
            } catch (IOException ex) {
                AppLogger.logError("LogcatThread", "run(): IOException executing logcat process, attemp = " + executionsCount, ex);

                // give up after three failed attempts
                if (++executionsCount >= 3) {
                    return;
                }

                continue;
            }

            // After a successful start the loop is never re-entered; the thread ends when reading
            // ends.
            readLogcat();

            return;
        }
    }

    private String[] headers = new String[]{ "--------- beginning of main", "--------- beginning of system", "--------- beginning of crash" };

    private void readLogcat() {
        BufferedReader reader = getReader();

        String rawRecord;

        List<String> record = new ArrayList<String>();

        // The long format prints no year, so the year at the start of reading is used for every
        // record.
        int fallbackYear = Calendar.getInstance().get(Calendar.YEAR);

        try {
            while (running) {
                rawRecord = reader.readLine();

                if (rawRecord == null) {
                    break;
                }

                if (Arrays.asList(headers).contains(rawRecord)) {
                    continue;
                } else if (rawRecord.isEmpty()) {
                    // A blank line with nothing pending is dropped. Otherwise it ends the record
                    // only once a header line is present.
                    if (record.size() > 0) {
                        if (LogcatParser.indexOfBracketLine(record) != -1) {
                            LogEvent logEvent = parseRecord(record, fallbackYear);
                            if (logEvent != null) {
                                LogCollector.getInstance().dispatchEvent(logEvent);
                            }

                            // Cleared even when parsing returned null, so a bad record is not
                            // merged into the next one.
                            record.clear();
                        } else {
                            // no header line yet, keep the blank line in the record
                            record.add(0, rawRecord);
                        }
                    }
                } else {
                    record.add(rawRecord);
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            AppLogger.logError("LogcatThread", "readLogcat(): IOException reading logcat stream", ex);
        }

        // Reached after the stream ends, a stop request or a caught error, so the next start
        // resumes from here.
        if (lastEvent != null) {
            saveTimestamp(lastEvent.timestamp);
        }

        closeStreams();
    }

    private BufferedReader getReader() {
        if (reader == null) {
            // Built only after runLogcat has set logcatProcess, and only once.
            reader =
                    new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
        }

        return reader;
    }

    private void saveTimestamp(long timestampToSave) {
        LogCollector.getInstance().setTimestamp(timestampToSave);
    }

    private void closeStreams() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }

            reader = null;
        }

        if (logcatProcess != null) {
            // Destroying the process keeps the logcat child from running on after this thread
            // ends.
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    /**
     * Returns null when the header is malformed or parsing throws. The throwing case forwards the
     * raw text to JalvibexInternal.log instead.
     */
    private LogEvent parseRecord(List<String> record, int fallbackYear) {
        try {
            int bracketLineIndex = LogcatParser.indexOfBracketLine(record);
            // With no header line the record becomes a continuation event with the previous
            // event's time; before any event exists it is dropped.
            if (bracketLineIndex == -1) {
                AppLogger.logWarning("LogcatThread", "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), record) + "]");

                if (lastEvent == null) {
                    return null;
                }

                LogEvent logEvent =
                        new LogEvent(LogEvent.LogSource.StdOut, lastEvent.timestamp);
                logEvent.message = TextUtils.join(StringUtils.getLineSeparator(), record);
                lastEvent = logEvent;

                return lastEvent;
            }

            String bracketLine = record.get(bracketLineIndex);
            char[] bracketLineSymbols = bracketLine.toLowerCase(Locale.ENGLISH).toCharArray();

            // For "[ 01-02 03:04:05.678  1234: 5678 I/Tag ]" the six calls read 1, 2, 3, 4, 5 and
            // 678, leaving position just past "678".
            LogcatParser.parseNumberField(bracketLineSymbols, 0, parseResult);
            Integer month = parseResult.value;

            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);
            Integer day = parseResult.value;

            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);
            Integer hour = parseResult.value;

            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);
            Integer minute = parseResult.value;

            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);
            Integer second = parseResult.value;

            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);
            Integer millisecond = parseResult.value;

            if (month == null || day == null || hour == null || minute == null
                    || second == null || millisecond == null) {
                AppLogger.logWarning("LogcatThread", "Log record has invalid format: [" + TextUtils.join(StringUtils.getLineSeparator(), record) + "]");

                return null;
            }

            // reported source is stdout
            long eventTimestamp = TimeUtils.toTimestamp(fallbackYear, month - 1, day, hour, minute, second, millisecond);

            LogEvent logEvent = new LogEvent(LogEvent.LogSource.StdOut, eventTimestamp);

            if (stripHeader) {
                // With the example header this stores "[  1234: 5678 I/Tag ]", which keeps pid,
                // tid, level and tag but drops the date.
                record.set(bracketLineIndex, LogcatParser.buildFromIndex(bracketLine, parseResult.position));
            }

            // skip pid and tid, then read the log level char
            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);     // pid
            LogcatParser.parseNumberField(bracketLineSymbols, parseResult.position, parseResult);     // tid

            // After reading pid 1234 and tid 5678, the next non-space character is the level, 'i'
            // here because the line was lower-cased.
            Character level = LogcatParser.peekNonSpace(bracketLineSymbols, parseResult.position);
            logEvent.level = JalvibexLogLevel.fromLogcatSymbol(level).getIntValue();

            // The message joins every line of the record, including the rewritten header.
            logEvent.message = TextUtils.join(StringUtils.getLineSeparator(), record);

            lastEvent = logEvent;

            return lastEvent;

        } catch (Exception ex) {
            AppLogger.logError("LogcatThread", "Failed to parse logcat message: " + record, ex);

            if (record != null) {
                JalvibexInternal.log(TextUtils.join(StringUtils.getLineSeparator(), record));
            }
        }

        return null;
    }

    @Override
    public void run() {
        // Thread.run does nothing here because no Runnable was given to the constructor.
        super.run();

        runLogcat(startTime);
    }

    public void stopReading() {
        // Seen only when the loop next checks the flag, which is after readLine returns a line.
        running = false;
    }

}
