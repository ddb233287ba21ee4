/*
 * Public methods take the model's lock for short bookkeeping and then queue work on a
 * single-thread executor, so the network is never used while the lock is held. exchange is the one
 * path to the server: it gets an access token, sends pending messages, loads a page, sends read
 * marks and records the outcome in mState. call wraps every Retrofit request and turns HTTP
 * failures and error codes into exceptions, and it renews a lost session once. ensureLoaded has to
 * run before any store access, because it binds the store to its file and to the current device
 * id. New pages pass through addReceivedMessages, which drops duplicates and splits them into
 * older and newer messages for the listeners.
 */
package feedback;

import android.os.AsyncTask;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.serverapi.data.feedback.User;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import app.network.CreateSessionTask;
import app.support.AppLogger;
import app.support.BackgroundExecutor;
import app.support.CollectionUtils;
import retrofit2.Call;
import retrofit2.Response;
import util.DateUtils;

/**
 * The feedback chat: the messages kept by FeedbackMessageStore, their exchange with the server
 * (JalvibexService's feedback calls) and the state the screen shows.
 *
 * The store is loaded on first use and only touched under this object's lock. Server calls run one
 * at a time on the model's own thread, in the order they were asked for. Listeners are called on
 * that thread or on the caller's (FeedbackModelListener moves the work to the main thread), and
 * OnNewFeedbackListener on the main thread.
 *
 * A sent message stays in the store as an InitialMessage (it survives a restart) until the server
 * answers with the stored message, which then replaces it. Messages marked read are sent with the
 * next exchange. While the feedback screen is open (start() to stop()) new messages are fetched
 * every POLL_INTERVAL_MS; otherwise, while an OnNewFeedbackListener is set and the app is in the
 * foreground, at most every CHECK_INTERVAL_MS, and not at all once the server said the user has no
 * conversation (until the user writes).
 */
public class FeedbackModel {

    /**
     * Every callback is made while the model's lock is held, so a listener may call back into the
     * model on the same thread, but it must not wait for another thread that needs the lock.
     */
    public interface Listener {
        void onInitialMessageAdded(InitialMessage message);

        /**
         * Messages newer than those already delivered, in received order.
         */
        void onMessagesAdded(ArrayList<ReceivedMessage> messages);

        void onMessageReplaced(InitialMessage oldMessage, ReceivedMessage newMessage);

        /**
         * Messages older than those already delivered (a previous page, the greeting, or the whole
         * stored list when a listener is added), in received order.
         */
        void onMessagesLoaded(ArrayList<ReceivedMessage> messages);

        void onStateChanged();
    }

    /**
     * Messages asked for per request.
     */
    static final int PAGE_SIZE = 20;

    /**
     * A fixed delay, so it counts from the end of the previous poll, including its network time.
     */
    static final long POLL_INTERVAL_MS = 10 * 1000;

    /**
     * Measured from the preferences' last request time, which every successful newest-page load
     * sets, whether or not the screen was open.
     */
    static final long CHECK_INTERVAL_MS = 60 * 1000;

    /**
     * How often the background check looks whether CHECK_INTERVAL_MS has passed.
     */
    private static final long CHECK_TICK_MS = 5 * 1000;

    /**
     * Bounds how long getAccessToken waits for the session task; after that the wait throws and
     * exchange records an error.
     */
    private static final long SESSION_TIMEOUT_MS = 60 * 1000;

    /**
     * Id of the synthetic developer message that shows the greeting first in the chat.
     */
    static final String GREETING_MESSAGE_ID = "greeting";

    /**
     * Load modes for exchange: NONE only sends, NEWEST fetches the page without a till time, and
     * OLDER fetches the page before mTill, or the newest page if it has not arrived yet.
     */
    private static final int LOAD_NONE = 0;
    private static final int LOAD_NEWEST = 1;
    private static final int LOAD_OLDER = 2;

    private static final String TAG = "FeedbackModel";

    private final FeedbackMessageStore mStore = new FeedbackMessageStore();
    /**
     * Set once ensureLoaded has bound the store to its file and device id, and never cleared in
     * this class.
     */
    private boolean mLoaded;

    /**
     * Callbacks run over a copy from listeners(), so a listener may remove itself from inside a
     * callback.
     */
    private final ArrayList<Listener> mListeners = new ArrayList<>();
    /**
     * Copied to a local before a notification is posted, so a later change does not affect a
     * notification already queued.
     */
    private volatile OnNewFeedbackListener mOnNewFeedbackListener;

    /**
     * Changed only under the lock; getState hands out copies.
     */
    private final FeedbackState mState = new FeedbackState();
    /**
     * Loads asked for by start() and retry() that have not finished; isLoading is true meanwhile.
     */
    private int mQueuedLoads;

    /**
     * Read by poll and checkForNewMessages: the poll does nothing once it is false, and the
     * background check does nothing while it is true.
     */
    private boolean mStarted;
    /**
     * Paging since start(): whether the newest page has arrived, and the received time of the
     * oldest message paged in (the next page is asked for messages before it).
     */
    private boolean mFirstPageLoaded;
    /**
     * 0 means no oldest time is known yet, and hasMore is then false, so no older page is asked
     * for.
     */
    private long mTill;

    /**
     * Replaced only by a non-empty greeting from the server, so a later answer without one keeps
     * the earlier greeting.
     */
    private String mServerGreeting;
    private String mDefaultGreeting;

    /**
     * One thread, so exchanges never overlap and run in the order they were queued; the thread is
     * a daemon and does not keep the process alive.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private ScheduledFuture<?> mPollFuture;
    private ScheduledFuture<?> mCheckFuture;
    /**
     * Created on first use by service(), after the shared Retrofit instance exists.
     */
    private JalvibexService mService;

    public FeedbackModel() {
    }

    //region Called by the feedback screen

    /**
     * Loads the store (if not yet loaded), shows the greeting and starts fetching: the newest page
     * now, then new messages every POLL_INTERVAL_MS until stop().
     */
    public void start() {
        synchronized (this) {
            // The store must be loaded before updateGreeting, which puts the greeting into it.
            ensureLoaded();
            updateGreeting();

            mStarted = true;
            // Paging starts over from the newest page on every start, even if older pages were
            // paged in before.
            mFirstPageLoaded = false;
            mTill = 0;
            mState.hasMore = true;
            mState.error = null;
            mState.isLoading = true;
            // Matched by the decrement in exchange for the load queued below, which is run with
            // queuedLoad true.
            mQueuedLoads++;

            // A second start without stop would otherwise leave two poll loops running.
            if (mPollFuture != null) {
                mPollFuture.cancel(false);
            }
            // The first poll comes one interval from now, because the newest page is fetched at
            // once by the task queued next.
            mPollFuture = executor().scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        poll();
                    } catch (Exception e) {
                        // a periodic task that throws would not run again
                        AppLogger.logError(TAG, "Feedback poll failed.", e);
                    }
                }
            }, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

            // Queued on the single thread behind anything already waiting, so unsent messages from
            // earlier calls go out before this page is asked for.
            executor().execute(new Runnable() {
                @Override
                public void run() {
                    exchange(LOAD_NEWEST, true);
                }
            });

            // Listeners see isLoading true before the queued exchange can finish.
            notifyStateChanged();
        }
    }

    /**
     * Stops the polling. Messages being sent are still sent.
     */
    public void stop() {
        synchronized (this) {
            // An exchange already queued or running still completes; only later polls see this
            // flag and skip.
            mStarted = false;
            if (mPollFuture != null) {
                mPollFuture.cancel(false);
                mPollFuture = null;
            }
        }
    }

    /**
     * A copy, safe to read on any thread.
     */
    public FeedbackState getState() {
        synchronized (this) {
            // The copy is made under the lock, so its fields all come from one moment.
            return new FeedbackState(mState);
        }
    }

    /**
     * The messages sent but not yet confirmed by the server, oldest first.
     */
    public List<InitialMessage> getInitialMessages() {
        synchronized (this) {
            ensureLoaded();
            return new ArrayList<>(mStore.getInitialMessages());
        }
    }

    /**
     * With replayNow the listener gets the stored received messages at once, through
     * onMessagesLoaded; the pending ones it takes from getInitialMessages().
     */
    public void addListener(Listener listener, boolean replayNow) {
        synchronized (this) {
            ensureLoaded();
            // A listener added twice is kept once, but with replayNow it still gets the replay.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            if (replayNow) {
                // The replay includes the synthetic greeting, since it is kept among the received
                // messages.
                listener.onMessagesLoaded(new ArrayList<>(mStore.getReceivedMessages()));
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    /**
     * Keeps the message in the store (and shows it as not sent) until the server has it.
     */
    public void sendMessage(InitialMessage message) {
        synchronized (this) {
            ensureLoaded();
            // Stored before any network call, so the message survives a restart even if sending
            // fails.
            mStore.addInitialMessage(message);
            for (Listener listener : listeners()) {
                listener.onInitialMessageAdded(message);
            }
            // Re-enables the background check, which stops once the server has reported that there
            // are no messages.
            JalvibexCore.getInstance().getPreferences().setFeedbackNoMessages(false);
        }

        executor().execute(new Runnable() {
            @Override
            public void run() {
                // Not counted as a load, so sending shows no loading indicator; on success it also
                // clears an earlier error.
                exchange(LOAD_NONE, false);
            }
        });
    }

    /**
     * The list may be reused by the caller, so it is copied here.
     */
    public void markMessagesAsRead(ArrayList<ReceivedMessage> messages) {
        synchronized (this) {
            ensureLoaded();
            ArrayList<ReceivedMessage> readMessages = new ArrayList<>(messages);
            for (ReceivedMessage message : readMessages) {
                // This changes the caller's message objects themselves; only the list is copied.
                message.status = ReceivedMessage.Status.Read;
            }
            mStore.addMessageIds(readMessages);
        }

        executor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAccessToken can throw too, for example when offline; the catch keeps the
                    // ids pending either way.
                    sendReadIds(getAccessToken());
                } catch (Exception | OutOfMemoryError e) {
                    // The ids stay in the store and go with the next exchange.
                    AppLogger.logDebug(TAG, "Marking messages read failed: " + e);
                }
            }
        });
    }

    /**
     * Clears the error and tries again: unsent messages and read marks, then the newest page if it
     * has not arrived yet, otherwise the next older page while there is one.
     */
    public void retry() {
        synchronized (this) {
            mState.error = null;
            mState.isLoading = true;
            mQueuedLoads++;
            notifyStateChanged();
        }

        executor().execute(new Runnable() {
            @Override
            public void run() {
                // LOAD_OLDER also covers a first page that failed: exchange asks for the newest
                // page while mFirstPageLoaded is false.
                exchange(LOAD_OLDER, true);
            }
        });
    }

    //endregion

    //region Called through JalvibexInternal

    /**
     * The listener is told, on the main thread, how many unread developer messages a fetch
     * brought. While one is set, new messages are also looked for when the screen is closed.
     */
    public void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        synchronized (this) {
            mOnNewFeedbackListener = listener;

            // Scheduled only once, with no initial delay, so the first check runs at once;
            // swapping one listener for another keeps the same schedule.
            if (listener != null && mCheckFuture == null) {
                mCheckFuture = executor().scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        checkForNewMessages();
                    }
                }, 0, CHECK_TICK_MS, TimeUnit.MILLISECONDS);
            } else if (listener == null && mCheckFuture != null) {
                // cancel(false) lets a check that is already running finish; the executor drops
                // the cancelled task from its queue.
                mCheckFuture.cancel(false);
                mCheckFuture = null;
            }
        }
    }

    /**
     * Shown as the first message of the chat when the server sends no greeting of its own. Kept
     * here, not in the preferences: their greeting key holds the feedback user id.
     */
    public void setDefaultFeedbackGreeting(String greeting) {
        synchronized (this) {
            mDefaultGreeting = greeting;
            // Before the store is loaded the greeting is only kept here; start applies it through
            // updateGreeting.
            if (mLoaded) {
                updateGreeting();
            }
        }
    }

    //endregion

    //region Exchange with the server (on the model's thread)

    private void poll() {
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            // After a server error the screen offers Retry; the next try is the user's. When the
            // device was offline, it is tried again as soon as it is online.
            if (mState.error == FeedbackState.ErrorType.General) {
                // A General error stops the polling until retry clears it.
                return;
            }
            if (mState.error == FeedbackState.ErrorType.Network
                && JalvibexCore.getInstance().getNetworkStatus() == NetworkStatus.NotReachable) {
                return;
            }
        }

        // Runs outside the lock and is not counted as a load, so polling shows no loading
        // indicator.
        exchange(LOAD_NEWEST, false);
    }

    private void checkForNewMessages() {
        try {
            synchronized (this) {
                // The open screen polls by itself.
                if (mOnNewFeedbackListener == null || mStarted) {
                    return;
                }
            }

            JalvibexCore core = JalvibexCore.getInstance();
            if (SendBundleManager.getInstance().getAppToken() == null || core.isSdkDisabled()) {
                return;
            }
            ActivityTracker tracker = core.getActivityTracker();
            // No tracked activity means the app is not in the foreground.
            if (tracker == null || tracker.getActivityCount() == 0) {
                return;
            }
            JalvibexPreferences preferences = core.getPreferences();
            if (preferences.isFeedbackNoMessages()) {
                return;
            }
            // For example, with the last request at 100 000 ms and now 150 000 ms, the 50 000 ms
            // gap is below 60 000 and the tick is skipped; at 165 000 ms it goes ahead. A failed
            // exchange leaves the time unchanged, so the next tick tries again.
            if (System.currentTimeMillis() - preferences.getFeedbackLastRequestTimestamp() < CHECK_INTERVAL_MS) {
                return;
            }
        } catch (Exception e) {
            // Catching here keeps the periodic task alive, since a periodic task that throws is
            // not run again.
            AppLogger.logError(TAG, "Check for new feedback failed.", e);
            return;
        }

        // exchange catches its own failures, so this call needs no try.
        exchange(LOAD_NEWEST, false);
    }

    /**
     * Sends the unsent messages, loads as load says, sends the read marks, and sets the error from
     * the outcome. queuedLoad: this run was counted in mQueuedLoads.
     */
    private void exchange(int load, boolean queuedLoad) {
        // Stays null on success, and that clears any earlier error in mState.
        FeedbackState.ErrorType error = null;
        try {
            String accessToken = getAccessToken();

            sendInitialMessages(accessToken);

            boolean firstPageLoaded;
            boolean hasMore;
            // Read under the lock but used outside it, so the requests below run without holding
            // the lock.
            synchronized (this) {
                firstPageLoaded = mFirstPageLoaded;
                hasMore = mState.hasMore;
            }
            // NEWEST and an OLDER run whose first page is missing both fetch the newest page;
            // OLDER after the first page fetches the next older one while hasMore holds; NONE
            // fetches nothing.
            if (load == LOAD_NEWEST || (load == LOAD_OLDER && !firstPageLoaded)) {
                loadNewestPage(accessToken);
            } else if (load == LOAD_OLDER && hasMore) {
                loadOlderPage(accessToken);
            }

            try {
                // A failure here is logged and does not become the screen's error, because the
                // sending and loading above already succeeded.
                sendReadIds(accessToken);
            } catch (Exception e) {
                // The ids stay in the store and go with the next exchange.
                AppLogger.logDebug(TAG, "Marking messages read failed: " + e);
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any failure above skips the remaining steps, so a message that fails to send also
            // means no page is loaded this round.
            error = toErrorType(e);
            if (error == FeedbackState.ErrorType.Network) {
                AppLogger.logDebug(TAG, "Feedback exchange failed, network unavailable: " + e);
            } else {
                AppLogger.logError(TAG, "Feedback exchange failed.", e);
            }
        }

        synchronized (this) {
            // The check keeps the counter from going below zero.
            if (queuedLoad && mQueuedLoads > 0) {
                mQueuedLoads--;
            }
            boolean isLoading = mQueuedLoads > 0;
            // a load may also have changed hasMore
            if (load != LOAD_NONE || mState.error != error || mState.isLoading != isLoading) {
                mState.error = error;
                mState.isLoading = isLoading;
                notifyStateChanged();
            }
        }
    }

    private static FeedbackState.ErrorType toErrorType(Throwable e) {
        JalvibexCore core = JalvibexCore.getInstance();
        // Network is chosen when the exception says so or when the device is offline right now;
        // anything else is General, which pauses polling until retry.
        if (JalvibexException.ErrorReason.fromThrowable(e) == JalvibexException.ErrorReason.NetworkUnavailable
            || core.getNetworkStatus() == NetworkStatus.NotReachable) {
            return FeedbackState.ErrorType.Network;
        }
        return FeedbackState.ErrorType.General;
    }

    private void sendInitialMessages(String accessToken) throws Exception {
        ArrayList<InitialMessage> pending;
        synchronized (this) {
            ensureLoaded();
            // A snapshot: messages sent while this runs are picked up by the next exchange.
            pending = new ArrayList<>(mStore.getInitialMessages());
        }

        // Sent one at a time, oldest first; the first failure throws and leaves it and all later
        // ones pending.
        for (InitialMessage message : pending) {
            JalvibexCore core = JalvibexCore.getInstance();

            final AddMessageRequest request = new AddMessageRequest();
            request.message = message;
            request.user = new User();
            request.user.email = core.getPreferences().getReporterEmail();
            // The environment and the reporter email are read again for each message.
            request.environment = core.getEnvironment(core.getContext());

            AddMessageResponse response = call(new ServiceCall<AddMessageResponse>() {
                @Override
                public Call<AddMessageResponse> create(JalvibexService service, String token) {
                    return service.addMessage(token, request);
                }
            }, accessToken);

            // An answer without a stored message counts as a failure, and the message stays
            // pending for the next exchange.
            if (response.result == null) {
                throw new JalvibexException("The server returned no message.");
            }

            synchronized (this) {
                // The pending message is swapped for the server's copy under the lock, and
                // listeners are told in the same block.
                mStore.replaceInitialMessage(message, response.result);
                for (Listener listener : listeners()) {
                    listener.onMessageReplaced(message, response.result);
                }
            }
        }
    }

    private void loadNewestPage(String accessToken) throws Exception {
        GetMessagesResponse.Data data = getMessages(accessToken, null);
        ArrayList<ReceivedMessage> page = messagesOf(data);

        synchronized (this) {
            if (!StringUtils.isNullOrEmpty(data.greeting)) {
                mServerGreeting = data.greeting;
            }
            // Runs every time, so a new server greeting replaces the text of the default one.
            updateGreeting();

            addReceivedMessages(page);

            // mTill is set only by the first newest page after start; later polls leave the paging
            // position alone.
            if (!mFirstPageLoaded) {
                mFirstPageLoaded = true;
                mTill = oldestReceivedOn(page);
                // For example, a full page of 20 whose oldest received time is 1000 leaves hasMore
                // true; a page of 12 makes it false.
                mState.hasMore = page.size() >= PAGE_SIZE && mTill != 0;
            }

            JalvibexPreferences preferences = JalvibexCore.getInstance().getPreferences();
            // Stops background checks while the store holds no messages; the timestamp paces the
            // next check.
            preferences.setFeedbackNoMessages(!mStore.hasMessages());
            preferences.setFeedbackLastRequestTimestamp(System.currentTimeMillis());
        }
    }

    private void loadOlderPage(String accessToken) throws Exception {
        long till;
        synchronized (this) {
            till = mTill;
        }
        // The oldest time paged in so far, in the form DateUtils.toTimestamp gives, marks where
        // the older page starts.
        GetMessagesResponse.Data data = getMessages(accessToken, DateUtils.toTimestamp(till));
        ArrayList<ReceivedMessage> page = messagesOf(data);

        synchronized (this) {
            addReceivedMessages(page);

            // An empty page keeps mTill as it was, and hasMore turns false because 0 is below
            // PAGE_SIZE.
            if (!page.isEmpty()) {
                mTill = oldestReceivedOn(page);
            }
            mState.hasMore = page.size() >= PAGE_SIZE && mTill != 0;
        }
    }

    private GetMessagesResponse.Data getMessages(String accessToken, final String till) throws Exception {
        GetMessagesResponse response = call(new ServiceCall<GetMessagesResponse>() {
            @Override
            public Call<GetMessagesResponse> create(JalvibexService service, String token) {
                // A null till asks for the newest page.
                return service.getMessages(token, till, PAGE_SIZE);
            }
        }, accessToken);

        // A missing result becomes an empty Data, so callers get no messages rather than a null.
        return response.result != null ? response.result : new GetMessagesResponse.Data();
    }

    private void sendReadIds(String accessToken) throws Exception {
        final ArrayList<String> ids;
        synchronized (this) {
            ensureLoaded();
            // A snapshot taken under the lock; the request is sent without it.
            ids = new ArrayList<>(mStore.getReadMessageIds());
        }
        if (ids.isEmpty()) {
            return;
        }

        final MarkMessageAsReadRequest request = new MarkMessageAsReadRequest();
        request.ids = ids;
        call(new ServiceCall<EmptyResponse>() {
            @Override
            public Call<EmptyResponse> create(JalvibexService service, String token) {
                return service.markMessagesAsRead(token, request);
            }
        }, accessToken);

        synchronized (this) {
            // Only the ids sent in this request are passed, not the store's current list, so ids
            // marked during the request are not included here.
            mStore.markAsRead(ids);
        }
    }

    //endregion

    //region Calls and the session

    private interface ServiceCall<T> {
        Call<T> create(JalvibexService service, String accessToken);
    }

    /**
     * Runs the call and returns a body that is ok. A session the server no longer knows (14002) is
     * dropped and the call is made once more with a new one.
     */
    private <T> T call(ServiceCall<T> serviceCall, String accessToken) throws Exception {
        // Only a lost session on the first attempt loops again; every other outcome returns or
        // throws, so there are at most two requests.
        for (int attempt = 0; ; attempt++) {
            Response<T> response = serviceCall.create(service(), accessToken).execute();

            if (!response.isSuccessful()) {
                // 429 and 503 carry the ServerTooBusy reason, which toErrorType still treats as
                // General unless the device is offline.
                if (response.code() == 429 || response.code() == 503) {
                    throw new JalvibexException("Server too busy: HTTP " + response.code())
                        .setReason(JalvibexException.ErrorReason.ServerTooBusy);
                }
                throw new JalvibexException("Feedback request failed: HTTP " + response.code());
            }

            T body = response.body();
            boolean ok;
            com.jalvibex.library.serverapi.data.Error error;
            // A null body fails every instanceof test and ends in the "no readable answer"
            // exception.
            if (body instanceof GetMessagesResponse) {
                ok = ((GetMessagesResponse) body).ok;
                error = ((GetMessagesResponse) body).error;
            } else if (body instanceof AddMessageResponse) {
                ok = ((AddMessageResponse) body).ok;
                error = ((AddMessageResponse) body).error;
            } else if (body instanceof EmptyResponse) {
                ok = ((EmptyResponse) body).ok;
                error = ((EmptyResponse) body).error;
            } else {
                throw new JalvibexException("Feedback request failed: no readable answer.");
            }

            if (ok && error == null) {
                return body;
            }

            // When ok is false but no error object came, the code is 0 and matches no case.
            int code = error != null ? error.code : 0;
            switch (code) {
                case 14002:
                    // session not found
                    JalvibexCore.getInstance().getPreferences().setSession(null);
                    if (attempt == 0) {
                        accessToken = getAccessToken();
                        continue;
                    }
                    // A second lost session falls through and throws like any other error.
                    break;
                case 99098:
                    CreateSessionTask.handleUnsupportedVersion();
                    break;
                case 99099:
                    AppLogger.logInfo(TAG, "Server asked to kill SDK");
                    JalvibexCore.getInstance().killSdk();
                    break;
            }

            JalvibexException exception = new JalvibexException("Feedback request failed with error: " + error);
            // Only this code changes the exception's reason; the codes handled above still throw
            // with the default reason.
            if (code == 99013) {
                exception.setReason(JalvibexException.ErrorReason.ServerTooBusy);
            }
            throw exception;
        }
    }

    /**
     * The stored session's access token; when there is none, the session task's, after waiting for
     * it.
     */
    private String getAccessToken() throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        // Fails fast offline instead of waiting up to SESSION_TIMEOUT_MS for a session that cannot
        // be created.
        if (core.getNetworkStatus() == NetworkStatus.NotReachable) {
            throw new JalvibexException("Network is unavailable")
                .setReason(JalvibexException.ErrorReason.NetworkUnavailable);
        }

        SendBundleManager sendBundleManager = SendBundleManager.getInstance();
        if (sendBundleManager.getAppToken() == null || core.isSdkDisabled()) {
            throw new JalvibexException("Jalvibex is not running.")
                .setReason(JalvibexException.ErrorReason.SessionNotInitialized);
        }

        CreateSessionResponse session = core.getPreferences().getSession();
        if (session == null || session.result == null || StringUtils.isNullOrEmpty(session.result.access_token)) {
            AsyncTask<?, ?, ?> task = sendBundleManager.getSession();
            if (task != null) {
                // A timeout or a failure of the task throws out of here, and exchange then sets
                // the error.
                task.get(SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            session = core.getPreferences().getSession();
        }

        // isInvalid is checked only here, so a stored session marked invalid is rejected without
        // waiting for a new one.
        if (session == null || session.result == null || session.result.isInvalid
            || StringUtils.isNullOrEmpty(session.result.access_token)) {
            throw new JalvibexException("Failed to initialize session.")
                .setReason(JalvibexException.ErrorReason.SessionNotInitialized);
        }
        return session.result.access_token;
    }

    /**
     * Synchronized on the model itself, the same lock as the synchronized blocks, and held only
     * while the service is created.
     */
    private synchronized JalvibexService service() {
        if (mService == null) {
            mService = SendBundleManager.getInstance().getRetrofit().create(JalvibexService.class);
        }
        return mService;
    }

    private synchronized ScheduledThreadPoolExecutor executor() {
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "JalvibexFeedbackThread");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // Cancelled poll and check futures leave the queue at once instead of staying there
            // until their scheduled time.
            mExecutor.setRemoveOnCancelPolicy(true);
        }
        return mExecutor;
    }

    //endregion

    //region Store (under the lock)

    /**
     * The stored conversation belongs to the device id it was fetched for. Under another device id
     * (the identity was reset) it is dropped, since the server keeps another one for that id.
     */
    private void ensureLoaded() {
        if (mLoaded) {
            return;
        }

        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexPreferences preferences = core.getPreferences();
        String filePath = core.getResourceStore().feedbackMessagesPath();

        mStore.setFilePath(filePath);
        // Loaded from the file before the device id is compared, since the stored user id comes
        // from that file.
        mStore.load();

        String deviceId = preferences.getDeviceId();
        // For example, a store saved for device A and read under device B is deleted, the pending
        // and read-id preference entries are cleared, the store is loaded again and tagged B. A
        // store with no user id yet is kept and tagged with the current id; with no device id
        // nothing changes.
        if (deviceId != null && !ObjectUtils.equals(deviceId, mStore.getUserId())) {
            if (mStore.getUserId() != null) {
                if (!new File(filePath).delete()) {
                    AppLogger.logWarning(TAG, "Failed to delete " + filePath);
                }
                preferences.setFeedbackInitialMessages(null);
                preferences.setFeedbackMessageIdsToMarkRead(null);
                preferences.setFeedbackNoMessages(false);
                mStore.load();
            }
            mStore.setUserId(deviceId);
        }

        mLoaded = true;
    }

    /**
     * Keeps the greeting (the server's, else the default one) as a synthetic developer message,
     * which sorts first because its received time is 0.
     */
    private void updateGreeting() {
        String greeting = !StringUtils.isNullOrEmpty(mServerGreeting)
            ? mServerGreeting
            : mDefaultGreeting;
        if (StringUtils.isNullOrEmpty(greeting)) {
            return;
        }

        ReceivedMessage greetingMessage = null;
        // The first synthetic message found is taken as the greeting.
        for (ReceivedMessage message : mStore.getReceivedMessages()) {
            if (message.isSynthetic) {
                greetingMessage = message;
                break;
            }
        }

        if (greetingMessage == null) {
            greetingMessage = new ReceivedMessage();
            greetingMessage._id = GREETING_MESSAGE_ID;
            greetingMessage.text = greeting;
            greetingMessage.type = MessageType.Developer;
            // Marked Read, so it is never counted as a new developer message and never goes into a
            // read request.
            greetingMessage.status = ReceivedMessage.Status.Read;
            greetingMessage.isSynthetic = true;
            mStore.addMessage(greetingMessage);

            ArrayList<ReceivedMessage> messages = new ArrayList<>();
            messages.add(greetingMessage);
            for (Listener listener : listeners()) {
                // Delivered as loaded, so listeners place it with the older messages.
                listener.onMessagesLoaded(messages);
            }
        } else if (!greeting.equals(greetingMessage.text)) {
            greetingMessage.text = greeting;
            // a duplicate is not added again, but the store is saved
            mStore.addMessage(greetingMessage);
            // A text change gets no replacement callback; listeners learn of it through
            // onStateChanged.
            notifyStateChanged();
        }
    }

    /**
     * Stores the messages not stored yet and hands them to the listeners: those older than every
     * stored one as loaded, the rest as added. Unread developer messages among them go to the
     * OnNewFeedbackListener.
     */
    private void addReceivedMessages(ArrayList<ReceivedMessage> page) {
        ArrayList<ReceivedMessage> newMessages = new ArrayList<>();
        for (ReceivedMessage message : page) {
            // Messages without an id are dropped, and so is any id already stored or already taken
            // earlier from this page.
            if (message.getId() != null
                && CollectionUtils.indexOf(mStore.getReceivedMessages(), message, FeedbackMessageUtils.MESSAGE_ID_EQUALS) < 0
                && CollectionUtils.indexOf(newMessages, message, FeedbackMessageUtils.MESSAGE_ID_EQUALS) < 0) {
                newMessages.add(message);
            }
        }
        if (newMessages.isEmpty()) {
            return;
        }

        // The greeting is left out, so it does not hide real messages that are older than
        // everything stored. With no stored messages the value stays Long.MAX_VALUE and the whole
        // page counts as older.
        long oldestStored = Long.MAX_VALUE;
        for (ReceivedMessage message : mStore.getReceivedMessages()) {
            if (!message.isSynthetic) {
                oldestStored = Math.min(oldestStored, message.received_on);
            }
        }

        // The messages are stored before any listener hears of them.
        mStore.addMessages(newMessages);

        // pages arrive newest first
        FeedbackMessageUtils.sortByReceivedOn(newMessages);
        ArrayList<ReceivedMessage> olderMessages = new ArrayList<>();
        ArrayList<ReceivedMessage> newerMessages = new ArrayList<>();
        int newDeveloperMessages = 0;
        for (ReceivedMessage message : newMessages) {
            // For example, with 500 as the oldest stored time, new messages at 300 and 700 are
            // split: 300 is delivered as loaded, 700 as added.
            if (message.received_on < oldestStored) {
                olderMessages.add(message);
            } else {
                newerMessages.add(message);
            }
            if (FeedbackMessageUtils.DEVELOPER_FILTER.matches(message) && message.status != ReceivedMessage.Status.Read) {
                newDeveloperMessages++;
            }
        }

        for (Listener listener : listeners()) {
            if (!olderMessages.isEmpty()) {
                listener.onMessagesLoaded(olderMessages);
            }
            if (!newerMessages.isEmpty()) {
                listener.onMessagesAdded(newerMessages);
            }
        }

        // The listener is read once; the count is posted through BackgroundExecutor so the
        // callback runs without the model's lock.
        final OnNewFeedbackListener onNewFeedbackListener = mOnNewFeedbackListener;
        if (newDeveloperMessages > 0 && onNewFeedbackListener != null) {
            final int count = newDeveloperMessages;
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onNewFeedbackListener.onNewFeedback(count);
                }
            });
        }
    }

    private static ArrayList<ReceivedMessage> messagesOf(GetMessagesResponse.Data data) {
        ArrayList<ReceivedMessage> messages = new ArrayList<>();
        if (data.messages != null) {
            for (ReceivedMessage message : data.messages) {
                // Null entries in the server's list are skipped.
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    private static long oldestReceivedOn(List<ReceivedMessage> messages) {
        long oldest = 0;
        for (ReceivedMessage message : messages) {
            // 0 stands for no value yet; for example [900, 400, 700] gives 400, and an empty list
            // gives 0, which makes hasMore false.
            if (oldest == 0 || message.received_on < oldest) {
                oldest = message.received_on;
            }
        }
        return oldest;
    }

    private ArrayList<Listener> listeners() {
        return new ArrayList<>(mListeners);
    }

    private void notifyStateChanged() {
        // Always called with the lock held, as in start, retry, exchange and updateGreeting.
        for (Listener listener : listeners()) {
            listener.onStateChanged();
        }
    }

    //endregion
}
