/*
 * Declares one callback, given the scale before and after the change.
 */
package web.hook;

/**
 * Told when a WebView's zoom scale changes.
 */
public interface ScaleListener {
    void onScaleChanged(float oldScale, float newScale);
}
