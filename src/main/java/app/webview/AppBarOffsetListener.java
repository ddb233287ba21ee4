/*
 * Forwards offset changes of a Material app bar layout to the given callback, and does nothing
 * when the feature flags report that Material Components or the app bar layout is unavailable. The
 * constructor builds a single listener that passes each layout and offset to the callback. Each
 * call to attach then removes that listener from the given view before adding it again. When the
 * flags are off, the listener stays null and is never registered.
 */
package app.webview;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.AppBarLayout;

import app.support.FeatureFlags;

class AppBarOffsetListener {
    private final OffsetCallback callback;
    private Object listener;

    public AppBarOffsetListener(@NonNull OffsetCallback callback) {
        this.callback = callback;

        if (!FeatureFlags.hasMaterialComponents || !FeatureFlags.hasAppBarLayout) {
            return;
        }

        installListener();
    }

    private void installListener() {
        listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                callback.onOffsetChanged(appBarLayout, offset);
            }
        };
    }

    private void refreshListener(View v) {
        // The view must really be an AppBarLayout, or this cast throws ClassCastException.
        AppBarLayout layout = (AppBarLayout) v;
        // Removing before adding means that calling attach again on the same layout leaves one
        // registration, not two.
        layout.removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) listener);
        layout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) listener);
    }

    public void attach(View view) {
        if (!FeatureFlags.hasMaterialComponents || !FeatureFlags.hasAppBarLayout) {
            return;
        }

        refreshListener(view);
    }

    public interface OffsetCallback {
        void onOffsetChanged(View v, int offset);
    }
}
