package app.webview;

import android.view.View;

import app.support.BackgroundExecutor;

class OffsetDispatcher implements AppBarOffsetListener.OffsetCallback {

    final SecureViewManager manager;

    OffsetDispatcher(SecureViewManager m) {
        this.manager = m;
    }

    @Override
    public void onOffsetChanged(View view, int offset) {
        // The callback only queues the work; the offset is processed in a later main-looper task.
        BackgroundExecutor.execute(new ScrollOffsetTask(this, view, offset));
    }
}
