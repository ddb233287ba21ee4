/*
 * Converts between epoch milliseconds and wall-clock fields in the device's default time zone.
 * formatTimestamp renders the logcat header form, which has no year. toTimestamp builds an instant
 * from separate fields through Calendar.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Local-time conversions in the form logcat prints and accepts. The server's date strings are
 * made by DateUtils.
 */
public final class TimeUtils {

    /**
     * The header form of "logcat -v long" ("MM-dd HH:mm:ss.SSS", local time), which is also one of
     * the forms "logcat -T" accepts.
     */
    private static final String LOGCAT_TIME_PATTERN = "MM-dd HH:mm:ss.SSS";

    private TimeUtils() {
    }

    /**
     * Formats epoch milliseconds as a logcat time, for example "03-14 15:09:26.535".
     */
    public static String formatTimestamp(long timestamp) {
        // SimpleDateFormat is not thread-safe, so each call uses its own instance.
        SimpleDateFormat format = new SimpleDateFormat(LOGCAT_TIME_PATTERN, Locale.US);
        // No time zone is set, so the default zone applies; the output drops the year, so it
        // cannot be parsed back to a unique instant.
        return format.format(new Date(timestamp));
    }

    /**
     * Epoch milliseconds of a local date and time. The month is 0-based, as in Calendar.
     */
    public static long toTimestamp(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time that getInstance filled in, so no leftover field leaks
        // into the result.
        calendar.clear();
        // The Calendar is lenient by default, so out-of-range values roll over; for example, month
        // 12 becomes January of the next year. This six-value set leaves milliseconds untouched,
        // hence the separate call.
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTimeInMillis();
    }
}
