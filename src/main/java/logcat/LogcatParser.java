/*
 * Low-level helpers for reading a logcat long-format header line character by character.
 * parseNumberField is called repeatedly with one shared ParseResult. Each call reads the next
 * digit run and advances result.position, so the caller walks the fields in order. peekNonSpace
 * then reads a single character at the reached position, indexOfBracketLine locates the header in
 * a record, and buildFromIndex rebuilds that header without its consumed fields.
 */
package logcat;

import java.util.List;

import app.support.RangeUtils;

class LogcatParser {

    static String buildFromIndex(String source, int position) {
        char[] symbols = source.toCharArray();
        StringBuilder result = new StringBuilder();
        // Keeps only the first character, the opening bracket, and then appends everything from
        // position onward; "[ 01-02 x" with position 7 gives "[ x".
        result.append(symbols[0]);

        for (int i = position; i < symbols.length; i++) {
            result.append(symbols[i]);
        }

        return result.toString();
    }

    /**
     * Returns the first non-space character at or after position, or null when only the last
     * character (a header's closing bracket) or nothing is left.
     */
    static Character peekNonSpace(char[] symbols, int position) {
        int i = position;

        // skip spaces
        while (i < symbols.length && symbols[i] == ' ') {
            i++;
        }

        if (i >= symbols.length - 1) {
            return null;
        }

        return symbols[i];
    }

    static void parseNumberField(char[] symbols, int position, ParseResult result) {
        // Cleared first, so a call that finds no number leaves value null and position unchanged.
        result.value = null;

        int startIndex = position;

        // find start index
        while (startIndex < symbols.length && !RangeUtils.NUMERIC_CHARS.contains(symbols[startIndex])) {
            startIndex++;
        }

        if (startIndex >= symbols.length - 1) {
            return;
        }

        String value = "";
        int currentIndex = startIndex;

        while (currentIndex < symbols.length && RangeUtils.NUMERIC_CHARS.contains(symbols[currentIndex])) {
            value += symbols[currentIndex];

            currentIndex++;
        }

        // Text starting with 0x is parsed as hexadecimal, so "0x1f" gives 31, and a bare "0x"
        // leaves value null. A digit run too large for an int throws NumberFormatException.
        if (value.startsWith("0x")) {
            if (value.length() > 2) {
                result.value = Integer.valueOf(value.substring(2), 16);
            }
        } else {
            result.value = Integer.valueOf(value);
        }

        result.position = currentIndex;
    }

    static int indexOfBracketLine(List<String> record) {
        for (int i = 0; i < record.size(); i++) {
            String rawRecord = record.get(i);

            if (rawRecord.startsWith("[") && rawRecord.endsWith("]")) {
                return i;
            }
        }

        return -1;
    }

}
