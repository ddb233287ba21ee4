/*
 * Converts log levels between the SDK's own numbers, logcat letters and java.util.logging levels.
 * Each conversion has its own fallback: null for an unknown number, and Info for an unknown letter
 * or a null level.
 */
package com.jalvibex.library.events;

import java.util.logging.Level;

/**
 * Level of a log record. The int value is what LogEvent stores and what the Unity plugin passes;
 * the logcat symbol is the priority letter logcat prints and accepts in a "*:X" filter.
 */
public enum JalvibexLogLevel {
    // Numbered in order of severity from 0.
    Verbose(0, 'V'),
    Debug(1, 'D'),
    Info(2, 'I'),
    Warning(3, 'W'),
    Error(4, 'E'),
    Fatal(5, 'F');

    private final int intValue;
    private final char logcatSymbol;

    JalvibexLogLevel(int intValue, char logcatSymbol) {
        this.intValue = intValue;
        this.logcatSymbol = logcatSymbol;
    }

    public int getIntValue() {
        return intValue;
    }

    public char getLogcatSymbol() {
        return logcatSymbol;
    }

    /**
     * Returns null for a number with no matching level.
     */
    public static JalvibexLogLevel fromIntValue(int value) {
        // For example 3 gives Warning, while -1 or 6 give null.
        for (JalvibexLogLevel level : values()) {
            if (level.intValue == value) {
                return level;
            }
        }
        return null;
    }

    /**
     * The symbol is matched in either case, since the logcat header is lowercased before it is
     * read. A missing or unknown symbol gives Info.
     */
    public static JalvibexLogLevel fromLogcatSymbol(Character symbol) {
        if (symbol != null) {
            // Unboxes symbol, which was checked for null above; for example 'w' becomes 'W' and
            // matches Warning, while 'x' matches nothing and gives Info.
            char upper = Character.toUpperCase(symbol);
            for (JalvibexLogLevel level : values()) {
                if (level.logcatSymbol == upper) {
                    return level;
                }
            }
        }
        return Info;
    }

    /**
     * Maps java.util.logging levels by their int value: SEVERE and above to Error, WARNING to
     * Warning, INFO to Info, CONFIG and FINE to Debug, anything lower to Verbose. Null gives Info.
     */
    public static JalvibexLogLevel fromLogRecordLevel(Level level) {
        if (level == null) {
            return Info;
        }

        int value = level.intValue();
        // Checks run from the highest threshold down, so each level takes the first band it
        // reaches: CONFIG (700) is below INFO (800) but at least FINE (500), so it gives Debug,
        // and FINER (400) gives Verbose.
        if (value >= Level.SEVERE.intValue()) {
            return Error;
        } else if (value >= Level.WARNING.intValue()) {
            return Warning;
        } else if (value >= Level.INFO.intValue()) {
            return Info;
        } else if (value >= Level.FINE.intValue()) {
            return Debug;
        }
        // No java.util.logging level maps to Fatal.
        return Verbose;
    }
}
