/*
 * Single-method callback taking a trace's name and its new value as an untyped Object.
 */
package app.lifecycle;

/**
 * Told about each change of a system trace value, such as "network" or "app_state".
 */
public interface EventListener {
    void onTraceChanged(String name, Object value);
}
