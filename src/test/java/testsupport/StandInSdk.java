package testsupport;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.send.SendBundleManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * One test's SDK run against an in-process stand-in server on 127.0.0.1.
 *
 * Robolectric runs every test class with the same configuration in one sandbox (one class
 * loader), so the SDK's singletons live from the first test to the last: SendBundleManager starts
 * once and builds its HTTP client once, with the "endpoint" of the first launch. Each test gets a
 * new Application and data directory, but the core keeps the preferences and store of the first
 * launch. Hence one server serves the whole sandbox (this class's statics live exactly as long as
 * the SDK's); start() clears what it has received, and close() stops the SDK and waits until its
 * send queue is empty and its tasks have finished, so nothing of one test reaches the next.
 */
public final class StandInSdk implements AutoCloseable {
    public static final String APP_TOKEN = "test-app-token";

    private static StandInServer shared;

    public final StandInServer server;

    private StandInSdk(StandInServer server) {
        this.server = server;
    }

    /**
     * Also gives the device 1 GB of free disk: Robolectric reports none unless told, and the SDK
     * drops reports when the disk is full.
     */
    public static StandInSdk start() throws IOException {
        int blocks = (int) ((1L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        if (shared == null) {
            shared = new StandInServer(0, APP_TOKEN).start();
        }
        shared.reset();
        return new StandInSdk(shared);
    }

    /**
     * Launch options pointing at the server, with video, logcat and network capture off; then the
     * given key, value pairs. MonitorNetwork installs the JVM's one URLStreamHandlerFactory, bound
     * to the sandbox that launches first, so only the network tests turn it on.
     */
    public HashMap<String, Object> options(Object... keysAndValues) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.getEndpoint());
        options.put("VideoMode", "None");
        options.put("CaptureLogs", false);
        options.put("MonitorNetwork", false);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /**
     * Runs the main looper until the condition holds; false when timeoutMs passes first.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The first count reports the server stored, idling the main looper meanwhile.
     */
    public List<StandInServer.Report> awaitReports(int count, long timeoutMs) throws InterruptedException {
        idleUntil(() -> server.getReports().size() >= count, timeoutMs);
        return server.getReports();
    }

    /**
     * Stops the SDK. Stopped, it moves what is left in its send queue to cleanup on the next run,
     * which discarding the current generation starts. The AsyncTasks' results arrive on the main
     * looper, which Robolectric clears after a test, so it is idled until they have come.
     */
    @Override
    public void close() {
        JalvibexInternalAdapter.stop(true);
        JalvibexInternal.removeCurrentGeneration(false, null);
        try {
            long deadline = System.currentTimeMillis() + 30_000;
            while (!sdkIdle(deadline - System.currentTimeMillis())) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the SDK's send queue did not empty");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean sdkIdle(long timeoutMs) throws InterruptedException {
        SendBundleManager manager = SendBundleManager.getInstance();
        if (!idleUntil(() -> manager.getMinGeneration() == null, timeoutMs)) {
            return false;
        }
        // The last send run has posted its result once the serial executor has passed it.
        AtomicBoolean passed = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> passed.set(true));
        if (!idleUntil(passed::get, timeoutMs)) {
            return false;
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AsyncTask<?, ?, ?> session = manager.getSession();
        return manager.getMinGeneration() == null
            && idleUntil(() -> session == null || session.getStatus() == AsyncTask.Status.FINISHED, timeoutMs);
    }
}
