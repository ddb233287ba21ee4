package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.JalvibexPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import stubs.server.StandInServer;
import testsupport.StandInSdk;

/**
 * What the SDK records while it runs reaches the bundle of the next report: logs and logcat,
 * traces, events, touches, the view hierarchy, and an ANR becomes a report of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturedEventsTest {
    /**
     * The name the SDK's logcat reader thread runs under; awaitLogcatRead waits until no thread
     * has it.
     */
    private static final String LOGCAT_THREAD = "Logcat collector thread";

    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @After
    public void tearDown() {
        // Deleting the entries file keeps one test's logcat lines from reaching the next.
        new File(System.getenv("LOGCAT_ENTRIES")).delete();
        // These hooks are set through static calls, so each is cleared to keep one test's filter
        // or listener out of the next.
        Jalvibex.setLogFilter(null);
        Jalvibex.setLifecycleEventsListener(null);
        Jalvibex.setAdditionalDataCapture(null);
    }

    @Test
    public void appLogsAndLogcatReachTheReport() throws Exception {
        useLogcat(entry("I", "Shop", "logcat says hello"));
        sdk.launch(Jalvibex.Option.CaptureLogs, true);
        // Reading must finish before the report is built, or the logcat line could be missing from
        // it.
        awaitLogcatRead();
        Jalvibex.log("app says hello", JalvibexLogLevel.Warning);

        JSONArray logs = uploadAndRead("logs.json").getJSONArray("logs");
        JSONObject appLog = find(logs, "message", "app says hello");
        assertEquals(JalvibexLogLevel.Warning.getIntValue(), appLog.getInt("level"));
        // The expected message rebuilds the header from entry's pid 1234 and tid 1250 with the tag
        // padded to nine characters, then puts the text on a new line.
        JSONObject logcatLog = find(logs, "message", "[  1234: 1250 I/Shop     ]\nlogcat says hello");
        assertEquals(JalvibexLogLevel.Info.getIntValue(), logcatLog.getInt("level"));
    }

    @Test
    public void theLogFilterDropsAndEditsLogcatLogs() throws Exception {
        useLogcat(entry("I", "Pay", "card 4111"), entry("W", "Net", "slow"));
        // Returning without calling the listener drops a log; calling it passes the edited log on,
        // so the card line vanishes and the slow one arrives as Error.
        Jalvibex.setLogFilter((log, listener) -> {
            if (log.getMessage().contains("card")) {
                return;
            }
            log.setMessage(log.getMessage().replace("slow", "edited"));
            log.setLevel(JalvibexLogLevel.Error);
            listener.onLog(log);
        });
        sdk.launch(Jalvibex.Option.CaptureLogs, true);
        awaitLogcatRead();

        JSONArray logs = uploadAndRead("logs.json").getJSONArray("logs");
        assertFalse(logs.toString().contains("card"));
        assertFalse(logs.toString().contains("slow"));
        JSONObject edited = find(logs, "message", "[  1234: 1250 W/Net      ]\nedited");
        assertEquals(JalvibexLogLevel.Error.getIntValue(), edited.getInt("level"));
    }

    @Test
    public void logcatRecordsThatFailToParseAreDroppedOrKeptAsText() throws Exception {
        // A header with too few numbers is dropped; one whose number overflows is kept as text.
        useLogcat("[ 01-02 ]", "no time", "", "[ 99999999999-01 10:00:00.000  1: 2 I/T ]", "too big", "",
                entry("I", "Ok", "parsed"));
        sdk.launch(Jalvibex.Option.CaptureLogs, true);
        awaitLogcatRead();

        JSONArray logs = uploadAndRead("logs.json").getJSONArray("logs");
        assertFalse(logs.toString().contains("no time"));
        JSONObject kept = find(logs, "message", "[ 99999999999-01 10:00:00.000  1: 2 I/T ]\ntoo big");
        assertEquals(2, kept.getInt("source"));
        // The parsed record after the bad ones shows that a bad record does not stop the reader.
        assertNotNull(find(logs, "message", "[  1234: 1250 I/Ok       ]\nparsed"));
    }

    @Test
    public void atCriticalDiskLevelEventsAreRefused() throws Exception {
        // More room for the SDK's data than any disk has makes the level Critical.
        sdk.launch(Jalvibex.Option.MaxDataSize, Integer.MAX_VALUE);
        // Each of these is refused at that level, so none reaches the error report below.
        Jalvibex.log("refused log");
        Jalvibex.event("refused event");
        Jalvibex.trace("refused trace", 1);

        // A bug report is dropped at that level; an error report is still sent.
        Jalvibex.logException(new IllegalStateException("disk full"));
        // The error report is the only report sent, so the first one awaited is it.
        StandInServer.Report report = sdk.awaitReport();
        assertEquals("Error", report.getType());
        assertFalse(report.getEntryText("logs.json").contains("refused"));
        assertFalse(report.getEntryText("events.user.json").contains("refused"));
        assertFalse(report.getEntryText("traces.user.json").contains("refused"));
    }

    @Test
    public void appAndSystemTracesReachTheReport() throws Exception {
        sdk.launch();
        sdk.start(TracedActivity.class);
        Jalvibex.trace("coins", 3);

        StandInServer.Report report = upload();
        JSONArray user = new JSONObject(report.getEntryText("traces.user.json")).getJSONArray("traces");
        assertEquals(3, lastValue(find(user, "name", "coins")));
        JSONArray system = new JSONObject(report.getEntryText("traces.system.json")).getJSONArray("traces");
        // Showing TracedActivity sets the system view trace to its simple name, outer class
        // included.
        assertEquals("CapturedEventsTest$TracedActivity", lastValue(find(system, "name", "view")));
        // The values the SDK polls, which open each event file.
        for (String name : new String[] {"orientation", "battery", "disk_mem_free", "network"}) {
            assertNotNull(name, find(system, "name", name));
        }
    }

    @Test
    public void turningTheDeviceToLandscapeRecordsTheOrientationAndItsChange() throws Exception {
        sdk.launch();
        // Waits up to five seconds for the first orientation poll to store 1, so the change below
        // is measured from it.
        assertTrue(StandInSdk.idleUntil(() -> Integer.valueOf(1).equals(
                JalvibexCore.getInstance().getEventStorage().getTrace("orientation")), 5000));

        // Turned a quarter: the screen is 470x320 at rotation 90.
        RuntimeEnvironment.setQualifiers("+land");
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Waits for the new value of 3 to be stored before the report is uploaded.
        assertTrue(StandInSdk.idleUntil(() -> Integer.valueOf(3).equals(
                JalvibexCore.getInstance().getEventStorage().getTrace("orientation")), 5000));

        JSONObject change = find(new JSONObject(upload().getEntryText("events.system.json")).getJSONArray("events"),
                "name", "UIApplicationStatusBarOrientationUserInfoKey");
        assertEquals(1, change.getJSONObject("params").getInt("prev"));
        assertEquals(3, change.getJSONObject("params").getInt("current"));
    }

    @Test
    public void theAppComingToTheForegroundResumesSendingToABusyServer() throws Exception {
        sdk.launch();
        // The app's only activity stops: a second later the "app_state" trace turns "background".
        sdk.track(Robolectric.buildActivity(Activity.class)).setup().pause().stop();
        assertTrue(StandInSdk.idleUntil(() -> "background".equals(
                JalvibexCore.getInstance().getEventStorage().getTrace("app_state")), 5000));
        // Kept for the next launch, which goes on with the session for 30 minutes.
        JalvibexPreferences prefs = JalvibexCore.getInstance().getPreferences();
        // The stored timestamp shows that the move to background was recorded within the last five
        // seconds.
        assertTrue(System.currentTimeMillis() - prefs.getGoToBackgroundTimestamp() < 5000);
        // The next issue request gets a 429 once; the test then checks that it reached the server
        // and that no report follows within a second while the app is in background.
        sdk.server.failNext(StandInServer.ISSUES, 429, 1);
        Jalvibex.upload("queued", "", IssueSeverity.Medium);
        assertTrue(StandInSdk.idleUntil(() -> !sdk.server.getExchanges(StandInServer.ISSUES).isEmpty(), 20000));
        assertTrue(sdk.awaitReports(1, 1000).isEmpty());

        // Back to "foreground", which the send queue listens to.
        sdk.start(Activity.class);
        assertNull(prefs.getGoToBackgroundTimestamp());

        // The report that got the 429 is delivered once the app is in the foreground, still with
        // its summary.
        assertEquals("queued", sdk.awaitReport().getSummary());
    }

    @Test
    public void appAndLifecycleEventsReachTheReport() throws Exception {
        sdk.launch();
        sdk.start(Activity.class);
        HashMap<String, Object> params = new HashMap<>();
        params.put("item", "hat");
        Jalvibex.event("purchase", params);

        StandInServer.Report report = upload();
        JSONArray user = new JSONObject(report.getEntryText("events.user.json")).getJSONArray("events");
        assertEquals("hat", find(user, "name", "purchase").getJSONObject("params").getString("item"));
        String system = report.getEntryText("events.system.json");
        assertTrue(system, system.contains("ActivityResumed"));
    }

    @Test
    public void aRelaunchAfterAStopReplaysTheShownActivityIntoTheNextReport() throws Exception {
        sdk.launch();
        sdk.start(TracedActivity.class);
        // Stopping and relaunching while TracedActivity is shown must record its start again for
        // the new session.
        Jalvibex.stop();
        Jalvibex.relaunch();

        String system = upload().getEntryText("events.system.json");
        assertTrue(system, system.contains("ActivityStarted") && system.contains("CapturedEventsTest$TracedActivity"));
    }

    @Test
    public void theLifecycleListenerHearsEachStepOfAReport() throws Exception {
        // Synchronized, since the listener may be called off the test thread.
        List<LifecycleEventTypes> heard = Collections.synchronizedList(new ArrayList<>());
        Jalvibex.setLifecycleEventsListener(heard::add);
        sdk.launch();

        upload();
        // Waits for the last step first, so the list is compared only once it is complete.
        assertTrue(StandInSdk.idleUntil(() -> heard.contains(LifecycleEventTypes.AfterReportUploaded), 5000));
        assertEquals(List.of(LifecycleEventTypes.BeforeReportAssembled, LifecycleEventTypes.AfterReportAssembled,
                LifecycleEventTypes.BeforeReportUploaded, LifecycleEventTypes.AfterReportUploaded), heard);
    }

    @Test
    public void touchesOnAnActivityReachTheReport() throws Exception {
        sdk.launch();
        Activity activity = sdk.start(Activity.class);
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up of finger 0 at (30, 40), 50 ms apart, make the begin and end that share
        // an id.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 40, 0));
        // Two fingers whose downs were missed move: each gets a begin of its own. (The decor
        // gives its children only the fingers they hold down, so the move goes to the overlay.)
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Finger 1 at y 90, against finger 0 at y 0, lets the last assertion tell the two begins
        // apart.
        at[1].y = 90;
        decor.findViewById(R.id.jalvibex_invisible_view).dispatchTouchEvent(
                MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));

        JSONArray touches = uploadAndRead("touches.json").getJSONArray("events");
        // The begin and end of the tap, then one begin for each finger of the move.
        assertEquals(4, touches.length());
        assertEquals("begin", touches.getJSONObject(0).getString("type"));
        assertEquals("end", touches.getJSONObject(1).getString("type"));
        assertEquals(touches.getJSONObject(0).getInt("id"), touches.getJSONObject(1).getInt("id"));
        assertEquals("begin", touches.getJSONObject(3).getString("type"));
        assertNotEquals(touches.getJSONObject(2).getInt("y"), touches.getJSONObject(3).getInt("y"));
    }

    @Test
    public void theViewHierarchyWithTheAppsDataReachesTheReport() throws Exception {
        // The app's handler answers with a fixed managed tree, which the report keeps under
        // managed beside the native tree.
        Jalvibex.setAdditionalDataCapture((key, callback) ->
                callback.onAdditionalDataCaptured("{\"class_name\":\"ManagedRoot\",\"bounds\":[0,0,10,10]}"));
        sdk.launch();
        Activity activity = sdk.start(Activity.class);
        TextView label = new TextView(activity);
        label.setText("hello");
        activity.setContentView(label);

        // The capture and the request for the app's data run on the main looper.
        Jalvibex.captureViewHierarchy();
        // Idling runs the posted capture before the handler is swapped, so the first tree gets the
        // fixed data.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A handler that throws still leaves the native tree in the report.
        Jalvibex.setAdditionalDataCapture((key, callback) -> {
            throw new IllegalStateException("no managed tree");
        });
        Jalvibex.captureViewHierarchy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        JSONArray trees = uploadAndRead("viewtree.json").getJSONArray("events");
        JSONObject tree = trees.getJSONObject(0);
        assertTrue(tree.getJSONObject("native").toString().contains(TextView.class.getName()));
        assertEquals("ManagedRoot", tree.getJSONObject("managed").getString("class_name"));
        // One tree per capture; the second, from the throwing handler, has only the native part.
        assertEquals(2, trees.length());
        assertFalse(trees.getJSONObject(1).has("managed"));
    }

    @Test
    public void aBlockedMainThreadIsReportedAsAnAnr() throws Exception {
        // Both options are on, so the ANR is handled and kept as a crash report.
        sdk.launch(Jalvibex.Option.HandleAnr, true, Jalvibex.Option.CrashReport, true);

        // The test holds the main thread, so the watchdog's ticks never run there.
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds; the loop holds the main thread the whole time, which is what
        // the watchdog detects.
        while (Jalvibex.getLaunched() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse("the ANR stops the SDK", Jalvibex.getLaunched());

        // The crash report waits in the send queue, which the next report sends along.
        sdk.launch();
        // A fresh launch plus one upload sends the queued crash along with the new report, so two
        // reports are awaited.
        Jalvibex.upload("after the ANR", "", IssueSeverity.Medium);
        StandInServer.Report crash = null;
        // Order is not assumed; the crash is picked out by its type.
        for (StandInServer.Report report : sdk.awaitReports(2, 20000)) {
            if ("Crash".equals(report.getType())) {
                crash = report;
            }
        }
        assertNotNull(crash);
        assertTrue(crash.getEntryText("crash.json").contains("AnrError"));
    }

    /**
     * An activity with a name of its own, so the "view" trace changes when it is shown.
     */
    public static class TracedActivity extends Activity {
    }

    // Helpers

    private StandInServer.Report upload() throws InterruptedException {
        // Every helper upload has the summary events and Medium severity, and waits until the
        // server has received the report.
        Jalvibex.upload("events", "", IssueSeverity.Medium);
        return sdk.awaitReport();
    }

    private JSONObject uploadAndRead(String entry) throws Exception {
        return new JSONObject(upload().getEntryText(entry));
    }

    /**
     * Returns the first object whose key equals value; optString gives an empty string for a
     * missing key, so such objects never match a non-empty value. No match throws an
     * AssertionError that prints the whole array.
     */
    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + array);
    }

    private static Object lastValue(JSONObject trace) throws Exception {
        JSONArray events = trace.getJSONArray("events");
        // Reads the value of the final entry in events; an empty events array makes
        // getJSONObject(-1) throw.
        return events.getJSONObject(events.length() - 1).get("value");
    }

    /**
     * A logcat entry stamped a few seconds from now, so it falls inside the report's time range.
     */
    private static String entry(String priority, String tag, String message) {
        // The stamp has no year, e.g. 01-02 10:00:05.123, and is followed by pid 1234, tid 1250,
        // priority, tag and message, the fields the expected messages rebuild.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(System.currentTimeMillis() + 5000));
        return time + "  1234  1250 " + priority + " " + tag + ": " + message;
    }

    /**
     * The lines the stand-in logcat, first on the tests' PATH, prints to the SDK's reader.
     */
    private static void useLogcat(String... lines) throws Exception {
        // Lines are joined by newlines with one at the end; empty strings become blank lines,
        // which the parse test places between records.
        Files.write(new File(System.getenv("LOGCAT_ENTRIES")).toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stand-in exits after printing, so the reader thread ends once it has read everything.
     */
    private static void awaitLogcatRead() throws InterruptedException {
        // True once no live thread has the reader's name; fails after ten seconds.
        assertTrue(StandInSdk.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> LOGCAT_THREAD.equals(thread.getName())), 10000));
    }
}
