package web.hook;

/**
 * Implementations receive flush, pause and resume from their callers.
 */
public interface ViewEventListener {
    void flush();
    void pause();
    void resume();
}
