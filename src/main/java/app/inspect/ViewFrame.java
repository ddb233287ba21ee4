/*
 * Converts edges into origin and size: left 10, top 20, right 110, bottom 70 give x 10, y 20,
 * width 100 and height 50.
 */
package app.inspect;

import java.io.Serializable;

/**
 * A view's bounds, built from its edges and kept as position and size.
 */
class ViewFrame implements Serializable {
    final float x;
    final float y;
    final float width;
    final float height;

    ViewFrame(float left, float top, float right, float bottom) {
        this.x = left;
        this.y = top;
        this.width = right - left;
        this.height = bottom - top;
    }
}
