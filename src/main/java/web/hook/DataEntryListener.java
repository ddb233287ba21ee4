/*
 * The @JavascriptInterface annotation is what makes onDataEntry callable from WebView script.
 */
package web.hook;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge "JalvibexJsListener": the injected page script calls onDataEntry with a
 * JSON message. This base receives and drops it; subclasses handle it.
 */
public class DataEntryListener {
    @JavascriptInterface
    public void onDataEntry(String data) {
    }
}
