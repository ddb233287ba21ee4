package web.hook;

/**
 * Implementations receive the page's finished, started and error callbacks.
 */
public interface ViewEventListener {
    void onPageFinished();
    void onPageStarted();
    void onPageError();
}
