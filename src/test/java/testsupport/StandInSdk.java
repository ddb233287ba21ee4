/*
 * Wraps each test in SDK setup and teardown as a JUnit rule. before() resets the shared server and
 * gives the device free disk. Helpers launch the SDK, start activities and idle the main looper
 * until a condition holds or reports arrive. after() stops the SDK, closes the tracked activities
 * and waits until the send queue and its tasks are done. The server sits in a static field filled
 * by the first constructor call, so every rule instance in a sandbox uses the same endpoint. All
 * waiting polls with the main looper idled, because the SDK's results reach the test through work
 * posted to that looper.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.send.SendBundleManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.capture.RecordingSession;
import stubs.server.StandInServer;

/**
 * One test's SDK run against an in-process stand-in server on 127.0.0.1, as a rule:
 * {@code @Rule public final StandInSdk sdk = new StandInSdk();}. The class's own @Before runs
 * after the rule has started, its @After before the rule ends.
 *
 * Robolectric runs every test class with the same configuration in one sandbox (one class
 * loader), so the SDK's singletons live from the first test to the last: SendBundleManager starts
 * once and builds its HTTP client once, with the "endpoint" of the first launch. Each test gets a
 * new Application and data directory, but the core keeps the preferences and store of the first
 * launch. Hence one server serves the whole sandbox (this class's statics live exactly as long as
 * the SDK's); each test starts with what it has received cleared. At the end the SDK is stopped,
 * the activities the test started are destroyed (one left resumed stays a shown window for the
 * SDK in later classes, e.g. in split-screen masking) and the send queue and tasks are waited
 * for, so nothing of one test reaches the next.
 */
public final class StandInSdk extends ExternalResource {
    public static final String APP_TOKEN = "test-app-token";
    /**
     * Used only by awaitReport; callers of awaitReports pass their own timeout.
     */
    private static final long REPORT_WAIT_MS = 30_000;

    /**
     * Set by the first constructor, then never replaced or stopped in this class.
     */
    private static StandInServer shared;

    public final StandInServer server;
    public Application app;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    public StandInSdk() {
        if (shared == null) {
            try {
                // Port 0 is passed, so tests read the address back from getEndpoint instead of
                // assuming a port.
                shared = new StandInServer(0, APP_TOKEN).start();
            } catch (IOException e) {
                // A server that fails to start makes constructing the rule fail, and with it the
                // whole test class.
                throw new IllegalStateException(e);
            }
        }
        server = shared;
    }

    /**
     * Also gives the device 1 GB of free disk: Robolectric reports none unless told, and the SDK
     * drops reports when the disk is full.
     */
    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        // 1L << 30 is 1 GiB; divided by the shadow's block size it gives one count, used for
        // total, free and available blocks alike, e.g. 262144 for 4096-byte blocks.
        int blocks = (int) ((1L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        // Only what was received is cleared; every test keeps the same server object.
        server.reset();
    }

    /**
     * Launch options pointing at the server, with video, logcat and network capture off; then the
     * given key, value pairs. MonitorNetwork installs the JVM's one URLStreamHandlerFactory, bound
     * to the sandbox that launches first, so only the network tests turn it on.
     */
    public HashMap<String, Object> options(Object... keysAndValues) {
        HashMap<String, Object> options = new HashMap<>();
        // Defaults go in first, so any key given in keysAndValues overrides them.
        options.put("endpoint", server.getEndpoint());
        options.put("VideoMode", "None");
        options.put("CaptureLogs", false);
        options.put("MonitorNetwork", false);
        // Pairs are read two at a time: an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /**
     * Launches the SDK on the test's app with options(keysAndValues).
     */
    public void launch(Object... keysAndValues) {
        Jalvibex.launch(app, APP_TOKEN, options(keysAndValues));
        // Fails the test at once if the launch did not take.
        assertTrue(Jalvibex.getLaunched());
    }

    /**
     * Builds, sets up and lays out the activity; it is destroyed when the test ends.
     */
    public <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, null);
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // track registers the controller before setup runs, so after() still closes it even when
        // setup throws.
        T activity = track(Robolectric.buildActivity(activityClass, intent)).setup().get();
        // Runs the work that setup posted to the main looper, so the activity is settled before it
        // is returned.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * An activity the test drives itself, closed from whatever state it is in when the test ends.
     */
    public <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        // Controllers are closed in after() in the order they were added.
        activities.add(controller);
        return controller;
    }

    /**
     * Runs the main looper until the condition holds; false when timeoutMs passes first.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time; the condition is checked before every idle, so one that
        // already holds returns true without idling.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The pause lets background threads, such as the SDK's sender, make progress between
            // idles.
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The first count reports the server stored, idling the main looper meanwhile.
     */
    public List<StandInServer.Report> awaitReports(int count, long timeoutMs) throws InterruptedException {
        // The result of the wait is ignored: on timeout the caller gets however many reports have
        // arrived, possibly fewer than count.
        idleUntil(() -> server.getReports().size() >= count, timeoutMs);
        return server.getReports();
    }

    /**
     * The one report the server stored.
     */
    public StandInServer.Report awaitReport() throws InterruptedException {
        List<StandInServer.Report> reports = awaitReports(1, REPORT_WAIT_MS);
        // Fails both when nothing arrives within 30 seconds and when more than one report was
        // stored by the time the first was seen.
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    /**
     * Lets the recording take frames until the last recorded one satisfies the condition.
     */
    public static Bitmap awaitFrame(Predicate<Bitmap> condition) throws InterruptedException {
        // Ten-second limit; each round advances the main looper's clock by 40 ms so work scheduled
        // for later runs, then sleeps so other threads can work.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
            // Only the latest frame is tested in each round, so frames taken between checks are
            // never seen.
            Bitmap frame = RecordingSession.getInstance().getLastFrame();
            if (frame != null && condition.test(frame)) {
                return frame;
            }
        }
        throw new AssertionError("no such frame recorded");
    }

    /**
     * Bounds in screen coordinates; e.g. a 100x50 view at (10, 20) gives Rect(10, 20, 110, 70).
     */
    public static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Stops the SDK, then destroys the test's activities, so the SDK does not react to them going
     * (its background check would fire a second later, in the next test). Stopped, the SDK moves
     * what is left in its send queue to cleanup on the next run, which discarding the current
     * generation starts. The AsyncTasks' results arrive on the main looper, which Robolectric
     * clears after a test, so it is idled until they have come.
     */
    @Override
    protected void after() {
        JalvibexInternalAdapter.stop(true);
        for (ActivityController<?> controller : activities) {
            controller.close();
        }
        JalvibexInternal.removeCurrentGeneration(false, null);
        try {
            long deadline = System.currentTimeMillis() + 30_000;
            // sdkIdle gets the time left; each false is retried until the shared 30-second
            // deadline passes, and then the test fails.
            while (!sdkIdle(deadline - System.currentTimeMillis())) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the SDK's send queue did not empty");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait is dropped without failing the test.
            Thread.currentThread().interrupt();
        }
    }

    private static boolean sdkIdle(long timeoutMs) throws InterruptedException {
        // First step: wait until getMinGeneration is null, which after() treats as the send queue
        // being empty.
        SendBundleManager manager = SendBundleManager.getInstance();
        if (!idleUntil(() -> manager.getMinGeneration() == null, timeoutMs)) {
            return false;
        }
        // The last send run has posted its result once the serial executor has passed it.
        AtomicBoolean passed = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> passed.set(true));
        if (!idleUntil(passed::get, timeoutMs)) {
            return false;
        }
        // Delivers the results that finished tasks posted to the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The session is read after that idle; null counts as finished.
        AsyncTask<?, ?, ?> session = manager.getSession();
        // The generation is checked again because the idle above ran main-thread work queued after
        // the first check.
        return manager.getMinGeneration() == null
            && idleUntil(() -> session == null || session.getStatus() == AsyncTask.Status.FINISHED, timeoutMs);
    }
}
