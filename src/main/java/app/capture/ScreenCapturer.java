/*
 * Records the full screen by turning the kept consent intent into a MediaProjection, which mirrors
 * the display into a virtual display backed by an ImageReader. Each image the reader produces is
 * limited to the configured frame rate and passed to the recording context. The consent,
 * projection, virtual display and reader are guarded by the instance lock, and the projection
 * callback and image listener run on the given handler. setProjectionData must come before
 * startProjection or restartProjection. pause and resume detach and reattach the reader's surface
 * but keep the projection, while stop releases everything.
 */
package app.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.buffer.FrameBuffer;
import app.buffer.PlaneLayout;
import app.support.AppLogger;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

/**
 * Video mode V2: the whole screen (keyboard and system windows included) through MediaProjection,
 * mirrored into a virtual display whose frames an ImageReader hands to the recording context. The
 * projection is made from the consent result (RequestPermissionsActivity), inside the foreground
 * service (MediaProjectionService). Before Android 14 the consent can be used again to restart a
 * projection; from 14 on each consent makes a single projection.
 */
public class ScreenCapturer extends ScreenCaptureBase {
    private static final String TAG = "ScreenCapturer";

    private final Handler handler;
    private final RecordingSession session;
    /**
     * Reused for every frame; its content size is set to each image's size before update.
     */
    private final FrameBuffer frameBuffer = new FrameBuffer(false);

    /**
     * Cleared after one use on Android 14+ and by stop on every version.
     */
    private Intent projectionData;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * volatile because the image listener reads it without taking the lock.
     */
    private volatile boolean paused;
    /**
     * Set by the projection callback when the projection is stopped from outside; the projection
     * object stays non-null until releaseProjection clears both.
     */
    private volatile boolean projectionStopped;
    /**
     * Milliseconds of the last frame passed on; only the image listener reads or writes it, on the
     * handler thread.
     */
    private long lastFrameTime;

    ScreenCapturer(@NonNull RecordingContext context, Handler handler, RecordingSession session) {
        super(context);
        this.handler = handler;
        this.session = session;
    }

    /**
     * Keeps the consent result the projections are made from.
     */
    synchronized void setProjectionData(Intent data) {
        projectionData = data;
    }

    /**
     * True when there is neither a consent result to make a projection from nor a live projection:
     * the user must be asked.
     */
    public synchronized boolean hasNoProjectionData() {
        // Example: with no kept consent (used up on Android 14) but a live projection this is
        // false, so no prompt is needed; once that projection is stopped it turns true.
        return projectionData == null && (projection == null || projectionStopped);
    }

    /**
     * From Android 14 a consent result makes one projection only.
     */
    public boolean isAndroid14Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * Makes capture run again: resumes a live projection, or makes a new one from the kept consent
     * result. Must run inside the foreground service.
     *
     * @return false when no projection could be made
     */
    public synchronized boolean restartProjection() {
        // A live projection whose virtual display was never made, or failed, only gets a new
        // capture; otherwise only the pause is lifted.
        if (projection != null && !projectionStopped) {
            if (virtualDisplay == null) {
                return startCapture();
            }
            resume();
            return true;
        }
        // A stopped or absent projection is released fully first; on Android 14+ the kept consent
        // may already be null, and startProjection then returns false.
        releaseProjection();
        return startProjection();
    }

    public synchronized boolean isProjectionStarted() {
        return projection != null;
    }

    /**
     * Frames are being delivered: the virtual display exists and capture is not paused.
     */
    public synchronized boolean isCaptureStarted() {
        return virtualDisplay != null && !paused;
    }

    /**
     * Makes a projection from the kept consent result and starts capturing. Must run inside the
     * foreground service. From Android 14 the consent result is used up.
     *
     * @return false when no projection or no virtual display could be made
     */
    public synchronized boolean startProjection() {
        // A second call on a live projection makes no second projection; it only makes sure a
        // virtual display exists.
        if (projection != null && !projectionStopped) {
            return virtualDisplay != null || startCapture();
        }
        if (projectionData == null) {
            return false;
        }

        try {
            Context appContext = JalvibexCore.getInstance().getContext();
            MediaProjectionManager manager = (MediaProjectionManager) appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The result code is always RESULT_OK here; the consent itself travels in the intent.
            projection = manager != null ? manager.getMediaProjection(Activity.RESULT_OK, projectionData) : null;
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to get a media projection", e);
            projection = null;
        }
        // The consent is dropped even when making the projection failed, so on Android 14+ a
        // failed attempt needs a new prompt.
        if (isAndroid14Plus()) {
            projectionData = null;
        }
        if (projection == null) {
            return false;
        }

        // Cleared so the new projection counts as live for isActive and the other checks.
        projectionStopped = false;
        // Android 14 requires the callback before the virtual display is made.
        projection.registerCallback(projectionCallback, handler);
        return startCapture();
    }

    /**
     * The projection is live (not stopped by the user or the system).
     */
    public synchronized boolean isActive() {
        return projection != null && !projectionStopped;
    }

    /**
     * Frames flow again after pause.
     */
    public synchronized void resume() {
        // The flag is cleared before the surface is attached, so the listener accepts frames as
        // soon as they arrive.
        paused = false;
        if (virtualDisplay != null && imageReader != null) {
            virtualDisplay.setSurface(imageReader.getSurface());
        }
    }

    /**
     * No frames until resume; the projection stays.
     */
    public synchronized void pause() {
        // Without a surface the virtual display delivers no images; the flag also makes the
        // listener drop any image already queued.
        paused = true;
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
        }
    }

    /**
     * Ends capture and the projection.
     */
    public synchronized void stop() {
        releaseProjection();
        // The consent is dropped on every version, so after stop hasNoProjectionData is true and
        // the user must be asked again.
        projectionData = null;
        paused = false;
    }

    private boolean startCapture() {
        try {
            JalvibexCore core = JalvibexCore.getInstance();
            Context appContext = core.getContext();
            // Reader and virtual display use the size from the device info provider and the
            // density from the app's display metrics.
            DeviceInfoProvider.Resolution resolution = core.getDeviceInfoProvider().getResolution(appContext);
            int densityDpi = appContext.getResources().getDisplayMetrics().densityDpi;

            // RGBA_8888 gives a single plane of 4 bytes a pixel; a queue of 2 images lets
            // acquireLatestImage skip older ones.
            imageReader = ImageReader.newInstance(resolution.width, resolution.height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(imageListener, handler);
            // When paused the display is made without a surface, matching pause; resume attaches
            // it later.
            virtualDisplay = projection.createVirtualDisplay("JalvibexScreenCapture", resolution.width, resolution.height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, paused ? null : imageReader.getSurface(), null, handler);
            return virtualDisplay != null;
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to start screen capture", e);
            // A partly made reader or display is released, so virtualDisplay stays null and
            // restartProjection will try again.
            releaseCapture();
            return false;
        }
    }

    private void releaseCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
    }

    private void releaseProjection() {
        releaseCapture();
        if (projection != null) {
            // The field is cleared and the callback unregistered before stop, so this stop is not
            // reported to the session as a stop from outside.
            MediaProjection stopping = projection;
            projection = null;
            stopping.unregisterCallback(projectionCallback);
            try {
                stopping.stop();
            } catch (RuntimeException e) {
                AppLogger.logWarning(TAG, "Stopping the projection failed: " + e);
            }
        }
        // The stopped flag belongs to the released projection, so it is reset with it.
        projectionStopped = false;
    }

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The lock only covers the state change; the session is told after leaving it.
            synchronized (ScreenCapturer.this) {
                // null means this class already released the projection itself, so there is
                // nothing to report.
                if (projection == null) {
                    return;
                }
                projectionStopped = true;
                // Only the capture is released: isProjectionStarted stays true while isActive
                // turns false, and restartProjection makes a new projection.
                releaseCapture();
            }
            // Stopped by the user ("stop sharing") or by the system.
            session.onProjectionStopped();
        }
    };

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // acquireLatestImage drops older queued images and keeps the newest.
                image = reader.acquireLatestImage();
                // Images are still acquired and then closed while paused or not recording, so the
                // reader's queue never fills up.
                if (image == null || paused || !session.isRecording()) {
                    return;
                }

                final JalvibexCore core = JalvibexCore.getInstance();
                final long now = System.currentTimeMillis();
                // At most one frame a frame interval.
                final int frameRate = core.getVideoConfig() != null ? Math.max(1, core.getVideoConfig().getFrameRate()) : 1;
                if (now - lastFrameTime < 1000L / frameRate) {
                    return;
                }
                lastFrameTime = now;

                // RGBA_8888 has only plane 0; its buffer and layout are handed on as they are.
                final Image.Plane plane = image.getPlanes()[0];
                final Context appContext = core.getContext();
                final DeviceInfoProvider deviceInfoProvider = core.getDeviceInfoProvider();
                frameBuffer.setContentSize(image.getWidth(), image.getHeight());
                frameBuffer.update(core);
                context.encode(plane.getBuffer(), new PlaneLayout(plane), frameBuffer, now, false,
                        deviceInfoProvider.getDisplayId(appContext), deviceInfoProvider.getResolution(appContext), 0);
            } catch (Exception | OutOfMemoryError e) {
                AppLogger.logError(TAG, "Screen frame failed", e);
            } finally {
                // The image goes back to the reader on every path; otherwise the reader would run
                // out after 2 images.
                if (image != null) {
                    image.close();
                }
            }
        }
    };
}
