/*
 * Checks the recording end to end through the facade and the sdk rule. Frames are waited for with
 * awaitFrame and a predicate, and colorAt maps a screen point into the scaled frame before reading
 * its colour. PaintedView and the KeptPicture shadow make Robolectric's legacy graphics yield real
 * pixels; without them the recorded frames would carry nothing the assertions could tell apart.
 * Host frames are handed in through JalvibexUnityAdapter as direct buffers and as raw native
 * memory. The upload tests read the report back from StandInServer and inspect its manifest and
 * video entries.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandInSdk.awaitFrame;
import static testsupport.StandInSdk.screenRect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.service.MediaProjectionService;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.util.DeviceInfoProvider;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.capture.RecordingSession;
import stubs.server.StandInServer;
import testsupport.StandInSdk;

/**
 * The screen recording: frames drawn from the app's views (V1), masked and skipped, the last one
 * as the report screenshot; frames a host engine hands in; screen capture consent (V2); the
 * report video merged from the recorded fragments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordingTest.KeptPicture.class)
public class ScreenRecordingTest {
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @Test
    public void v1FrameShowsTheViewsWithTheSecureViewBlackedOut() throws Exception {
        launchV1();
        Activity activity = sdk.start(Activity.class);
        View secure = new View(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(secure, new FrameLayout.LayoutParams(120, 80, Gravity.CENTER));
        Jalvibex.addSecureView(secure);
        // Drawn over the secure view, from the next frames on.
        Rect plain = screenRect(paint(activity, Color.WHITE));
        Rect secured = screenRect(secure);

        // Earlier frames may predate the white paint, so the test waits for the first frame that
        // shows it.
        Bitmap frame = awaitFrame(f -> colorAt(f, plain.left + 10, plain.top + 10) == Color.WHITE);

        // Black at the secure view's centre shows the mask drawn where the frame would otherwise
        // be white.
        assertEquals(Color.BLACK, colorAt(frame, secured.centerX(), secured.centerY()));
        // This point is in the same column but above the centred 120 by 80 view, and it stays
        // white, so the mask covers only the view's rect.
        assertEquals(Color.WHITE, colorAt(frame, secured.centerX(), plain.top + 10));
    }

    @Test
    public void framesAreSkippedWhileTheSdkFormIsShown() throws Exception {
        launchV1();
        Activity activity = sdk.start(Activity.class);
        PaintedView painted = paint(activity, Color.WHITE);
        Rect plain = screenRect(painted);
        awaitFrame(f -> colorAt(f, plain.left + 10, plain.top + 10) == Color.WHITE);

        // showReportDialog only starts the form's intent; the controller then builds the form and
        // sets it up so that it is actually shown.
        Jalvibex.showReportDialog();
        ActivityController<SendBundleActivity> form = sdk.track(Robolectric.buildActivity(SendBundleActivity.class,
                shadowOf(activity).getNextStartedActivity())).setup();
        // The change to blue must not reach the recording while the form is up.
        painted.setColor(Color.BLUE);
        for (int i = 0; i < 10; i++) {
            // Any frame will do, because each one must still show the white from before the form.
            Bitmap frame = awaitFrame(f -> true);
            assertEquals(Color.WHITE, colorAt(frame, plain.left + 10, plain.top + 10));
        }

        // Taking the form through pause, stop and destroy is what ends the skipping.
        form.pause().stop().destroy();
        // The test waits for anything but white rather than for blue, because legacy bitmaps
        // reorder the bytes of non-white colours (see PaintedView).
        awaitFrame(f -> colorAt(f, plain.left + 10, plain.top + 10) != Color.WHITE);
    }

    @Test
    public void reportScreenshotIsTheLastFrame() throws Exception {
        launchV1();
        Activity activity = sdk.start(Activity.class);
        Rect plain = screenRect(paint(activity, Color.WHITE));
        awaitFrame(f -> colorAt(f, plain.left + 10, plain.top + 10) == Color.WHITE);

        Jalvibex.showReportDialog();

        // The screenshot is read straight after showReportDialog, before any form is set up.
        Bitmap screenshot = JalvibexCore.getInstance().getScreenshot();
        assertNotNull(screenshot);
        assertEquals(Color.WHITE, colorAt(screenshot, plain.left + 10, plain.top + 10));
    }

    @Test
    public void withVideoOffAnEnabledScreenshotIsStillTheLastFrame() throws Exception {
        // Launched without VideoMode, so only the screenshot option is on.
        sdk.launch(Jalvibex.Option.ScreenshotEnabled, true);
        Activity activity = sdk.start(Activity.class);
        Rect plain = screenRect(paint(activity, Color.WHITE));
        awaitFrame(f -> colorAt(f, plain.left + 10, plain.top + 10) == Color.WHITE);

        Jalvibex.showReportDialog();

        // Only presence is checked here; the pixel check is done in
        // reportScreenshotIsTheLastFrame.
        assertNotNull(JalvibexCore.getInstance().getScreenshot());
    }

    @Test
    public void framesOfAHostEngineAreRecordedUpright() throws Exception {
        launchV1();
        // The host frames are sized to the same resolution that colorAt scales from.
        DeviceInfoProvider.Resolution screen = screen();
        int width = screen.width;
        int height = screen.height;

        // An OpenGL frame: rows bottom-up, the lower half red, the upper half white.
        assertTrue(JalvibexUnityAdapter.isReadyForNewGlFrame());
        ByteBuffer gl = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel is written as R, G, B, A: rows below height / 2 get 0xFF,0,0,0xFF
                // (red) and the rest get all 0xFF (white). Row 0 is written first, so once the
                // bottom-up rows are turned upright, (10, 10) is white and (10, height - 10) is
                // red.
                gl.put((byte) 0xFF).put((byte) (y < height / 2 ? 0 : 0xFF)).put((byte) (y < height / 2 ? 0 : 0xFF)).put((byte) 0xFF);
            }
        }
        JalvibexUnityAdapter.onNewFrame(gl, width, height, 4, System.currentTimeMillis());
        // The frame is waited for by its upright colour; a frame left bottom-up would show red at
        // the top.
        Bitmap frame = awaitFrame(f -> colorAt(f, 10, 10) == Color.WHITE);
        assertEquals(Color.RED, colorAt(frame, 10, height - 10));
        // The next frame may be handed in only after the adapter reports ready again.
        assertTrue(StandInSdk.idleUntil(JalvibexUnityAdapter::isReadyForNewGlFrame, 5_000));

        // A native frame of 3-byte pixels, rows bottom-up: all blue.
        Object unsafe = unsafe();
        // Casting to long makes the byte count long arithmetic, so width * height * 3 cannot
        // overflow int.
        long address = (Long) unsafe.getClass().getMethod("allocateMemory", long.class).invoke(unsafe, (long) width * height * 3);
        try {
            fillNative(unsafe, address, width * height, new byte[]{0, 0, (byte) 0xFF});
            JalvibexUnityAdapter.onNewFrame(address, width, height, System.currentTimeMillis(), true);
            // This is checked with no wait, so the frame must already be taken from memory during
            // the call. Every pixel is blue, so any point will do.
            assertEquals(Color.BLUE, colorAt(RecordingSession.getInstance().getLastFrame(), 10, 10));

            // The engine draws again into the same memory and only says so.
            fillNative(unsafe, address, width * height, new byte[]{0, (byte) 0xFF, 0});
            JalvibexUnityAdapter.onNewFrame();
            // Green at the bottom can only come from the memory being read again.
            awaitFrame(f -> colorAt(f, 10, height - 10) == Color.GREEN);
        } finally {
            // Freeing in finally releases the native block even when an assertion fails.
            unsafe.getClass().getMethod("freeMemory", long.class).invoke(unsafe, address);
        }
    }

    @Test
    public void refusedScreenCaptureGivesAReportWithoutVideoAndItsReason() throws Exception {
        // Foreground-service permissions are granted before launch so the projection service can
        // be started.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION);
        // With this launch, the next started service is the projection service, as checked below.
        sdk.launch(Jalvibex.Option.VideoMode, "V1", Jalvibex.Option.ExtendedVideoMode, true);
        Activity activity = sdk.start(Activity.class);

        // The projection service, asked to start capture without consent, opens the consent screen.
        Intent serviceIntent = shadowOf(sdk.app).getNextStartedService();
        assertEquals(MediaProjectionService.class.getName(), serviceIntent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1; with no consent given yet, the
        // service opens RequestPermissionsActivity.
        Robolectric.buildService(MediaProjectionService.class, serviceIntent).create().startCommand(0, 1);
        Intent consentScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), consentScreen.getComponent().getClassName());
        ActivityController<RequestPermissionsActivity> consent = sdk.track(Robolectric.buildActivity(RequestPermissionsActivity.class, consentScreen)).setup();

        // The consent activity asks the system by starting an activity for result; answering with
        // RESULT_CANCELED and no data acts as the user refusing.
        Intent systemPrompt = shadowOf(consent.get()).getNextStartedActivityForResult().intent;
        shadowOf(consent.get()).receiveResult(systemPrompt, Activity.RESULT_CANCELED, null);

        Jalvibex.upload("no video", "consent refused", IssueSeverity.Medium);

        StandInServer.Report report = sdk.awaitReport();
        JSONObject manifest = new JSONObject(report.getEntryText("manifest.json"));
        // manifest.json must give UserDisabled as the reason for the missing video.
        assertEquals(NoVideoReason.UserDisabled.toString(), manifest.getString("no_video_reason"));
        // This is the same name the merge test finds the report video under, built from the
        // configured extension.
        String video = ResourceStore.finalVideoFileName(JalvibexCore.getInstance().getVideoConfig().getFileExtension());
        assertFalse(report.getEntryNames().contains(video));
    }

    @Test
    public void recordedFragmentsAreMergedIntoTheReportVideo() throws Exception {
        // The time is taken before launch so the fragment times fall just before it.
        long launched = System.currentTimeMillis();
        sdk.launch(Jalvibex.Option.VideoMode, "V1");

        // Two fragments of one second each, as the encoder leaves them, just before the launch's.
        JalvibexCore core = JalvibexCore.getInstance();
        CompositeVideoInfo videoInfo = core.getVideoInfo();
        String extension = core.getVideoConfig().getFileExtension();
        // The fragments start two seconds and one second before launch. Each holds 10 samples of
        // 100 ms, so each ends at start + 1000 and the two abut.
        for (long start : new long[]{launched - 2000, launched - 1000}) {
            // Each fragment is written to the store's own path and listed in videoInfo, so the
            // upload treats it as recorded.
            String path = core.getResourceStore().getVideoFragmentPath(start, extension, false);
            writeMp4(path, 10, 100);
            VideoInfoItem item = new VideoInfoItem(start, true, ScreenOrientation.Portrait, DiskMemoryLevel.Normal);
            item.setEndTimestamp(start + 1000);
            videoInfo.put(path, item);
        }

        Jalvibex.upload("with video", "two fragments", IssueSeverity.Medium);

        StandInServer.Report report = sdk.awaitReport();
        byte[] video = report.getEntry(ResourceStore.finalVideoFileName(extension));
        // The entry names go in the failure message so a missing video shows what was uploaded
        // instead.
        assertNotNull(report.getEntryNames().toString(), video);
        File merged = File.createTempFile("merged", ".mp4");
        try {
            Files.write(merged.toPath(), video);
            // MovieCreator reads from a path, which is why the bytes go to a temp file first.
            Track track = MovieCreator.build(merged.getPath()).getTracks().get(0);
            // 20 samples means 10 per fragment, so both fragments were merged whole.
            assertEquals(20, track.getSamples().size());
            // The duration is converted to ms through the timescale; 2000 means two seconds, one
            // per fragment.
            assertEquals(2000, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
        } finally {
            merged.delete();
        }
    }

    private void launchV1() {
        sdk.launch(Jalvibex.Option.VideoMode, "V1");
    }

    private static PaintedView paint(Activity activity, int color) {
        PaintedView view = new PaintedView(activity, color);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling lays out and draws the view, so screenRect and the following frames see it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private DeviceInfoProvider.Resolution screen() {
        // The screen resolution against which colorAt scales points.
        return JalvibexCore.getInstance().getDeviceInfoProvider().getResolution(sdk.app);
    }

    /**
     * The opaque colour of the frame pixel showing the given screen point (the frame is the
     * screen, scaled), read from the RGBA bytes the encoder gets.
     */
    private int colorAt(Bitmap frame, int x, int y) {
        DeviceInfoProvider.Resolution screen = screen();
        ByteBuffer pixels = ByteBuffer.allocate(frame.getWidth() * frame.getHeight() * 4);
        // Copying to ARGB_8888 first gives the buffer 4 bytes per pixel whatever the frame's
        // config, which matches the size allocated above.
        frame.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(pixels);
        // Scales the screen point into the frame and takes the pixel's byte offset. With a 1080 by
        // 1920 screen and a 540 by 960 frame, point (20, 40) maps to row 20, column 10, so the
        // offset is (20 * 540 + 10) * 4 = 43240.
        int offset = ((y * frame.getHeight() / screen.height) * frame.getWidth() + x * frame.getWidth() / screen.width) * 4;
        // Bytes 0 to 2 are taken as R, G, B and alpha is ignored; & 0xFF turns the signed bytes
        // into 0..255.
        return Color.rgb(pixels.get(offset) & 0xFF, pixels.get(offset + 1) & 0xFF, pixels.get(offset + 2) & 0xFF);
    }

    /**
     * Reads the static theUnsafe field of sun.misc.Unsafe by reflection and returns it as an
     * Object. Every call on it also goes through reflection, so no compile-time link to that class
     * is needed.
     */
    private static Object unsafe() throws ReflectiveOperationException {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes the 3-byte pattern rgb over pixels * 3 bytes from address, byte i taking rgb[i % 3];
     * pixels * 3L keeps the count a long.
     */
    private static void fillNative(Object unsafe, long address, int pixels, byte[] rgb) throws ReflectiveOperationException {
        // putByte is looked up once and then invoked for each byte.
        java.lang.reflect.Method putByte = unsafe.getClass().getMethod("putByte", long.class, byte.class);
        for (long i = 0; i < pixels * 3L; i++) {
            putByte.invoke(unsafe, address + i, rgb[(int) (i % 3)]);
        }
    }

    /**
     * An MP4 file with one video track of the given number of samples, each lasting sampleMs.
     */
    private static void writeMp4(String path, int samples, long sampleMs) throws IOException {
        Movie movie = new Movie();
        // An anonymous AbstractTrack supplies its samples from memory, so no source media file is
        // needed.
        movie.addTrack(new AbstractTrack("fragment") {
            private final TrackMetaData metaData = new TrackMetaData();

            {
                // A timescale of 1000 makes durations count in milliseconds, so sampleMs is used
                // as given.
                metaData.setTimescale(1000);
                metaData.setWidth(16);
                metaData.setHeight(16);
            }

            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                SampleDescriptionBox box = new SampleDescriptionBox();
                // A single 16 by 16 visual sample entry describes every sample; data reference
                // index 1 points at the first entry of the file's data reference box.
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                entry.setWidth(16);
                entry.setHeight(16);
                entry.setDataReferenceIndex(1);
                box.addBox(entry);
                return box;
            }

            @Override
            public long[] getSampleDurations() {
                // Every sample lasts sampleMs, so the track lasts samples * sampleMs: 10 * 100 =
                // 1000 ms for the fragments above.
                long[] durations = new long[samples];
                Arrays.fill(durations, sampleMs);
                return durations;
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return metaData;
            }

            @Override
            public String getHandler() {
                // "vide" is the MP4 handler type of a video track.
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                List<Sample> list = new ArrayList<>();
                for (int i = 0; i < samples; i++) {
                    // Each sample is five bytes ending in its index, so no two samples are equal.
                    list.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, (byte) i})));
                }
                return list;
            }

            // The track holds no resources, so closing does nothing.
            @Override
            public void close() {
            }
        });
        // try-with-resources closes the file after the container is written through its channel.
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * Fills its screen area with a colour. Robolectric's legacy canvas turns only drawn bitmaps
     * into pixels, at the given point and without the canvas translation, so the view draws a
     * bitmap at its place on the screen. Legacy bitmaps also hand out their pixels as A,R,G,B
     * bytes, not Android's R,G,B,A, so only white comes through the recording unchanged.
     */
    static final class PaintedView extends View {
        /**
         * The colour is read on every draw; setColor changes it.
         */
        private int color;

        PaintedView(Context context, int color) {
            super(context);
            this.color = color;
        }

        void setColor(int color) {
            this.color = color;
            // invalidate schedules a redraw so the following frames show the new colour.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bitmap is rebuilt at the view's current size on every draw and placed at
            // getLocationOnScreen's point, for the reason given in the class comment.
            Bitmap block = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            block.eraseColor(color);
            int[] location = new int[2];
            getLocationOnScreen(location);
            canvas.drawBitmap(block, location[0], location[1], null);
        }
    }

    /**
     * Robolectric's legacy Picture records onto a bitmap it then drops, so a picture drawn into a
     * bitmap (the V1 recording canvas) comes out empty; this one draws what was recorded.
     */
    @Implements(Picture.class)
    public static class KeptPicture extends ShadowPicture {
        /**
         * Bitmap of the current recording; it stays null until beginRecording runs.
         */
        private Bitmap recording;

        @Implementation
        @Override
        protected Canvas beginRecording(int width, int height) {
            // super still runs so the shadow keeps the state Robolectric sets in it.
            super.beginRecording(width, height);
            // The returned canvas draws into this bitmap, which draw replays later.
            recording = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(recording);
        }

        @Implementation
        protected void draw(Canvas canvas) {
            // A picture that was never recorded draws nothing.
            if (recording != null) {
                canvas.drawBitmap(recording, 0, 0, null);
            }
        }
    }
}
