/*
 * Queues generations for upload and drives their sending. start records the token, loads stored
 * generations with InitializeTask and starts session creation. sendBundle adds a generation, forms
 * its bundle and requests a send. sendNext copies the list and runs SendGenerationsTask on the
 * serial executor. Per-generation results come back through GenerationListener, and failures reach
 * onSendFailed, which counts errors and moves generations to Cleanup past their limits. When a
 * task ends it either chains another run or schedules a backoff retry. sendBundleSync is a
 * separate path that sends one generation on the calling thread.
 */
package com.jalvibex.library.send;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.JalvibexException.ErrorReason;
import com.jalvibex.library.R;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import api.converters.JsonConverterFactory;
import app.lifecycle.EventListener;
import app.network.CreateSessionTask;
import app.network.IssueUploader;
import app.network.PrepareAndSendBundleTask;
import app.network.SessionCreator;
import app.support.AppLogger;
import app.support.BackgroundExecutor;
import util.ExponentialBackoff;
import video.VideoMerger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Singleton that keeps the upload generations, the shared HTTP client and the session task, and
 * starts one send run at a time. Changes to the generations list are made under its own monitor.
 * Each change copies the list under that lock and saves the copy to preferences after the lock
 * is released.
 */
public class SendBundleManager {
    static final String TAG = "b";

    private static SendBundleManager instance;

    // generations being processed; a copy of them is persisted outside the lock
    final ArrayList<GenerationInfo> generations = new ArrayList<>();
    // error reasons seen during the current send run
    final Set<ErrorReason> errorTypes = new HashSet<>();
    private final SendListener generationListener = new GenerationListener(this);
    private final EventListener traceListener = new AppStateListener(this);
    private final Runnable retryRunnable = new RetryRunnable(this);
    private Retrofit retrofit;
    private final Object retrofitLock = new Object();
    /**
     * Reset when a run starts with needsResend set; SendGenerationsTask asks it whether retries
     * remain and for the next delay.
     */
    private final ExponentialBackoff backoff = new ExponentialBackoff(1000L, 10, 2.0f, true);
    private InitializeTask initializeTask;
    /**
     * Makes every start call after the first return at once; nothing in this class sets it back to
     * false.
     */
    private boolean started;
    private final Object sessionLock = new Object();
    /**
     * Replaced only while sessionLock is held; volatile so reads outside the lock see the latest
     * task.
     */
    private volatile CreateSessionTask createSessionTask;
    /**
     * Last task started by sendNext, or null when that run found nothing to send; its status keeps
     * runs from overlapping.
     */
    private PrepareAndSendBundleTask currentTask;
    private volatile String appToken;
    /**
     * Set by TokenCheckingSessionTask when session creation fails with InvalidAppToken; while set,
     * sendNext sends only Cleanup generations.
     */
    private volatile boolean invalidToken;

    /**
     * Pending retry; it is cancelled whenever a new send run starts.
     */
    private Future scheduledRetry;

    /**
     * Request flag read and cleared by sendNext. When set, the next run resets the backoff, and a
     * finishing SendGenerationsTask chains a new run instead of scheduling a retry.
     */
    volatile boolean needsResend;

    private volatile ReportAttachmentsProvider attachmentsProvider;
    /**
     * Computed in start from the stored session's age; createSession sets it to true after
     * creating a task, so every later task forces a new session.
     */
    private boolean sessionExpired;

    /**
     * Creates the instance on first use, checking again inside the class lock so two threads
     * racing on first use do not both construct one.
     */
    public static SendBundleManager getInstance() {
        if (instance == null) {
            synchronized (SendBundleManager.class) {
                if (instance == null) {
                    instance = new SendBundleManager();
                }
            }
        }
        return instance;
    }

    private SendBundleManager() {
    }

    /**
     * Runs formBundle through the retrying background executor for crash and error reports; the
     * numbers are passed unchanged to runWithRetry.
     */
    private void scheduleSave(final SendBundleInfo info, final GenerationInfo generationInfo) {
        BackgroundExecutor.runWithRetry(new BackgroundExecutor.Task() {

            @Override
            public void run() throws Exception {
                formBundle(info, generationInfo);
            }

        }, 100, 10, TAG);
    }

    /**
     * Starts a session task only when no earlier task is pending or running, a device id exists,
     * and the core is neither shutting down nor disabled.
     */
    final void createSession() {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.isShuttingDown() || core.isSdkDisabled()) {
            return;
        }

        // Set when the caller is not a background executor thread; the task is then started on the
        // main thread after this lock is released.
        boolean executeOnMainThread = false;

        synchronized (sessionLock) {
            boolean isRunning = createSessionTask != null &&
                createSessionTask.getStatus() != AsyncTask.Status.FINISHED;

            if (!isRunning && core.getPreferences().getDeviceId() != null) {
                createSessionTask = new TokenCheckingSessionTask(appToken, sessionExpired);
                if (BackgroundExecutor.isBackgroundThread()) {
                    createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    executeOnMainThread = true;
                }

                sessionExpired = true;
            }
        }

        if (executeOnMainThread) {
            BackgroundExecutor.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    // The task's status stays PENDING until this runs, so other createSession
                    // calls see it as running and do not replace it in the meantime.
                    synchronized (sessionLock) {
                        createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            });
        }
    }

    /**
     * Blocks until InitializeTask ends. If get throws, including the NullPointerException when
     * start has not run, the generations are loaded on this thread instead.
     */
    final void waitForInitialization() {
        try {
            initializeTask.get();
        } catch (Exception e) {
            loadGenerationsFromStorage();
        }
    }

    private void loadGenerationsFromStorage() {
        synchronized (generations) {
            ArrayList<GenerationInfo> fromStorage = JalvibexCore.getInstance().getPreferences().getGenerationsToSend();
            // A null result means nothing is stored; loaded entries are appended to whatever the
            // list already holds.
            if (fromStorage != null) {
                generations.addAll(fromStorage);
            }
        }
    }

    /**
     * A delay of 0 starts the save task now on the core task executor. Any other value schedules
     * ScheduledSaveRunnable, which later calls back here with 0. Example: a failed save that
     * should retry passes 1000, so the next attempt starts about a second later.
     */
    void saveGenerationAsync(SendBundleInfo bundleInfo, GenerationInfo generationInfo, int delay) {
        if (delay == 0) {
            SaveGenerationInfoTask task = new SaveGenerationInfoTask(bundleInfo, generationInfo);
            task.executeOnExecutor(JalvibexCore.getInstance().getTaskExecutor());
        } else {
            JalvibexCore.getInstance().getScheduledExecutor().schedule(
                new ScheduledSaveRunnable(this, bundleInfo, generationInfo),
                delay, TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Builds new GenerationInfo objects from the items whose state matches, or from all items when
     * state is null, so the send task works on them without holding the lock.
     */
    private ArrayList<GenerationInfo> copyGenerations(
        ArrayList<GenerationInfo> source,
        GenerationInfo.State state
    ) {
        ArrayList<GenerationInfo> target = new ArrayList<>(source.size());
        for (GenerationInfo item : source) {
            if (state == null || state == item.BundleState) {
                target.add(new GenerationInfo(item));
            }
        }

        return target;
    }

    /**
     * With checkIfFinished set, returns while the previous send task has not reached FINISHED.
     * SendGenerationsTask passes false when chaining, because its own status is not yet FINISHED
     * inside onPostExecute.
     */
    void sendNext(boolean checkIfFinished) {
        JalvibexCore core = JalvibexCore.getInstance();

        if (checkIfFinished && currentTask != null) {
            if (currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                // wait until current task is finished
                return;
            }
        }

        ArrayList<GenerationInfo> toSend;
        synchronized (generations) {
            // mark some generations for cleanup to leave space for new generations
            trimOldGenerations();

            // Returns when the list is empty or every entry is in SaveData; in that case no task
            // starts and a scheduled retry is left in place.
            if (!hasPendingGenerations(generations)) {
                return;
            }

            // During shutdown or with the SDK disabled, every generation is switched to Cleanup so
            // the run only removes data.
            if (core.isShuttingDown() || core.isSdkDisabled()) {
                for (GenerationInfo generation : generations) {
                    generation.BundleState = GenerationInfo.State.Cleanup;
                    AppLogger.logInternal(TAG, "Generation " + generation.Generation + " changed to " +
                        generation.BundleState.toString(), true);
                }
            }

            // Only Cleanup generations are sent when the token was rejected, or when uploads are
            // limited to Wi-Fi and the device is on another network.
            boolean cleanupOnly = invalidToken
                || core.getConfig().getWifiOnlyUpload() && core.getDeviceInfoProvider().getNetworkStatus(core.getContext()) != NetworkStatus.Wifi;
            toSend =
                copyGenerations(
                    generations,
                    cleanupOnly
                        ? GenerationInfo.State.Cleanup
                        : null
                );

            if (toSend.size() > 0) {
                currentTask = new SendGenerationsTask(toSend);
            } else {
                currentTask = null;
            }

            // Each run starts with an empty error set; GenerationListener fills it and
            // SendGenerationsTask reads it when the task ends.
            errorTypes.clear();
            if (needsResend) {
                // reset the retry backoff
                backoff.reset();
                needsResend = false;
            }

            // A pending backoff retry is cancelled without interruption, because this run takes
            // its place.
            Future pendingRetry = scheduledRetry;
            if (pendingRetry != null) {
                pendingRetry.cancel(false);
            }
        }

        // The listener and attachments provider are set before execution; SERIAL_EXECUTOR runs
        // send tasks one after another.
        if (currentTask != null) {
            currentTask.setListener(generationListener);
            currentTask.setAttachmentsProvider(attachmentsProvider);
            currentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Marks the oldest in-progress generations for cleanup
     * when too many generations are in progress
     */
    private void trimOldGenerations() {
        int maxGenerations = JalvibexCore.getInstance().getConfig().getMaxConcurrentBundles();
        // Example: a configured maximum of 10 allows 5 pending generations, and any value below 6
        // allows 2.
        maxGenerations = Math.max(2, maxGenerations / 2);

        int pendingCount = 0;
        for (GenerationInfo generation : generations) {
            GenerationInfo.State state = generation.BundleState;
            if (state == GenerationInfo.State.FormBundle
                || state == GenerationInfo.State.CreateIssue
                || state == GenerationInfo.State.UploadBundle) {
                pendingCount++;
            }
        }

        // Example: 7 pending generations with a limit of 5 give 2 to mark. The sort works on a
        // copy, so the list's order is unchanged, but the copy holds the same objects, so the
        // state change shows in the list.
        int generationToRemove = pendingCount - maxGenerations;
        if (generationToRemove > 0) {
            ArrayList<GenerationInfo> generationsCopy = new ArrayList<>(generations);
            Collections.sort(generationsCopy, GenerationInfo.GenerationComparator);
            for (int i = 0; i < generationToRemove; i++) {
                generationsCopy.get(i).BundleState = GenerationInfo.State.Cleanup;
            }
        }
    }

    /**
     * Generations found in SaveData after loading are moved to Cleanup.
     */
    private void resetSaveDataStates() {
        synchronized (generations) {
            for (GenerationInfo generationInfo : generations) {
                if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
                    generationInfo.BundleState = GenerationInfo.State.Cleanup;
                }
            }
        }
    }

    /**
     * False for an empty list or when every entry is in SaveData.
     */
    private boolean hasPendingGenerations(List<GenerationInfo> source) {
        for(GenerationInfo generation : source) {
            if (generation.BundleState != GenerationInfo.State.SaveData) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search returning the first entry with this number, or null.
     */
    GenerationInfo findGeneration(List<GenerationInfo> source, int generation) {
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).Generation == generation) {
                return source.get(i);
            }
        }

        return null;
    }

    // returns true if we should repeat the task
    boolean onSendFailed(GenerationInfo info, SendBundleInfo bundleInfo, Throwable error) {
        boolean result = true;
        ArrayList<GenerationInfo> snapshot;
        synchronized (generations) {
            AppLogger.logError(TAG, "Send bundle failed for generation " + info.Generation, error);

            // look up the current state of the generation
            GenerationInfo generation = findGeneration(generations, info.Generation);

            // A generation that is no longer in the list has nothing to update, so no retry is
            // requested.
            if (generation == null) {
                AppLogger.logWarning(TAG, "Generation info " + info + " not found in updateGenerationsOnError() method.");
                return false;
            }

            // Removed here and added back at the end of the block, so a failing generation moves
            // to the end of the list.
            generations.remove(generation);

            // While forming the bundle, only OutOfMemoryError is counted against a limit; any
            // other error moves the generation to Cleanup at once.
            if (info.BundleState == GenerationInfo.State.FormBundle) {
                if (ExceptionUtils.hasSpecificException(error, OutOfMemoryError.class)) {
                    int maxErrors = JalvibexCore.getInstance().getConfig().getBundleFormMaxErrors();

                    // allow more attempts when the reported error itself was an OutOfMemoryError
                    if (isOutOfMemoryBundle(bundleInfo, error)) {
                        // Example: a configured limit of 3 becomes 15, so the 15th such failure
                        // moves the generation to Cleanup.
                        maxErrors *= 5;
                    }

                    // Counted on the caller's object. SaveGenerationInfoTask passes the same
                    // object into each delayed retry, so the count grows across attempts.
                    info.FormBundleErrorCount++;

                    if (info.FormBundleErrorCount >= maxErrors) {
                        generation.BundleState = GenerationInfo.State.Cleanup;
                        result = false;
                    }
                } else {
                    generation.BundleState = GenerationInfo.State.Cleanup;
                    result = false;
                }
            } else {
                generation.SendErrorCount++;
                int maxErrors = JalvibexCore.getInstance().getConfig().getBundleSendMaxErrors();
                // Send errors are counted on the list entry, and the larger of the two counts is
                // compared. A caller's object with a higher count therefore still reaches the
                // limit.
                int sendErrorCount = Math.max(info.SendErrorCount, generation.SendErrorCount);

                if (info.BundleState == GenerationInfo.State.SaveData) {
                    // if error happened on storing the data we do not try too hard
                    int maxSaveErrors = maxErrors / 5;

                    // Example: with a send limit of 10, a SaveData failure goes to Cleanup from
                    // the 2nd error and other states from the 10th; a limit below 5 gives 0, so
                    // any SaveData failure goes to Cleanup.
                    if (sendErrorCount >= maxSaveErrors) {
                        generation.BundleState = GenerationInfo.State.Cleanup;
                        result = false;
                    }
                }

                if (sendErrorCount >= maxErrors) {
                    generation.BundleState = GenerationInfo.State.Cleanup;
                    result = false;
                }
            }

            generations.add(generation);

            snapshot = new ArrayList<>(generations);
        }

        JalvibexCore.getInstance().getPreferences().setGenerationsToSend(snapshot);

        return result;
    }

    /**
     * Stores the bundle info under the generation number, then marks the passed object FormBundle
     * and reports it. The listener copies that state onto the list entry and saves the list. An
     * IOException from storing skips both.
     */
    private void formBundle(SendBundleInfo info, GenerationInfo generationInfo) throws IOException {
        JalvibexCore.getInstance().getResourceStore().saveBundleInfo(generationInfo.Generation, info);

        generationInfo.BundleState = GenerationInfo.State.FormBundle;

        generationListener.onSendSucceeded(generationInfo);
    }

    /**
     * True only for an Error report whose stored crash and the current failure both contain an
     * OutOfMemoryError.
     */
    private static boolean isOutOfMemoryBundle(SendBundleInfo sendBundleInfo, Throwable error) {
        if (sendBundleInfo == null || sendBundleInfo.crashInfo == null || sendBundleInfo.Type != IssueType.Error) {
            return false;
        }

        return ExceptionUtils.hasSpecificException(error, OutOfMemoryError.class) &&
            ExceptionUtils.hasSpecificException(sendBundleInfo.crashInfo.exception, OutOfMemoryError.class);
    }

    public boolean hasInvalidToken() {
        return invalidToken;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    public EventListener getTraceListener() {
        return traceListener;
    }

    /**
     * Starts a session task when none exists, or when the last one finished and no session is
     * stored. The returned task may still be pending or running, and is null if none could be
     * created. createSession takes sessionLock again, which a reentrant monitor allows.
     */
    public CreateSessionTask getSession() {
        synchronized (sessionLock) {

            if (createSessionTask != null) {
                if (createSessionTask.getStatus() == AsyncTask.Status.FINISHED &&
                    JalvibexCore.getInstance().getPreferences().getSession() == null) {
                    createSession();
                }
            } else {
                createSession();
            }

            return createSessionTask;
        }
    }

    /**
     * Built once, on first use, with certificate pins from R.array.jalvibex_pins. The "endpoint"
     * option can replace the default base URL.
     */
    public Retrofit getRetrofit() {
        if (retrofit == null) {
            synchronized (retrofitLock) {
                if (retrofit == null) {
                    JalvibexCore core = JalvibexCore.getInstance();

                    Context context = core.getContext();

                    String[] pins = context.getResources().getStringArray(R.array.jalvibex_pins);

                    // OkHttp's CertificatePinner rejects connections to hosts matching the pattern
                    // unless the server's certificate chain contains one of the pinned keys.
                    CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add("*.jalvibex.com", pins)
                        .build();

                    OkHttpClient httpClient = new OkHttpClient.Builder()
                        .certificatePinner(certificatePinner)
                        .build();

                    String endpoint = core.getStringOption("endpoint", "https://api.jalvibex.com");

                    retrofit = new Retrofit.Builder()
                        .baseUrl(endpoint)
                        .addConverterFactory(new JsonConverterFactory())
                        .client(httpClient)
                        .build();
                }
            }
        }
        return retrofit;
    }

    public void start(
        String appToken,
        Long sessionCreatedAt
    ) {
        if (started) {
            return;
        }

        this.appToken = appToken;
        // A null creation time counts as 0, so the age spans the whole epoch time and the session
        // is treated as expired.
        if (sessionCreatedAt == null) {
            sessionCreatedAt = 0L;
        }

        // Example: a session created 20 minutes ago gives 1,200,000 ms, below the 1,800,000 ms
        // limit, so sessionExpired is false.
        long sessionLifetime = System.currentTimeMillis() - sessionCreatedAt;
        sessionExpired = sessionLifetime > 1000 * 60 * 30; // 30 mins

        JalvibexPreferences preferences = JalvibexCore.getInstance().getPreferences();
        String lastAppToken = preferences.getLastAppToken();
        // A different token clears the stored session and the special error code; on a first run
        // with no stored token nothing is cleared.
        boolean appTokenChanged = !StringUtils.isNullOrEmpty(lastAppToken) &&
            !ObjectUtils.equals(lastAppToken, this.appToken);
        if (appTokenChanged) {
            // new token was set, need to reset errors
            preferences.setSpecialSessionErrorCode(0);
            preferences.setSession(null);
        }
        preferences.setLastAppToken(this.appToken);

        // Loading runs in the background; methods that need the loaded list call
        // waitForInitialization first.
        initializeTask = new InitializeTask();
        initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // we should create session ASAP
        createSession();

        // Set only after the load and session creation have been started.
        started = true;
    }

    /**
     * Sends only the newest generation (current generation minus one), on the calling thread and
     * without retries. It returns if that generation is not in the list. Errors are logged and
     * swallowed. A sent generation is left to the queue's cleanup.
     */
    public void sendBundleSync(String appToken) {
        waitForInitialization();

        // Example: a current generation of 8 selects generation 7.
        int maxGen = JalvibexCore.getInstance().getPreferences().getCurrentGeneration() - 1;

        GenerationInfo generationInfo = null;
        // Searches from the end and builds a new GenerationInfo from the first match found.
        for (int i = generations.size() - 1; i >= 0; i--) {
            GenerationInfo generation = generations.get(i);
            if (generation.Generation == maxGen) {
                generationInfo = new GenerationInfo(generation);
                break;
            }
        }

        if (generationInfo == null) {
            return;
        }

        // The network calls below run on the calling thread, so StrictMode is relaxed for their
        // duration and restored in finally.
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        try {
            JalvibexCore core = JalvibexCore.getInstance();

            CreateSessionResponse sessionResponse = core.getPreferences().getSession();
            // An empty old token is sent when no session is stored.
            String oldSessionToken = sessionResponse != null && sessionResponse.result != null
                ? sessionResponse.result.access_token
                : "";

            Response<CreateSessionResponse> sessionResponseNet = SessionCreator.createSession(appToken, oldSessionToken);
            if (sessionResponseNet.isSuccessful() &&
                sessionResponseNet.body().ok &&
                sessionResponseNet.body().error == null &&
                sessionResponseNet.body().result != null) {
                String accessToken = sessionResponseNet.body().result.access_token;
                SendBundleInfo bundleInfo = core.getResourceStore().loadBundleInfo(
                    generationInfo.Generation,
                    generationInfo.StorageType
                );

                CreateIssueRequest request = IssueUploader.prepareIssueRequest(
                    appToken,
                    generationInfo,
                    bundleInfo,
                    new VideoMerger(),
                    attachmentsProvider
                );
                // A null request ends the method without any upload.
                if (request == null) {
                    return;
                }
                IssueUploader.setAuthTokens(request, accessToken, appToken);
                File bundleFile = new File(
                    JalvibexCore.getInstance().getResourceStore().bundleZipForGeneration(generationInfo.Generation, generationInfo.StorageType)
                );
                Response<CreateIssueResponse> response = IssueUploader.createIssue(request, bundleFile.length());

                // The bundle is uploaded only when the issue was created with ok and no error;
                // otherwise the list is left unchanged.
                if (response.isSuccessful() && response.body().ok && response.body().error == null) {
                    generationInfo.CreateIssueResponse = response.body();

                    IssueUploader.uploadBundle(
                        generationInfo.CreateIssueResponse.result.endpoint,
                        bundleFile,
                        request.bundle_md5
                    );

                    generationInfo.BundleState = GenerationInfo.State.Cleanup;
                    generationListener.onSendSucceeded(generationInfo);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "sendBundleSync failed.", e);
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    /**
     * Only starts session creation; no send run is started here.
     */
    public void resume() {
        createSession();
    }

    /**
     * Returns null for an empty list, otherwise the smallest generation number, whatever its
     * state.
     */
    public Integer getMinGeneration() {
        synchronized (generations) {
            if (generations.size() == 0) {
                return null;
            }

            int min = generations.get(0).Generation;

            for (int i = 1; i < generations.size(); i++) {
                GenerationInfo generation = generations.get(i);
                min = generation.Generation < min ? generation.Generation : min;
            }

            return min;
        }
    }

    public void discardGeneration(int generation) {
        waitForInitialization();

        // A new Cleanup entry is added rather than an existing one changed, so the list can hold
        // two entries with this number; findGeneration returns the first.
        GenerationInfo generationInfo = new GenerationInfo(generation, null);
        generationInfo.BundleState = GenerationInfo.State.Cleanup;

        // sendNext is called while this lock is held and takes the same monitor again, which
        // reentrancy allows.
        synchronized (generations) {
            generations.add(generationInfo);
            needsResend = true;
            sendNext(true);
        }
    }

    public void sendBundle(SendBundleInfo info, int generation) {
        waitForInitialization();

        // The list receives a separate object built from this one; this local object is the one
        // the save path updates and reports.
        GenerationInfo generationInfo = new GenerationInfo(generation, JalvibexCore.getInstance().getResourceStore().getStorageType());

        synchronized (generations) {
            generations.add(new GenerationInfo(generationInfo));
        }

        // Crash and error reports are saved through the retrying executor. A Crash without
        // processAsHandled is saved on the calling thread first, since the process ends once the
        // crash handler returns; only a failed save goes to the executor. An Error, or a Crash
        // with processAsHandled set, also triggers sending at once. Other types start sending
        // after the save task succeeds.
        if (info.Type == IssueType.Crash || info.Type == IssueType.Error) {
            boolean isDispatchContinues = info.crashInfo != null &&
                info.crashInfo.processAsHandled;

            if (info.Type == IssueType.Crash && !isDispatchContinues) {
                try {
                    formBundle(info, generationInfo);
                } catch (Exception | OutOfMemoryError e) {
                    scheduleSave(info, generationInfo);
                }
            } else {
                scheduleSave(info, generationInfo);
            }

            if (info.Type != IssueType.Crash || isDispatchContinues) {
                needsResend = true;
                // Running retryRunnable directly queues the send run on the background executor
                // instead of running sendNext on the calling thread.
                retryRunnable.run();
            }
        } else {
            saveGenerationAsync(info, generationInfo, 0);
        }
    }

    /**
     * Forms a bundle on the core task executor. On failure it asks onSendFailed whether to retry
     * and, if so, schedules another attempt after 1000 ms. On success it requests a resend and
     * starts a run.
     */
    private class SaveGenerationInfoTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

        private final SendBundleInfo bundleInfo;
        private final GenerationInfo generationInfo;
        /**
         * Written in doInBackground and read in onPostExecute on another thread, hence volatile.
         */
        private volatile boolean shouldRetry;

        public SaveGenerationInfoTask(SendBundleInfo bundleInfo, GenerationInfo generationInfo) {
            super();
            this.bundleInfo = bundleInfo;
            this.generationInfo = generationInfo;
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                formBundle(bundleInfo, generationInfo);
                return new AsyncTaskResult<Boolean>(true);
            } catch (Exception | OutOfMemoryError error) {
                AppLogger.logError(TAG, "SaveGenerationInfoToFilesTask failed", error);
                shouldRetry = onSendFailed(generationInfo, bundleInfo, error);
                return new AsyncTaskResult<>(error);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                if (shouldRetry) {
                    saveGenerationAsync(bundleInfo, generationInfo, 1000);
                }
            } else {
                needsResend = true;
                sendNext(true);
            }
        }
    }

    /**
     * Send task for one run, built with the token held when the run starts; its end decides
     * between a backoff retry and the next run.
     */
    private class SendGenerationsTask extends PrepareAndSendBundleTask {

        public SendGenerationsTask(List<GenerationInfo> generations) {
            super(appToken, generations);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // server is too busy, do not retry from here
            boolean tooBusy = errorTypes.contains(ErrorReason.ServerTooBusy);
            if (tooBusy) {
                return;
            }

            // errors occurred and no resend was requested: schedule a retry with backoff
            if (!needsResend && !errorTypes.isEmpty()) {
                // Once the backoff has no retries left, nothing is scheduled and sending waits for
                // another trigger such as a trace event or a new bundle.
                if (errorTypes.size() > 0 && backoff.hasRetriesLeft()) {
                    scheduledRetry = JalvibexCore.getInstance().getScheduledExecutor()
                        .schedule(retryRunnable, backoff.nextDelayMs(), TimeUnit.MILLISECONDS);
                }
            } else {
                // Also reached when no errors were recorded; sendNext then returns early if only
                // SaveData entries remain.
                sendNext(false);
            }
        }
    }

    /**
     * Session task that marks the manager's token invalid when creation fails with
     * InvalidAppToken; success and other failures leave the flag unchanged.
     */
    private class TokenCheckingSessionTask extends CreateSessionTask {

        public TokenCheckingSessionTask(String appToken, boolean forceSessionCreate) {
            super(appToken, forceSessionCreate);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if (!result.hasError()) {
                return;
            }

            // This local shadows the field, which is why the write below names the outer instance.
            boolean invalidToken = result.getError() instanceof JalvibexException &&
                ((JalvibexException)result.getError()).getReason() == ErrorReason.InvalidAppToken;

            if (invalidToken) {
                SendBundleManager.this.invalidToken = true;
            }
        }
    }

    /**
     * Loads stored generations once, at start. A failure is only logged and no run starts; on
     * success the first send run starts.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

        private InitializeTask() {
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                loadGenerationsFromStorage();
                // Only the loaded generations: sendBundle waits for this task before it adds one.
                resetSaveDataStates();
            } catch (Exception | OutOfMemoryError error) {
                return new AsyncTaskResult<>(error);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                AppLogger.logError(TAG, "SendBundleManager.InitializeTask failed", result.getError());
            } else {
                sendNext(true);
            }
        }
    }
}
