/*
 * Opens the feedback chat through Jalvibex.showFeedbackActivity, builds the FeedbackActivity that
 * call starts, and checks what its ListView draws against the StandInServer: the greeting, stored
 * replies, a sent message, polled replies and the retry path. setUp sets a default greeting,
 * launches the SDK and waits until the server knows at least one device. The helpers read rows
 * straight from the list's adapter, where position 0 is always the loading/error row, so message
 * positions are offset by one. Loading happens off the test thread, so every check polls with
 * StandInSdk.idleUntil for up to 20000 ms.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;
import testsupport.StandInSdk;

/**
 * The feedback chat, opened through the facade, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackChatTest {
    /**
     * Set before the chat opens; the tests expect it as the first drawn message row, above any
     * stored reply.
     */
    private static final String GREETING = "Hello! Tell us what you think.";

    @Rule
    public final StandInSdk sdk = new StandInSdk();

    private ActivityController<FeedbackActivity> chat;

    @Before
    public void setUp() throws Exception {
        Jalvibex.setDefaultFeedbackGreeting(GREETING);
        sdk.launch();
        // a developer reply needs the device's session on the server
        assertTrue(StandInSdk.idleUntil(() -> !sdk.server.getDeviceIds().isEmpty(), 20000));
    }

    @After
    public void tearDown() {
        // The listener is static facade state, so it is cleared to keep one test's list from
        // receiving calls in a later test.
        Jalvibex.setOnNewFeedbackListener(null);
    }

    @Test
    public void openingTheChatShowsTheGreetingAndStoredMessages() throws Exception {
        // Added before the chat opens, so this reply has to come with the first page rather than
        // through polling.
        sdk.server.addDeveloperReply(null, "We fixed the crash in 2.1");

        openChat();

        assertTrue(StandInSdk.idleUntil(() -> shownTexts().contains("We fixed the crash in 2.1"), 20000));
        // Index 0 of shownTexts is adapter position 1, so the greeting sits above the stored
        // replies.
        assertEquals(GREETING, shownTexts().get(0));
    }

    @Test
    public void aSentMessageReachesTheServerAndShowsAsSent() throws Exception {
        openChat();

        EditText input = chat.get().findViewById(R.id.inputEdit);
        input.setText("The cart forgets my books");
        chat.get().findViewById(R.id.sendButton).performClick();

        // positionOf gives 0 while the text is not drawn, and messageAt then returns null, so the
        // instanceof check is simply false until the row holds a ReceivedMessage.
        assertTrue(StandInSdk.idleUntil(() -> serverTexts().contains("The cart forgets my books")
            && messageAt(positionOf("The cart forgets my books")) instanceof ReceivedMessage, 20000));
        // Sending empties the input field.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aDeveloperReplyReachesTheListenerAndTheList() throws Exception {
        List<Integer> counts = new ArrayList<>();
        // counts::add records every value the listener is given, in order.
        Jalvibex.setOnNewFeedbackListener(counts::add);
        openChat();
        // the first page has come: the loading row is gone
        assertTrue(StandInSdk.idleUntil(() -> shownTexts().contains(GREETING)
            && loadingRow().findViewById(R.id.loadingContainer).getVisibility() == View.GONE, 20000));

        sdk.server.addDeveloperReply(null, "Could you send us a screenshot?");

        // the open chat asks for new messages every 10 s
        assertTrue(StandInSdk.idleUntil(() -> shownTexts().contains("Could you send us a screenshot?")
            && !counts.isEmpty(), 20000));
        // The first value passed to the listener is 1.
        assertEquals(Integer.valueOf(1), counts.get(0));
    }

    @Test
    public void anUnreachableServerShowsRetryAndRetrySucceeds() throws Exception {
        sdk.server.addDeveloperReply(null, "Thanks, we are on it");
        // The server is stopped before the chat opens, so the first page load fails and the
        // loading row switches to its error state.
        sdk.server.stop();
        // Tracks whether the finally block still has to restart the server, so an assertion
        // failing before the restart does not leave it down for later tests.
        boolean stopped = true;
        try {
            openChat();
            assertTrue(StandInSdk.idleUntil(() -> loadingRow().findViewById(R.id.retry).getVisibility() == View.VISIBLE,
                20000));
            assertEquals(View.VISIBLE, loadingRow().findViewById(R.id.errorContainer).getVisibility());

            // The flag is cleared right after the restart, so the finally block never starts the
            // server twice.
            sdk.server.start();
            stopped = false;
            // Retry is clicked only once the server runs again, so the retried load is expected to
            // succeed and hide the error container.
            loadingRow().findViewById(R.id.retry).performClick();

            assertTrue(StandInSdk.idleUntil(() -> shownTexts().contains("Thanks, we are on it"), 20000));
            assertEquals(View.GONE, loadingRow().findViewById(R.id.errorContainer).getVisibility());
        } finally {
            if (stopped) {
                sdk.server.start();
            }
        }
    }

    /**
     * The facade only starts an activity; Robolectric records the intent instead of launching it.
     * The test checks that the intent targets FeedbackActivity, then builds that activity from it,
     * and setup() takes it through create, start and resume. The chat field this sets is read by
     * every helper below, so they must be called after this one.
     */
    private void openChat() {
        Jalvibex.showFeedbackActivity(null);
        Intent intent = shadowOf(sdk.app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        chat = sdk.track(Robolectric.buildActivity(FeedbackActivity.class, intent)).setup();
    }

    private ListView list() {
        return chat.get().findViewById(R.id.list);
    }

    /**
     * The texts of the message rows as drawn, top to bottom (row 0 is the loading row).
     */
    private List<String> shownTexts() {
        ListAdapter adapter = list().getAdapter();
        List<String> texts = new ArrayList<>();
        // Starts at 1 to skip the loading row. getView with a null convertView inflates a fresh
        // row, so the texts reflect the adapter's current data.
        for (int i = 1; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            texts.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private int positionOf(String text) {
        // indexOf returns -1 when the text is missing, which makes this 0, the value messageAt
        // treats as no message; otherwise a list index n becomes adapter position n + 1.
        return shownTexts().indexOf(text) + 1;
    }

    private Object messageAt(int position) {
        return position > 0 ? list().getAdapter().getItem(position) : null;
    }

    private View loadingRow() {
        // A fresh view for position 0 on each call, so visibility checks read the adapter's
        // current state and not a view drawn earlier.
        return list().getAdapter().getView(0, null, list());
    }

    /**
     * Gathers the texts of every device the server knows, so the check does not depend on which
     * device id the message was filed under.
     */
    private List<String> serverTexts() {
        List<String> texts = new ArrayList<>();
        for (String device : sdk.server.getDeviceIds()) {
            for (StandInServer.Message message : sdk.server.getMessages(device)) {
                texts.add(message.getText());
            }
        }
        return texts;
    }
}
