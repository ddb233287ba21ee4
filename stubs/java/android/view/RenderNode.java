/*
 * Compile-time stand-in for the hidden framework class android.view.RenderNode of API 26-28
 * (removed from android.view in API 29), holding only the members HardwareCanvasRecorder calls,
 * with the framework's signatures. It is not shipped: the build deletes target/classes/android/view
 * after compiling, so at run time the framework's (or Robolectric's) own class is linked.
 */
package android.view;

public final class RenderNode {
    private RenderNode() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    /**
     * Every member here throws; the framework's create returns a new node, and its start returns a
     * canvas recording into it.
     */
    public static RenderNode create(String name, View owningView) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    public DisplayListCanvas start(int width, int height) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    public void end(DisplayListCanvas canvas) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    public boolean setLeftTopRightBottom(int left, int top, int right, int bottom) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    public boolean setClipToBounds(boolean clipToBounds) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
