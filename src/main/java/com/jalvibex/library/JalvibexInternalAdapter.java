/*
 * Gives code outside com.jalvibex.library public access to calls that Jalvibex keeps
 * package-private. It also offers getters into JalvibexCore and SendBundleManager, a crash
 * trigger, LaunchOptions JSON conversion and a handoff for report attachments. The attachment
 * handoff is the only part with shared state. startGetAttachments stores a fresh ResultFuture,
 * asks the provider for attachments and returns that future, and setAttachments completes
 * whichever future is stored at the time. So setAttachments has to follow a startGetAttachments
 * call, and each new start replaces the stored future.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

import retrofit2.Retrofit;

import app.support.AppLogger;
import app.support.ResultFuture;

import network.NetworkTracker;

/**
 * Public counterpart to Jalvibex's package-private calls. It also gives other packages a way to
 * reach JalvibexCore, SendBundleManager and CrashTestHelper. All members are static, and the private
 * constructor prevents instances.
 */
@SuppressWarnings("WeakerAccess")
public class JalvibexInternalAdapter {

    private static final String sLogTag = "JalvibexInternalAdapter";
    private static final boolean sIsVerbose = false;

    /**
     * Written by setAttachmentsAsync and read by areAttachmentsAsync. Because it is volatile, a
     * value written on one thread is seen by reads on other threads.
     */
    private static volatile boolean sAreAsyncAttachments = false;

    /**
     * Lock held while sAttachmentsSetFuture is replaced or completed. That field stays null until
     * the first startGetAttachments call.
     */
    private static final Object sAttachmentsSetFutureSyncObject = new Object();
    private static ResultFuture<ArrayList<CustomAttachment>> sAttachmentsSetFuture;

    public static void showReportDialog(ReportType type) {
        JalvibexInternal.showReportDialog(type);
    }

    public static void onFeedbackActivityClosed() {
        JalvibexInternal.onFeedbackActivityClosed();
    }

    public static void onSendBundleActivityResult(boolean send, SendBundleInfo bundleInfo) {
        JalvibexInternal.onSendBundleActivityResult(send, bundleInfo);
    }

    public static boolean onSendBundleActivityStarted(Context context) {
        return JalvibexInternal.onSendBundleActivityStarted(context);
    }

    public static CreateSessionResponse getServerSession() {
        return JalvibexCore.getInstance().getPreferences().getSession();
    }

    /**
     * Blocks the calling thread until the session future held by SendBundleManager finishes. A
     * failure of that task surfaces here as ExecutionException.
     */
    public static void waitForCreateSessionTask() throws ExecutionException, InterruptedException {
        SendBundleManager.getInstance().getSession().get();
    }

    public static Retrofit getJalvibexRetrofit() {
        return SendBundleManager.getInstance().getRetrofit();
    }

    public static void throwException() {
        CrashTestHelper.triggerCrash();
    }

    public static HashMap<String, Object> getLaunchOptions() {
        return JalvibexCore.getInstance().getLaunchOptions();
    }

    public static void launch(Activity activity, String apiKey, HashMap<String, Object> options) {
        JalvibexInternal.launch(activity, apiKey, options);
    }

    public static void addNetworkEvent(ExchangeNetworkEvent exchangeEvent) {
        NetworkTracker.getInstance().postExchangeEvent(new NetworkEvent(exchangeEvent));
    }

    public static void logWarning(String tag, String message, boolean relatedToFragment) {
        AppLogger.logWarning(tag, message);
    }

    public static void uploadNativeCrash(SendBundleInfo bundleInfo, boolean withFragments) {
        JalvibexInternal.uploadNativeCrash(bundleInfo, withFragments);
    }

    public static void stop(boolean releaseAllResources) {
        // Same flag as Jalvibex.stopOnThisThread, which this class can call because it shares the
        // package.
        JalvibexInternal.stopOnThisThread(releaseAllResources);
    }

    public static int getMaxNetworkBodySize() {
        return JalvibexCore.getInstance().getMaxNetworkBodySize();
    }

    /**
     * This method and the two below let other packages save LaunchOptions as JSON, test stored
     * data with canRestoreFrom and rebuild options from it.
     */
    public static JSONObject toJsonObject(LaunchOptions launchOptions) {
        return launchOptions.toJsonObject();
    }

    public static boolean canRestoreFrom(JSONObject data) {
        return LaunchOptions.canRestoreFrom(data);
    }

    public static LaunchOptions restoreLaunchOptionsFromJsonObject(JSONObject data) {
        return LaunchOptions.fromJsonObject(data);
    }

    /**
     * Joins three fields with '|'. For example, a folder "/tmp/r" and a severity whose int value
     * is 2 give "/tmp/r|" followed by the type's string form, then "|2".
     */
    private static String getReportInfoRaw(Report report, String parentFolderPath) {
        StringBuilder sb = new StringBuilder();
        sb.append(parentFolderPath).append('|');
        sb.append(report.getType()).append('|');
        sb.append(report.getSeverity().getIntValue());
        return sb.toString();
    }

    /**
     * If anything in the try block throws, including the provider's getAttachments, the error is
     * logged and null is returned instead of a future, so callers must handle null.
     */
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String parentFolderPath, ReportAttachmentsProvider provider) {
        try {
            // The provider hands its attachments back through setAttachments(), which completes this future
            synchronized (sAttachmentsSetFutureSyncObject) {
                sAttachmentsSetFuture = new ResultFuture<>();
            }
            // The provider runs only after the new future is stored, so a provider that calls
            // setAttachments at once, on this thread or another, completes this request's future.
            provider.getAttachments(report);

            return sAttachmentsSetFuture;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to prepare attachments", e);
        }

        return null;
    }

    public static void setAttachments(ArrayList<CustomAttachment> attachments) {
        synchronized (sAttachmentsSetFutureSyncObject) {
            // Completes the future stored by the most recent startGetAttachments. If no start has
            // run yet, the field is null and this call throws NullPointerException.
            sAttachmentsSetFuture.set(attachments);
        }
    }

    public static void setAttachmentsAsync(boolean areAsync) {
        sAreAsyncAttachments = areAsync;
    }

    public static boolean areAttachmentsAsync() {
        return sAreAsyncAttachments;
    }

    private JalvibexInternalAdapter() {}
}
