/*
 * Forwards lifecycle events to a single listener on a dedicated background thread. The
 * process-wide instance starts its HandlerThread when it is constructed. dispatchEvent reads the
 * listener under a lock and posts the callback to that thread's looper, so callbacks run in
 * posting order, off the caller's thread. Events are dropped while no listener is set.
 */
package lifecycle;

import android.os.Handler;
import android.os.HandlerThread;

import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

public class LifecycleEventDispatcher {

    private static final LifecycleEventDispatcher instance = new LifecycleEventDispatcher();

    public static LifecycleEventDispatcher getInstance() {
        return instance;
    }

    private LifecycleEventListener listener;

    private final Handler handler;
    private final HandlerThread thread;

    private final Object lock = new Object();

    private LifecycleEventDispatcher() {
        thread = new HandlerThread("JalvibexLifecycleThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void dispatchEvent(final LifecycleEventTypes eventType){
        final LifecycleEventListener currentListener;

        synchronized (lock){
            // The local copy binds the posted callback to the listener present at dispatch time,
            // even if setListener replaces it before the callback runs.
            currentListener = listener;
        }

        if (currentListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onEvent(eventType);
                }
            });
        }
    }

    public void setListener(LifecycleEventListener listener) {
        synchronized (lock){
            this.listener = listener;
        }
    }

}
