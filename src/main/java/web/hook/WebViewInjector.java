package web.hook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.lifecycle.ActivityCallbacks;
import app.webview.SecureViewManager;
import app.webview.WebViewSyncTracker;
import com.jalvibex.library.JalvibexCore;
import app.support.AppLogger;
import app.support.ReflectionUtils;

public class WebViewInjector {
    private static final String logTag = "i";

    /**
     * Removing before adding keeps one bridge under this name, bound to the current session, when
     * instrumentWebView runs again for the same view.
     */
    private void installJsListener(WebView webView, WebViewSyncTracker session) {
        webView.removeJavascriptInterface("JalvibexJsListener");
        webView.addJavascriptInterface(session.getDataEntryBridge(), "JalvibexJsListener");
    }

    /**
     * Runs on every activity start. Views already watched are not wrapped a second time because
     * watchViewTree checks for an existing forwarder.
     */
    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            instrumentActivity(activity);
        }
    };

    /**
     * False whenever the client can't be read, because readClientInfo then reports a null client.
     */
    public static boolean isClientWrapped(WebView webView) {
        return readClientInfo(webView).client instanceof JalvibexWebViewClient;
    }

    /**
     * Calls WebView's own thread check, then sets the client on the provider directly, skipping
     * any setWebViewClient override in a subclass. Any failure along the way returns false so the
     * caller can fall back to the public setter.
     */
    private static boolean setClientReflectively(WebView view, WebViewClient client) {
        try {
            WebViewReflection.getCheckThreadMethod().invoke(view);

            Object provider = WebViewReflection.getProviderField().get(view);

            WebViewReflection.getSetClientMethod(provider.getClass()).invoke(provider, client);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A plain WebView always uses the public setter. A subclass tries the provider route first and
     * uses the public setter only if that fails.
     */
    private static void setClientSafely(WebView view, WebViewClient client) {
        Class<? extends WebView> viewType = view.getClass();

        if (!WebView.class.equals(viewType)) {
            try {
                if (WebViewReflection.getSystemWebViewClass().isInstance(view)) {
                    if (setClientReflectively(view, client))
                        return;
                }
            } catch (Exception e) {
                // ignore
            }

            // Also reached when the SystemWebView class isn't on the classpath and the lookup
            // above threw.
            if (setClientReflectively(view, client))
                return;
        }

        view.setWebViewClient(client);
    }

    /**
     * supported == false means the view must not be instrumented. A null client with supported ==
     * true means no client is set and wrapping may go ahead.
     */
    private static class ClientResult {
        WebViewClient client;
        boolean supported;

        public ClientResult(WebViewClient client, boolean supported) {
            this.client = client;
            this.supported = supported;
        }
    }

    /**
     * From API 26 the public getter is used. Below that, the client is read from provider
     * internals. The Chromium path reads mContentsClientAdapter.mWebViewClient and falls back to a
     * getWebViewClient method on the provider. The classic path reads
     * mCallbackProxy.mWebViewClient. Any reflection failure, a null callback proxy, or a value
     * that isn't a WebViewClient gives unsupported. An unknown provider gives (null, true), so
     * instrumenting proceeds as if no client were set.
     */
    private static ClientResult readClientInfo(WebView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ClientResult(view.getWebViewClient(), true);
        } else {
            Object resultValue;
            try {
                Object provider = WebViewReflection.getProviderField().get(view);

                String providerType = provider.getClass().getName();

                if (WebViewReflection.isChromiumProvider(providerType)) {
                    Object contentsClient;
                    try {
                        contentsClient = WebViewReflection.getContentsClientField(provider.getClass()).get(provider);

                        resultValue = WebViewReflection.getWebViewClientField(contentsClient.getClass()).get(contentsClient);
                    } catch (NoSuchFieldException e) {
                        AppLogger.logError(logTag, "Failed to get WebClient field from WebView provider.", e);

                        // Not caught here; a failure goes to the outer catch and yields
                        // unsupported.
                        resultValue = provider.getClass().getMethod("getWebViewClient").invoke(provider);
                    }
                } else if (WebViewReflection.isClassicProvider(providerType)) {
                    Object callbackProxy = WebViewReflection.getCallbackProxyField(provider.getClass()).get(provider);

                    if (callbackProxy == null) {
                        AppLogger.logWarning(logTag, "callbackProxyValue is null.");
                        return new ClientResult(null, false);
                    }

                    resultValue = WebViewReflection.getWebViewClientField(callbackProxy.getClass()).get(callbackProxy);
                } else {
                    AppLogger.logWarning(logTag, "Unknown WebView provider type found: " + providerType);
                    return new ClientResult(null, true);
                }
            } catch (Exception e) {
                AppLogger.logError(logTag, "getWebViewClient() method failed.", e);
                return new ClientResult(null, false);
            }

            if (resultValue instanceof WebViewClient) {
                return new ClientResult((WebViewClient) resultValue, true);
            }
            else {
                if (resultValue != null) {
                    AppLogger.logWarning(logTag, "resultValue has type: " + resultValue.getClass().getName());
                    return new ClientResult(null, false);
                }

                // no client set yet, instrumenting is still possible
                return new ClientResult(null, true);
            }
        }
    }

    /**
     * Static, and set only on an unrecoverable reflection error. Once set, hierarchy listeners are
     * never read or installed again in this process.
     */
    private static boolean hierarchyListenerDisabled = false;

    /**
     * Returns null on API 29 and above, after a failure, or when no listener is set. Callers can't
     * tell these cases apart.
     */
    private static ViewGroup.OnHierarchyChangeListener getHierarchyListener(ViewGroup viewGroup)  {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!hierarchyListenerDisabled) {
                try {
                    Object result = WebViewReflection.getHierarchyListenerField().get(viewGroup);

                    if (result instanceof ViewGroup.OnHierarchyChangeListener)
                        return (ViewGroup.OnHierarchyChangeListener)result;
                    else {
                        if (result != null) {
                            AppLogger.logWarning(logTag, "resultValue has type: " + result.getClass().getName());
                        }

                        return null;
                    }
                } catch (Exception e) {
                    AppLogger.logError(logTag, "getOnHierarchyChangeListener() method failed.", e);

                    if (ReflectionUtils.isUnrecoverable(e))
                    {
                        hierarchyListenerDisabled = true;
                    }

                    return null;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * On API 28 and below, installs a forwarder that passes events on to the previous listener.
     * Existing children are then scanned, because the listener only sees views added later. On
     * newer APIs only the scan runs. WebViews and payment-package views are registered as secure
     * and not descended into; other groups are watched recursively.
     */
    private static void watchViewTree(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener oldListener = getHierarchyListener(viewGroup);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Skipped when the group already has a forwarder, so repeated visits don't stack
            // wrappers.
            if (!hierarchyListenerDisabled && !(oldListener instanceof HierarchyChangeForwarder)) {
                viewGroup.setOnHierarchyChangeListener(new HierarchyChangeForwarder(oldListener) {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        try {
                            // The previous listener gets the event before it is handled here.
                            super.onChildViewAdded(parent, child);

                            SecureViewManager secureViewManager = JalvibexCore.getInstance().getSecureViewManager();
                            Package childPackage = child.getClass().getPackage();

                            if (child instanceof WebView) {
                                WebView childWebView = (WebView)child;

                                secureViewManager.addSecureWebView(childWebView);
                            } else if (isPaymentPackage(childPackage)) {
                                secureViewManager.addSecureView(child, true);
                            } else if (child instanceof ViewGroup) {
                                watchViewTree((ViewGroup)child);
                            }
                        } catch(Exception | OutOfMemoryError e) {
                            AppLogger.logError(logTag, "Failed to handle ChildViewAdded event", e);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        try {
                            super.onChildViewRemoved(parent, child);

                            if (child instanceof ViewGroup) {
                                // Restores the previous listeners throughout the removed subtree.
                                unwatchViewTree((ViewGroup)child);
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            AppLogger.logError(logTag, "Failed to handle ChildViewRemoved event", e);
                        }
                    }
                });
            }
        }

        SecureViewManager secureViewManager = JalvibexCore.getInstance().getSecureViewManager();

        // we may have some already existing views before we register our listener
        // process them as well
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child != null) {
                Package childPackage = child.getClass().getPackage();
                if (child instanceof WebView) {
                    WebView childWebView = (WebView)child;

                    secureViewManager.addSecureWebView(childWebView);
                } else if (isPaymentPackage(childPackage)) {
                    secureViewManager.addSecureView(child, true);
                } else if (child instanceof ViewGroup) {
                    watchViewTree((ViewGroup) child);
                }
            }
        }
    }

    /**
     * A null package gives false. The prefix match also covers subpackages of the two payment
     * SDKs.
     */
    public static boolean isPaymentPackage(Package childPackage)
    {
        if (childPackage == null)
            return false;

        return childPackage.getName().startsWith("com.stripe.android.view") || childPackage.getName().startsWith("com.braintreepayments");
    }

    /**
     * Puts back each forwarder's delegate across all descendants. A forwarder built over a null
     * listener restores null.
     */
    private static void unwatchViewTree(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener listener = getHierarchyListener(viewGroup);

        if (listener instanceof HierarchyChangeForwarder)
            viewGroup.setOnHierarchyChangeListener(((HierarchyChangeForwarder)listener).getDelegate());

        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup)
                unwatchViewTree((ViewGroup)child);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void instrumentWebView(WebView webView, WebViewSyncTracker session) {
        // An unsupported view is left untouched, including its JavaScript setting.
        ClientResult clientResult = readClientInfo(webView);
        if (!clientResult.supported) {
            return;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Software rendering is applied only when the setting is present and true; it defaults to
        // false.
        if (JalvibexCore.getInstance().getOption("forceWebViewSoftwareRender", Boolean.FALSE)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        installJsListener(webView, session);

        JalvibexWebViewClient wrapper = null;
        // The client is reused when already wrapped. The session and listeners below are still
        // replaced on every call.
        if (clientResult.client instanceof JalvibexWebViewClient) {
            // we've instrumented it already, just update session
            wrapper = (JalvibexWebViewClient)clientResult.client;
        }
        if (wrapper == null) {
            wrapper = new JalvibexWebViewClient(clientResult.client);

            setClientSafely(webView, wrapper);

            // The page has already finished loading, so handle it right away.
            if (webView.getProgress() == 100 && webView.getUrl() != null) {
                wrapper.checkAndInject(webView, session);
            }
        }
        wrapper.setScaleListener(session.getScaleListener());
        wrapper.setPageListener(session.getPageListener());
        wrapper.setSession(session);
    }

    public ActivityCallbacks getActivityCallbacks() {
        return activityCallbacks;
    }

    public void instrumentActivity(Activity activity) {
        View rootView = activity.getWindow().getDecorView();

        if (rootView instanceof ViewGroup) {
            watchViewTree((ViewGroup)rootView);
        }
    }
}
