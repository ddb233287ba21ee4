/*
 * A rectangle history for a window view and an optional secondary view, both held weakly. It
 * carries flags for hidden, minimized, dismissed, modal and pinned state, the edit kind and an
 * anchor view. Overlay detection is worked out lazily from the root view's window layout
 * parameters and cached after the first conclusive answer.
 */
package app.webview;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;
import java.util.List;

class WindowRecord extends RectHistory {
    private final WeakReference<View> viewRef;
    private final WeakReference<View> secondaryViewRef;
    final boolean modal;
    public boolean hidden;
    public boolean minimized;
    private boolean dismissed;
    long timestamp;
    private Boolean isOverlay;
    WeakReference<View> anchorRef;
    EditKind editType;
    Long lastPinnedTimestamp;
    Boolean alwaysVisible;

    public WindowRecord(View window, View secondary, boolean isModal) {
        // A null view gives a null reference, and getView then returns null instead of failing.
        viewRef = window == null ? null : new WeakReference<>(window);
        secondaryViewRef = secondary == null ? null : new WeakReference<>(secondary);
        modal = isModal;
    }

    public boolean isShown() {
        return !hidden && !minimized;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean value) {
        dismissed = value;
    }

    public void updateBounds(int left, int top, int right, int bottom,
                             int topOffset, int rightOffset, int bottomOffset, int leftOffset) {
    }

    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    public View getSecondaryView() {
        return secondaryViewRef == null ? null : secondaryViewRef.get();
    }

    public boolean isPinnedSince(long cutoff) {
        // alwaysVisible must be set before this call, because unboxing a null Boolean here throws
        // NullPointerException.
        return alwaysVisible || (lastPinnedTimestamp != null && lastPinnedTimestamp >= cutoff);
    }

    public boolean isOverlayWindow(View view) {
        // Caches only a conclusive answer. A missing root or parameters that are not window
        // parameters return false without caching, so a later call looks again. Once cached, the
        // view passed to later calls is not examined.
        if (isOverlay == null) {
            View root = view.getRootView();
            if (root == null) {
                return false;
            }

            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (!(params instanceof WindowManager.LayoutParams)) {
                return false;
            }

            // True only for the plain application window type. Any other window type caches false.
            isOverlay = ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        return isOverlay;
    }

    public List<RectInfo> collectRects(int displayId, DeviceInfoProvider.Resolution resolution, long cutoff) {
        // Returns the live history list itself, not a copy.
        return getRects();
    }

    public void reset() {
    }

    public boolean isExpired(long ageLimit) {
        return false;
    }

    public boolean isStale(long ageLimit) {
        return false;
    }

    public boolean matchesView(View target) {
        return false;
    }
}
