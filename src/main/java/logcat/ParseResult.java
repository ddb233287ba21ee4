/*
 * Package-private holder with two mutable fields and no behaviour.
 */
package logcat;

/**
 * Shared cursor of LogcatParser.parseNumberField: the number read (null when none) and the
 * position just after it, where the next read starts.
 */
class ParseResult {
    Integer value;
    int position;
}
