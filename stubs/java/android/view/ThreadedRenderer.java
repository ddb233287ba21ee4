/*
 * Compile-time stand-in for the hidden framework class android.view.ThreadedRenderer of API 26-28,
 * holding only createHardwareBitmap(android.view.RenderNode, int, int), which HardwareCanvasRecorder
 * calls (from API 29 on it takes an android.graphics.RenderNode). It is not shipped: the build
 * deletes target/classes/android/view after compiling, so at run time the framework's (or
 * Robolectric's) own class is linked.
 */
package android.view;

import android.graphics.Bitmap;

public final class ThreadedRenderer {
    private ThreadedRenderer() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    /**
     * Throws here; the framework's version renders the node into a hardware Bitmap.
     */
    public static Bitmap createHardwareBitmap(RenderNode node, int width, int height) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
