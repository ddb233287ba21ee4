/*
 * Hands captured frames to the recording context for encoding, using a reused direct buffer sized
 * for a square frame. submitFrame stores the native handle, size and time under the object lock,
 * then runs the processing runnable inline or posts it to the handler; scheduleFrame only reposts
 * it with the values last stored. The runnable snapshots those values under the same lock, holds
 * the core frame lock for the rest of its work, and does nothing unless the session is recording.
 */
package app.capture;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.buffer.FrameBuffer;
import app.buffer.PlaneLayout;
import app.support.AppLogger;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;

public class FrameProcessor extends ScreenCaptureBase {
    private static final String TAG = "k";

    private final RecordingSession frameSource;
    private final Handler handler;

    private final FrameBuffer frameBuffer;

    private final int[] location;
    private int windowOffsetY;
    private PlaneLayout planeLayout;
    /**
     * Starts at -1 so the first ensureBuffer call refreshes the layout and window offset, unless
     * the provider itself reports -1.
     */
    private int displayId = -1;
    /**
     * volatile because the runnable may run on the handler thread or inline on the submitting
     * thread.
     */
    private volatile ByteBuffer buffer;

    protected FrameProcessor(@NonNull final RecordingContext context,
                             Handler handler,
                             RecordingSession frameSource) {
        super(context);

        frameBuffer = new FrameBuffer();

        location = new int[2];
        this.handler = handler;
        this.frameSource = frameSource;
    }

    /**
     * Reallocates only when the needed byte count changes: for a side of 1080 the capacity is
     * 1080*1080*4 = 4,665,600 bytes, with row stride 4320 and pixel stride 4. Reallocation also
     * replaces planeLayout.
     */
    private void ensureBuffer(final int width, final int height) {
        final DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
        final int contentSize = width * height * 4;
        if (buffer == null || contentSize != buffer.capacity()) {
            buffer = ByteBuffer.allocateDirect(contentSize);
            planeLayout = new PlaneLayout(width * 4, 4);
        }
        final int nextDisplayId = deviceInfoProvider.getDisplayId(JalvibexCore.getInstance().getContext());
        // The plane layout and window offset are also recomputed when the display id changes.
        if (nextDisplayId != displayId) {
            displayId = nextDisplayId;
            planeLayout = new PlaneLayout(width * 4, 4);

            // The window offset is the top activity's decor view Y position on screen; with no
            // activity or window it falls back to 0.
            final Activity activity = JalvibexCore.getInstance().getActivityTracker().getTopActivity();
            if (activity != null && activity.getWindow() != null) {
                activity.getWindow().getDecorView().getLocationOnScreen(location);
                windowOffsetY = location[1];
            } else {
                windowOffsetY = 0;
            }
        }
    }

    private long nativeHandle;
    private int width;
    private int height;
    private long time;

    void scheduleFrame() {
        handler.post(processFrameRunnable);
    }

    void submitFrame(final long nativeHandle, final int width, final int height, final long time, final boolean sync) {
        // Writes all four values together so the runnable never sees a mix of two submissions.
        synchronized (this) {
            this.nativeHandle = nativeHandle;
            this.width = width;
            this.height = height;
            this.time = time;
        }

        // With sync the work runs on the calling thread before this returns; otherwise it is
        // queued on the handler.
        if (sync) {
            processFrameRunnable.run();
        } else {
            handler.post(processFrameRunnable);
        }
    }

    private final Runnable processFrameRunnable = new Runnable() {
        @Override
        public void run() {
            final long nativeHandleLocal;
            final int widthLocal, heightLocal;
            final long timeLocal;

            synchronized (FrameProcessor.this) {
                widthLocal = FrameProcessor.this.width;
                heightLocal = FrameProcessor.this.height;
                timeLocal = FrameProcessor.this.time;
                nativeHandleLocal = FrameProcessor.this.nativeHandle;
            }

            final JalvibexCore core = JalvibexCore.getInstance();
            core.getFrameLock().lock();

            try {
                // This return still passes through finally, so the frame lock is released.
                if (!frameSource.isRecording()) {
                    return;
                }

                frameBuffer.update(core);

                // The buffer is square with side equal to the larger dimension, so 720x1280 gives
                // 1280x1280; zero dimensions fall back to the adapter's frame size and the current
                // wall-clock time.
                int bufferSize = Math.max(widthLocal, heightLocal);
                long timestamp = timeLocal;
                if (bufferSize == 0) {
                    bufferSize = Math.max(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight());
                    timestamp = System.currentTimeMillis();
                }

                ensureBuffer(bufferSize, bufferSize);

                // Pixel data is written into buffer from the native handle only when the frame
                // buffer reports that rotation is needed.
                if (frameBuffer.needsRotation()) {
                    VideoUtilities.rotateFrame3To4BytesPixel(nativeHandleLocal, widthLocal, heightLocal, buffer);
                }

                final int displayId = core.getDeviceInfoProvider().getDisplayId(core.getContext());
                final DeviceInfoProvider.Resolution resolution = core.getDeviceInfoProvider().getResolution(core.getContext());
                context.encode(buffer, planeLayout, frameBuffer, timestamp, false, displayId, resolution, windowOffsetY);
            } catch (final Exception exception) {
                AppLogger.logError(TAG, "mProcessFrameRunnable failed", exception);
            } finally {
                core.getFrameLock().unlock();
            }
        }
    };
}
