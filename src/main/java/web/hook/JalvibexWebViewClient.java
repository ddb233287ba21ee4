package web.hook;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.network.data.NetworkEventType;

import app.support.AppLogger;
import app.webview.WebViewSyncTracker;
import network.NetworkTracker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Wraps an app's WebViewClient. Every callback goes to the delegate, or to the base class when
 * there is none. The wrapper also reports page-load events, injects its page script, and notifies
 * the page and scale listeners.
 */
@SuppressWarnings("unused")
class JalvibexWebViewClient extends WebViewClient {

    private final static String logTag = "a";

    private WebViewClient delegate;
    /**
     * Held weakly so this client does not keep the tracker alive. Volatile so a reference set on
     * one thread is seen by reads on any other.
     */
    private volatile WeakReference<WebViewSyncTracker> session;
    /**
     * Filled lazily by getInjectScript. It stays null while the resource cannot be read, so each
     * later call tries again.
     */
    private String injectScript;

    private ScaleListener scaleListener;
    private ViewEventListener pageListener;

    /**
     * Links the network events of one page load. It is set on page start and cleared once a
     * completion or error has been posted. Null means no load is open.
     */
    private String eventId;

    JalvibexWebViewClient(WebViewClient client) {
        this.delegate = client;
    }

    // Only a plain WebViewClient delegate gets its URLs handed to an external app.
    private boolean openExternalUrl(WebView view, String url) {
        // The exact-class check excludes subclasses, so an app that overrides URL handling keeps
        // that decision. A null delegate or URL never leaves the WebView.
        if ((delegate != null) && (delegate.getClass() == WebViewClient.class) && (url != null)) {
            Intent intent;
            try {
                // An "intent:" URI becomes the intent it describes. Any other scheme becomes an
                // ACTION_VIEW intent on that URI.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.w(logTag, "Bad URI " + url + ": " + e.getMessage());
                return false;
            }
            // A page-supplied URI may only reach activities that accept BROWSABLE. It cannot name
            // a component or selector, and it cannot carry URI permission grants from this app.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // Identifies this app's package to the receiving browser.
            intent.putExtra("com.android.browser.application_id", view.getContext().getPackageName());
            try {
                view.getContext().startActivity(intent);
                // True tells the WebView not to load the URL itself.
                return true;
            } catch (ActivityNotFoundException ex) {
                // Falls through to false, so the delegate or base class decides as usual.
                Log.w(logTag, "No application can handle " + url);
            } catch (Exception ex) {
                AppLogger.logError(logTag, "Failed to start activity.", ex);
            }
        }
        return false;
    }

    /**
     * Builds the options prefix plus the raw script once and caches it. Returns null if the
     * resource fails to load.
     */
    private String getInjectScript() {
        if (injectScript == null) {
            try {
                final StringBuilder sb = new StringBuilder();
                // Options go first so window.__jalvibex_options already exists when the resource
                // script runs.
                appendOptions(sb);
                appendRawResource(R.raw.jalvibex_inject_script, sb);
                injectScript = sb.toString();
            } catch (IOException ex) {
                AppLogger.logError(logTag, "Failed to load jalvibex_inject_hidden_view", ex);
            }
        }
        return injectScript;
    }

    private void appendRawResource(int resourceId, StringBuilder sb) throws IOException {
        Context context = JalvibexCore.getInstance().getContext();
        // The resource bytes are decoded with the platform default charset.
        sb.append(IOUtils.toString(context.getResources().openRawResource(resourceId), Charset.defaultCharset()));
    }

    /**
     * With capture on and a limit of 1024 this writes "window.__jalvibex_options={captureNetwork:
     * true, maxNetworkBodySize: 1024};". With capture off it writes "window.__jalvibex_options={};".
     */
    private void appendOptions(StringBuilder sb) {
        sb.append("window.__jalvibex_options={");
        if (JalvibexCore.getInstance().getOptions().isNetworkCaptureEnabled()) {
            int maxBodySize = JalvibexCore.getInstance().getMaxNetworkBodySize();
            sb.append("captureNetwork: true, maxNetworkBodySize: " + String.valueOf(maxBodySize));
        }
        sb.append("};");
    }

    private void newEventId(){
        eventId = UUID.randomUUID().toString();
    }

    void setScaleListener(ScaleListener listener) {
        scaleListener = listener;
    }

    void setPageListener(ViewEventListener listener) {
        pageListener = listener;
    }

    void injectInstance(final WebView view) {
        checkAndInject(view, null);
    }

    /**
     * Probes the page first, so the full script is injected at most once per page. An existing
     * instance is only told to sync.
     */
    void checkAndInject(final WebView view, final WebViewSyncTracker tracker) {
        // This is the probe expression, not the cached script. Its result arrives JSON-encoded, so
        // a boolean comes back as "true" or "false".
        final String probeScript = "(function(){return '__jalvibex_instance' in window;})()";

        view.evaluateJavascript(probeScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if ("false".equalsIgnoreCase(result)) {
                    final String script = getInjectScript();
                    // Nothing is injected and no channel is opened. The next page callback probes
                    // and tries again.
                    if (script == null) {
                        return;
                    }
                    view.evaluateJavascript(script, null);
                    syncSession(tracker);
                } else {
                    // Any result other than "false", including "null" from a failed probe, takes
                    // this branch.
                    view.evaluateJavascript("(function() { window.__jalvibex_instance.sync(); })()", null);
                }
            }
        });
    }

    /**
     * An explicit tracker wins. Otherwise the weakly held session is used, which may be unset or
     * already collected, and then nothing happens.
     */
    void syncSession(WebViewSyncTracker tracker) {
        if (tracker == null && session != null) {
            tracker = session.get();
        }
        if (tracker != null) {
            tracker.initMessageChannel();
        }
    }

    /**
     * Passing null stores an empty reference, so syncSession without a tracker does nothing.
     */
    public void setSession(WebViewSyncTracker session) {
        this.session = new WeakReference<>(session);
    }

    /**
     * This method is called when the WebView has finish loading the given {@code url}. This method
     * can be used by the hosting application to perform any additional processing on the page or
     * take action based on the page content.
     * @param view WebView instance that has finished loading the page
     * @param url parsed URL of the page that has finished loading
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Complete is posted only while a load is open. An error callback clears the id first, so
        // a failed load gets no Complete. Clearing here also stops repeated finish callbacks from
        // posting twice.
        if (eventId != null) {
            NetworkTracker.getInstance().postWebViewLoadEvent(NetworkEventType.Complete, url, eventId);
            eventId = null;
        }
        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }

        if (pageListener != null) {
            pageListener.onPageFinished();
        }

        // Also called from onPageCommitVisible; the probe in checkAndInject keeps the script from
        // running twice.
        injectInstance(view);
    }

    /**
     * This method gives the application a chance to take over the control when a new url is about
     * to be loaded in the WebView. By using the return value, the application can decide whether
     * or not to load the given {@code url}.
     * @param view WebView instance that is loading the url
     * @param url URL to be loaded
     * @return false if the WebView should load the URL and true if the host application wants to
     *          take over the control
     *
     * @Deprecated in favour of {@link #shouldOverrideUrlLoading(WebView, WebResourceRequest)}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checked before the delegate, so the delegate is not consulted once an activity has been
        // started.
        if (openExternalUrl(view, url)) {
            return true;
        }
        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        return delegate.shouldOverrideUrlLoading(view, url);
    }

    /**
     * This method gives the application a chance to take over the control when a new url is about
     * to be loaded in the WebView. By using the return value, the application can decide whether
     * or not to load the given {@code url}.
     * @param view WebView instance that is loading the url
     * @param request resource request for the given url
     * @return false if the WebView should load the URL and true if the host application wants to
     *          take over the control
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (openExternalUrl(view, request.getUrl().toString())) {
            return true;
        }
        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        return delegate.shouldOverrideUrlLoading(view, request);
    }

    /**
     * This method is invoked when the web page starts loading.
     * @param view WebView instance that is starting to load the page
     * @param url parsed URL of the page which is being loaded
     * @param favicon icon for this page (or null if the icon could not be found)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each start gets a fresh id. An id left open by an earlier load is replaced without a
        // Complete event.
        newEventId();
        NetworkTracker.getInstance().postWebViewLoadEvent(NetworkEventType.Before, url, eventId);
        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }

        if (pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    /**
     * Notify the host application that the WebView will load the resource specified by the given
     * {@code url}.
     * @param view WebView instance that is loading the page
     * @param url parsed URL of the web page resource
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    /**
     * Notify the host application that the WebView is committing the visible page for the provided
     * {@code url}. --- target API 23
     * @param view WebView instance that has a page visible
     * @param url the parsed URL of the page that is visible
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Runs before the delegate and earlier than onPageFinished, so the script is present
        // sooner.
        injectInstance(view);

        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    /**
     * Notify the host application of a resource request and allow the application to return the
     * data. If the return value is null, the WebView will continue to load the resource as usual.
     * Otherwise, the return WebResourceResponse will be used instead.
     * @param view WebView instance that is requesting the resource
     * @param url url of the web page resource
     * @return WebResourceResponse to provide the resource or null if the WebView should load the
     *                  resource itself
     * @deprecated Use {@link #shouldInterceptRequest(WebView, WebResourceRequest)} instead.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return delegate.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Notify the host application of a resource request and allow the application to return the
     * data. If the return value is null, the WebView will continue to load the resource as usual.
     * Otherwise, the return WebResourceResponse will be used instead.
     * @param view WebView instance that is requesting the resource
     * @param request the resource request for the given URL
     * @return WebResourceResponse to provide the resource or null if the WebView should load the
     *                  resource itself
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return delegate.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Notify the host application that there have been an excessive number of HTTP redirects.
     * @param view The WebView that is initiating the callback
     * @param cancelMsg Use this Message if the load should stop
     * @param continueMsg Use this Message if the load should continue
     */
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    /**
     * Report an error to the host application. These errors are unrecoverable (i.e. the main
     * resource is unavailable). The {@code errorCode} parameter corresponds to one of the
     * {@code ERROR_} constants. --- deprecated Use {@link #onReceivedError(WebView, WebResourceRequest, WebResourceError)} since API level 23 ---
     * @param view WebView instance
     * @param errorCode error code
     * @param description description of the error
     * @param failingUrl URL that failed to load
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From API 23 the request-based overload reports errors. The base version of that overload
        // can also call this one, so the check stops a second report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An error can arrive with no load open. A new id still gives the error event an id.
            if (eventId == null) {
               newEventId();
            }
            NetworkTracker.getInstance().postWebViewError(errorCode, description, failingUrl, eventId);
            // The error ends the load, so onPageFinished posts no Complete for it.
            eventId = null;
            if (pageListener != null) {
                pageListener.onPageError();
            }
        }

        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Report web resource loading error to the host application. These errors usually indicate error
     * in network connection. For HTTP errors see
     * {@code onReceivedHttpError(WebView, WebResourceRequest, WebResourceResponse)}.
     * @param view WebView instance that got the error while loading the web resource
     * @param request request that was made for the web resource
     * @param error information about the error
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This callback also fires for subresources. Only a main-frame error ends the tracked load
        // and suppresses its Complete event; a subresource error gets an id of its own.
        final String errorEventId = (eventId != null && request.isForMainFrame()) ? eventId : UUID.randomUUID().toString();
        NetworkTracker.getInstance().postWebViewError(request, error, errorEventId);
        if (request.isForMainFrame()) {
            eventId = null;
        }
        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }

        if (pageListener != null) {
            pageListener.onPageError();
        }
    }

    /**
     * Report HTTP errors resulting from loading a web resource for this {@code WebView}. This
     * callback will be called for any resource (iframe, image, etc.), not just for the main page.
     * --- target API 23
     *
     * @param view WebView instance that got HTTP error while loading the web resource
     * @param request request that was made for the web resource
     * @param errorResponse response received for this request
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only the page listener hears about HTTP errors. No network event is posted here, and
        // subresource errors count too.
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }

        if (pageListener != null) {
            pageListener.onPageError();
        }
    }

    /**
     * Notify the host application that a request to automatically log in the user has been
     * processed.
     * @param view The {@code WebView} that requested the login
     * @param realm a string specifying the account realm
     * @param account account associated with the login; may be null
     * @param args login arguments
     */
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Ask the host application if the browser should resend data as the requested page was a
     * result of a POST.
     * @param view The WebView that sent the request
     * @param dontResend Use this Message if the POST should not be resend
     * @param resend Use this Message is the POST should be resend
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    /**
     * Update the visited history. This method is called for
     * every page load to update the visited links database
     * @param view WebView instance that is initiating the resource load
     * @param url parsed URL of the page being loaded
     * @param isReload set to TRUE if the url is being reloaded
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    /**
     * Notify the host application that an SSL error occurred while loading a resource.
     * @param view WebView instance that is loading the page
     * @param handler Handler to use when responding to the SSL error request. The default behavior is to cancel the load.
     * @param error SslError on which the error occurred
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Notify the host application to handle a SSL client certificate request. The default
     * behaviour is to cancel the request.
     * @param view WebView instance that is requesting certificate
     * @param request the request to this ClientCertRequest
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    /**
     * Notify the host application to handle an authentication request. The default behaviour is to
     * cancel the request.
     * @param view WebView instance that is requesting authentication
     * @param handler the HttpAuthHandler used to set the WebView’s response
     * @param host the host requiring authentication
     * @param realm the realm to which the credentials apply
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Give the host application a chance to take over the control when a key event is dispatched
     * to the WebView. The default behavior returns false.
     * @param view WebView instance that is initiating the key event
     * @param event KeyEvent being dispatched  (key to be handled)
     * @return TRUE if the host application wants to handle the key event itself, otherwise return FALSE
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return delegate.shouldOverrideKeyEvent(view, event);
        }
    }

    /**
     * Notify the host application that a key was not handled by the WebView. Except system keys,
     * WebView always consumes the keys.
     *
     * @param view WebView instance that is initiating the key event
     * @param event KeyEvent being dispatched  (key to be handled)
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    /**
     * Notify the host application that the scale applied to the WebView has changed.
     * @param view WebView instance that is initiating the scale change
     * @param oldScale old scale factor
     * @param newScale new scale factor
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }

        // Runs after the delegate has handled the change.
        if (scaleListener != null) {
            scaleListener.onScaleChanged(oldScale, newScale);
        }
    }
}
