package web.hook;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.support.ReflectionUtils;

/**
 * Each lookup is cached in a static field on first success. Nothing is synchronized. Failures are
 * not cached, so a missing member is looked up again on each call.
 */
class WebViewReflection {
    private static Field providerField;
    private static Class systemWebViewClass;

    private static Field callbackProxyField;
    private static Field webViewClientField;

    private static Field contentsClientField;
    private static Field hierarchyListenerField;

    private static Method checkThreadMethod;
    private static Method setClientMethod;

    static Field getProviderField() throws NoSuchFieldException {
        if (providerField == null) {
            providerField = ReflectionUtils.findField(WebView.class, "mProvider");
            // setAccessible is required because mProvider is not public on WebView.
            providerField.setAccessible(true);
        }

        return providerField;
    }

    /**
     * Throws on every call in apps without this class, since only a successful lookup is cached.
     */
    static Class getSystemWebViewClass() throws ClassNotFoundException {
        if (systemWebViewClass == null) {
            systemWebViewClass = Class.forName("org.apache.cordova.engine.SystemWebView");
        }

        return systemWebViewClass;
    }

    /**
     * Only exact class names match; a subclass of either provider is not recognised.
     */
    static boolean isChromiumProvider(String providerType) {
        return "com.android.webview.chromium.WebViewChromium".equals(providerType)
                || "com.android.webview.chromium.WebViewChromiumForO".equals(providerType);
    }

    static boolean isClassicProvider(String providerType) {
        return "android.webkit.WebViewClassic".equals(providerType);
    }

    /**
     * Cached from the first class passed in; later calls get that same field whatever class they
     * pass. The same holds for the contents-client, client-field and set-client lookups.
     */
    static Field getCallbackProxyField(Class providerType) throws NoSuchFieldException {
        if (callbackProxyField == null){
            callbackProxyField = ReflectionUtils.findField(providerType, "mCallbackProxy");
            callbackProxyField.setAccessible(true);
        }

        return callbackProxyField;
    }

    static Field getContentsClientField(Class providerType ) throws NoSuchFieldException {
        if (contentsClientField == null) {
            contentsClientField = ReflectionUtils.findFieldInPackage(providerType.getPackage(), providerType, "mContentsClientAdapter");
            contentsClientField.setAccessible(true);
        }

        return contentsClientField;
    }

    /**
     * Shared by the Chromium adapter path and the classic callback-proxy path, so whichever path
     * runs first fixes the field for both.
     */
    static Field getWebViewClientField(Class providerType)throws NoSuchFieldException {
        if (webViewClientField == null) {
            webViewClientField = ReflectionUtils.findFieldInPackage(providerType.getPackage(), providerType, "mWebViewClient");
            webViewClientField.setAccessible(true);
        }

        return webViewClientField;
    }

    static Field getHierarchyListenerField() throws NoSuchFieldException
    {
        if (hierarchyListenerField == null) {
            hierarchyListenerField = ReflectionUtils.findField(ViewGroup.class, "mOnHierarchyChangeListener");
            hierarchyListenerField.setAccessible(true);
        }

        return hierarchyListenerField;
    }

    static Method getSetClientMethod(Class providerType) throws NoSuchMethodException {
        if (setClientMethod == null) {
            // getMethod finds only public methods, including inherited ones.
            setClientMethod = providerType.getMethod("setWebViewClient", WebViewClient.class);
        }

        return setClientMethod;
    }

    static Method getCheckThreadMethod() throws NoSuchMethodException {
        if (checkThreadMethod == null) {
            checkThreadMethod = ReflectionUtils.findMethod(WebView.class, "checkThread", new Class[0]);
            checkThreadMethod.setAccessible(true);
        }

        return checkThreadMethod;
    }
}
