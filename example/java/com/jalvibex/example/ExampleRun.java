/*
 * Drives the example app as a single JUnit test under Robolectric, whose runner creates
 * ExampleApplication, and so launches the SDK, before run starts. run gives the emulated disk free
 * space, takes an activity through its whole lifecycle and makes the app's own log, trace and
 * event calls. It then drains the main looper and the SDK's executor before anything is read back.
 * printStored exports each kind of stored data through EventStorage into temporary JSON files and
 * prints them. sendReport may then relaunch, upload and poll the send queue until it drains or
 * times out.
 */
package com.jalvibex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleManager;

import events.EventStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example app under Robolectric and prints what the SDK did: whether it launched, and
 * the events, traces and logs it stored for the activity's lifecycle and for the app's own
 * Jalvibex.log, trace and event calls. Run it with: mvn test -Dtest=ExampleRun
 * Given a server (-Djalvibex.example.endpoint=http://127.0.0.1:PORT/), it also sends a report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    /**
     * Shared shape of the EventStorage export methods, so that each can be passed to print as a
     * method reference.
     */
    private interface Export {
        void to(List<String> archives, long from, String path) throws IOException;
    }

    @Test
    public void run() throws Exception {
        System.out.println("== Jalvibex example");
        System.out.println("launched: " + Jalvibex.getLaunched());
        System.out.println("device id: " + Jalvibex.getDeviceId());

        // Robolectric's disk has no free space unless it is given some, and the SDK then stores
        // nothing. It reads the disk again at most every 5 seconds.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        // Refreshes at once so the registered stats are read; the 5.1 s sleep then just outlasts
        // the reread interval.
        JalvibexCore.getInstance().getDeviceInfoProvider().refreshStorageStats();
        Thread.sleep(5100);

        // The app's screen comes and goes; the SDK follows it through the lifecycle callbacks.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();

        // The app's own calls.
        Jalvibex.log("Hello from the example app");
        Jalvibex.log("Something looks wrong", JalvibexLogLevel.Warning);
        Jalvibex.trace("items_in_cart", 3);
        HashMap<String, Object> params = new HashMap<>();
        params.put("item", "book");
        params.put("price", 12.5);
        Jalvibex.event("item_added", params);

        // Runs the rest of the lifecycle, so the only activity stops and is destroyed.
        controller.pause().stop().destroy();

        // The SDK marks the app as in the background a second after its last activity stopped.
        Thread.sleep(1500);
        // Runs the tasks queued on the main looper by now, before the file writers are awaited.
        shadowOf(Looper.getMainLooper()).idle();
        waitForWriters();

        printStored();
        sendReport();
    }

    /**
     * With a server given (-Djalvibex.example.endpoint, e.g. the stand-in server of stubs/), the
     * app also sends a bug report there; the server prints what arrived.
     */
    private static void sendReport() throws Exception {
        // Read without a default, unlike in ExampleApplication, so a report is sent only when the
        // property is given explicitly.
        String endpoint = System.getProperty(ExampleApplication.ENDPOINT_PROPERTY);
        if (endpoint == null || endpoint.isEmpty()) {
            System.out.println("-- no report sent: no -D" + ExampleApplication.ENDPOINT_PROPERTY + " given");
            return;
        }

        // The app's launch came before the disk was given space, so its recording counts as made
        // on a full disk, and a bug report from it would be dropped: a new launch records anew.
        Jalvibex.relaunch();
        Jalvibex.upload("Hello from the example app", "A report sent by ExampleRun", IssueSeverity.Medium);

        // The send queue's tasks report back on the main looper.
        long deadline = System.currentTimeMillis() + 30000;
        // A null minimum generation is taken as an empty queue, as in the message below; the main
        // looper is idled every 50 ms for up to 30 s.
        while (SendBundleManager.getInstance().getMinGeneration() != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println(SendBundleManager.getInstance().getMinGeneration() == null
                ? "-- send queue empty: the server at " + endpoint + " prints what arrived"
                : "-- report still queued (is the server at " + endpoint + " running?)");
    }

    /**
     * The event files are written in order on one executor, so a task queued now runs after
     * every write queued before it.
     */
    private static void waitForWriters() throws Exception {
        // A second empty task also waits for writes that tasks ahead of the first one queued; each
        // get throws after 10 s without a result.
        for (int i = 0; i < 2; i++) {
            JalvibexCore.getInstance().getScheduledExecutor().submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, TimeUnit.SECONDS);
        }
    }

    private static void printStored() throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexPreferences prefs = core.getPreferences();
        // Null preferences are taken to mean the SDK never launched.
        if (prefs == null) {
            System.out.println("nothing stored: the SDK did not launch");
            return;
        }

        // The events go to the files of the launch ("cold start"), then to those of each recorded
        // video fragment of the current generation.
        ResourceStore store = core.getResourceStore();
        List<String> archives = new ArrayList<>();
        archives.add(store.getColdStartPath(prefs.getColdStartBeginTimestamp(), prefs.getColdStartGeneration()));
        archives.addAll(Arrays.asList(store.getVideoFragmentPaths(store.getGeneration(), core.getVideoConfig().getFileExtension())));
        // Each export writes one JSON file into this fresh temporary directory, which print then
        // reads back.
        File dir = Files.createTempDirectory("jalvibex-example").toFile();
        final EventStorage storage = core.getEventStorage();

        // Every export covers the same archives from time 0, so each prints everything of its kind
        // stored so far.
        print("activity lifecycle events", archives, new File(dir, "system_events.json"), storage::sendSystemGeneralEvents);
        print("the app's events", archives, new File(dir, "user_events.json"), storage::sendUserGeneralEvents);
        print("the app's traces", archives, new File(dir, "user_traces.json"), storage::sendUserTraces);
        print("system traces (app state, screen, device)", archives, new File(dir, "system_traces.json"), storage::sendSystemTraces);
        print("logs", archives, new File(dir, "logs.json"), storage::sendLogs);
    }

    private static void print(String title, List<String> archives, File file, Export export) throws Exception {
        export.to(archives, 0, file.getPath());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        System.out.println("-- " + title + ":");
        // Pretty-prints with a two-space indent when the file holds a JSON object; anything else
        // makes the constructor throw, and the raw text is printed instead.
        try {
            System.out.println(new JSONObject(text).toString(2));
        } catch (Exception e) {
            System.out.println(text);
        }
    }
}
