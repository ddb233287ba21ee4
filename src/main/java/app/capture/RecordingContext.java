/*
 * Frame sources call encode with each picture, while begin, setVideoEnabled, end and
 * finishGeneration open and close fragments around it. All of these are synchronized on this
 * object, which owns the encoder, the reusable RGBA frame and the fragment state. openFragment
 * creates the file and registers it in the core's CompositeVideoInfo and event storage;
 * startEncoder attaches a VideoEncoder lazily at the fragment's first frame, and closeFragment
 * stops it and stamps the end. Each frame passes the skip conditions, is scaled through maps built
 * in placeContent, then blacked out by applySecureState. The latest picture is also the report
 * screenshot returned by getLastFrame.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;

import app.buffer.FrameBuffer;
import app.buffer.PlaneLayout;
import app.conditions.CloseDialogCondition;
import app.conditions.CloseNotOnlyDialogCondition;
import app.conditions.ContextCountCondition;
import app.conditions.ForegroundRecentCondition;
import app.conditions.FrameSkipCondition;
import app.conditions.RecentActionCondition;
import app.conditions.RecentEventCondition;
import app.conditions.RecentGestureCondition;
import app.conditions.SpecialActivityCondition;
import app.conditions.TouchSequenceCondition;
import app.conditions.WindowFocusCondition;
import app.support.AppLogger;
import app.support.FileSystemUtils;
import app.webview.CoverageResult;
import app.webview.RectInfo;
import app.webview.SecureResult;
import app.webview.SecureViewManager;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.encode.VideoEncoder;

/**
 * The encoder front end that every frame source feeds. It cuts the recording into fragments
 * (each a video file of the current generation, named by its start time, whose events the event
 * storage writes beside it), skips frames by the frame-skip conditions, scales each frame into
 * the video frame, blacks out what must stay secret and hands the frame to the encoder. Without
 * video (no consent, no encoder, low disk, video mode None) the fragments are empty files that
 * only carry the events' timeline.
 */
class RecordingContext {
    private static final String TAG = "RecordingContext";

    /**
     * Largest video frame, which any hardware encoder accepts.
     */
    private static final int MAX_LONG_SIDE = 1920;
    private static final int MAX_SHORT_SIDE = 1080;

    /**
     * Checked in list order on every frame; setSkipFramesOnScroll and resetForSession edit it and,
     * like encode, are synchronized.
     */
    private final List<FrameSkipCondition> conditions = new ArrayList<>();
    /**
     * Replaced rather than cleared for each session, and always kept at index 0 of conditions.
     */
    private SpecialActivityCondition specialActivityCondition = new SpecialActivityCondition();

    /**
     * Fragments are being written.
     */
    private volatile boolean active;
    /**
     * Frames are recorded. They are encoded into the fragments unless the encoder failed (or
     * the disk is low, or video mode is None: frames only for the screenshot).
     */
    private volatile boolean videoEnabled;
    /**
     * Set by disableVideo and cleared only by resetForSession, so a failure keeps every later
     * fragment of the session without video.
     */
    private boolean encoderFailed;

    /**
     * Null when no fragment is open; encode then opens one, and closeFragment returns at once.
     */
    private String fragmentPath;
    /**
     * This fragment's entry in the core's CompositeVideoInfo; its HasVideo flag and end time are
     * updated in place.
     */
    private VideoInfoItem fragmentInfo;
    private VideoEncoder encoder;
    /**
     * Wall-clock ms when the fragment opened; encoder timestamps are microseconds counted from it.
     */
    private long fragmentStart;
    /**
     * False until a frame reaches the encoder; until then startEncoder may still attach one, and
     * encode forces the frame when an encoder exists.
     */
    private boolean fragmentHasFrames;
    /**
     * Time of the last picture actually copied (reused frames do not count); it starts the
     * secure-state window of the next frame.
     */
    private long lastFrameTime;
    /**
     * Whether a skip span is open in the event storage; fragment boundaries close it and reopen it
     * with synthetic events.
     */
    private boolean skipping;
    private boolean lastInputActive;

    // The frame handed to the encoder: RGBA, frameWidth x frameHeight, with the picture in content.
    private ByteBuffer frame;
    private int frameWidth;
    private int frameHeight;
    /**
     * The part of the frame that holds the scaled picture; when it is empty, placeContent
     * recomputes and getLastFrame returns null.
     */
    private final Rect content = new Rect();
    /**
     * The screen region, in screen pixels, that content shows: the full width and the height below
     * the window offset. Secure rects are scaled from it.
     */
    private int regionWidth;
    private int regionHeight;
    /**
     * Pixel columns and rows of the source picture that are sampled into content.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Byte offset within a source row for each content column, precomputed by placeContent.
     */
    private int[] columnMap;
    /**
     * Reusable rows: one source row, one output row, and an opaque black row (alpha 0xFF) that
     * fill copies.
     */
    private byte[] sourceRow;
    private byte[] frameRow;
    private byte[] blackRow;
    /**
     * Set once a real picture was copied; cleared when the frame is reallocated or a new session
     * starts.
     */
    private boolean hasLastFrame;

    RecordingContext() {
        // The SDK's own screens and a secure view under a stacked activity hide a frame always;
        // the others only hold frames back while rects may lag behind the screen.
        conditions.add(specialActivityCondition);
        conditions.add(new ContextCountCondition());
        conditions.add(new CloseDialogCondition());
        conditions.add(new CloseNotOnlyDialogCondition());
        conditions.add(new ForegroundRecentCondition());
        conditions.add(new RecentGestureCondition());
        conditions.add(new TouchSequenceCondition());
        conditions.add(new WindowFocusCondition());
    }

    /**
     * Counts the SDK's own activities; it must be registered for activity callbacks.
     */
    synchronized SpecialActivityCondition getSpecialActivityCondition() {
        return specialActivityCondition;
    }

    /**
     * Adds the conditions for scrolling and zooming ("SkipFramesOnScroll").
     */
    synchronized void setSkipFramesOnScroll(boolean skipFramesOnScroll) {
        // Walks backwards, so removing by index skips no element; repeated calls with true still
        // leave a single pair.
        for (int i = conditions.size() - 1; i >= 0; i--) {
            FrameSkipCondition condition = conditions.get(i);
            if (condition instanceof RecentActionCondition || condition instanceof RecentEventCondition) {
                conditions.remove(i);
            }
        }
        if (skipFramesOnScroll) {
            conditions.add(new RecentActionCondition());
            conditions.add(new RecentEventCondition());
        }
    }

    /**
     * For a new session: the encoder is tried again after it failed, the SDK's own activities
     * are counted afresh (one that stopped while no session listened must not hide every frame),
     * and the last session's frame is no longer the screenshot.
     */
    synchronized void resetForSession() {
        encoderFailed = false;
        hasLastFrame = false;
        // Swaps the old instance for a fresh one at the front of the list, so it is still checked
        // first.
        conditions.remove(specialActivityCondition);
        specialActivityCondition = new SpecialActivityCondition();
        conditions.add(0, specialActivityCondition);
    }

    boolean isActive() {
        return active;
    }

    /**
     * True while frames are taken: encoded into the fragments unless the encoder failed or the
     * disk is low, and kept for the screenshot.
     */
    boolean isVideoEnabled() {
        return active && videoEnabled;
    }

    /**
     * Starts writing fragments, or, when already writing, switches video on or off.
     */
    synchronized void begin(boolean withVideo, long now) {
        // Already active: only the video flag can change, and the open fragment is kept unless it
        // does.
        if (active) {
            setVideoEnabled(withVideo, now);
            return;
        }
        active = true;
        videoEnabled = withVideo;
        // openFragment does nothing while the SDK has no store, config or video info, which leaves
        // fragmentPath null until encode tries again.
        openFragment(now, currentOrientation());
    }

    /**
     * Switching starts a new fragment, since a fragment either has video or has not.
     */
    synchronized void setVideoEnabled(boolean enabled, long now) {
        if (videoEnabled == enabled) {
            return;
        }
        videoEnabled = enabled;
        // When inactive only the flag is stored; the next fragment picks it up.
        if (active) {
            closeFragment(now);
            openFragment(now, currentOrientation());
        }
    }

    /**
     * Closes the current fragment; nothing is written until begin.
     */
    synchronized void end(long now) {
        // A second call finds no fragment open and only clears active again.
        closeFragment(now);
        active = false;
    }

    /**
     * Ends generation for a report: its last fragment is finished, info (when given) gets its
     * video info, and the store moves on to a new generation with a new video info.
     *
     * @param reopen whether a fragment of the new generation is opened at once (the session runs);
     *               without video when none was recording yet
     */
    synchronized void finishGeneration(SendBundleInfo info, int generation, long now, boolean reopen) {
        JalvibexCore core = JalvibexCore.getInstance();
        ResourceStore store = core.getResourceStore();

        // Compared with the generation the caller captured; a stale caller that brought no video
        // info gets an empty one, never null.
        if (store.getGeneration() != generation) {
            // Another report took the generation already; its fragments went with that report.
            if (info != null && info.VideoInfo == null) {
                info.VideoInfo = new CompositeVideoInfo();
            }
            return;
        }

        // Closing first stamps the fragment's end time, so the video info handed to info is
        // complete.
        closeFragment(now);
        if (info != null) {
            info.VideoInfo = core.getVideoInfo();
        }

        // The new generation starts with an empty video info, saved to preferences too, before any
        // of its fragments opens.
        store.increaseBundleGeneration();
        CompositeVideoInfo videoInfo = new CompositeVideoInfo();
        core.setVideoInfo(videoInfo);
        core.getPreferences().setCurrentVideoInfo(videoInfo);

        if (reopen) {
            // A session that is already running keeps its videoEnabled value into the new
            // generation.
            if (!active) {
                active = true;
                videoEnabled = false;
            }
            openFragment(now, currentOrientation());
        }
    }

    /**
     * The last recorded frame as the screen showed it (secure areas blacked out), or null before
     * the first frame.
     */
    synchronized Bitmap getLastFrame() {
        // content is empty right after a reallocation and before placeContent runs, so no
        // half-built picture is returned.
        if (!hasLastFrame || frame == null || content.isEmpty()) {
            return null;
        }

        Bitmap full = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        // Rewound before and after, because copyPixelsFromBuffer reads from the current position
        // and moves it.
        frame.rewind();
        full.copyPixelsFromBuffer(frame);
        frame.rewind();
        // With no bands the full bitmap is returned; otherwise the content rect is cut out, and
        // the full bitmap is recycled unless createBitmap handed back the same instance.
        if (content.width() == frameWidth && content.height() == frameHeight) {
            return full;
        }
        Bitmap picture = Bitmap.createBitmap(full, content.left, content.top, content.width(), content.height());
        if (picture != full) {
            full.recycle();
        }
        return picture;
    }

    /**
     * Records one frame.
     *
     * @param source        upright pixels, 3 or 4 bytes each (RGB first), rows as layout says
     * @param frameBuffer   the source's orientation and, when known, the picture's size
     * @param timestamp     when the frame was shown, wall clock ms
     * @param forceCreate   the frame must be recorded even if conditions delay frames
     * @param displayId     tag of the display layout, as the secure rects are tagged
     * @param resolution    the screen size, the space of the secure rects
     * @param windowOffsetY screen row of the picture's first row (frames of a window below the
     *                      status bar); 0 for full-screen pictures
     */
    synchronized void encode(ByteBuffer source, PlaneLayout layout, FrameBuffer frameBuffer, long timestamp, boolean forceCreate,
                             int displayId, DeviceInfoProvider.Resolution resolution, int windowOffsetY) {
        // Inactive, video off or missing inputs drop the frame without touching fragment or skip
        // state.
        if (!active || !videoEnabled || source == null || layout == null || resolution == null) {
            return;
        }

        final JalvibexCore core = JalvibexCore.getInstance();
        final VideoConfig videoConfig = core.getVideoConfig();
        if (videoConfig == null) {
            return;
        }

        final ScreenOrientation orientation = frameBuffer != null ? frameBuffer.getOrientation() : null;
        // A non-positive maximum duration means fragments are never cut by time.
        final long maxFragmentMs = videoConfig.getMaxFragmentDurationSec() > 0
                ? videoConfig.getMaxFragmentDurationSec() * 1000L : Long.MAX_VALUE;
        // A new fragment starts when none is open, when the open one reached its limit (with 60 s,
        // a frame at fragmentStart + 60000 ms cuts it), or when the frame's orientation differs
        // from the fragment's known one.
        if (fragmentPath == null || timestamp - fragmentStart >= maxFragmentMs
                || (orientation != null && fragmentInfo != null && fragmentInfo.Orientation != null && orientation != fragmentInfo.Orientation)) {
            closeFragment(timestamp);
            openFragment(timestamp, orientation != null ? orientation : currentOrientation());
        }
        // openFragment can fail before launch, and the frame is then dropped.
        if (fragmentPath == null) {
            return;
        }
        // Tried on every frame until one is encoded; once a fragment holds frames, no encoder is
        // added partway through it.
        startEncoder(core, videoConfig);
        if (encoder != null) {
            // The first frame of a fragment is always recorded: a video must not be empty.
            forceCreate |= !fragmentHasFrames;
        }

        final SecureViewManager secureViewManager = core.getSecureViewManager();
        final ActivityTracker tracker = core.getActivityTracker();

        // Read once per frame; lastInputActive is updated even when the frame is dropped later.
        final boolean inputActive = core.getInputState().isActive();
        // A touch that began since the previous frame.
        final boolean forceSend = inputActive && !lastInputActive;
        lastInputActive = inputActive;

        boolean skip = false;
        if (tracker != null) {
            // Every condition runs on every frame, since some keep state from frame to frame. A
            // forced frame is held back only by the mandatory ones.
            for (FrameSkipCondition condition : conditions) {
                // A condition that throws is logged and counts as not skipping.
                try {
                    if (condition.shouldSkip(secureViewManager, tracker, forceCreate, forceSend, timestamp)
                            && (condition.isMandatory() || !forceCreate)) {
                        skip = true;
                    }
                } catch (Exception e) {
                    AppLogger.logError(TAG, "Frame skip condition " + condition.getClass().getSimpleName() + " failed", e);
                }
            }
        }
        // Called before the early return, so a skip span starts with the first skipped frame and
        // ends with the first frame that is kept.
        setSkipping(core, skip, timestamp);
        // A skipped frame that is not forced is neither copied nor encoded; when forced, only
        // mandatory conditions can have set skip, and the frame is still encoded below.
        if (skip && !forceCreate) {
            return;
        }

        // Order matters: the frame size is fixed first, then the buffer is made to match it, then
        // content is placed in it using frameWidth and frameHeight.
        ensureFrameSize(core, videoConfig);
        ensureFrame(videoConfig);
        placeContent(videoConfig, resolution, windowOffsetY, frameBuffer, layout, source);

        if (skip) {
            // A frame that must exist while a mandatory condition hides the screen: the last
            // recorded picture again, or black before the first.
            if (!hasLastFrame) {
                fill(content);
            }
        } else {
            // Overwrites only the content rect; the bands keep the black that placeContent wrote.
            copyScaled(source, layout);
            // Must follow the copy, since it paints black over pixels that are already in the
            // frame.
            applySecureState(core, secureViewManager, tracker, videoConfig, displayId, resolution, windowOffsetY, timestamp);
            // Also without video (low disk memory, a failed encoder) the picture is the report
            // screenshot.
            hasLastFrame = true;
            lastFrameTime = timestamp;
        }

        // Without an encoder the picture is kept only for getLastFrame.
        if (encoder != null) {
            try {
                frame.rewind();
                // The first frame stands for the fragment from its start.
                encoder.encodeFrame(frame, fragmentHasFrames ? Math.max(0, timestamp - fragmentStart) * 1000L : 0);
                fragmentHasFrames = true;
            } catch (RuntimeException e) {
                // An encoder exception turns video off for the rest of the session, and this frame
                // remains the screenshot.
                disableVideo(core, e);
            }
        }
    }

    /**
     * Writes an event only on a change, so a run of skipped frames yields one Start and the next
     * kept frame one End.
     */
    private void setSkipping(JalvibexCore core, boolean skip, long timestamp) {
        if (skip == skipping) {
            return;
        }
        skipping = skip;
        core.getEventStorage().addSkippedFrame(new SkipFrameEvent(timestamp, skip ? SkipFrameEvent.Type.Start : SkipFrameEvent.Type.End));
    }

    /**
     * Null until the SDK has a context and a device info provider; fragments then open without an
     * orientation.
     */
    private static ScreenOrientation currentOrientation() {
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getContext() == null || core.getDeviceInfoProvider() == null) {
            return null;
        }
        return ScreenOrientation.getCurrentOrientation(core.getContext());
    }

    private void openFragment(long now, ScreenOrientation orientation) {
        final JalvibexCore core = JalvibexCore.getInstance();
        final ResourceStore store = core.getResourceStore();
        final VideoConfig videoConfig = core.getVideoConfig();
        final CompositeVideoInfo videoInfo = core.getVideoInfo();
        if (store == null || videoConfig == null || videoInfo == null) {
            AppLogger.logWarning(TAG, "No fragment opened: the SDK is not launched");
            return;
        }

        final String path = store.getVideoFragmentPath(now, videoConfig.getFileExtension(), true);
        // An empty file lists the fragment, so its events have their place in time; the encoder
        // writes the video into it once the first frame comes.
        FileSystemUtils.createNewFile(new File(path), true);

        // Fragment state is set only once the file exists; the earlier return leaves fragmentPath
        // null, so encode tries again on the next frame.
        fragmentPath = path;
        fragmentStart = now;
        fragmentHasFrames = false;
        // The disk memory level is captured at opening, and startEncoder checks this captured
        // value rather than the current level.
        fragmentInfo = new VideoInfoItem(now, false, orientation, core.getDiskMemoryLevel());
        // Frames are always RGBA, four bytes per pixel.
        videoInfo.setPixelStride(4);
        videoInfo.put(path, fragmentInfo);
        core.getPreferences().setCurrentVideoInfo(videoInfo);

        core.getEventStorage().writeFileToAll(path, now, false);
        // A skip span that crosses the boundary is reopened here with a synthetic Start, matching
        // the synthetic End written by closeFragment.
        if (skipping) {
            core.getEventStorage().addSkippedFrame(new SkipFrameEvent(now, SkipFrameEvent.Type.Start).withIsSynthetic(true));
        }
        AppLogger.logInternal(TAG, "Started fragment [" + path + "]", true);
    }

    /**
     * Starts the encoder of the current fragment, unless the fragment cannot have video (video
     * mode None, the disk was low when it opened, or an encoder failed before).
     */
    private void startEncoder(JalvibexCore core, VideoConfig videoConfig) {
        // encoderFailed alone blocks retries for the rest of the session; fragmentInfo is non-null
        // here, since encode calls this only with a fragment open.
        if (encoder != null || encoderFailed || fragmentHasFrames || videoConfig.getVideoMode() == null
                || !DiskMemoryLevel.isNormal(fragmentInfo.diskMemoryLevel)) {
            return;
        }
        try {
            ensureFrameSize(core, videoConfig);
            ensureFrame(videoConfig);
            FileSystemUtils.ensureEmptyFile(fragmentPath);
            encoder = new VideoEncoder();
            // Row stride is frameWidth * 4 and the buffer size frameWidth * frameHeight * 4: for
            // 864x1920 that is 3456 and 6635520 bytes.
            encoder.configure(videoConfig, frameWidth * 4, frameWidth * frameHeight * 4, 4);
            encoder.startMuxer(fragmentPath);
            // Marked as having video only after the muxer started without an exception.
            fragmentInfo.HasVideo = true;
        } catch (IOException | RuntimeException e) {
            disableVideo(core, e);
        }
    }

    private void closeFragment(long now) {
        if (fragmentPath == null) {
            return;
        }
        final JalvibexCore core = JalvibexCore.getInstance();
        if (skipping) {
            core.getEventStorage().addSkippedFrame(new SkipFrameEvent(now, SkipFrameEvent.Type.End).withIsSynthetic(true));
        }

        // end never precedes fragmentStart, so the duration passed to stop is never negative: a
        // now 5 ms before the start gives 0.
        final long end = Math.max(now, fragmentStart);
        if (encoder != null) {
            try {
                encoder.stop((end - fragmentStart) * 1000L);
            } catch (IOException | RuntimeException e) {
                // A failed stop keeps the fragment and its events but marks it as having no video;
                // later fragments still try an encoder.
                AppLogger.logWarning(TAG, "Fragment [" + fragmentPath + "] has no video: " + e.getMessage());
                fragmentInfo.HasVideo = false;
            }
            encoder = null;
        }
        // The end time is stamped and the video info saved whether or not the fragment has video.
        fragmentInfo.setEndTimestamp(end);
        CompositeVideoInfo videoInfo = core.getVideoInfo();
        if (videoInfo != null) {
            core.getPreferences().setCurrentVideoInfo(videoInfo);
        }

        fragmentPath = null;
        fragmentInfo = null;
    }

    /**
     * The encoder failed: this fragment and the later ones have no video. Frames are still taken
     * for the screenshot.
     */
    private void disableVideo(JalvibexCore core, Exception e) {
        AppLogger.logError(TAG, "Video encoding failed, recording goes on without video", e);
        core.setNoVideoReason(NoVideoReason.EncoderFailure);
        // Blocks startEncoder until resetForSession.
        encoderFailed = true;
        if (encoder != null) {
            try {
                encoder.stop(0);
            } catch (IOException | RuntimeException ignored) {
                // the file is dropped below
            }
            encoder = null;
        }
        if (fragmentInfo != null) {
            fragmentInfo.HasVideo = false;
        }
        // Recreates the fragment as an empty file, so it keeps its place in the timeline without a
        // half-written video.
        if (fragmentPath != null) {
            FileSystemUtils.createNewFile(new File(fragmentPath), true);
        }
    }

    /**
     * Fixes the video frame size once for the process, from the screen: the video orientation's
     * shape (Mixed: a square that holds either orientation, none: the screen's current shape),
     * scaled by the video scale and kept within what encoders take, in multiples of 16.
     */
    private void ensureFrameSize(JalvibexCore core, VideoConfig videoConfig) {
        Size current = videoConfig.getFrameSize();
        // Once a size is set, it is kept for the process; only a zero size triggers the
        // computation.
        if (current.getWidth() > 0 && current.getHeight() > 0) {
            return;
        }
        DeviceInfoProvider.Resolution screen = core.getDeviceInfoProvider().getResolution(core.getContext());
        final int longSide = Math.max(screen.width, screen.height);
        final int shortSide = Math.min(screen.width, screen.height);

        int width;
        int height;
        // Any other value, including null, falls to the last branch and takes the screen's current
        // width and height.
        ScreenOrientation videoOrientation = videoConfig.getVideoOrientation();
        if (videoOrientation == ScreenOrientation.Portrait) {
            width = shortSide;
            height = longSide;
        } else if (videoOrientation == ScreenOrientation.Landscape) {
            width = longSide;
            height = shortSide;
        } else if (videoOrientation == ScreenOrientation.Mixed) {
            width = longSide;
            height = longSide;
        } else {
            width = screen.width;
            height = screen.height;
        }

        // A non-positive scale factor counts as 1.
        float scale = videoConfig.getScaleFactor() > 0 ? videoConfig.getScaleFactor() : 1f;
        final int scaledLong = Math.round(Math.max(width, height) * scale);
        final int scaledShort = Math.round(Math.min(width, height) * scale);
        // Shrinks the scale further when either limit would be exceeded: a 1080x2400 portrait
        // screen at scale 1 gets min(1920/2400, 1080/1080) = 0.8, so a 864x1920 frame.
        scale *= Math.min(1f, Math.min((float) MAX_LONG_SIDE / Math.max(1, scaledLong), (float) MAX_SHORT_SIDE / Math.max(1, scaledShort)));

        // Zero offsets for now; placeContent later supplies the real top and left bands.
        videoConfig.updateFrameSize(new Size(alignTo16(width * scale), alignTo16(height * scale)), 0, 0);
    }

    private static int alignTo16(float value) {
        // Rounds down to a multiple of 16, never below 16: 870.4 becomes 864 and 10 becomes 16.
        return Math.max(16, ((int) value) / 16 * 16);
    }

    private void ensureFrame(VideoConfig videoConfig) {
        Size size = videoConfig.getFrameSize();
        // Reallocates only when the configured size changed; doing so drops the last picture and
        // empties content, so placeContent recomputes.
        if (frame != null && size.getWidth() == frameWidth && size.getHeight() == frameHeight) {
            return;
        }
        frameWidth = size.getWidth();
        frameHeight = size.getHeight();
        frame = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
        frameRow = new byte[frameWidth * 4];
        blackRow = new byte[frameWidth * 4];
        // Every fourth byte from index 3 is alpha, so the row is opaque black RGBA.
        for (int i = 3; i < blackRow.length; i += 4) {
            blackRow[i] = (byte) 0xFF;
        }
        content.setEmpty();
        hasLastFrame = false;
        fill(new Rect(0, 0, frameWidth, frameHeight));
    }

    /**
     * Fits the screen region the picture shows (the screen below windowOffsetY) into the frame,
     * centred, keeping its shape; the bands around it stay black. Also works out how many
     * columns the source holds.
     */
    private void placeContent(VideoConfig videoConfig, DeviceInfoProvider.Resolution resolution, int windowOffsetY,
                              FrameBuffer frameBuffer, PlaneLayout layout, ByteBuffer source) {
        final int newRegionWidth = Math.max(1, resolution.width);
        // A window offset at or past the screen height leaves a region one pixel high instead of
        // zero.
        final int newRegionHeight = Math.max(1, resolution.height - windowOffsetY);

        final int pixelStride = Math.max(1, layout.getPixelStride());
        // Source width is the known content width, else the region width, and in both cases capped
        // at the pixels a row holds: screen 1080, row stride 4352 and pixel stride 4 give
        // min(1080, 1088) = 1080.
        int newSourceWidth = frameBuffer != null ? frameBuffer.getContentWidth() : 0;
        if (newSourceWidth <= 0) {
            newSourceWidth = Math.min(newRegionWidth, layout.getRowStride() / pixelStride);
        }
        newSourceWidth = Math.max(1, Math.min(newSourceWidth, layout.getRowStride() / pixelStride));
        // Without a known content height, the source is taken to be as tall as the region.
        final int newSourceHeight = frameBuffer != null && frameBuffer.getContentHeight() > 0
                ? frameBuffer.getContentHeight() : newRegionHeight;

        // The cached mapping is reused while the region and source sizes are unchanged and content
        // is set.
        if (newRegionWidth == regionWidth && newRegionHeight == regionHeight && newSourceWidth == sourceWidth
                && newSourceHeight == sourceHeight && !content.isEmpty()) {
            return;
        }
        regionWidth = newRegionWidth;
        regionHeight = newRegionHeight;
        sourceWidth = newSourceWidth;
        sourceHeight = newSourceHeight;

        // Fits the region into the frame keeping its shape: a 1080x2400 region in 864x1920 gets
        // 0.8 and fills it, while a 2400x1080 region gets 0.36, so 864x389 with top (1920 - 389) /
        // 2 = 765.
        final float scale = Math.min((float) frameWidth / regionWidth, (float) frameHeight / regionHeight);
        final int width = Math.max(1, Math.min(frameWidth, Math.round(regionWidth * scale)));
        final int height = Math.max(1, Math.min(frameHeight, Math.round(regionHeight * scale)));
        final int left = (frameWidth - width) / 2;
        final int top = (frameHeight - height) / 2;

        // Blacks the whole frame first, so no bands from an earlier placement remain.
        fill(new Rect(0, 0, frameWidth, frameHeight));
        content.set(left, top, left + width, top + height);
        // Passes on the band offsets, top then left, with the size unchanged.
        videoConfig.updateFrameSize(videoConfig.getFrameSize(), top, left);

        columnMap = new int[width];
        for (int x = 0; x < width; x++) {
            // Content column x samples source column x * sourceWidth / width, stored in bytes;
            // long arithmetic keeps the product from overflowing.
            columnMap[x] = (int) ((long) x * sourceWidth / width) * pixelStride;
        }
        sourceRow = new byte[sourceWidth * pixelStride];
    }

    /**
     * Nearest-neighbour scaling of the source into the content area.
     */
    private void copyScaled(ByteBuffer source, PlaneLayout layout) {
        // A duplicate keeps the caller's buffer position untouched while rows are read.
        final ByteBuffer input = source.duplicate();
        final int rowStride = layout.getRowStride();
        final int capacity = input.capacity();
        final int pixelStride = Math.max(1, layout.getPixelStride());
        // Whole rows in the buffer; the last one may be cut short after the picture's width.
        final int availableRows = capacity / Math.max(1, rowStride) + (capacity % Math.max(1, rowStride) >= sourceRow.length ? 1 : 0);
        final int width = content.width();
        final int height = content.height();

        int loadedRow = -1;
        for (int y = 0; y < height; y++) {
            // Rows past the buffer's last one (a picture shorter than the screen region) stay
            // black.
            final int sourceY = (int) ((long) y * sourceHeight / height);
            final int rowStart = sourceY * rowStride;
            if (sourceY >= availableRows || rowStart >= capacity) {
                frame.position(((content.top + y) * frameWidth + content.left) * 4);
                frame.put(blackRow, 0, width * 4);
                continue;
            }
            // A source row sampled by several output rows is read only once.
            if (sourceY != loadedRow) {
                input.position(rowStart);
                input.get(sourceRow, 0, Math.min(sourceRow.length, capacity - rowStart));
                loadedRow = sourceY;
            }
            for (int x = 0; x < width; x++) {
                final int s = columnMap[x];
                final int d = x * 4;
                // Three or more bytes per pixel copy RGB; fewer copy the first byte into all three
                // channels, which gives grey.
                if (pixelStride >= 3) {
                    frameRow[d] = sourceRow[s];
                    frameRow[d + 1] = sourceRow[s + 1];
                    frameRow[d + 2] = sourceRow[s + 2];
                } else {
                    frameRow[d] = sourceRow[s];
                    frameRow[d + 1] = sourceRow[s];
                    frameRow[d + 2] = sourceRow[s];
                }
                // Alpha is forced opaque whatever the source held.
                frameRow[d + 3] = (byte) 0xFF;
            }
            frame.position(((content.top + y) * frameWidth + content.left) * 4);
            frame.put(frameRow, 0, width * 4);
        }
        frame.rewind();
    }

    /**
     * Blacks out the secure areas: the whole picture on a secure screen (a sensitive activity
     * or a FLAG_SECURE window) or when the secure state says so, otherwise each secure rect,
     * moved from screen space into the frame.
     */
    private void applySecureState(JalvibexCore core, SecureViewManager secureViewManager, ActivityTracker tracker, VideoConfig videoConfig,
                                  int displayId, DeviceInfoProvider.Resolution resolution, int windowOffsetY, long timestamp) {
        // A sensitive screen blacks out all of content and skips the secure view query.
        if (tracker != null && tracker.isSensitiveScreenShown()) {
            fill(content);
            return;
        }
        if (secureViewManager == null) {
            return;
        }

        final SecureResult result;
        try {
            // The query spans from the last copied frame to this one, or only this instant on the
            // first frame or when the clock went back.
            final long start = lastFrameTime > 0 && lastFrameTime < timestamp ? lastFrameTime : timestamp;
            final InternalVideoMode videoMode = videoConfig.getVideoMode();
            final boolean withKeyboard = videoMode != null && videoMode.capturesVideoWithKeyboard();
            result = secureViewManager.computeSecureState(start, timestamp, displayId, withKeyboard, resolution);
        } catch (Exception e) {
            // Without a secure state nothing may be shown.
            AppLogger.logError(TAG, "Secure state failed, frame blacked out", e);
            fill(content);
            return;
        }

        // Whole-screen coverage blacks out everything, as a sensitive screen does.
        if (result.getCoverage() == CoverageResult.WholeScreen) {
            fill(content);
            return;
        }
        // Partial coverage with no rects leaves the picture as copied.
        if (result.getRects() == null) {
            return;
        }

        final Rect area = new Rect();
        for (RectInfo info : result.getRects()) {
            if (info == null || info.value == null) {
                continue;
            }
            area.set(info.value);
            // The scroll container's top-left bounds the rect; in multi-window so do the window's
            // edges.
            if (info.pointX != null) {
                area.left = Math.max(area.left, info.pointX);
            }
            if (info.pointY != null) {
                area.top = Math.max(area.top, info.pointY);
            }
            if (info.rightEdge != null) {
                area.right = Math.min(area.right, info.rightEdge);
            }
            if (info.bottomEdge != null) {
                area.bottom = Math.min(area.bottom, info.bottomEdge);
            }
            if (info.topOffset != null) {
                // In the top half of a split screen the rects may be off by the caption bar:
                // widened by it both ways.
                area.top -= info.topOffset;
                area.bottom += info.topOffset;
            }
            if (area.isEmpty()) {
                continue;
            }

            // Maps screen to frame coordinates by the content-to-region ratio, with y measured
            // below the window offset; floor on near edges and ceil on far ones cover every partly
            // hidden pixel. In a 1080-wide region shown 864 wide, x from 101 to 200 becomes 80 to
            // 160, plus content.left.
            final Rect mapped = new Rect(
                    content.left + (int) Math.floor((double) area.left * content.width() / regionWidth),
                    content.top + (int) Math.floor((double) (area.top - windowOffsetY) * content.height() / regionHeight),
                    content.left + (int) Math.ceil((double) area.right * content.width() / regionWidth),
                    content.top + (int) Math.ceil((double) (area.bottom - windowOffsetY) * content.height() / regionHeight));
            // intersect clips the rect to content and returns false when they do not overlap, so
            // rects off the picture are ignored.
            if (mapped.intersect(content)) {
                fill(mapped);
            }
        }
    }

    private void fill(Rect area) {
        if (frame == null) {
            return;
        }
        // Clamped to the frame: an area wholly outside writes nothing, and an empty vertical span
        // writes no rows.
        final int left = Math.max(0, area.left);
        final int right = Math.min(frameWidth, area.right);
        final int top = Math.max(0, area.top);
        final int bottom = Math.min(frameHeight, area.bottom);
        if (left >= right) {
            return;
        }
        for (int y = top; y < bottom; y++) {
            frame.position((y * frameWidth + left) * 4);
            frame.put(blackRow, 0, (right - left) * 4);
        }
        // Leaves the buffer at position 0 for the encoder and getLastFrame.
        frame.rewind();
    }
}
