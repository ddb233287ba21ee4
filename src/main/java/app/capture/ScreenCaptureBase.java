/*
 * Base for frame sources: the constructor stores the recording context once, and each subclass
 * calls its encode for every frame it produces.
 */
package app.capture;

import androidx.annotation.NonNull;

/**
 * A source of frames. Every source hands its frames to the same recording context, which skips,
 * masks and encodes them.
 */
public abstract class ScreenCaptureBase {
    protected final RecordingContext context;

    protected ScreenCaptureBase(@NonNull RecordingContext context) {
        this.context = context;
    }
}
