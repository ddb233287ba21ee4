/*
 * Static text helpers: null-or-empty checks, locale-aware formatting and upper-casing, charset
 * decoding, trimming a class name to its last part, and turning any text into a repeatable UUID.
 * getLocale is used only by toUpperCase; it picks the context's primary locale in the way the
 * running API level supports.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.os.Build;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public final class StringUtils {

    /**
     * A fixed charset for the name-based UUID, so the same text hashes to the same bytes whatever
     * the platform default is.
     */
    private static final String UTF_8 = "UTF-8";

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * MessageFormat with the default locale: arguments go into "{0}", "{1}", ... and a literal
     * brace must be quoted as "'{'".
     */
    public static String formatWithDefaultLocale(String pattern, Object... args) {
        // The locale also shapes number and date arguments, for example 1234 formats as "1,234"
        // under an English (US) default.
        return new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    public static String getLineSeparator() {
        // Falls back to "\n" when the property is not set.
        return System.getProperty("line.separator", "\n");
    }

    /**
     * Decodes bytes in the named charset. A null or empty charset means the platform default.
     */
    public static String convertToString(byte[] bytes, String charset) {
        if (isNullOrEmpty(charset)) {
            return new String(bytes, Charset.defaultCharset());
        }

        // Charset.forName throws for a name that is illegal or not supported here, so an unknown
        // charset fails rather than decoding in some other charset.
        return new String(bytes, Charset.forName(charset));
    }

    /**
     * The part of a class name after the last '.', for example "RealBufferedSource$1" for
     * "okio.RealBufferedSource$1". Nested class markers are kept.
     */
    public static String getSimpleClassName(String className) {
        if (className == null) {
            return null;
        }

        // Without a '.', lastIndexOf gives -1 and the substring starts at 0, so "Foo" comes back
        // whole.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Upper-cases text by the rules of the context's current locale.
     */
    public static String toUpperCase(Context context, String text) {
        if (text == null) {
            return null;
        }

        return text.toUpperCase(getLocale(context));
    }

    /**
     * A UUID derived from the text: the text itself when it already is a UUID, otherwise a
     * name-based (version 3) UUID of its UTF-8 bytes, so the same text always gives the same UUID.
     * Null gives null.
     */
    public static UUID uuidFromString(String value) {
        if (value == null) {
            return null;
        }

        try {
            // Only the canonical hyphenated form parses; anything else throws
            // IllegalArgumentException and falls through to the name-based UUID.
            return UUID.fromString(value);
        } catch (IllegalArgumentException notAUuid) {
            return UUID.nameUUIDFromBytes(value.getBytes(Charset.forName(UTF_8)));
        }
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }

        // From API 24 the configuration holds a locale list and index 0 is its primary locale;
        // older levels only have the deprecated single locale field, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }

        return context.getResources().getConfiguration().locale;
    }
}
