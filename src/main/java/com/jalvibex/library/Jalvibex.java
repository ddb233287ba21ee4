package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Static facade over JalvibexInternal. It holds no state of its own, and every method forwards its
 * arguments unchanged. Nothing is checked here, so a null or empty apiKey, listener, view or map
 * reaches JalvibexInternal exactly as passed. Any exception thrown there reaches the caller.
 */
public class Jalvibex {

    /**
     * Option names as string constants. Several values differ from their field names:
     * ShakeToTrigger is "ShakeToReport", MaxNetworkBodySize is "bodySizeLimit",
     * ReportPrioritySelector is "JalvibexReportPrioritySelector" and SkipVideoFramesOnScroll is
     * "SkipFramesOnScroll". Only the string value travels with a map entry or a comparison.
     * Renaming a field therefore leaves behaviour alone, but changing a value changes the key.
     */
    public static class Option {

        public static final String MaxRecordingTime = "MaxRecordingTime";
        public static final String ShakeToTrigger = "ShakeToReport";
        public static final String NotificationBarTrigger = "NotificationBarTrigger";
        public static final String CrashReport = "CrashReport";
        public static final String NdkCrashReport = "NdkCrashReport";
        public static final String VideoEnabled = "VideoEnabled";
        @Deprecated
        public static final String UseSdCard = "UseSdCard";
        public static final String LogLevel = "LogLevel";
        public static final String CaptureLogs = "CaptureLogs";
        public static final String MonitorNetwork = "MonitorNetwork";
        public static final String MaxNetworkBodySize = "bodySizeLimit";
        public static final String ServiceMode = "ServiceMode";
        public static final String ExtendedVideoMode = "ExtendedVideoMode";
        public static final String VideoMode = "VideoMode";
        public static final String VideoQuality = "VideoQuality";
        /**
         * These two are package-private, unlike the rest, so code outside com.jalvibex.library
         * cannot name them. A caller that types the same literal string still produces the same
         * value.
         */
        static final String FallbackVideoMode = "FallbackVideoMode";
        static final String AnrIgnoreDebugger = "AnrIgnoreDebugger";
        public static final String VideoScale = "VideoScale";
        public static final String MaxDataSize = "MaxDataSize";
        public static final String FrameRate = "FrameRate";
        public static final String WifiOnlyUpload = "WifiOnlyUpload";
        public static final String ReportPrioritySelector = "JalvibexReportPrioritySelector";
        public static final String DefaultCrashPriority = "JalvibexDefaultCrashPriority";
        public static final String DefaultBugPriority = "JalvibexDefaultBugPriority";
        public static final String ScreenshotEnabled = "ScreenshotEnabled";
        public static final String ViewHierarchyEnabled = "ViewHierarchyEnabled";
        public static final String RecordHttpBodyWithoutType = "RecordHttpBodyWithoutType";
        public static final String CaptureDeviceAndNetworkNames = "CaptureDeviceAndNetworkNames";
        public static final String HandleAnr = "HandleAnr";
        public static final String RememberUserDecisionForScreenCapture = "RememberUserDecisionForScreenCapture";
        public static final String ReportSummaryRequired = "ReportSummaryRequired";
        public static final String ReportDescriptionRequired = "ReportDescriptionRequired";
        public static final String ReportEmailRequired = "ReportEmailRequired";
        public static final String ReportLabelsEnabled = "ReportLabelsEnabled";
        public static final String ReportLabelsRequired = "ReportLabelsRequired";
        public static final String DetectAppLaunchCrash = "DetectAppLaunchCrash";
        public static final String SkipVideoFramesOnScroll = "SkipFramesOnScroll";
    }

    public static class Override {

        public static final String AttachmentOverrideLabels = "BGS_REPORT_OVERRIDE_LABELS";
    }

    /**
     * The launch overloads differ only in whether they take an Application or an Activity, and
     * whether options come as a raw map, a LaunchOptions object or not at all. The choice decides
     * which JalvibexInternal.launch overload runs. The map parameter is typed HashMap, not Map, so
     * options held in another Map type must be copied into a HashMap first.
     */
    public static void launch(Application application, String apiKey, HashMap<String, Object> options) {
        JalvibexInternal.launch(application, apiKey, options);
    }

    public static void launch(Application application, String apiKey) {
        JalvibexInternal.launch(application, apiKey);
    }

    /**
     * The "unused" suppression only silences the IDE. A public method with no call site in this
     * project can still be called by an app, so a missing caller here is no reason to remove it.
     */
    @SuppressWarnings("unused")
    public static void launch(final Application app, final String apiKey, LaunchOptions options) {
        JalvibexInternal.launch(app, apiKey, options);
    }

    public static void launch(Activity activity, String apiKey) {
        JalvibexInternal.launch(activity, apiKey);
    }

    public static void launch(Activity activity, String apiKey, HashMap<String, Object> options) {
        JalvibexInternal.launch(activity, apiKey, options);
    }

    @SuppressWarnings("unused")
    public static void showFeedbackActivity(Context context) {
        JalvibexInternal.showFeedbackActivity(context);
    }

    @SuppressWarnings("unused")
    public static void setOnNewFeedbackListener(OnNewFeedbackListener onNewFeedbackListener) {
        JalvibexInternal.setOnNewFeedbackListener(onNewFeedbackListener);
    }

    @SuppressWarnings("unused")
    public static void setDefaultFeedbackGreeting(String greetingMessage) {
        JalvibexInternal.setDefaultFeedbackGreeting(greetingMessage);
    }

    @SuppressWarnings("unused")
    public static JalvibexAppearance getAppearance() {
        return JalvibexInternal.getAppearance();
    }

    /**
     * Adds Jalvibex network logging to the given OkHttp3 client builder.
     * Has to be called <strong>BEFORE</strong> #build() method is called for
     * {@link OkHttpClient.Builder} instance.
     *
     * @param okHttpClientBuilder – OkHttp3 client builder you are going to use / already use.
     * @return the builder returned by Jalvibex
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(@NonNull OkHttpClient.Builder okHttpClientBuilder) {
        return JalvibexInternal.addNetworkLoggingToOkHttpBuilder(okHttpClientBuilder);
    }

    /**
     * Adds Jalvibex network logging to an OkHttp 2.x.x client from "com.squareup.okhttp:okhttp:2.x.x" package.
     *
     * @param okHttpClient – OkHttp client you are going to use / already use.
     */
    public static void addNetworkLoggingToOkHttpClient(@NonNull com.squareup.okhttp.OkHttpClient okHttpClient) {
        JalvibexInternal.addNetworkLoggingToOkHttpClient(okHttpClient);
    }

    /**
     * Adds Jalvibex network logging to a Ktor HTTP client.
     *
     * @param ktorClient – Ktor client you are going to use / already use.
     */
    public static void addNetworkLoggingToKtorHttpClient(@NonNull HttpClient ktorClient) {
        JalvibexInternal.addNetworkLoggingToKtorHttpClient(ktorClient);
    }

    public static boolean addNetworkLoggingToPicassoDownloader(@NonNull OkHttp3Downloader downloader) {
        return JalvibexInternal.addNetworkLoggingToPicassoDownloader(downloader);
    }

    /**
     * Creates a web socket wrapped by Jalvibex, to be used instead of
     * {@link OkHttpClient#newWebSocket(Request, WebSocketListener)}.
     *
     * @param okHttpClient A OkHttpClient using for socket connection
     * @param request      A request that provides URL for socket connection.
     * @param listener     A WebSocketListener for the socket
     * @return the wrapped web socket
     */
    public static WebSocket newOkHttpWrappedWebSocket(@NonNull OkHttpClient okHttpClient,
                                                      Request request,
                                                      WebSocketListener listener) {
        return JalvibexInternal.newOkHttpWrappedWebSocket(okHttpClient, request, listener);
    }

    /**
     * Sends text of log event to Jalvibex session.
     *
     * @param text text to log
     * @see #log(String, JalvibexLogLevel)
     */
    public static void log(String text) {
        JalvibexInternal.log(text);
    }

    /**
     * Sends text of log event with the given level to Jalvibex session.
     *
     * @param text text to log
     * @param type level of the log event
     */
    public static void log(String text, JalvibexLogLevel type) {
        JalvibexInternal.log(text, type);
    }

    /**
     * Sends some value to Jalvibex session.
     *
     * @param tag   name of the trace
     * @param value value to trace
     */
    public static void trace(String tag, Object value) {
        JalvibexInternal.trace(tag, value);
    }

    /**
     * @param event event name
     */
    @SuppressWarnings("unused")
    public static void event(String event) {
        JalvibexInternal.event(event);
    }

    /**
     * @param event  event name
     * @param params map, containing event parameters
     */
    public static void event(String event, HashMap<String, Object> params) {
        JalvibexInternal.event(event, params);
    }

    /**
     * An overloaded method that takes TimeStamp as optional param in ms
     *
     * @param event    event name
     * @param params   map, containing event parameters
     * @param tsMillis timestamp time in milliseconds
     */
    public static void event(String event, HashMap<String, Object> params, long tsMillis) {
        JalvibexInternal.event(event, params, tsMillis);
    }

    @SuppressWarnings("unused")
    public static void showReportDialog() {
        JalvibexInternal.showReportDialog();
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        JalvibexInternal.showReportDialog(summary, description, severity);
    }

    @SuppressWarnings("WeakerAccess")
    public static void showReportDialog(String summary, String description, IssueSeverity severity, @Nullable ArrayList<String> labels) {
        JalvibexInternal.showReportDialog(summary, description, severity, labels);
    }

    /**
     * Package-private. Code in other packages reaches the same call through
     * JalvibexInternalAdapter.showReportDialog(ReportType).
     */
    static void showReportDialog(ReportType type) {
        JalvibexInternal.showReportDialog(type);
    }

    @SuppressWarnings("unused")
    public static void upload(String summary, String description, IssueSeverity issueSeverity) {
        JalvibexInternal.upload(summary, description, issueSeverity);
    }

    @SuppressWarnings("SameParameterValue")
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        JalvibexInternal.upload(summary, description, severity, labels);
    }

    @SuppressWarnings("SameParameterValue")
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels, boolean includeVideo) {
        JalvibexInternal.upload(summary, description, severity, labels, includeVideo);
    }

    public static void logException(Throwable e) {
        JalvibexInternal.logException(e);
    }

    /**
     * Deprecated, use {@link #logException(Throwable, ExceptionLoggingOptions)} instead.
     *
     * @param e      exception to log
     * @param domain arbitrary name of exception source or context
     */
    @Deprecated
    public static void logException(Throwable e, String domain) {
        JalvibexInternal.logException(e, domain);
    }

    /**
     * Deprecated, use {@link #logException(Throwable, ExceptionLoggingOptions)} instead.
     *
     * @param e      exception to log
     * @param labels list of labels of the exception report
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void logException(Throwable e, @Nullable ArrayList<String> labels) {
        JalvibexInternal.logException(e, labels);
    }

    /**
     * Deprecated, use {@link #logException(Throwable, ExceptionLoggingOptions)} instead.
     *
     * @param e              exception to log
     * @param labels         list of labels of the exception report
     * @param attachVideoLog attach video log to the exception report
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void logException(Throwable e, @Nullable ArrayList<String> labels, boolean attachVideoLog) {
        JalvibexInternal.logException(e, labels, attachVideoLog);
    }

    /**
     * Deprecated, use {@link #logException(Throwable, ExceptionLoggingOptions)} instead.
     *
     * @param e              exception to log
     * @param domain         arbitrary name of exception source or context
     * @param labels         list of labels of the exception report
     * @param attachVideoLog attach video log to the exception report
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void logException(Throwable e, String domain, @Nullable ArrayList<String> labels, boolean attachVideoLog) {
        JalvibexInternal.logException(e, domain, labels, attachVideoLog);
    }

    /**
     * @param e       exception to log
     * @param options options of the exception report, may be null
     */
    public static void logException(Throwable e, @Nullable ExceptionLoggingOptions options) {
        JalvibexInternal.logException(e, options);
    }

    /**
     * Activities are identified by a name String, not by an instance. These calls can therefore be
     * made before the activity exists or after it is destroyed.
     */
    public static void addSecureActivity(@NonNull String activityName) {
        JalvibexInternal.addSecureActivity(activityName);
    }

    public static void removeSecureActivity(@NonNull String activityName) {
        JalvibexInternal.removeSecureActivity(activityName);
    }

    public static boolean isSecureActivity(@NonNull String activityName) {
        return JalvibexInternal.isSecureActivity(activityName);
    }

    /**
     * Pauses the current Jalvibex session.
     */
    @SuppressWarnings("unused")
    public static void pause() {
        JalvibexInternal.pause();
    }

    /**
     * Resumes the current Jalvibex session paused by {@link Jalvibex#pause()}.
     */
    @SuppressWarnings("unused")
    public static void resume() {
        JalvibexInternal.resume();
    }

    /**
     * @return true if Jalvibex session is resumed, false if session is paused.
     */
    @SuppressWarnings("unused")
    public static boolean isResumed() {
        return JalvibexInternal.isResumed();
    }

    public static void onUncaughtException(Thread thread, Throwable throwable) {
        JalvibexInternal.onUncaughtException(thread, throwable);
    }

    public static void addSecureRectangle(Rect r) {
        JalvibexInternal.addSecureRectangle(r);
    }

    public static void removeSecureRectangle(Rect r) {
        JalvibexInternal.removeSecureRectangle(r);
    }

    public static void removeAllSecureRectangles() {
        JalvibexInternal.removeAllSecureRectangles();
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexInternal.getAllSecureRectangles();
    }

    /**
     * Marks the content of the given fragment as secure.
     *
     * @param fragment         fragment whose content should be secured
     * @param activityToWorkOn activity hosting the fragment, may be null
     */
    public static void addSecureView(Fragment fragment, @Nullable Activity activityToWorkOn) {
        JalvibexInternal.addSecureView(fragment, activityToWorkOn);
    }

    /**
     * The list is nullable, and null is passed on as-is rather than turned into an empty list.
     */
    public static void setSecureRectsInternal(@Nullable List<Rect> secureRects) {
        JalvibexInternal.setSecureRectsInternal(secureRects);
    }

    public static void checkHierarchyInternal() {
        JalvibexInternal.checkHierarchyInternal();
    }

    public static void captureViewHierarchy() {
        JalvibexInternal.captureViewHierarchy();
    }

    public static void addSecureView(View v) {
        JalvibexInternal.addSecureView(v);
    }

    /**
     * WebView extends View, and Java picks the overload from the static type. A WebView held in a
     * View variable therefore goes to addSecureView, not here.
     */
    public static void addSecureWebView(WebView v) {
        JalvibexInternal.addSecureWebView(v);
    }

    public static boolean addSecureViews(@LayoutRes int id, @NonNull Activity activity) {
        return JalvibexInternal.addSecureViews(id, activity);
    }

    public static void removeSecureView(View v) {
        JalvibexInternal.removeSecureView(v);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        JalvibexInternal.setNetworkEventFilter(filter);
    }

    public static void setLogFilter(LogFilter filter) {
        JalvibexInternal.setLogFilter(filter);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener eventListener) {
        JalvibexInternal.setLifecycleEventsListener(eventListener);
    }

    public static void setAdditionalDataCapture(AdditionalDataCapture additionalDataCapture) {
        JalvibexInternal.setAdditionalDataCapture(additionalDataCapture);
    }

    @SuppressWarnings("unused")
    public static void setEmail(String email) {
        JalvibexInternal.setEmail(email);
    }

    @SuppressWarnings("unused")
    public static String getEmail() {
        return JalvibexInternal.getEmail();
    }

    /**
     * Sets a custom attribute for current Jalvibex session.
     *
     * @param key   attribute key
     * @param value attribute value
     */
    @SuppressWarnings("unused")
    public static void setAttribute(String key, Object value) {
        JalvibexInternal.setAttribute(key, value);
    }

    /**
     * Removes specified custom attribute for current Jalvibex session.
     *
     * @param key attribute key
     */
    @SuppressWarnings("unused")
    public static void clearAttribute(String key) {
        JalvibexInternal.clearAttribute(key);
    }

    /**
     * Retrieves a value of specified custom attribute for current Jalvibex session.
     *
     * @param key attribute key
     * @return the value of specified key
     */
    @SuppressWarnings("unused")
    public static Object getAttribute(String key) {
        return JalvibexInternal.getAttribute(key);
    }

    /**
     * Removes all custom attributes from current Jalvibex session.
     */
    @SuppressWarnings("unused")
    public static void clearAllAttributes() {
        JalvibexInternal.clearAllAttributes();
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        JalvibexInternal.setReportAttachmentsProvider(attachmentsProvider);
    }

    public static void stop() {
        // This takes no releaseAllResources flag. The form with the flag is package-private below,
        // and other packages reach it through JalvibexInternalAdapter.stop(boolean).
        JalvibexInternal.stop();
    }

    public static void relaunch() {
        JalvibexInternal.relaunch();
    }

    @SuppressWarnings("unused")
    public static boolean getLaunched() {
        return JalvibexInternal.getLaunched();
    }

    public static void relaunch(LaunchOptions launchOptions) {
        JalvibexInternal.relaunch(launchOptions);
    }

    @SuppressWarnings("unused")
    public static void relaunch(HashMap<String, Object> options) {
        JalvibexInternal.relaunch(options);
    }

    public static String getDeviceId() {
        return JalvibexInternal.getDeviceId();
    }

    @SuppressWarnings("unused")
    public static ExtendedReport createReport() {
        return JalvibexInternal.createReport();
    }

    @SuppressWarnings("unused")
    public static boolean upload(ExtendedReport report) {
        return JalvibexInternal.upload(report);
    }

    /**
     * Resets the remembered user decision on screen capture permission.
     */
    @SuppressWarnings("unused")
    public static void resetVideoCapturePermissionDecision() {
        JalvibexInternal.resetVideoCapturePermissionDecision();
    }

    /**
     * Package-private callbacks. JalvibexInternalAdapter exposes the same calls publicly for code
     * outside this package.
     */
    static void onFeedbackActivityClosed() {
        JalvibexInternal.onFeedbackActivityClosed();
    }

    static void onSendBundleActivityResult(boolean send, SendBundleInfo bundleInfo) {
        JalvibexInternal.onSendBundleActivityResult(send, bundleInfo);
    }

    static boolean onSendBundleActivityStarted(Context context) {
        return JalvibexInternal.onSendBundleActivityStarted(context);
    }

    public static void setReportFieldsFilter(ReportFieldsFilter reportFieldsFilter) {
        JalvibexInternal.setReportFieldsFilter(reportFieldsFilter);
    }

    static void stopOnThisThread(boolean releaseAllResources) {
        JalvibexInternal.stopOnThisThread(releaseAllResources);
    }
}
