/*
 * Checks that reports made through the Jalvibex facade reach the server. These come from upload,
 * createReport, logException and uncaught crashes. Each report is assembled, queued by
 * SendBundleManager and sent, and the tests read the server's recorded exchanges and decoded
 * reports. The queue is also kept in the preferences as GenerationInfo entries, which
 * persistedStates reads step by step. The send queue starts only once per JVM, so laterRun
 * triggers the run that a new process would do at launch. The server's failNext and forgetSessions
 * drive the error paths, and tearDown clears the three static hooks so none acts in the next test.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.send.SendBundleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import app.support.BackgroundExecutor;
import stubs.server.StandInServer;
import testsupport.StandInSdk;

/**
 * Reports reach the stand-in server through the facade, and the send queue's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSendingTest {
    /**
     * Upper bound for every wait on background work. A slow step fails a test only after this
     * long.
     */
    private static final long WAIT_MS = 20_000;

    /**
     * Each test launches through this rule and reads what was sent from sdk.server.
     */
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @After
    public void tearDown() {
        // Provider, filter and listener are static, so each is reset here lest it act on another
        // test's reports.
        Jalvibex.setReportAttachmentsProvider(null);
        Jalvibex.setReportFieldsFilter(null);
        Jalvibex.setLifecycleEventsListener(null);
    }

    // Jobs

    @Test
    public void uploadSendsABugReport() throws Exception {
        sdk.launch();
        Jalvibex.upload("Cart is empty", "after adding a book", IssueSeverity.Critical,
                new ArrayList<>(Arrays.asList("cart", "ui")), false);

        StandInServer.Report report = sdk.awaitReport();
        assertEquals("Bug", report.getType());
        assertEquals(Integer.valueOf(IssueSeverity.Critical.getIntValue()), report.getSeverity());
        assertEquals("Cart is empty", report.getSummary());
        assertEquals("after adding a book", report.getDescription());
        assertEquals(Arrays.asList("cart", "ui"), report.getLabels());
        // A plain upload carries the manifest, logs, user events and system traces, but no
        // crash.json, which only the error and crash reports below carry.
        assertTrue(report.getEntryNames().containsAll(Arrays.asList("manifest.json", "logs.json",
                "events.user.json", "traces.system.json")));
        assertFalse(report.getEntryNames().contains("crash.json"));
    }

    @Test
    public void anExtendedReportCarriesTheProvidersAttachment() throws Exception {
        List<IssueType> asked = Collections.synchronizedList(new ArrayList<>());
        // The provider records the issue type it is asked for, so the test can show it ran exactly
        // once, for a Bug.
        Jalvibex.setReportAttachmentsProvider(report -> {
            asked.add(report.getType());
            CustomAttachment attachment = CustomAttachment.fromDataString("{\"items\":2}");
            attachment.setName("Cart");
            attachment.setFileName("cart.json");
            return new ArrayList<>(Collections.singletonList(attachment));
        });
        // The host's filter applies to this report too.
        Jalvibex.setReportFieldsFilter(fields -> {
            fields.setSummary(fields.getSummary() + " (filtered)");
            return fields;
        });
        sdk.launch();

        ExtendedReport extended = Jalvibex.createReport();
        extended.setSummary("Checkout fails");
        extended.setSeverity(IssueSeverity.Medium);
        // upload returns true here, but delivery is still awaited below.
        assertTrue(Jalvibex.upload(extended));

        StandInServer.Report report = sdk.awaitReport();
        assertEquals("Bug", report.getType());
        assertEquals(Integer.valueOf(IssueSeverity.Medium.getIntValue()), report.getSeverity());
        assertEquals("Checkout fails (filtered)", report.getSummary());
        // The attachment keeps its data unchanged under attachments/ with its own file name, and
        // the manifest names that file.
        assertEquals("{\"items\":2}", report.getEntryText("attachments/cart.json"));
        assertTrue(report.getEntryText("manifest.json").contains("cart.json"));
        assertEquals(Collections.singletonList(IssueType.Bug), asked);
    }

    @Test
    public void logExceptionSendsAnErrorReportWithTheException() throws Exception {
        sdk.launch();
        // The last frame repeats the first one, as when a trace ends back in an earlier method.
        IllegalArgumentException error = new IllegalArgumentException("bad coupon code");
        // pay is reused as the last frame, and crash.json must still hold three frames, so
        // repeated frames are kept.
        StackTraceElement pay = new StackTraceElement("Shop", "pay", "Shop.java", 10);
        error.setStackTrace(new StackTraceElement[] {pay, new StackTraceElement("Shop", "check", "Shop.java", 20), pay});
        Jalvibex.logException(error);

        StandInServer.Report report = sdk.awaitReport();
        assertCarries(report, "Error", IllegalArgumentException.class, "bad coupon code");
        // The exception yields a single signature.
        assertEquals(1, report.getSignatures().size());
        JSONArray frames = new JSONObject(report.getEntryText("crash.json")).getJSONObject("exception").getJSONArray("frames");
        assertEquals(frames.toString(), 3, frames.length());
    }

    @Test
    public void anUncaughtExceptionIsQueuedAsACrashForALaterRun() throws Exception {
        sdk.launch();
        // The process ends when the handler returns, so the crash is stored by then, also while
        // the SDK's background thread is busy.
        CountDownLatch busy = new CountDownLatch(1);
        // Keeps the SDK's background thread busy until the latch opens, so the crash must be
        // stored without that thread's help.
        BackgroundExecutor.runInBackground(() -> awaitQuietly(busy));
        try {
            crashOnAThread(() -> new IllegalStateException("checkout thread died"));
            // Right after join, the persisted queue already holds the crash at its first step,
            // FormBundle.
            assertEquals(Collections.singletonList(GenerationInfo.State.FormBundle), persistedStates());
        } finally {
            // Releasing in finally stops the busy task from holding the thread for WAIT_MS when
            // the assertion fails.
            busy.countDown();
        }
        assertFalse("the crash stops the SDK", Jalvibex.getLaunched());
        assertNotNull("the crash is queued", SendBundleManager.getInstance().getMinGeneration());

        // A fresh launch plus laterRun is what sends the stored crash.
        sdk.launch();
        laterRun();
        assertCarries(sdk.awaitReport(), "Crash", IllegalStateException.class, "checkout thread died");
    }

    @Test
    public void aCrashRightAfterLaunchIsSentByTheNextLaunchBeforeItGoesOn() throws Exception {
        sdk.launch();
        crashOnAThread(() -> new IllegalStateException("splash screen died"));
        // The crashing run itself sends nothing.
        assertTrue(sdk.server.getReports().isEmpty());

        // With DetectAppLaunchCrash on, launch sends the stored crash before it returns, as the
        // count read right after it shows.
        sdk.launch(Jalvibex.Option.DetectAppLaunchCrash, true);
        assertEquals(1, sdk.server.getReports().size());
        assertCarries(sdk.server.getReports().get(0), "Crash", IllegalStateException.class, "splash screen died");

        // The send queue does not send it again.
        laterRun();
        // Once the queue is empty, the issues endpoint still shows one request, so the crash was
        // not sent twice.
        assertTrue(StandInSdk.idleUntil(() -> SendBundleManager.getInstance().getMinGeneration() == null, WAIT_MS));
        assertEquals(1, issues().size());
    }

    @Test
    public void aNativeCrashFileLeftInTheNdkFolderIsSentAtTheNextLaunch() throws Exception {
        sdk.launch(Jalvibex.Option.NdkCrashReport, true);
        // With NdkCrashReport on, launch leaves one empty file in the NDK folder.
        File ndk = new File(JalvibexCore.getInstance().getResourceStore().getNdkPath());
        File[] waiting = ndk.listFiles();
        assertEquals("an empty file waits for the interceptor", 1, waiting.length);
        // Stopping the SDK here plays the end of the process before the file gets its content.
        JalvibexInternalAdapter.stop(true);

        // What the native interceptor writes when the process dies.
        Files.write(waiting[0].toPath(), "signal 11 (SIGSEGV)\n#00 pc 00001234 libshop.so\n".getBytes(StandardCharsets.UTF_8));
        sdk.launch(Jalvibex.Option.NdkCrashReport, true);

        StandInServer.Report report = sdk.awaitReport();
        assertEquals("Error", report.getType());
        assertEquals("Native crash: signal 11 (SIGSEGV)", report.getSummary());
        assertEquals("signal 11 (SIGSEGV)\n#00 pc 00001234 libshop.so", report.getDescription());
        assertTrue(report.getEntryNames().contains("crash.json"));
        // The single file left after sending is empty again, ready for the next native crash.
        assertEquals("the sent file is removed, a new empty one waits", 0, ndk.listFiles()[0].length());
    }

    @Test
    public void aReportMadeOfflineIsSentWhenTheNetworkComesBack() throws Exception {
        List<LifecycleEventTypes> heard = Collections.synchronizedList(new ArrayList<>());
        // Every lifecycle event is kept, so the test can wait for AfterReportAssembled.
        Jalvibex.setLifecycleEventsListener(heard::add);
        sdk.launch();
        ConnectivityManager connectivity = sdk.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device offline. The previous info is kept so it can be
        // restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Jalvibex.upload("Offline", "", IssueSeverity.Medium);
        assertTrue(StandInSdk.idleUntil(() -> heard.contains(LifecycleEventTypes.AfterReportAssembled), WAIT_MS));
        // Half a second with no report and no issues request shows that nothing was sent while
        // offline.
        assertTrue(sdk.awaitReports(1, 500).isEmpty());
        assertTrue(sdk.server.getExchanges(StandInServer.ISSUES).isEmpty());

        // The queue kept in the preferences, which a later process loads at launch, holds the
        // report at its next step, and its generation and storage lead to the stored request.
        JalvibexCore core = JalvibexCore.getInstance();
        // Waits until the one queued entry has moved to CreateIssue, the step that needs the
        // network.
        assertTrue(StandInSdk.idleUntil(() -> persistedStates().equals(Collections.singletonList(GenerationInfo.State.CreateIssue)), WAIT_MS));
        GenerationInfo queued = core.getPreferences().getGenerationsToSend().get(0);
        // The stored request for that generation and storage type already holds the summary.
        assertEquals("Offline", core.getResourceStore().loadCreateIssueRequest(queued.Generation, queued.StorageType).summary);

        // The "network" trace changes, which the send queue listens to.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals("Offline", sdk.awaitReport().getSummary());
        // After the send, the persisted queue empties too, so a later process would not send it
        // again.
        assertTrue(StandInSdk.idleUntil(() -> persistedStates().isEmpty(), WAIT_MS));
    }

    // Error paths of the send queue

    @Test
    public void aBusyServerStopsSendingUntilALaterRun() throws Exception {
        sdk.launch();
        // Only the first issues request gets 503: the later one gets 200, as the statuses at the
        // end show.
        sdk.server.failNext(StandInServer.ISSUES, 503, 1);
        Jalvibex.upload("Busy", "", IssueSeverity.Medium);
        assertTrue(StandInSdk.idleUntil(() -> issues().size() == 1, WAIT_MS));

        // A busy answer is not retried: the report waits in the queue (a retry would succeed).
        assertTrue(sdk.awaitReports(1, 2000).isEmpty());
        assertEquals(1, issues().size());

        laterRun();
        assertEquals("Busy", sdk.awaitReport().getSummary());
        // Statuses come in request order: the refused try, then the one from the later run.
        assertEquals(Arrays.asList(503, 200), statuses(issues()));
    }

    @Test
    public void anUnknownSessionMakesANewSession() throws Exception {
        sdk.launch();
        // The server forgets its sessions, so the token the SDK holds is no longer accepted.
        sdk.server.forgetSessions();
        Jalvibex.upload("Session", "", IssueSeverity.Medium);

        assertEquals("Session", sdk.awaitReport().getSummary());
        List<StandInServer.Exchange> issues = issues();
        assertEquals(2, issues.size());
        // The first request comes back with error code 14002, and the one sent after it, with a
        // new token, with 0.
        assertEquals(14002, issues.get(0).getErrorCode());
        assertEquals(0, issues.get(1).getErrorCode());
        assertNotEquals(accessToken(issues.get(0)), accessToken(issues.get(1)));
        // the new session is asked for without the forgotten token
        List<StandInServer.Exchange> sessions = sdk.server.getExchanges(StandInServer.SESSIONS);
        // The last session request, the one that made the new session, carries an empty
        // access_token.
        assertEquals("", accessToken(sessions.get(sessions.size() - 1)));
    }

    @Test
    public void aCrashTheServerDropsIsBlacklisted() throws Exception {
        sdk.launch();
        // The issues request for the crash is answered with error code 12004, once.
        sdk.server.failNext(StandInServer.ISSUES, 12004, 1);
        // One Supplier makes both crashes, so both are thrown from the same place and share a
        // signature.
        Supplier<RuntimeException> crash = () -> new UnsupportedOperationException("dropped crash");
        crashOnAThread(crash);
        sdk.launch();
        laterRun();
        // Waits for the single issues request and for an empty queue: the dropped crash is not
        // kept for another try.
        assertTrue(StandInSdk.idleUntil(() -> issues().size() == 1
                && SendBundleManager.getInstance().getMinGeneration() == null, WAIT_MS));
        assertEquals(12004, issues().get(0).getErrorCode());
        assertTrue(sdk.server.getReports().isEmpty());

        // The same crash again is not reported at all: the SDK goes on running and queues nothing.
        crashOnAThread(crash);
        // The repeated crash leaves the SDK launched and adds nothing to the queue.
        assertTrue(Jalvibex.getLaunched());
        assertNull(SendBundleManager.getInstance().getMinGeneration());
    }

    @Test
    public void aFailingReportIsDroppedAfterTheMaximumOfSendErrors() throws Exception {
        sdk.launch();
        // Every issues request below fails with 500, as the ten failing requests show.
        sdk.server.failNext(StandInServer.ISSUES, 500, 0);
        Jalvibex.upload("Failing", "", IssueSeverity.Medium);
        assertTrue(StandInSdk.idleUntil(() -> issues().size() == 1, WAIT_MS));

        // Each later run tries it once more, up to the maximum of 10 send errors.
        for (int attempts = 2; attempts <= 10; attempts++) {
            laterRun();
            int expected = attempts;
            assertTrue(StandInSdk.idleUntil(() -> issues().size() >= expected, WAIT_MS));
        }

        // After the tenth failure the report leaves the queue, and no eleventh request is made.
        assertTrue(StandInSdk.idleUntil(() -> SendBundleManager.getInstance().getMinGeneration() == null, WAIT_MS));
        assertEquals(10, issues().size());
        assertTrue(sdk.server.getReports().isEmpty());
    }

    // Helpers

    /**
     * A Blocker report of the type whose crash.json names the exception and its message.
     */
    private static void assertCarries(StandInServer.Report report, String type, Class<?> exception, String message) {
        assertEquals(type, report.getType());
        assertEquals(Integer.valueOf(IssueSeverity.Blocker.getIntValue()), report.getSeverity());
        String crash = report.getEntryText("crash.json");
        // The crash text is the assertion message, so a failure shows what was sent.
        assertTrue(crash, crash.contains(exception.getName()));
        assertTrue(crash, crash.contains(message));
    }

    /**
     * Starts a send run the way the synthetic tests do: the current generation is thrown away,
     * and the run also takes every report still queued. It stands in for the run that a new
     * process starts at launch: in one JVM the send queue is started only once.
     */
    private static void laterRun() {
        SyntheticTestsAdapter.removeCurrentGeneration();
    }

    /**
     * An exception no code catches, on a thread of its own: the crash handler gets it. Its
     * signature comes from where the exception is made, so each test makes its own.
     */
    private static void crashOnAThread(Supplier<RuntimeException> crash) throws InterruptedException {
        // The thread's uncaught exception goes to the crash handler and ends only this thread.
        Thread thread = new Thread(() -> {
            throw crash.get();
        }, "worker");
        thread.start();
        // join waits at most WAIT_MS and does not check that the thread has ended.
        thread.join(WAIT_MS);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt is swallowed here, but the flag is set again so the executor thread
            // still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The steps of the send queue as the preferences keep it.
     */
    private static List<GenerationInfo.State> persistedStates() {
        List<GenerationInfo.State> states = new ArrayList<>();
        List<GenerationInfo> queue = JalvibexCore.getInstance().getPreferences().getGenerationsToSend();
        // A missing queue is read as an empty one, so callers can compare against an empty list.
        if (queue != null) {
            for (GenerationInfo generation : queue) {
                states.add(generation.BundleState);
            }
        }
        return states;
    }

    private List<StandInServer.Exchange> issues() {
        return sdk.server.getExchanges(StandInServer.ISSUES);
    }

    private static List<Integer> statuses(List<StandInServer.Exchange> exchanges) {
        List<Integer> result = new ArrayList<>();
        for (StandInServer.Exchange exchange : exchanges) {
            result.add(exchange.getStatus());
        }
        return result;
    }

    private static Object accessToken(StandInServer.Exchange exchange) {
        // The request is read as a map of fields. A missing access_token gives null, which differs
        // from the empty string checked above.
        return ((Map<?, ?>) exchange.getRequest()).get("access_token");
    }
}
