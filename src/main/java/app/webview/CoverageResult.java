/*
 * Values go from nothing hidden to everything hidden.
 */
package app.webview;

/**
 * How much of a frame must be hidden: nothing, the listed rects, or the whole screen.
 */
public enum CoverageResult {
    None,
    Rects,
    WholeScreen
}
