package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import events.EventStorage;
import testsupport.StandInSdk;

/**
 * Launching, stopping and relaunching the SDK through Jalvibex, and what the app's calls store.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvibexLaunchTest {

    private interface Export {
        void to(List<String> archives, long from, String path) throws Exception;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @Before
    public void setUp() {
        // The free disk the helper gives is read again at once, not only when the SDK next polls.
        JalvibexCore.getInstance().getDeviceInfoProvider().refreshStorageStats();
    }

    @Test
    public void launchStopRelaunchPauseAndResume() {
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
        JalvibexCore.getInstance().getScheduledExecutor().execute(() -> awaitQuietly(release));
        Jalvibex.stop();
        sdk.launch(Jalvibex.Option.CrashReport, true);
        release.countDown();
        drainExecutor();

        // The crash listener of the new launch is still set: a crash is reported and stops the SDK.
        Jalvibex.onUncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertFalse(Jalvibex.getLaunched());
    }

    @Test
    public void logTraceAndEventLandInTheStoredEvents() throws Exception {
        sdk.launch();
        Jalvibex.log("hello log", JalvibexLogLevel.Warning);
        Jalvibex.trace("coins", 3);
        HashMap<String, Object> params = new HashMap<>();
        params.put("item", "hat");
        Jalvibex.event("purchase", params);

        EventStorage storage = JalvibexCore.getInstance().getEventStorage();
        storage.flushAll();
        drainExecutor();
        assertTrue(stored(storage::sendLogs).contains("hello log"));
        assertTrue(stored(storage::sendUserTraces).contains("coins"));
        String events = stored(storage::sendUserGeneralEvents);
        assertTrue(events, events.contains("purchase") && events.contains("hat"));
    }

    @Test
    public void attributesAndEmailPersist() {
        sdk.launch();
        Jalvibex.setEmail("user@example.com");
        Jalvibex.setAttribute("plan", "gold");
        Jalvibex.setAttribute("visits", 3);
        Jalvibex.setAttribute("tmp", true);
        Jalvibex.clearAttribute("tmp");

        Jalvibex.stop();
        Jalvibex.relaunch();
        assertEquals("user@example.com", Jalvibex.getEmail());
        assertEquals("gold", Jalvibex.getAttribute("plan"));
        assertEquals(3, Jalvibex.getAttribute("visits"));
        assertNull(Jalvibex.getAttribute("tmp"));

        Jalvibex.clearAllAttributes();
        assertNull(Jalvibex.getAttribute("plan"));
    }

    @Test
    public void anEmptyApiKeyLaunchesNothing() {
        Jalvibex.launch(sdk.app, "", sdk.options(Jalvibex.Option.MaxDataSize, 33));
        Jalvibex.launch(sdk.app, null, sdk.options(Jalvibex.Option.MaxDataSize, 33));

        assertFalse(Jalvibex.getLaunched());
        HashMap<String, Object> taken = JalvibexInternalAdapter.getLaunchOptions();
        assertTrue(taken == null || !Integer.valueOf(33).equals(taken.get(Jalvibex.Option.MaxDataSize)));
    }

    // Helpers

    /**
     * What the report would take of one kind of event: the files of the cold start and of the
     * current generation's fragments, exported as the report's JSON.
     */
    private String stored(Export export) throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexPreferences prefs = core.getPreferences();
        ResourceStore store = core.getResourceStore();
        List<String> archives = new ArrayList<>();
        archives.add(store.getColdStartPath(prefs.getColdStartBeginTimestamp(), prefs.getColdStartGeneration()));
        archives.addAll(Arrays.asList(store.getVideoFragmentPaths(store.getGeneration(), core.getVideoConfig().getFileExtension())));

        File out = folder.newFile();
        export.to(archives, 0, out.getPath());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The event files are written in order on the SDK's executor, so a task queued now runs after
     * every write queued before it.
     */
    private static void drainExecutor() throws Exception {
        JalvibexCore.getInstance().getScheduledExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
