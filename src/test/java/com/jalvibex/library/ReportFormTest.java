/*
 * Drives the report form and the screenshot editor under Robolectric and checks what the server
 * then receives. Each test launches the SDK through the rule and calls showReportDialog. It takes
 * the started SendBundleActivity with open, which checks the intent's target before starting it.
 * Buttons are clicked in the action bar's custom view, and the sent report is awaited from the
 * server. The fields filter is kept statically on Jalvibex, so tearDown clears it after every
 * test.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandInSdk.awaitFrame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendBundleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.inspect.ColoredPath;
import stubs.server.StandInServer;
import testsupport.StandInSdk;

/**
 * The report form (SendBundleActivity) opened by showReportDialog, and the screenshot editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFormTest {
    /**
     * Each test calls sdk.launch first. sdk.start creates the activities, and sdk.awaitReport
     * hands over what the server received.
     */
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @After
    public void tearDown() {
        // The filter is static, so without this reset the label-setting filter below would change
        // every report of later tests.
        Jalvibex.setReportFieldsFilter(null);
    }

    @Test
    public void sendSendsTheReportPrefilledByShowReportDialog() throws Exception {
        sdk.launch();
        // The filter gets the fields before sending and returns the same object with a label
        // added. Summary and severity still come from showReportDialog, and the labels come from
        // here.
        Jalvibex.setReportFieldsFilter(fields -> {
            fields.setLabels(new ArrayList<>(Arrays.asList("checkout")));
            return fields;
        });
        Jalvibex.showReportDialog("Cart is empty", "after adding a book", IssueSeverity.High);

        // showReportDialog starts an activity rather than showing a dialog, so the form is taken
        // from the application's next started intent.
        SendBundleActivity form = open(SendBundleActivity.class, shadowOf(sdk.app).getNextStartedActivity());
        assertEquals("Cart is empty", ((TextView) form.findViewById(R.id.summary)).getText().toString());
        // Send finishes the form at once, but the report reaches the server later, hence
        // awaitReport below.
        actionBarButton(form, R.id.positiveButton).performClick();
        assertTrue(form.isFinishing());

        StandInServer.Report report = sdk.awaitReport();
        assertEquals("Cart is empty", report.getSummary());
        assertEquals(Integer.valueOf(IssueSeverity.High.getIntValue()), report.getSeverity());
        assertEquals(Arrays.asList("checkout"), report.getLabels());
    }

    @Test
    public void cancelConfirmedSendsNothingAndDiscardsTheGeneration() throws Exception {
        sdk.launch();
        ResourceStore store = JalvibexCore.getInstance().getResourceStore();
        Jalvibex.showReportDialog("Cart is empty", "after adding a book", IssueSeverity.High);
        SendBundleActivity form = open(SendBundleActivity.class, shadowOf(sdk.app).getNextStartedActivity());
        // The generation is read with the form open, so it is the one holding this report's
        // bundle. Its folder is the parent of that bundle's zip path, whose removal is checked
        // below.
        int generation = store.getGeneration();
        File generationDir = new File(store.bundleZipForGeneration(generation, store.getStorageType())).getParentFile();

        // Cancel only asks for confirmation: the form stays open until the dialog's positive
        // button is clicked.
        actionBarButton(form, R.id.negativeButton).performClick();
        assertFalse(form.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(form.isFinishing());

        // Discarding finishes in the background, so the test waits for an empty send queue. After
        // that the folder must be gone, a newer generation begun, and the issues endpoint never
        // called.
        assertTrue(StandInSdk.idleUntil(() -> SendBundleManager.getInstance().getMinGeneration() == null, 20000));
        assertFalse(generationDir.exists());
        assertTrue(store.getGeneration() > generation);
        assertTrue(sdk.server.getExchanges(StandInServer.ISSUES).isEmpty());
    }

    @Test
    public void emptyRequiredSummaryBlocksSendingAndSaysSo() throws Exception {
        // With ReportSummaryRequired on, the form opens with its empty summary already flagged as
        // required.
        sdk.launch("ReportSummaryRequired", true);
        Jalvibex.showReportDialog();
        SendBundleActivity form = open(SendBundleActivity.class, shadowOf(sdk.app).getNextStartedActivity());
        TextView summary = form.findViewById(R.id.summary);
        View send = actionBarButton(form, R.id.positiveButton);

        assertEquals(form.getString(R.string.jalvibex_report_summary_is_required), summary.getError());
        // Send with the error still shown must leave the form open.
        send.performClick();
        assertFalse(form.isFinishing());

        // Typing a summary clears the error, and the same button then sends.
        summary.setText("Checkout hangs");
        assertNull(summary.getError());
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertTrue(form.isFinishing());
        assertEquals("Checkout hangs", sdk.awaitReport().getSummary());
    }

    @Test
    public void editorDrawsAPathInAColourAndTheReportCarriesTheAnnotatedScreenshot() throws Exception {
        // An activity is shown and a frame awaited before the report is asked for, so the form has
        // a screenshot that getScreenshot returns.
        sdk.launch("VideoMode", "V1");
        open(Activity.class, new Intent(sdk.app, Activity.class));
        awaitFrame(frame -> true);
        Jalvibex.showReportDialog("Button overlaps", "", IssueSeverity.Medium);
        SendBundleActivity form = open(SendBundleActivity.class, shadowOf(sdk.app).getNextStartedActivity());
        Bitmap screenshot = JalvibexCore.getInstance().getScreenshot();

        form.findViewById(R.id.editScreenshot).performClick();
        // The editor is started for a result. Its intent goes through a parcel, so the editor
        // reads its extras as it would on a device.
        ShadowActivity.IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
        EditScreenshotActivity editor = open(EditScreenshotActivity.class, parcelled(edit.intent));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, editor.getRequestedOrientation());
        // The container wraps the image, sized to the screenshot's ratio, and the drawing view
        // covers exactly the image.
        View image = editor.findViewById(R.id.image);
        View drawing = editor.findViewById(R.id.drawingView);
        ViewGroup container = editor.findViewById(R.id.imageContainer);
        // The ratios must agree within 0.01. A 1080x1920 screenshot gives 0.5625, and the image
        // view's width over height must land within that tolerance.
        assertEquals((float) screenshot.getWidth() / screenshot.getHeight(), (float) image.getWidth() / image.getHeight(), 0.01f);
        assertEquals(new Rect(0, 0, container.getWidth(), container.getHeight()), bounds(image));
        assertEquals(bounds(image), bounds(drawing));

        ((RadioButton) editor.findViewById(R.id.red)).performClick();
        // A stroke from a quarter to half of the image, dispatched to the container. The image
        // fills the container exactly, so these are image coordinates too.
        touch(container, MotionEvent.ACTION_DOWN, image.getWidth() / 4f, image.getHeight() / 4f);
        touch(container, MotionEvent.ACTION_MOVE, image.getWidth() / 2f, image.getHeight() / 2f);
        touch(container, MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() / 2f);
        actionBarButton(editor, R.id.positiveButton).performClick();

        // One stroke gives one ColoredPath, coloured with the red picked before drawing.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        ArrayList<ColoredPath> paths = EditScreenshotActivity.getResult(result);
        assertEquals(1, paths.size());
        assertEquals(editor.getColor(R.color.jalvibex_screenshot_label_red_color), paths.get(0).color);

        // The result is parcelled before it is handed back, so the form reads paths that went
        // through a parcel.
        shadowOf(form).receiveResult(edit.intent, Activity.RESULT_OK, parcelled(result));
        actionBarButton(form, R.id.positiveButton).performClick();

        // Robolectric's legacy canvas leaves no pixels for paths, so the stroke's colour is checked
        // in the editor's result and the annotation in the report's screenshot attributes.
        StandInServer.Report report = sdk.awaitReport();
        assertNotNull(report.getEntry(ResourceStore.screenshotFileName()));
        // The annotated flag and the original width and height are checked here in place of
        // pixels.
        JSONObject attrs = screenshotStream(report).getJSONObject("attrs");
        assertTrue(attrs.getBoolean("annotated"));
        assertEquals(screenshot.getWidth(), attrs.getInt("width"));
        assertEquals(screenshot.getHeight(), attrs.getInt("height"));
    }

    /**
     * The intent as another activity gets it: Android parcels intents between activities, even in
     * one process, whereas Robolectric hands over the same extras.
     */
    private static Intent parcelled(Intent intent) {
        // The same parcel is written and then read. The position must go back to 0 between the
        // two, or createFromParcel would start at the end.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the parcel to its pool even when reading throws.
            parcel.recycle();
        }
    }

    private static void touch(View container, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime and metaState is 0. Each event goes
        // to the container, so the container's own touch routing decides where it lands.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    private <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // Fails at once if no activity was started or a different one was; only then is the
        // activity created.
        assertNotNull(intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return sdk.start(activityClass, intent);
    }

    private static Rect bounds(View view) {
        // Edges are relative to the view's parent, so equal bounds mean the same place within that
        // parent.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static JSONObject screenshotStream(StandInServer.Report report) throws Exception {
        // Walks the manifest's files array and returns the first entry whose type is screenshot.
        JSONArray files = new JSONObject(report.getEntryText("manifest.json")).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            if ("screenshot".equals(files.getJSONObject(i).getString("type"))) {
                return files.getJSONObject(i);
            }
        }
        // Reaching here fails the test with a clear message instead of a null returned to the
        // caller.
        throw new AssertionError("no screenshot in the manifest");
    }

    private static View actionBarButton(Activity activity, int id) {
        // Throws NullPointerException if the activity has no action bar or no custom view.
        return activity.getActionBar().getCustomView().findViewById(id);
    }
}
