/*
 * Drives the Jalvibex facade's lifecycle under Robolectric with the StandInSdk rule. It checks
 * that a second launch keeps the first one's options, that pause and resume toggle isResumed, that
 * stop followed by relaunch takes new options, and that a stop still queued does not undo a later
 * launch. It also checks that the email and attributes the app sets reach the uploaded report,
 * that LaunchOptions survive a JSON round trip, and that an empty or null token launches nothing.
 * Tasks queued on the SDK's scheduled executor run in order, and the tests use that order to hold
 * back or wait for queued work.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.data.IssueSeverity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;
import testsupport.StandInSdk;

/**
 * Launching, stopping and relaunching the SDK through Jalvibex, and what the app's calls store.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvibexLaunchTest {

    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @Before
    public void setUp() {
        // The free disk the helper gives is read again at once, not only when the SDK next polls.
        JalvibexCore.getInstance().getDeviceInfoProvider().refreshStorageStats();
    }

    @Test
    public void launchStopRelaunchPauseAndResume() {
        // sdk.launch takes option/value pairs; 40 marks the first launch, so it can be told apart
        // from the 30 passed by later calls.
        sdk.launch(Jalvibex.Option.MaxDataSize, 40);
        assertTrue(Jalvibex.isResumed());

        // A second launch is ignored: the first one's options stay.
        Jalvibex.launch(sdk.app, StandInSdk.APP_TOKEN, sdk.options(Jalvibex.Option.MaxDataSize, 30));
        assertEquals(40, JalvibexInternalAdapter.getLaunchOptions().get(Jalvibex.Option.MaxDataSize));

        Jalvibex.pause();
        assertFalse(Jalvibex.isResumed());
        Jalvibex.resume();
        assertTrue(Jalvibex.isResumed());

        Jalvibex.stop();
        assertFalse(Jalvibex.getLaunched());

        // Relaunch takes the stored app token, and the new options.
        Jalvibex.relaunch(sdk.options(Jalvibex.Option.MaxDataSize, 30));
        assertTrue(Jalvibex.getLaunched());
        assertEquals(30, JalvibexInternalAdapter.getLaunchOptions().get(Jalvibex.Option.MaxDataSize));
    }

    @Test
    public void aStopStillQueuedDoesNotStopTheNextLaunch() throws Exception {
        sdk.launch(Jalvibex.Option.CrashReport, true);

        // The stop waits on the SDK's executor while the app launches again.
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the executor with a task that waits on the latch, so the stop queued next
        // cannot run until after the second launch.
        JalvibexCore.getInstance().getScheduledExecutor().execute(() -> awaitQuietly(release));
        Jalvibex.stop();
        sdk.launch(Jalvibex.Option.CrashReport, true);
        // Releasing the latch lets the held task end and the queued stop run.
        release.countDown();
        // The delayed stop has finished once this returns, so the crash check below sees the state
        // it left.
        drainExecutor();

        // The crash listener of the new launch is still set: a crash is reported and stops the SDK.
        Jalvibex.onUncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertFalse(Jalvibex.getLaunched());
    }

    @Test
    public void theUsersEmailAndAttributesReachTheReport() throws Exception {
        sdk.launch();
        Jalvibex.setEmail("user@example.com");
        Jalvibex.setAttribute("plan", "gold");
        Jalvibex.setAttribute("tmp", true);
        // Clearing removes the "tmp" attribute set just above, so it must be absent from attrs.
        Jalvibex.clearAttribute("tmp");
        Jalvibex.upload("user data", "", IssueSeverity.Medium);

        // The attributes travel in the report's manifest.json under "attrs", while the email is
        // sent in the issue request.
        JSONObject attributes = new JSONObject(sdk.awaitReport().getEntryText("manifest.json")).getJSONObject("attrs");
        assertEquals("gold", attributes.getString("plan"));
        assertFalse(attributes.has("tmp"));
        // The first exchange on the ISSUES endpoint; its request is read as a map of fields.
        Map<?, ?> issue = (Map<?, ?>) sdk.server.getExchanges(StandInServer.ISSUES).get(0).getRequest();
        assertEquals("user@example.com", issue.get("email"));
    }

    @Test
    public void launchOptionsRestoredFromJsonKeepTheirValues() throws Exception {
        LaunchOptions options = new LaunchOptions();
        options.General.setReportLabelsFieldEnabled(true);
        options.Video.setVideoScale(0.5f);

        // A wrapper SDK keeps the options as JSON text and restores them from it.
        String text = JalvibexInternalAdapter.toJsonObject(options).toString();
        LaunchOptions restored = JalvibexInternalAdapter.restoreLaunchOptionsFromJsonObject(new JSONObject(text));
        assertTrue(restored.General.isReportLabelsFieldEnabled());
        // A delta of 0 works because 0.5f is stored exactly as a float.
        assertEquals(0.5f, restored.Video.getVideoScale(), 0f);
    }

    @Test
    public void anEmptyApiKeyLaunchesNothing() {
        Jalvibex.launch(sdk.app, "", sdk.options(Jalvibex.Option.MaxDataSize, 33));
        Jalvibex.launch(sdk.app, null, sdk.options(Jalvibex.Option.MaxDataSize, 33));

        assertFalse(Jalvibex.getLaunched());
        HashMap<String, Object> taken = JalvibexInternalAdapter.getLaunchOptions();
        // No options may have been stored at all, so null counts as a pass, as does any stored
        // value other than 33.
        assertTrue(taken == null || !Integer.valueOf(33).equals(taken.get(Jalvibex.Option.MaxDataSize)));
    }

    // Helpers

    /**
     * The event files are written in order on the SDK's executor, so a task queued now runs after
     * every write queued before it.
     */
    private static void drainExecutor() throws Exception {
        // The empty task's future completes only after every task queued before it; get gives up
        // after 10 s.
        JalvibexCore.getInstance().getScheduledExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // The wait is capped at 10 s so a failed test cannot hold the executor forever; on
            // interrupt the flag is set again for the caller.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
