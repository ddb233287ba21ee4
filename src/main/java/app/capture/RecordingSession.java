/*
 * A process-wide singleton that runs one screen recording from start to stop and picks its frame
 * source from the video mode: drawn views through ViewCapturer, screen projection through
 * MediaProjectionService and ScreenCapturer, or engine frames through FrameProcessor and
 * onGlFrame. All of these share one RecordingContext, which opens and ends fragments, and one
 * background handler. start, pause, resume, stop and finishGeneration drive the context under the
 * session lock so the started and paused flags change together. Projection consent arrives later
 * through onScreenCaptureResult, and videoDecided turns later refusals and failures into no-ops
 * once recording has fallen back to event-only fragments. A started-activity counter fed by
 * lifecycle callbacks pauses projection in the background and asks for it again in the foreground.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import app.buffer.FrameBuffer;
import app.buffer.PlaneLayout;
import app.lifecycle.ActivityCallbacks;
import app.support.AppLogger;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.service.MediaProjectionService;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;

/**
 * The screen recording of a launched SDK ("ScreenCapture" in the log texts). It runs from launch
 * to stop and writes the recording as fragments (see RecordingContext), so events and video share
 * one timeline. Frames come from drawing the app's views (video mode V1), from screen projection
 * after the user's consent (V2), or from a host engine that hands them in (Unity). Without video
 * (mode None, consent refused, no projection, no encoder) the fragments still carry the events.
 * Until the first fragment opens (while V2 waits for consent), events stay in the cold start
 * files the launch opened.
 *
 * Screen capture status codes, from RequestPermissionsActivity and MediaProjectionService:
 * 1000 consent granted (with its data), 1001 refused or video disabled by the user, 1002
 * capture (re)started, 1003 capture impossible.
 */
public class RecordingSession {
    private static final String TAG = "RecordingSession";

    private static final int CAPTURE_GRANTED = 1000;
    private static final int CAPTURE_REFUSED = 1001;
    private static final int CAPTURE_STARTED = 1002;
    private static final int CAPTURE_FAILED = 1003;

    /**
     * Volatile, so a thread that reads it non-null in getInstance sees a fully built session
     * without taking the lock.
     */
    private static volatile RecordingSession instance;

    /**
     * Handler of the one background thread made in the constructor; the three capturers and the
     * OpenGL encode task all post to it, so frame work runs in order there, off the caller's
     * thread.
     */
    private final Handler handler;
    private final RecordingContext context;
    private final ScreenCapturer screenCapturer;
    private final ViewCapturer viewCapturer;
    private final FrameProcessor frameProcessor;

    /**
     * Written under the session lock in start, pause and stop, but volatile because isRecording
     * and the service and frame callbacks read it without the lock.
     */
    private volatile boolean started;
    private volatile boolean paused;
    /**
     * Set on each start from the video config and left as is by stop; null when there is no video
     * config, which takes the non-V2 branch of start.
     */
    private volatile InternalVideoMode videoMode;
    /**
     * V2 ended without video (refused, failed, stopped); later refusals and failures are repeats.
     */
    private volatile boolean videoDecided;
    /**
     * Fragments, and video, were being recorded when the session was paused.
     */
    private boolean activeBeforePause;
    private boolean videoBeforePause;
    /**
     * A host engine hands in frames; the views are no longer drawn.
     */
    private volatile boolean engineFrames;

    /**
     * One buffer description reused for every OpenGL frame; onGlFrame sets its size and updates it
     * before the encode task reads it on the handler thread.
     */
    private final FrameBuffer glFrameBuffer = new FrameBuffer(false);
    /**
     * True from the moment an OpenGL frame is accepted until its encode task ends or fails, or the
     * task cannot be posted; while true, onGlFrame drops further frames.
     */
    private volatile boolean glFramePending;
    /**
     * Upright RGBA copy of the latest OpenGL frame, reallocated when the size changes; the posted
     * encode task holds its own reference to it.
     */
    private ByteBuffer glBuffer;
    private byte[] glRow;
    /**
     * Reused output array for getLocationOnScreen, so reading the window offset allocates nothing
     * per frame.
     */
    private final int[] location = new int[2];

    /**
     * Started activities other than the consent screen; V2 capture follows its moves from 0 to 1
     * (foreground) and from 1 to 0 (background).
     */
    private int startedActivities;

    private RecordingSession() {
        HandlerThread thread = new HandlerThread("JalvibexRecording");
        thread.start();
        handler = new Handler(thread.getLooper());

        context = new RecordingContext();
        screenCapturer = new ScreenCapturer(context, handler, this);
        viewCapturer = new ViewCapturer(context, handler, this);
        frameProcessor = new FrameProcessor(context, handler, this);
    }

    /**
     * Double-checked creation: the second read under the class lock keeps two racing callers from
     * each building a session.
     */
    public static RecordingSession getInstance() {
        RecordingSession result = instance;
        if (result == null) {
            synchronized (RecordingSession.class) {
                result = instance;
                if (result == null) {
                    result = new RecordingSession();
                    instance = result;
                }
            }
        }
        return result;
    }

    public ScreenCapturer getScreenCapturer() {
        return screenCapturer;
    }

    // region Session

    /**
     * Starts recording in the launched SDK's video mode. Needs the core's preferences, resource
     * store, video info, event storage and activity tracker.
     */
    public void start() {
        final JalvibexCore core = JalvibexCore.getInstance();
        final Application application = core.getApplication();
        final ResourceStore store = core.getResourceStore();
        final JalvibexPreferences preferences = core.getPreferences();
        // Any of these being null means the core was not launched; nothing is registered and
        // started stays false, so a later start can still succeed.
        if (application == null || store == null || preferences == null) {
            AppLogger.logWarning(TAG, "Recording not started: the SDK is not launched");
            return;
        }

        synchronized (this) {
            // A second start while running returns at once, so the callbacks are never registered
            // twice.
            if (started) {
                return;
            }
            started = true;
            paused = false;
            videoDecided = false;
            engineFrames = false;
            // A new recording: no reason yet why it would lack video.
            core.setNoVideoReason(NoVideoReason.Unknown);
            context.resetForSession();
            // The encode task of that frame still holds the old buffer, so glBuffer is dropped and
            // copyGlFrame allocates a new one instead of writing over pixels still being encoded.
            if (glFramePending) {
                // An OpenGL frame of an earlier run still waits: it keeps its buffer.
                glFramePending = false;
                glBuffer = null;
            }

            final VideoConfig videoConfig = core.getVideoConfig();
            videoMode = videoConfig != null ? videoConfig.getVideoMode() : null;
            context.setSkipFramesOnScroll(core.getConfig() != null && core.getConfig().getVideoFramesSkippedDuringScroll());

            final ActivityTracker tracker = core.getActivityTracker();
            // Activities started before these callbacks are registered come from the tracker, so
            // an app launched in the foreground starts with a count above 0.
            startedActivities = tracker != null ? tracker.getActivityCount() : 0;
            application.registerActivityLifecycleCallbacks(activityCallbacks);
            application.registerActivityLifecycleCallbacks(context.getSpecialActivityCondition());
        }

        // V2 without a stored grant (when users may turn video off) or without the foreground
        // service permissions falls back to event-only fragments at once; otherwise the service is
        // asked, and the first fragment opens only when a later status reports the capture started
        // or forces the fallback.
        if (videoMode == InternalVideoMode.V2) {
            if (core.getOptions().canUserDisableVideo() && !preferences.isScreenCapturePermissionGranted()) {
                AppLogger.logInternal(TAG, "Video disabled by the user", true);
                recordWithoutVideo(NoVideoReason.UserDisabled);
            } else if (!RequestPermissionsActivity.isForegroundServiceAllowed()) {
                AppLogger.logWarning(TAG, "Screen capture needs the foreground service permissions");
                recordWithoutVideo(NoVideoReason.MediaProjectionUnsupported);
            } else {
                requestScreenCapture();
            }
        } else {
            // Without video the views are still drawn for the screenshot, when it is enabled.
            beginRecording(videoMode == InternalVideoMode.V1 || core.getOptions().isScreenshotEnabled());
        }

        // pause runs after the branches so it saves activeBeforePause and videoBeforePause from
        // what beginRecording set, and resume restores exactly that.
        if (core.isPaused()) {
            // Launched while the SDK is paused: nothing is taken until resume.
            pause();
        }
    }

    /**
     * An activity that was shown before the launch, whose start the launch replays after start().
     */
    public void onActivityReplayed(Activity activity) {
        // Runs the same counting as a real start, so a replayed activity can move the count from 0
        // to 1 and trigger onForeground.
        activityCallbacks.onActivityStarted(activity);
    }

    /**
     * Stops taking frames and closes the current fragment until resume.
     */
    public void pause() {
        synchronized (this) {
            if (!started || paused) {
                return;
            }
            paused = true;
            // Read under the lock together with paused, so resume sees the state of the fragment
            // that this pause is about to end.
            activeBeforePause = context.isActive();
            videoBeforePause = context.isVideoEnabled();
        }

        viewCapturer.stop();
        // Only a projection that is running gets the pause intent.
        if (videoMode == InternalVideoMode.V2 && screenCapturer.isProjectionStarted()) {
            sendToService(MediaProjectionService.createPauseIntent(JalvibexCore.getInstance().getApplication()));
        }
        // The fragment closes at the pause time; the next one opens in resume, so the paused
        // interval has no fragment.
        context.end(System.currentTimeMillis());
    }

    public void resume() {
        final boolean withVideo;
        synchronized (this) {
            if (!started || !paused) {
                return;
            }
            paused = false;
            withVideo = videoBeforePause;
        }

        // A session paused before its first fragment (V2 still waiting for consent) has
        // activeBeforePause false and opens nothing here; the V2 request below can open it later.
        if (activeBeforePause) {
            beginRecording(withVideo);
        }
        // Video comes back when it was on, and consent is asked again when V2 had not decided;
        // e.g. a pause during the consent wait gives withVideo false and videoDecided false, so
        // the request is sent. After a refusal or failure the session stays without video.
        if (videoMode == InternalVideoMode.V2 && (withVideo || !videoDecided)) {
            requestScreenCapture();
        }
    }

    /**
     * Ends the recording: the last fragment is finished and screen capture ends.
     */
    public void stop() {
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            paused = false;
        }

        final Application application = JalvibexCore.getInstance().getApplication();
        viewCapturer.stop();
        if (application != null) {
            // Removing the callbacks keeps later activity starts from reaching onForeground and
            // asking for capture after the stop.
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            application.unregisterActivityLifecycleCallbacks(context.getSpecialActivityCondition());
        }
        context.end(System.currentTimeMillis());
        if (videoMode == InternalVideoMode.V2) {
            stopScreenCapture();
        }
    }

    /**
     * Ends generation for a report, before the report is handed to the send manager: the running
     * fragment is finished (a video file is complete only then), info (null for a discarded
     * report) gets the generation's video info, the store moves to the next generation and the
     * recording goes on there. When the store has already left generation, info gets an empty
     * video info.
     */
    public void finishGeneration(SendBundleInfo info, int generation) {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            // started && !paused is read under the lock that pause and stop take, so the context
            // learns whether recording is live without racing them.
            context.finishGeneration(info, generation, now, started && !paused);
        }
    }

    /**
     * The last recorded frame, secure areas blacked out: the report screenshot
     * (JalvibexCore.getScreenshot). Null before the first frame.
     */
    public Bitmap getLastFrame() {
        return context.getLastFrame();
    }

    /**
     * True while frames are recorded into video.
     */
    public boolean isRecording() {
        // A V2 session still waiting for consent, or one recording event-only fragments, has video
        // disabled in the context and so is not recording.
        return started && !paused && context.isVideoEnabled();
    }

    private void beginRecording(boolean withVideo) {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            // Rechecked under the lock because resume and the service statuses can reach here
            // after a concurrent pause or stop; no fragment is opened then.
            if (!started || paused) {
                return;
            }
            context.begin(withVideo, now);
        }

        if (withVideo) {
            final JalvibexCore core = JalvibexCore.getInstance();
            // In V2 the projection supplies frames, and once a host engine hands frames in, the
            // views are not drawn again this session.
            if (videoMode != InternalVideoMode.V2 && !engineFrames) {
                final VideoConfig videoConfig = core.getVideoConfig();
                // Frame interval in milliseconds: a frame rate of 10 gives 1000/10 = 100 ms; 0, a
                // negative rate or a missing config becomes 1 frame a second, 1000 ms, which also
                // keeps the division off zero.
                final int frameRate = videoConfig != null ? Math.max(1, videoConfig.getFrameRate()) : 1;
                viewCapturer.start(1000L / frameRate);
            }
            if (core.hasPlatform("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(videoMode == InternalVideoMode.V2);
            }
        }
    }

    private void recordWithoutVideo(NoVideoReason reason) {
        // Set first, so a refusal, failure or projection stop that arrives during the fallback is
        // ignored as a repeat.
        videoDecided = true;
        JalvibexCore.getInstance().setNoVideoReason(reason);
        AppLogger.logInternal(TAG, "Recording without video: " + reason, true);
        if (videoMode == InternalVideoMode.V2) {
            stopScreenCapture();
        }
        // Opens an event-only fragment; beginRecording does nothing while paused or stopped.
        beginRecording(false);
    }

    // endregion

    // region Screen capture (V2)

    /**
     * Handles a screen capture status (see the class comment). Repeated refusals and failures are
     * ignored, and so is a refusal sent only because the consent screen went to the background.
     */
    public void onScreenCaptureResult(int status, Intent data, boolean justGettingBackground) {
        final JalvibexCore core = JalvibexCore.getInstance();
        // Statuses after stop or in other modes are only logged.
        if (!started || videoMode != InternalVideoMode.V2) {
            AppLogger.logInternal(TAG, "Screen capture status " + status + " ignored: not recording with screen capture", true);
            return;
        }

        switch (status) {
            case CAPTURE_GRANTED:
                // A grant without its data cannot start a projection, so it changes nothing.
                if (data == null) {
                    return;
                }
                videoDecided = false;
                core.setNoVideoReason(NoVideoReason.Unknown);
                // The stored grant makes the next start skip the user-disabled fallback; the data
                // reaches ScreenCapturer before the service is asked again, so this request has
                // consent to start from.
                core.getPreferences().setScreenCapturePermissionGranted(true);
                screenCapturer.setProjectionData(data);
                requestScreenCapture();
                break;

            case CAPTURE_REFUSED:
                if (justGettingBackground || videoDecided) {
                    return;
                }
                // A reason already set elsewhere is kept; only an unknown reason becomes
                // UserDisabled.
                recordWithoutVideo(core.getNoVideoReason() != NoVideoReason.Unknown ? core.getNoVideoReason() : NoVideoReason.UserDisabled);
                break;

            case CAPTURE_STARTED:
                // A capture that starts while paused or with no activity started is paused at
                // once, so nothing is taken from other apps; otherwise it is resumed.
                if (paused || startedActivities == 0) {
                    screenCapturer.pause();
                } else {
                    screenCapturer.resume();
                }
                // The first start opens a video fragment; a restart while video is on opens
                // nothing new.
                if (!context.isVideoEnabled() && !paused) {
                    beginRecording(true);
                }
                break;

            case CAPTURE_FAILED:
                if (videoDecided) {
                    return;
                }
                // Same reason rule as a refusal, with UnsupportedDevice as the default.
                recordWithoutVideo(core.getNoVideoReason() != NoVideoReason.Unknown ? core.getNoVideoReason() : NoVideoReason.UnsupportedDevice);
                break;

            default:
                AppLogger.logWarning(TAG, "Unknown screen capture status " + status);
        }
    }

    /**
     * The same as onScreenCaptureResult.
     */
    public void setState(int status, Intent data, boolean justGettingBackground) {
        onScreenCaptureResult(status, data, justGettingBackground);
    }

    /**
     * Asks again for consent after resetVideoCapturePermissionDecision, when video is off because
     * the user refused it.
     */
    public void resetVideoCaptureDecision() {
        // Only a V2 session that fell back because of the user can be reset; failures and
        // unsupported devices keep their decision.
        if (!started || videoMode != InternalVideoMode.V2 || !videoDecided
                || JalvibexCore.getInstance().getNoVideoReason() != NoVideoReason.UserDisabled) {
            return;
        }
        videoDecided = false;
        JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.Unknown);
        // In the background or while paused only the decision is cleared; onForeground or resume
        // sends the request later, since videoDecided is false again.
        if (!paused && startedActivities > 0) {
            requestScreenCapture();
        }
    }

    /**
     * The user or the system ended the projection.
     */
    void onProjectionStopped() {
        // After stop, or once video is decided, a late stop notice changes nothing.
        if (!started || videoDecided) {
            return;
        }
        recordWithoutVideo(NoVideoReason.UserDisabled);
    }

    /**
     * The service starts the projection, or shows the consent screen when there is nothing to
     * start it from. It is started as a plain service: it goes to the foreground only once it has
     * consent.
     */
    private void requestScreenCapture() {
        // No intent while paused, stopped or decided, so a background or finished session never
        // starts the service or the consent screen.
        if (!started || paused || videoDecided) {
            return;
        }
        sendToService(MediaProjectionService.createStartIntent(JalvibexCore.getInstance().getApplication()));
    }

    private void stopScreenCapture() {
        // The capturer stops before the service; a failure to stop the service is only logged so
        // stop and the fallback still complete.
        screenCapturer.stop();
        final Application application = JalvibexCore.getInstance().getApplication();
        if (application != null) {
            try {
                application.stopService(MediaProjectionService.createServiceIntent(application));
            } catch (RuntimeException e) {
                AppLogger.logError(TAG, "Failed to stop the screen capture service", e);
            }
        }
    }

    private static void sendToService(Intent intent) {
        try {
            // Failures are logged, not thrown, so pause and the lifecycle callbacks go on.
            JalvibexCore.getInstance().getApplication().startService(intent);
        } catch (RuntimeException e) {
            // E.g. not allowed from the background: the next start of an activity tries again.
            AppLogger.logError(TAG, "Failed to reach the screen capture service", e);
        }
    }

    private void onForeground() {
        // Coming to the foreground asks the service again whenever V2 video is still wanted, which
        // restarts a projection onBackground paused.
        if (videoMode == InternalVideoMode.V2 && started && !paused && !videoDecided) {
            requestScreenCapture();
        }
    }

    private void onBackground() {
        // Screen projection would record other apps.
        if (videoMode == InternalVideoMode.V2 && started && screenCapturer.isProjectionStarted()) {
            sendToService(MediaProjectionService.createPauseIntent(JalvibexCore.getInstance().getApplication()));
        }
    }

    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // The consent screen is not counted, so showing or closing it never moves the app
            // between foreground and background.
            if (activity instanceof RequestPermissionsActivity) {
                return;
            }
            if (++startedActivities == 1) {
                onForeground();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stops with the count at 0 are ignored, so the count never goes below 0 and a later
            // start still reads as the move to the foreground.
            if (activity instanceof RequestPermissionsActivity || startedActivities == 0) {
                return;
            }
            if (--startedActivities == 0) {
                onBackground();
            }
        }
    };

    // endregion

    // region Frames handed in by a host engine

    /**
     * A native frame (3-byte OpenGL pixels at ptr); processed on the caller's thread when sync.
     */
    public void onNativeFrame(long ptr, int width, int height, long time, boolean sync) {
        // Frames outside video recording are dropped before the views are given up, so an engine
        // can call this early without ending view drawing.
        if (!isRecording()) {
            return;
        }
        // The first engine frame ends view drawing for the rest of the session; start clears
        // engineFrames for the next one.
        takeOverFromViews();
        frameProcessor.submitFrame(ptr, width, height, time, sync);
    }

    /**
     * The engine has a new frame without handing it in: the current one is recorded again, now.
     */
    public void onFrameAvailable() {
        if (!isRecording()) {
            return;
        }
        takeOverFromViews();
        frameProcessor.scheduleFrame();
    }

    /**
     * An OpenGL frame read into a buffer: rows bottom-up, pixelStride bytes a pixel (RGB or RGBA).
     * It is copied at once, so the caller may reuse the buffer; until it is recorded,
     * isReadyForNewGlFrame is false and further frames are dropped.
     */
    public void onGlFrame(ByteBuffer frame, int width, int height, int pixelStride, long timestamp) {
        // Fewer than 3 bytes a pixel is rejected because copyGlFrame reads three color bytes per
        // pixel; a frame is also dropped while the previous one is pending.
        if (frame == null || width <= 0 || height <= 0 || pixelStride < 3 || !isReadyForNewGlFrame()) {
            return;
        }
        takeOverFromViews();
        // Set before copying, so isReadyForNewGlFrame is false while this frame is taken.
        glFramePending = true;

        final JalvibexCore core = JalvibexCore.getInstance();
        final DeviceInfoProvider.Resolution resolution;
        final int displayId;
        final int windowOffsetY;
        // Copy and device lookups run on the caller's thread; if any throws, the flag is cleared
        // and the frame dropped so the next one can come in.
        try {
            copyGlFrame(frame, width, height, pixelStride);
            resolution = core.getDeviceInfoProvider().getResolution(core.getContext());
            displayId = core.getDeviceInfoProvider().getDisplayId(core.getContext());
            windowOffsetY = getWindowOffsetY(core);
            glFrameBuffer.setContentSize(width, height);
            glFrameBuffer.update(core);
        } catch (RuntimeException e) {
            glFramePending = false;
            AppLogger.logError(TAG, "Failed to take an OpenGL frame", e);
            return;
        }

        // A timestamp of 0 or less becomes the current time in milliseconds.
        final long time = timestamp > 0 ? timestamp : System.currentTimeMillis();
        // copyGlFrame always leaves 4 bytes a pixel, so the layout comes from width*4 and 4
        // whatever pixelStride the frame had.
        final PlaneLayout layout = new PlaneLayout(width * 4, 4);
        // The task keeps this reference, so a later start that drops glBuffer does not take the
        // buffer from it.
        final ByteBuffer pixels = glBuffer;
        final boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.encode(pixels, layout, glFrameBuffer, time, false, displayId, resolution, windowOffsetY);
                } catch (Exception | OutOfMemoryError e) {
                    AppLogger.logError(TAG, "Failed to record an OpenGL frame", e);
                } finally {
                    // Cleared in finally, so even an encode error or OutOfMemoryError lets the
                    // next frame in.
                    glFramePending = false;
                }
            }
        });
        // A refused post never runs the task, so the flag is cleared here instead.
        if (!posted) {
            glFramePending = false;
        }
    }

    public boolean isReadyForNewGlFrame() {
        return isRecording() && !glFramePending;
    }

    private void takeOverFromViews() {
        if (!engineFrames) {
            engineFrames = true;
            viewCapturer.stop();
        }
    }

    /**
     * Turns the rows upright into 4-byte RGBA pixels.
     */
    private void copyGlFrame(ByteBuffer frame, int width, int height, int pixelStride) {
        final int size = width * height * 4;
        // 640x480 needs 640*480*4 = 1,228,800 bytes; a rotated 480x640 frame has the same size but
        // a 1,920-byte row instead of 2,560, so the glRow check reallocates too.
        if (glBuffer == null || glBuffer.capacity() != size || glRow.length != width * 4) {
            glBuffer = ByteBuffer.allocateDirect(size);
            glRow = new byte[width * 4];
        }
        // The duplicate has its own position and limit, so clear and the reads below leave the
        // caller's buffer as it was; clear makes the whole capacity readable.
        final ByteBuffer source = frame.duplicate();
        source.clear();
        // Rows may be padded (OpenGL packs rows to 4 bytes by default).
        final int sourceRowStride = Math.max(width * pixelStride, source.capacity() / height);
        final byte[] sourceRow = new byte[width * pixelStride];
        for (int y = 0; y < height; y++) {
            // Output row y reads source row height-1-y; with height 4, rows 0..3 come from source
            // rows 3, 2, 1, 0.
            source.position((height - 1 - y) * sourceRowStride);
            source.get(sourceRow);
            // Only the first three bytes of each source pixel are kept, so an RGBA frame loses its
            // alpha and every output pixel gets 0xFF.
            for (int x = 0, s = 0, d = 0; x < width; x++, s += pixelStride, d += 4) {
                glRow[d] = sourceRow[s];
                glRow[d + 1] = sourceRow[s + 1];
                glRow[d + 2] = sourceRow[s + 2];
                glRow[d + 3] = (byte) 0xFF;
            }
            glBuffer.position(y * width * 4);
            glBuffer.put(glRow);
        }
        // Rewound so the encode task reads the frame from byte 0.
        glBuffer.rewind();
    }

    /**
     * Screen row where the top activity's window starts, as FrameProcessor works it out.
     */
    private int getWindowOffsetY(JalvibexCore core) {
        final ActivityTracker tracker = core.getActivityTracker();
        final Activity activity = tracker != null ? tracker.getTopActivity() : null;
        // The decor view's top on screen is the offset, e.g. 80 for a window starting at row 80;
        // with no tracker, top activity or window it is 0.
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().getLocationOnScreen(location);
            return location[1];
        }
        return 0;
    }

    // endregion
}
