package app.webview;

import android.view.View;

import app.support.BackgroundExecutor;

class ScrollLayoutListener implements View.OnLayoutChangeListener {

    final SecureViewManager manager;

    ScrollLayoutListener(SecureViewManager m) {
        this.manager = m;
    }

    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Every layout of a tracked scroll view is re-measured in a task posted to the main looper.
        BackgroundExecutor.execute(new ScrollLayoutTask(this, view));
    }
}
