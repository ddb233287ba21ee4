/*
 * Start and stop contract shared by lifecycle components.
 */
package app.lifecycle;

public interface Startable {
    void start();
    void stop();
}
