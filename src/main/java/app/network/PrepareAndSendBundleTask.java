/*
 * Runs on a background thread and takes each saved report generation through a state machine. The
 * steps are: form the issue request from stored data, get a server session, create the issue,
 * upload the zipped bundle to the endpoint the server returns, and delete the generation
 * directory. Each step writes the new state into genInfo.BundleState and reports to the optional
 * listener, so a generation left in a middle state picks up from that step on a later run. One
 * session response is shared by all generations in a run once it holds a result. A server-busy
 * answer sets serverBusy, which stops the whole run with a false result.
 */
package app.network;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.Error;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import retrofit2.Response;

import app.support.AppLogger;
import video.VideoMerger;
import lifecycle.LifecycleEventDispatcher;

/**
 * The task result is true when no generation threw. It is false when the run stopped early because
 * there was no session task, the session was invalid or the server was busy. Otherwise it wraps
 * the Throwable of the last generation that failed.
 */
public class PrepareAndSendBundleTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {
    private static final String TAG = PrepareAndSendBundleTask.class.getSimpleName();

    private final String appToken;
    private final List<GenerationInfo> generations;
    private final VideoMerger videoMerger;

    /**
     * These are volatile because the setters may run on another thread while doInBackground reads
     * them on the worker thread.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;
    private volatile com.jalvibex.library.send.SendListener listener;

    /**
     * handleErrorResponse sets this inside sendBundle, and doInBackground checks it right after
     * each upload attempt. It is reset at the start of every generation.
     */
    private boolean serverBusy = false;

    public PrepareAndSendBundleTask(String appToken, List<GenerationInfo> generationInfos) {
        this.videoMerger = new VideoMerger();
        this.appToken = appToken;
        this.generations = generationInfos;
    }

    /**
     * bundleInfo is null when the failure happened before the bundle info was loaded. The returned
     * result becomes the task result unless a later generation fails or the run returns early.
     */
    private AsyncTaskResult<Boolean> reportFailure(Throwable t, GenerationInfo genInfo, SendBundleInfo bundleInfo) {
        if (listener != null) {
            listener.onSendFailed(genInfo, bundleInfo, t);
        }

        return new AsyncTaskResult<>(t);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... voids) {
        // This stays null unless a generation throws. A later failure overwrites an earlier one.
        AsyncTaskResult<Boolean> result = null;
        AppLogger.logDebug(TAG, "starting a job");
        // This is filled by the first generation that needs a session and reused for the rest of
        // the loop while its result is non-null.
        CreateSessionResponse createSessionResponse = null;

        for (GenerationInfo genInfo : this.generations) {
            serverBusy = false;

            if (genInfo.BundleState == GenerationInfo.State.SaveData) {
                // Do not process generations currently being saved.
                continue;
            }

            AppLogger.logDebug(TAG, "processing generation " + genInfo.Generation + "; " + genInfo.toJsonObject());

            SendBundleInfo sendBundleInfo = null;

            try {
                final JalvibexCore core = JalvibexCore.getInstance();
                final com.jalvibex.library.resourcestore.ResourceStore store = core.getResourceStore();

                CreateIssueRequest createIssueRequest = null;

                if (genInfo.BundleState == GenerationInfo.State.FormBundle) {
                    // wait for the pending store task before forming the bundle
                    Future task = core.getResourceStore().getVideoRemoveTask();
                    if (task != null) {
                        // get() blocks the worker thread until the removal task ends. A failure of
                        // that task surfaces as an exception, which the catch below reports for
                        // this generation only.
                        task.get();
                    }

                    // form issue (bundle), but do not send it to the server
                    sendBundleInfo = store.loadBundleInfo(genInfo.Generation, genInfo.StorageType);

                    CrashInfo crashInfo = sendBundleInfo.crashInfo;
                    // for NDK crashes the last fragment duration has to be restored
                    if (crashInfo != null && crashInfo.isNdkCrash) {
                        restoreLastFragmentDuration(sendBundleInfo);
                    }

                    // A null request means there is nothing to send, so the generation goes
                    // straight to Cleanup. A non-null request is kept in this local so the load
                    // further down is skipped.
                    createIssueRequest = IssueUploader.prepareIssueRequest(this.appToken, genInfo, sendBundleInfo, this.videoMerger, this.attachmentsProvider);

                    if (createIssueRequest == null) {
                        genInfo.BundleState = GenerationInfo.State.Cleanup;
                    }
                    else {
                        genInfo.BundleState = GenerationInfo.State.CreateIssue;
                    }

                    // notify listener
                    if (this.listener != null) {
                        this.listener.onSendSucceeded(genInfo);
                    }
                }

                // Finished states skip the network, session and upload steps. A generation already
                // in Cleanup still reaches the directory deletion below.
                if (!GenerationInfo.State.isSendingFinished(genInfo.BundleState)) {
                    if (core.getDeviceInfoProvider().getNetworkStatus(core.getApplication()) == NetworkStatus.NotReachable) {
                        AppLogger.logDebug(TAG, "network unavailable for generation: " + genInfo.Generation);
                        if (this.listener != null) {
                            this.listener.onSendFailed(genInfo, null, new com.jalvibex.library.JalvibexException("Network is unavailable").setReason(com.jalvibex.library.JalvibexException.ErrorReason.NetworkUnavailable));
                        }
                        // The state is not changed, so this generation is retried on a later run.
                        // The loop still tries the generations that remain.
                        continue;
                    }

                    if (createSessionResponse == null || createSessionResponse.result == null) {
                        // wait for the session task
                        AsyncTask task = com.jalvibex.library.send.SendBundleManager.getInstance().getSession();
                        if (task != null) {
                            task.get();
                        } else {
                            // With no session task, the whole run ends with false. This replaces
                            // any failure recorded earlier in the loop.
                            return new AsyncTaskResult<>(false);
                        }
                        createSessionResponse = core.getPreferences().getSession();
                        // There are three outcomes. A missing response or result notifies the
                        // listener and moves on to the next generation, which asks for the session
                        // again. A result marked invalid notifies the listener only for the busy
                        // code and then aborts the whole run. A valid result falls through to the
                        // upload.
                        if (createSessionResponse == null || createSessionResponse.result == null || createSessionResponse.result.isInvalid) {
                            if (createSessionResponse == null || createSessionResponse.result == null) {
                                AppLogger.logDebug(TAG, "server error generation: " + genInfo.Generation + ", " + (createSessionResponse == null || createSessionResponse.error == null ? "" : createSessionResponse.error));
                                if (this.listener != null) {
                                    this.listener.onSendFailed(genInfo, null, new com.jalvibex.library.JalvibexException("Failed to initialize session.").setReason(com.jalvibex.library.JalvibexException.ErrorReason.SessionNotInitialized));
                                }
                            }
                            else  {
                                // 99013: server too busy
                                if (createSessionResponse.error != null && createSessionResponse.error.code == 99013) {
                                    if (this.listener != null) {
                                        this.listener.onSendFailed(genInfo, null, new com.jalvibex.library.JalvibexException("Server too busy. Failed to initialize session.").setReason(com.jalvibex.library.JalvibexException.ErrorReason.ServerTooBusy));
                                    }
                                }

                                AppLogger.logDebug(TAG, "result invalid for generation: " + genInfo.Generation);
                                return new AsyncTaskResult<>(false);
                            }
                            continue;
                        }
                    }

                    // Generations resumed in CreateIssue or UploadBundle did not build a request
                    // in this run, so the stored one is loaded.
                    if (createIssueRequest == null) {
                        createIssueRequest = store.loadCreateIssueRequest(genInfo.Generation, genInfo.StorageType);
                    }

                    IssueUploader.setAuthTokens(createIssueRequest, createSessionResponse.result.access_token, this.appToken);

                    // upload
                    sendBundle(createIssueRequest, genInfo);

                    // A busy server ends the run at once. Generations not yet processed keep their
                    // states for a later run.
                    if (serverBusy)
                        return new AsyncTaskResult<>(false);
                }

                // Cleanup can be reached in this same iteration from forming (null request), from
                // the upload step, or from a server drop code in handleErrorResponse.
                if (genInfo.BundleState == GenerationInfo.State.Cleanup) {
                    boolean isCleanedUp = store.deleteGenerationDirectory(genInfo.Generation);

                    // If deletion fails, the state stays Cleanup and deletion is tried again on
                    // the next run. Complete is only set when a listener is attached.
                    if (isCleanedUp) {
                        if (this.listener != null) {
                            genInfo.BundleState = GenerationInfo.State.Complete;
                            if (this.listener != null) {
                                this.listener.onSendSucceeded(genInfo);
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                // The listener inside reportFailure can itself throw. In that case the original
                // throwable is still kept as the result.
                try {
                    result = reportFailure(throwable, genInfo, sendBundleInfo);
                } catch (Exception e) {
                    AppLogger.logError(TAG, "Failed to process error", e);
                    result = new AsyncTaskResult<>(throwable);
                }
            }
        }

        if (result == null) {
            result = new AsyncTaskResult<>(true);
        }

        return result;
    }

    /**
     * Used only for NDK crashes. Takes the newest fragment and, when its DurationMs is missing,
     * sets its end from the last system trace timestamp recorded for that fragment. Example: start
     * 1000 and last trace 4500 sets the end to 4500. A trace at 900, earlier than the start, is
     * logged and left unset.
     */
    private static void restoreLastFragmentDuration(final SendBundleInfo sendBundleInfo) throws IOException {
        List<String> keys = sendBundleInfo.VideoInfo.getKeys();
        if (keys.size() == 0) {
            return;
        }

        final String latestFragment = findLatestFragment(keys);
        final VideoInfoItem lastFragmentVideoInfoItem = sendBundleInfo.VideoInfo.get(latestFragment);

        if (lastFragmentVideoInfoItem == null) {
            AppLogger.logWarning(TAG, "Failed to restore duration because of null VideoInfoItem for fragment with path: " + latestFragment);
            return;
        }

        if (lastFragmentVideoInfoItem.DurationMs != null) {
            AppLogger.logInternal(TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }

        final JalvibexCore core = JalvibexCore.getInstance();
        final long lastFragmentEndTimestampMs = core.getEventStorage().findLastSystemTraceTimestamp(Collections.singletonList(latestFragment));

        if (lastFragmentEndTimestampMs < lastFragmentVideoInfoItem.TimestampMs) {
            AppLogger.logWarning(TAG, StringUtils.formatWithDefaultLocale("Restored end timestamp {0} that is smaller than start timestamp {1}", lastFragmentEndTimestampMs, lastFragmentVideoInfoItem.TimestampMs));
        } else {
            lastFragmentVideoInfoItem.setEndTimestamp(lastFragmentEndTimestampMs);
        }

    }

    /**
     * The caller ensures the list is not empty. Paths are compared by the timestamp parsed from
     * each path, and on a tie the earlier entry wins. For timestamps [5, 9, 9, 2], the first 9 is
     * returned.
     */
    private static String findLatestFragment(final List<String> fragments) {
        String latestFragment = fragments.get(0);

        for (int i = 1; i < fragments.size(); i++) {
            final String fragmentPath = fragments.get(i);
            if (com.jalvibex.library.resourcestore.ResourceStore.parseFragmentTimestamp(fragmentPath) > com.jalvibex.library.resourcestore.ResourceStore.parseFragmentTimestamp(latestFragment)) {
                latestFragment = fragmentPath;
            }
        }

        return latestFragment;
    }

    /**
     * Both phases can run in one call. A successful create-issue moves the state to UploadBundle,
     * which the second check picks up at once.
     */
    private void sendBundle(CreateIssueRequest createIssueRequest, GenerationInfo generationInfo) throws IOException, com.jalvibex.library.JalvibexException {
        // The file length is sent as the bundle size in the create request and logged after the
        // upload.
        File bundleFile = new File(JalvibexCore.getInstance().getResourceStore().bundleZipForGeneration(generationInfo.Generation, generationInfo.StorageType));

        if (generationInfo.BundleState == GenerationInfo.State.CreateIssue) {
            // create Issue
            AppLogger.logDebug(TAG, "sending bundle: create issue; generation: " + generationInfo.Generation);
            LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.BeforeReportUploaded);
            retrofit2.Response<CreateIssueResponse> response = IssueUploader.createIssue(createIssueRequest, bundleFile.length());
            // Because of short-circuit evaluation, body() is only read after the HTTP status is
            // successful. Server-side errors inside a successful body are handled too.
            if (!response.isSuccessful() || !response.body().ok || response.body().error != null) {
                handleErrorResponse(generationInfo, createIssueRequest, response);
                return;
            }

            generationInfo.CreateIssueResponse = response.body();
            // The response is already stored, but the state stays CreateIssue, so the issue is
            // created again on a later run.
            if (StringUtils.isNullOrEmpty(generationInfo.CreateIssueResponse.result.endpoint)) {
                AppLogger.logWarning(TAG, "Endpoint is null or empty in response " + generationInfo.CreateIssueResponse);
                return;
            }

            AppLogger.logInternal(TAG, "Endpoint for generation " + generationInfo.Generation + " is " + generationInfo.CreateIssueResponse.result.endpoint, true);

            // update generation info
            generationInfo.BundleState = GenerationInfo.State.UploadBundle;

            // notify listener
            if (this.listener != null) {
                this.listener.onSendSucceeded(generationInfo);
            }
        }

        if (generationInfo.BundleState == GenerationInfo.State.UploadBundle) {
            // upload bundle file to the endpoint
            AppLogger.logDebug(TAG, "sending bundle: upload bundle; generation: " + generationInfo.Generation);

            LoadStatus loadStatus = null;
            IOException exceptionToPass = null;
            try {
                // The bundle's MD5 from the request goes with the upload so the endpoint can check
                // the file.
                okhttp3.Response uploadBundleResponse = IssueUploader.uploadBundle(generationInfo.CreateIssueResponse.result.endpoint, bundleFile, createIssueRequest.bundle_md5);
                loadStatus = uploadBundleResponse.isSuccessful() ? LoadStatus.Completed : LoadStatus.Failed;
            } catch (IOException e) {
                loadStatus = LoadStatus.Failed;
                exceptionToPass = e;
            }

            // exceptionToPass is null when the HTTP call returned but was not successful. Without
            // server notification, the state stays UploadBundle for a retry. Otherwise the failure
            // is only logged and the generation moves on to Cleanup like a success, minus the
            // AfterReportUploaded event.
            if (loadStatus == LoadStatus.Failed) {
                if (!generationInfo.NotifyServerOnBundleUploadError) {
                    if (this.listener != null) {
                        this.listener.onSendFailed(generationInfo, null, exceptionToPass);
                    }
                    return;
                } else {
                    AppLogger.logError(TAG, "Loading to Amazon failed", exceptionToPass);
                }
            }

            AppLogger.logInternal(TAG, StringUtils.formatWithDefaultLocale("Loaded bundleFile ( {0} B) for generation {1} to {2}", bundleFile.length(), generationInfo.Generation, generationInfo.CreateIssueResponse.result.endpoint), true);
            // This runs before the state change, after both a completed upload and a notified
            // failure.
            JalvibexCore.getInstance().getResourceStore().syncFileCounts(generationInfo.StorageType);

            // update generation info
            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            // notify listener
            if (this.listener != null) {
                this.listener.onSendSucceeded(generationInfo);
            }

            if (loadStatus == LoadStatus.Completed) {
                LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportUploaded);
            }
        }
    }

    /**
     * Order matters here. HTTP 429 and 503 are checked first, whatever the body holds. Then the
     * body's error code picks the action. Unknown codes, or no error at all, throw, and
     * doInBackground's catch reports that through reportFailure.
     */
    private void handleErrorResponse(
            GenerationInfo genInfo,
            CreateIssueRequest createIssueRequest,
            Response<CreateIssueResponse> response) throws com.jalvibex.library.JalvibexException {
        Error error;

        // handle server error code
        if (response.code() == 429 || response.code() == 503) {
            // status codes 429 and 503 mean the server is too busy
            serverBusy = true;
            if (this.listener != null) {
                this.listener.onSendFailed(genInfo, null, new com.jalvibex.library.JalvibexException("Server too busy. Failed to upload issue.").setReason(com.jalvibex.library.JalvibexException.ErrorReason.ServerTooBusy));
            }
            return;
        }

        if (response.body() != null) {
            error = response.body().error;
        } else {
            error = null;
        }

        if (error != null) {
            // Codes that set this move the generation to Cleanup. It is deleted in the same loop
            // iteration and reported to the listener as a success.
            boolean removeGeneration = false;

            switch (error.code) {
                case 12003:
                    AppLogger.logInternal(TAG, "Server asked not upload and drop the issue", true);
                    removeGeneration = true;
                    break;
                case 12004:
                    AppLogger.logInternal(TAG, "Server asked not upload and drop the crash", true);
                    // The crash signatures in the request are passed to the crash handler. Per the
                    // log message, the server asked that the crash not be uploaded.
                    JalvibexCore.getInstance().getCrashHandler().addSignatures(createIssueRequest.signatures);
                    removeGeneration = true;
                    break;
                case 99098:
                    CreateSessionTask.handleUnsupportedVersion();
                    removeGeneration = true;
                    break;
                case 99099:
                    AppLogger.logInfo(TAG, "Server asked to kill SDK");
                    JalvibexCore.getInstance().killSdk();
                    removeGeneration = true;
                    break;
                case 14002:
                    // session not found
                    JalvibexCore.getInstance().getPreferences().setSession(null);
                    if (this.listener != null) {
                        this.listener.onSendFailed(genInfo, null, new com.jalvibex.library.JalvibexException("Session not found.").setReason(com.jalvibex.library.JalvibexException.ErrorReason.SessionNotInitialized));
                    }
                    break;
                case 99013:
                    // server too busy
                    serverBusy = true;
                    if (this.listener != null) {
                        this.listener.onSendFailed(genInfo, null, new com.jalvibex.library.JalvibexException("Server too busy. Failed to upload issue.").setReason(com.jalvibex.library.JalvibexException.ErrorReason.ServerTooBusy));
                    }
                    break;
                default:
                    // Unhandled codes become an exception carrying the error and any error body.
                    throw new com.jalvibex.library.JalvibexException(buildErrorMessage(response, error));
            }

            if (removeGeneration) {
                genInfo.CreateIssueResponse = response.body();
                genInfo.BundleState = GenerationInfo.State.Cleanup;

                // notify listener
                if (this.listener != null) {
                    this.listener.onSendSucceeded(genInfo);
                }
            }
        } else {
            throw new com.jalvibex.library.JalvibexException(buildErrorMessage(response, error));
        }
    }

    /**
     * The result looks like "PrepareAndSendBundleTask failed with error: [<error><line
     * separator>error body: <text>]". Either part is left out when absent. Reading errorBody()
     * consumes the OkHttp body, and an IOException while reading just drops that part.
     */
    private String buildErrorMessage(Response<?> response, Error error) {
        StringBuilder sb = new StringBuilder();

        if (error != null) {
            sb.append(error).append(StringUtils.getLineSeparator());
        }
        try {
            if (response.errorBody() != null) {
                sb.append("error body: ").append(response.errorBody().string());
            }
        } catch (IOException e) {
            // ignore exceptions
        }

        return "PrepareAndSendBundleTask failed with error: [" + sb.toString() + "]";
    }

    /**
     * Read when each request is formed. A value set after the task starts applies to generations
     * formed later.
     */
    public void setAttachmentsProvider(ReportAttachmentsProvider provider) {
        this.attachmentsProvider = provider;
    }

    /**
     * May be null. Every call site checks for null before notifying.
     */
    public void setListener(com.jalvibex.library.send.SendListener listener) {
        this.listener = listener;
    }
}
