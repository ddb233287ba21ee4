/*
 * Records the app's own windows by drawing them on the main thread, at a fixed interval, into one
 * reused screen-sized bitmap. The bitmap's pixels are copied into a direct buffer, which is posted
 * to the recording thread for encoding. start schedules a repeating tick on the main looper and
 * stop cancels it. The encoding flag is the handoff between the two threads: while it is set,
 * ticks skip drawing, so the buffer being encoded is never overwritten. Windows come from the
 * window manager's root view list through reflection, falling back to the top activity's decor
 * view once that fails.
 */
package app.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import app.buffer.FrameBuffer;
import app.buffer.PlaneLayout;
import app.canvas.RenderSurface;
import app.support.AppLogger;
import app.touch.WindowFieldAccess;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Video mode V1: draws the app's own windows (activities, dialogs, popups), each at its place on
 * the screen, into a screen-sized picture at the frame rate, on the main thread. The drawing goes
 * through a RenderSurface; the picture is then encoded on the recording thread. The keyboard and
 * other apps' windows are not seen.
 */
class ViewCapturer extends ScreenCaptureBase {
    private static final String TAG = "ViewCapturer";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler recordingHandler;
    private final RecordingSession session;
    private final RenderSurface renderSurface = new RenderSurface();
    private final FrameBuffer frameBuffer = new FrameBuffer(false);
    /**
     * Scratch array for getLocationOnScreen, reused for every window.
     */
    private final int[] location = new int[2];

    private volatile boolean running;
    /**
     * The previous picture is still being encoded; its buffer is not touched until then.
     */
    private volatile boolean encoding;
    private long intervalMs;
    private Bitmap picture;
    private ByteBuffer buffer;
    private PlaneLayout planeLayout;
    /**
     * Set once reflection fails; the window list is not tried again for the life of this object.
     */
    private boolean reflectionFailed;
    /**
     * Set once the render surface throws; from then on every window is drawn straight into the
     * bitmap.
     */
    private boolean directDrawing;

    ViewCapturer(@NonNull RecordingContext context, Handler recordingHandler, RecordingSession session) {
        super(context);
        this.recordingHandler = recordingHandler;
        this.session = session;
    }

    void start(long intervalMs) {
        // The interval is updated even when already running, so a second start only changes the
        // pace; values below 1 ms become 1.
        this.intervalMs = Math.max(1, intervalMs);
        if (running) {
            return;
        }
        running = true;
        if (encoding) {
            // A frame of an earlier run still waits to be encoded: it keeps its buffer and does
            // not hold this run back.
            encoding = false;
            // Dropping the picture makes ensurePicture allocate a new bitmap and buffer, so this
            // run never writes into the buffer the old encode still reads.
            picture = null;
        }
        mainHandler.post(tick);
    }

    void stop() {
        running = false;
        // A tick that is already running checks running before it reschedules, so no tick is
        // posted after this.
        mainHandler.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            try {
                captureFrame();
            } catch (Exception | OutOfMemoryError e) {
                AppLogger.logError(TAG, "Drawing a frame failed", e);
            } finally {
                // The tick is rescheduled even after a failure, so one bad frame does not end the
                // capture loop.
                if (running) {
                    mainHandler.postDelayed(tick, intervalMs);
                }
            }
        }
    };

    private void captureFrame() {
        // A tick during an encode is skipped rather than waiting: at a 100 ms interval a 250 ms
        // encode drops the ticks at 100 and 200, and the tick at 300 draws.
        if (encoding || !session.isRecording()) {
            return;
        }

        final JalvibexCore core = JalvibexCore.getInstance();
        final Context appContext = core.getContext();
        final DeviceInfoProvider deviceInfoProvider = core.getDeviceInfoProvider();
        if (appContext == null || deviceInfoProvider == null) {
            return;
        }

        final List<View> windows = collectWindows(core, appContext);
        if (windows.isEmpty()) {
            return;
        }

        final DeviceInfoProvider.Resolution resolution = deviceInfoProvider.getResolution(appContext);
        if (resolution.width <= 0 || resolution.height <= 0) {
            return;
        }
        ensurePicture(resolution.width, resolution.height);
        // Cleared to black every frame, so areas no window covers are black and nothing of the
        // previous frame remains.
        picture.eraseColor(Color.BLACK);

        for (View window : windows) {
            drawWindow(window);
        }

        // The first rewind makes the copy start at byte 0; the second leaves the buffer ready for
        // the encoder to read from the start.
        buffer.rewind();
        picture.copyPixelsToBuffer(buffer);
        buffer.rewind();

        frameBuffer.update(core);
        final long timestamp = System.currentTimeMillis();
        final int displayId = deviceInfoProvider.getDisplayId(appContext);

        // Set before posting, so ticks skip until the recording thread clears it in its finally.
        encoding = true;
        // The buffer and layout are held in locals, so a later ensurePicture that replaces the
        // fields does not change what this post encodes.
        final ByteBuffer frame = buffer;
        final PlaneLayout layout = planeLayout;
        final boolean posted = recordingHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.encode(frame, layout, frameBuffer, timestamp, false, displayId, resolution, 0);
                } catch (Exception | OutOfMemoryError e) {
                    AppLogger.logError(TAG, "Encoding a drawn frame failed", e);
                } finally {
                    encoding = false;
                }
            }
        });
        // When the post is refused the flag is cleared here; otherwise no frame would ever be
        // drawn again.
        if (!posted) {
            encoding = false;
        }
    }

    private void ensurePicture(int width, int height) {
        if (picture != null && picture.getWidth() == width && picture.getHeight() == height) {
            return;
        }
        picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 4 bytes a pixel: a 1080x1920 screen needs 8294400 bytes; the values given to PlaneLayout
        // are the bytes in one row (4320) and in one pixel.
        buffer = ByteBuffer.allocateDirect(width * height * 4);
        planeLayout = new PlaneLayout(width * 4, 4);
        frameBuffer.setContentSize(width, height);
        renderSurface.reset();
    }

    /**
     * Draws one window at its place, dimming what is below when the window asks for it.
     */
    private void drawWindow(View window) {
        // Hidden or empty windows are skipped, together with any dim they ask for.
        if (!window.isShown() || window.getWidth() <= 0 || window.getHeight() <= 0) {
            return;
        }
        window.getLocationOnScreen(location);

        ViewGroup.LayoutParams params = window.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) params;
            if ((windowParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim covers everything drawn so far and is drawn before the window itself: a
                // dimAmount of 0.5 gives black at alpha 128.
                new Canvas(picture).drawColor(Color.argb(Math.round(windowParams.dimAmount * 255), 0, 0, 0));
            }
        }

        if (!directDrawing) {
            try {
                Canvas canvas = renderSurface.beginDraw(picture);
                if (canvas != null) {
                    // The bitmap is screen-sized, so translating by the window's screen location
                    // puts it where it sits on the screen.
                    canvas.translate(location[0], location[1]);
                    window.draw(canvas);
                    renderSurface.flush();
                    return;
                }
            } catch (RuntimeException e) {
                // No recording canvas on this platform: windows are drawn straight into the
                // picture from now on.
                AppLogger.logWarning(TAG, "Recording canvas unavailable, drawing directly: " + e);
                directDrawing = true;
            }
            // Reached when beginDraw returned null or threw; after a null the next window tries
            // the render surface again, after a throw it never does.
            renderSurface.reset();
        }

        Canvas direct = new Canvas(picture);
        direct.translate(location[0], location[1]);
        window.draw(direct);
    }

    /**
     * The process's window root views, bottom to top, read from the window manager. When that
     * list cannot be read, the top activity's window alone.
     */
    private List<View> collectWindows(JalvibexCore core, Context appContext) {
        List<View> result = new ArrayList<>();
        if (!reflectionFailed) {
            try {
                WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                Object global = WindowFieldAccess.getGlobalField().get(windowManager);
                List<?> views = global != null ? WindowFieldAccess.getViewList(global) : null;
                if (views != null) {
                    // A copy of the list is walked, so changes the window manager makes during the
                    // loop do not disturb it.
                    for (Object view : new ArrayList<>(views)) {
                        if (view instanceof View) {
                            result.add((View) view);
                        }
                    }
                    // A list that was read is returned even when empty, and captureFrame then
                    // skips the frame; the fallback runs only when the list is null or reading it
                    // threw.
                    return result;
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, "Window list unavailable, drawing the top activity only", e);
                reflectionFailed = true;
            }
        }

        ActivityTracker tracker = core.getActivityTracker();
        Activity activity = tracker != null ? tracker.getTopActivity() : null;
        if (activity != null && activity.getWindow() != null) {
            result.add(activity.getWindow().getDecorView());
        }
        return result;
    }
}
