/*
 * Launches the SDK through the Unity adapter from a JSON options string, asks it to upload a
 * critical issue, then plays the Unity side by reading the attachments request recorded in
 * UnityPlayer.sentMessages. The test answers by writing a file into the folder named in that
 * request and passing it back through setAttachments. It then checks that the report the server
 * receives holds that file with its text. The StandInSdk rule supplies the server and tears the
 * SDK down, and setUp empties the shared message queue first.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.data.IssueSeverity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StandInServer;
import testsupport.StandInSdk;

@RunWith(RobolectricTestRunner.class)
public class UnityAdapterTest {
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @Before
    public void setUp() {
        // sentMessages is static and lives as long as the sandbox's class loader, so without this
        // a request left by an earlier test could satisfy the wait below.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        // The platform outlives a stop; later tests in this sandbox launch as a plain Android app.
        JalvibexCore.getInstance().setPlatform(null);
    }

    @Test
    public void launchFromJsonAndAttachmentAskedFromUnityReachesTheUploadedBundle() throws Exception {
        Activity activity = sdk.start(Activity.class);
        String options = "{\"endpoint\":\"" + sdk.server.getEndpoint() + "\",\"VideoMode\":\"None\","
                + "\"CaptureLogs\":false,\"NotificationBarTrigger\":false,\"ShakeToReport\":false}";
        // Options arrive here as one JSON string, not as the map StandInSdk.options builds; the
        // shake and notification-bar triggers are turned off as well.
        JalvibexUnityAdapter.launch(activity, StandInSdk.APP_TOKEN, options);
        assertTrue(Jalvibex.getLaunched());
        // Proves the JSON was parsed into the launch options map, using the same endpoint the
        // server reports.
        assertEquals(sdk.server.getEndpoint(), JalvibexInternalAdapter.getLaunchOptions().get("endpoint"));

        JalvibexUnityAdapter.upload("summary", "description", IssueSeverity.Critical.getIntValue());

        // Play Unity: answer the attachments request with a file written into the given folder.
        AtomicReference<String[]> request = new AtomicReference<>();
        // Polls the recorded messages while idling the main looper, dropping any other message,
        // until the attachments request appears or 20 seconds pass.
        assertTrue(StandInSdk.idleUntil(() -> {
            String[] message = UnityPlayer.sentMessages.poll();
            if (message != null && message[1].equals("JalvibexPrepareAttachments")) {
                request.set(message);
            }
            return request.get() != null;
        }, 20_000));
        // The request is pipe-separated: the test takes field 0 as the folder to write into and
        // expects field 2 to be the severity's int value.
        String[] info = request.get()[2].split("\\|");
        assertEquals(String.valueOf(IssueSeverity.Critical.getIntValue()), info[2]);
        File file = new File(info[0], "unity_state.txt");
        // The folder may not exist yet, so it is created before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "level 3".getBytes(StandardCharsets.UTF_8));
        CustomAttachment attachment = CustomAttachment.fromDataFilePath(file.getPath());
        attachment.setFileName(file.getName());
        ArrayList<CustomAttachment> attachments = new ArrayList<>();
        attachments.add(attachment);
        // Answers the request; the report awaited next is expected to carry this file.
        JalvibexUnityAdapter.setAttachments(attachments);

        StandInServer.Report report = sdk.awaitReport();
        String entry = null;
        // Entry names may carry a path prefix, so the file is matched by suffix; if several match,
        // the last one wins.
        for (String name : report.getEntryNames()) {
            if (name.endsWith("unity_state.txt")) {
                entry = name;
            }
        }
        // The entry names serve as the failure message, so a miss shows what the bundle did hold.
        assertNotNull(report.getEntryNames().toString(), entry);
        assertEquals("level 3", report.getEntryText(entry));
    }
}
