/*
 * A rectangle history tied to a view through a weak reference, so the record does not keep the
 * view alive. getView returns null once the view has been collected or when no reference was
 * given.
 */
package app.webview;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

class ViewRecord extends RectHistory {
    private final WeakReference<View> viewRef;
    Integer index;
    Point position;

    ViewRecord(WeakReference<View> ref) {
        super();
        viewRef = ref;
    }

    View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
