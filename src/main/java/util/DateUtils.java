/*
 * Converts between epoch milliseconds and the server's ISO-8601 strings. toTimestamp always writes
 * UTC with a literal Z. parseTimestamp first rewrites the trailing zone into the +hhmm form, then
 * chooses a pattern by whether a dot is present, and turns every failure into
 * IllegalArgumentException. Each call builds its own SimpleDateFormat.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date strings exchanged with the server: ISO-8601 in UTC, for example
 * "2024-01-02T03:04:05.678Z".
 */
public final class DateUtils {

    private static final String PATTERN_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String PATTERN_WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateUtils() {
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC.
     */
    public static String toTimestamp(long timestamp) {
        // The zone is quoted as a literal 'Z' because the formatter is fixed to UTC; for example,
        // 0 becomes "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    /**
     * Parses an ISO-8601 date and time with or without milliseconds, ending in "Z" or in an offset
     * such as "+02:00" or "+0200", into epoch milliseconds.
     *
     * @throws IllegalArgumentException if the text is not in one of those forms.
     */
    public static long parseTimestamp(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No date");
        }

        // SimpleDateFormat's "Z" reads only "+hhmm", so "Z" and "+hh:mm" are rewritten to it.
        String normalized = text.trim();
        // Trimming first lets surrounding whitespace pass, and both upper and lower case z are
        // turned into "+0000".
        if (normalized.endsWith("Z") || normalized.endsWith("z")) {
            normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
        } else if (normalized.length() > 6 && normalized.charAt(normalized.length() - 3) == ':'
                && (normalized.charAt(normalized.length() - 6) == '+' || normalized.charAt(normalized.length() - 6) == '-')) {
            // For example "...05+02:00" becomes "...05+0200" by dropping the colon three
            // characters from the end; text already ending in "+0200" matches neither branch and
            // is left as it is.
            normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
        }

        // Any dot selects the millisecond pattern; a dot anywhere else makes the strict parse
        // fail.
        String pattern = normalized.indexOf('.') >= 0 ? PATTERN_WITH_MILLIS : PATTERN_WITHOUT_MILLIS;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them over
        // into the next year.
        format.setLenient(false);

        try {
            return format.parse(normalized).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + text, e);
        }
    }
}
