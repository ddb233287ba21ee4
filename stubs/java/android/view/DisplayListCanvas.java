/*
 * Compile-time stand-in for the hidden framework class android.view.DisplayListCanvas of API 26-28
 * (removed in API 29): the canvas RenderNode.start returns. Only its being a Canvas is used. It is
 * not shipped: the build deletes target/classes/android/view after compiling, so at run time the
 * framework's (or Robolectric's) own class is linked.
 */
package android.view;

import android.graphics.Canvas;

public final class DisplayListCanvas extends Canvas {
    private DisplayListCanvas() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
