/*
 * Records user touches in the app's windows as begin, move and end touch events in the event
 * storage. When an activity starts, a transparent full-screen child is added to its decor view;
 * for most activities this is an InterceptLayout, which records each touch or drag and then passes
 * it on to the views below. While started, a 100 ms poll reads the window manager's window list by
 * reflection to track focus and dialog counts and to hook newly opened popups and dialog windows.
 * TouchTracker assigns numbered touch ids, converts coordinates to scaled screen space, and drops
 * moves that change nothing.
 */
package app.touch;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import app.lifecycle.ActivityCallbacks;
import app.lifecycle.LifecycleState;
import events.EventStorage;
import app.support.AppLogger;
import app.support.ReflectionUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unchecked", "unused", "WeakerAccess"})
public class TouchOverlay extends ActivityCallbacks implements LifecycleState
{
    private static final String TAG = TouchOverlay.class.getSimpleName();
    // Last issued touch id. It is static, so all instances share one sequence, and the stored
    // preference value seeds it while it is still 0.
    private static int idCounter = 0;
    // The library's own screens, matched by exact class name. They get a plain view instead of the
    // intercepting layout, so their touches are not recorded.
    private static final List<String> excludedActivityNames = new ArrayList<String>(Arrays.asList(
            RequestPermissionsActivity.class.getName(),
            SendBundleActivity.class.getName(),
            EditScreenshotActivity.class.getName(),
            FeedbackActivity.class.getName()));
    // Non-null only while polling is scheduled, that is between a successful start() and the next
    // stop().
    private ScheduledFuture pollFuture;
    // Set by start() and cleared by stop(). While false, trackers record nothing, drags take the
    // default path, and InterceptLayout returns false for touches.
    private boolean enabled;
    // Set once a polling error is judged unrecoverable. Polling keeps running, but each tick then
    // returns at once.
    private boolean disabled;
    private WeakReference<Activity> currentActivity;
    // Window count from the previous poll. It is null before the first poll, so windows that
    // already exist are never treated as newly opened.
    private Integer lastWindowCount;
    // Volatile so that a listener set on any thread is seen by the touch handlers.
    private volatile TouchCountListener touchListener;
    // Number of TYPE_APPLICATION windows seen on the previous poll, used to detect a dialog
    // closing.
    private int dialogWindowCount;

    public TouchOverlay()
    {
        if (idCounter == 0)
            idCounter = JalvibexCore.getInstance().getPreferences().getTouchCounter();
    }

    // Adds the transparent full-screen overlay to a decor view. The overlay is found again by its
    // resource id, so repeated calls never stack overlays. excluded selects a plain view instead
    // of the intercepting layout. softInputCallback marks a hooked dialog-type window: its decor
    // view gets a tap listener, and the layout listener is not attached.
    private void attachOverlay(ViewGroup activityDecorView, boolean excluded, boolean softInputCallback)
    {
        View view = activityDecorView.findViewById(R.id.jalvibex_invisible_view);

        if (view == null)
        {
            if (excluded)
                view = new View(activityDecorView.getContext());
            else
                view = new InterceptLayout(activityDecorView.getContext());

            view.setId(R.id.jalvibex_invisible_view);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setBackgroundColor(JalvibexCore.getInstance().getContext().getResources().getColor(android.R.color.transparent));

            activityDecorView.addView(view);

            // The tap listener is installed only when the overlay is first created, so a window
            // that is processed again keeps one listener.
            if (softInputCallback)
                activityDecorView.setOnTouchListener(new TapTouchListener(activityDecorView));
        }

        if (softInputCallback)
            return;

        // Removing before adding keeps exactly one registration of the shared listener when an
        // activity starts again.
        view.removeOnLayoutChangeListener(layoutChangeListener);
        view.addOnLayoutChangeListener(layoutChangeListener);
    }

    // Reports the overlay's right and bottom edges to the system info poller as screen width and
    // height. For example, a layout ending at right 1080 and bottom 2340 calls
    // onScreenChanged(1080, 2340). A zero edge, as before the first real layout, is ignored.
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            int width = right;
            int height = bottom;

            if (0 != width && 0 != height)
            {
                try
                {
                    if (JalvibexCore.getInstance().getSystemInfoPoller() == null)
                    {
                        AppLogger.logWarning(TAG, "System generator is null in mLayoutChangeListener.onLayoutChange()");
                    }
                    else
                    {
                        JalvibexCore.getInstance().getSystemInfoPoller().onScreenChanged(width, height);
                    }
                }
                catch (Exception | OutOfMemoryError e)
                {
                    AppLogger.logError(TAG, "Failed to handle onLayoutChange event.", e);
                }
            }
        }
    };

    // A null activity counts as not excluded. Matching uses the exact class name, so subclasses of
    // the listed screens are not excluded.
    private boolean isExcludedActivity(Activity activity)
    {
        if (activity == null)
            return false;

        String name = activity.getClass().getName();
        return excludedActivityNames.contains(name);
    }

    // Runs on the background executor for each poll tick. It reads the process-wide list of root
    // views, updates focus and dialog state, and, when the list has grown, hooks only the last
    // window. For example, with 2 windows on the last tick and 3 now, the view at index 2 is
    // processed; if two windows opened within one tick, only the later one is hooked.
    final void updateTouches()
    {
        try
        {
            // Returning here leaves lastWindowCount unchanged, so growth is measured against the
            // last tick that got this far.
            if (! ViewUtils.canBeUsed(getActivity()))
                return;

            if (disabled)
                return;

            Context appContext;
            // From Android R onward the window manager comes from the display context; before
            // that, from the application context.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            {
                appContext = JalvibexCore.getInstance().getDisplayContext();
            }
            else
            {
                appContext = JalvibexCore.getInstance().getContext();
            }
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            // A missing class or field throws here and ends the tick in the catch block below.
            Field globalField = WindowFieldAccess.getGlobalField();

            Object global = globalField.get(windowManager);
            if (global == null)
                return;

            List<?> views = WindowFieldAccess.getViewList(global);
            if (views == null)
                return;

            updateWindowState(views);

            if (null != lastWindowCount && views.size() > lastWindowCount)
            {
                View topView = (View) views.get(views.size() - 1);

                processWindow(topView);
            }

            // Set after processing, so a shrinking list, such as a closed window, only lowers the
            // baseline.
            lastWindowCount = views.size();
        }
        catch (Exception | OutOfMemoryError e)
        {
            AppLogger.logError(TAG, "Failed to update touches overlay.", e);

            // stop further updates when the error is judged fatal
            if (ReflectionUtils.isUnrecoverable(e))
                disabled = true;
        }
    }

    // Counts the windows whose layout type is TYPE_APPLICATION and ORs the window-focus flag of
    // every window that has window layout params into the app state. A lower count than last time
    // means a dialog closed. The close-dialog timestamp is then updated, and the second timestamp
    // too if such windows remain. For example, 2 to 1 updates both; 1 to 0 updates only the first.
    private void updateWindowState(List<?> views)
    {
        if (views == null)
            return;

        // This local shadows the field, so the previous count stays readable for the comparison
        // below.
        int dialogWindowCount = 0;
        boolean hasFocus = false;
        for (Object obj : views)
        {
            if (!(obj instanceof View))
                continue;

            View view = (View) obj;
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams))
                continue;

            hasFocus |= view.hasWindowFocus();
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION)
                ++dialogWindowCount;
        }

        if (this.dialogWindowCount > dialogWindowCount)
            JalvibexCore.getInstance().appState.updateCloseDialogTimestamp();
        if (dialogWindowCount > 0 && this.dialogWindowCount > dialogWindowCount)
            JalvibexCore.getInstance().appState.updateCloseNotOnlyDialogTimestamp();

        JalvibexCore.getInstance().appState.setAppWindowHasFocus(hasFocus);
        this.dialogWindowCount = dialogWindowCount;
    }

    // Hooks a newly opened window. A popup gets an interceptor; otherwise, an application-type
    // window that is a ViewGroup gets the overlay in tap-listener mode. Other window types are
    // left alone.
    private void processWindow(View topWindow)
    {
        if (!(topWindow.getLayoutParams() instanceof WindowManager.LayoutParams))
            return;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) topWindow.getLayoutParams();

        if (hookPopupWindow(topWindow))
            return;

        if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION)
        {
            if (topWindow instanceof ViewGroup)
            {
                attachOverlay((ViewGroup) topWindow, false, true);
            }
        }
    }

    // Applies only up to Android P. A popup's root view is recognised as an inner-class instance,
    // with '$' in its class name, whose enclosing instance is a PopupWindow. Returns true for any
    // popup, even one already hooked, so processWindow does not also treat it as a dialog.
    private boolean hookPopupWindow(View topWindow)
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P)
            return false;

        String className = topWindow.getClass().getName();
        if (className.contains("$"))
        {
            try
            {

                Field outerInstanceField = ReflectionUtils.getOuterInstanceField(topWindow);
                Object outerInstance = outerInstanceField.get(topWindow);

                if (outerInstance instanceof PopupWindow)
                {
                    PopupWindow popupWindow = (PopupWindow) outerInstance;
                    Field touchInterceptorField = WindowFieldAccess.getTouchInterceptorField();
                    Object touchInterceptor = touchInterceptorField.get(popupWindow);
                    // An interceptor of this type is left in place; any other interceptor is
                    // replaced.
                    if (!(touchInterceptor instanceof ViewTouchListener))
                    {
                        popupWindow.setTouchInterceptor(new ViewTouchListener(topWindow));
                    }
                    return true;

                }

            }
            catch (Exception e)
            {
                AppLogger.logError(TAG, "Failed to get this$0 field for " + topWindow.getClass().getSimpleName(), e);
                return false;
            }
        }

        return false;
    }

    // Advances the shared counter and writes it to preferences on each call, so the constructor
    // resumes from the stored value. At Integer.MAX_VALUE it wraps to 0 rather than overflowing to
    // a negative id.
    private static int nextTouchId()
    {
        if (idCounter == Integer.MAX_VALUE)
            idCounter = 0;
        else
            ++idCounter;

        JalvibexCore.getInstance().getPreferences().setTouchCounter(TouchOverlay.idCounter);
        return idCounter;
    }

    private Activity getActivity()
    {
        // Null before any activity is resumed or once the resumed activity has been collected.
        return currentActivity == null ? null : currentActivity.get();
    }

    public void setTouchListener(TouchCountListener touchListener)
    {
        this.touchListener = touchListener;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// ActivityCallbacks

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Held weakly so the overlay does not keep a finished activity alive.
        currentActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Called on every start. attachOverlay reuses an existing overlay, so a restart only
        // re-registers the layout listener.
        attachOverlay((ViewGroup) activity.getWindow().getDecorView(), isExcludedActivity(activity), false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// LifecycleState

    @Override
    public void stop()
    {
        enabled = false;

        if (pollFuture != null)
        {
            // cancel(false) lets a tick that is already running finish. Clearing the future lets a
            // later start() schedule again.
            pollFuture.cancel(false);
            pollFuture = null;
        }
    }

    @Override
    public void start()
    {
        enabled = true;

        // Polling that is already scheduled is not scheduled twice.
        if (pollFuture != null)
            return;

        // The first run is immediate, then one runs every 100 ms. If the core is paused, enabled
        // is still set, but nothing polls until start() is called again.
        if (! JalvibexCore.getInstance().isPaused())
            pollFuture = JalvibexCore.getInstance().getScheduledExecutor().scheduleAtFixedRate(new PollTask(this), 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents()
    {
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// Helper classes

    public interface TouchCountListener
    {
        /**
         * Receives true when a pointer goes down, and on each recorded end whether any other
         * pointer is still down.
         */
        void onTouchStateChanged(boolean isTouching);
    }

    // Touch state for one hooked view. It maps platform pointer ids to the last event recorded for
    // each pointer, and caches the view's on-screen origin until a layout change marks it stale.
    // Pointer ids are matched only within this tracker.
    private class TouchTracker
    {
        final TouchOverlay owner;
        private final int[] screenLocation;
        /**
         * Keyed by pointer id. An entry lives from a recorded Start until its End and holds the
         * latest event stored for that pointer.
         */
        private final SparseArray<TouchEvent> activeTouches;
        private final View.OnLayoutChangeListener layoutListener;
        private boolean locationValid;

        TouchTracker(View targetView)
        {
            owner = TouchOverlay.this;

            layoutListener = new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // A layout change may move the view, so the origin is looked up again on the
                    // next touch.
                    locationValid = false;
                }
            };

            screenLocation = new int[2];
            activeTouches = new SparseArray<TouchEvent>();

            targetView.removeOnLayoutChangeListener(layoutListener);
            targetView.addOnLayoutChangeListener(layoutListener);
        }

        /**
         * Stores a Begin event with a new touch id for the pointer at touchIndex and makes it that
         * pointer's current entry. If the pointer id is still present, this is only logged and the
         * entry is overwritten, so the earlier touch gets no End.
         */
        private void handleDown(TouchInput touch, int touchIndex, float scale, EventStorage eventStorage)
        {
            int touchId = touch.getPointerId(touchIndex);
            TouchEvent previousDown = activeTouches.get(touchId);
            if (previousDown != null)
                AppLogger.logWarning(TAG, "mCurrentTouches already contains key = " + touchId);

            TouchEvent touchEvent = new TouchEvent(System.currentTimeMillis());
            touchEvent.type = TouchEvent.Type.Begin.toString();
            touchEvent.id = Integer.toString(TouchOverlay.nextTouchId());

            touchEvent.xCoordinate = toScreenX(touch.getX(touchIndex), scale);
            touchEvent.y = toScreenY(touch.getY(touchIndex), scale);

            fillTouchEvent(touch, touchIndex, touchEvent);

            eventStorage.addTouchEvent(touchEvent);

            if (owner.touchListener != null)
            {
                owner.touchListener.onTouchStateChanged(true);
            }

            activeTouches.put(touchId, touchEvent);
        }

        /**
         * With a null view, as for drags, the previous origin is kept; before any lookup it is (0,
         * 0).
         */
        private void refreshLocation(View view)
        {
            if (! locationValid && view != null)
            {
                view.getLocationOnScreen(screenLocation);
                locationValid = true;
            }
        }

        /**
         * Adds the view's screen origin, divides by the display scale and rounds. For example,
         * local x 100.4 with origin 50 and scale 2.0 gives round(75.2) = 75.
         */
        private int toScreenX(float localCoord, float displayScale)
        {
            return Math.round((localCoord + screenLocation[0]) / displayScale);
        }

        private int toScreenY(float localCoord, float displayScale)
        {
            return Math.round((localCoord + screenLocation[1]) / displayScale);
        }

        private void fillTouchEvent(TouchInput touch, int touchIndex, TouchEvent touchEvent)
        {
            // Pressure is capped at 1; lower values are kept as reported.
            touchEvent.force = Math.min(1f, touch.getPressure(touchIndex));
            touchEvent.majorRadius = touch.getToolMajor(touchIndex);
            touchEvent.minorRadius = touch.getToolMinor(touchIndex);

            touchEvent.setTool(touch.getToolType(touchIndex));
        }

        /**
         * Entry point for every wrapped touch or drag, and it does nothing while stopped. While
         * touches are ignored, new Starts are dropped, but pointers already tracked still move and
         * end. Start and End act on the pointer at the action index; Move checks every pointer.
         */
        void handleTouch(TouchInput touch, View view)
        {
            if (! enabled)
                return;

            EventStorage eventStorage = JalvibexCore.getInstance().getEventStorage();
            refreshLocation(view);
            TouchInput.Phase phase = touch.getPhase();
            float displayScale = JalvibexCore.getInstance().getDeviceInfoProvider().getDisplayScale(JalvibexCore.getInstance().getContext());

            boolean touchesIgnored = JalvibexCore.getInstance().isTouchIgnored();
            if(phase == TouchInput.Phase.Start && touchesIgnored)
                return;

            switch (phase)
            {
                case Start:
                    handleDown(touch, touch.getActionIndex(), displayScale, eventStorage);
                    break;
                case End:
                {
                    int touchIndex = touch.getActionIndex();
                    int touchId = touch.getPointerId(touchIndex);
                    // An End whose pointer has no recorded Start, for example one pressed while
                    // touches were ignored, is dropped.
                    TouchEvent previousDown = activeTouches.get(touchId);
                    if (previousDown != null)
                    {
                        activeTouches.remove(touchId);

                        if (owner.touchListener != null)
                        {
                            // Reports false only when this was the last pointer down in this
                            // tracker.
                            owner.touchListener.onTouchStateChanged(activeTouches.size() > 0);
                        }

                        TouchEvent touchEvent = new TouchEvent(System.currentTimeMillis());
                        touchEvent.type = TouchEvent.Type.End.toString();
                        touchEvent.id = previousDown.id;

                        touchEvent.xCoordinate = toScreenX(touch.getX(touchIndex), displayScale);
                        touchEvent.y = toScreenY(touch.getY(touchIndex), displayScale);

                        fillTouchEvent(touch, touchIndex, touchEvent);

                        eventStorage.addTouchEvent(touchEvent);
                    }
                    break;
                }
                case Move:
                    int cnt = touch.getPointerCount();
                    for (int i = 0; i < cnt; ++i)
                    {
                        int touchId = touch.getPointerId(i);
                        TouchEvent moveEvent = activeTouches.get(touchId);
                        // A move for an untracked pointer first creates a Begin for it, unless
                        // touches are ignored; then the pointer stays untracked.
                        if (moveEvent == null)
                        {
                            if (touchesIgnored)
                                continue;

                            AppLogger.logWarning(TAG,
                                    StringUtils.formatWithDefaultLocale("Didn't find ACTION_DOWN event for ACTION_MOVE event with index = {0}, id = {1}", i, touchId));

                            handleDown(touch, i, displayScale, eventStorage);
                            moveEvent = activeTouches.get(touchId);
                        }

                        float newForce = Math.min(1f, touch.getPressure(i));
                        int newX = toScreenX(touch.getX(i), displayScale);
                        int newY = toScreenY(touch.getY(i), displayScale);
                        float newMajor = touch.getToolMajor(i);
                        float newMinor = touch.getToolMinor(i);
                        int newTool = TouchEvent.getTool(touch.getToolType(i));

                        // move-event doesn't change
                        if (moveEvent.xCoordinate == newX &&
                            moveEvent.y == newY &&
                            moveEvent.tool == newTool &&
                            !(Math.abs(moveEvent.force - newForce) >= 0.001f) &&
                            !(Math.abs(moveEvent.majorRadius - newMajor) >= 0.001f) &&
                            !(Math.abs(moveEvent.minorRadius - newMinor) >= 0.001f))
                        {
                            // The move is skipped when position and tool are equal and pressure
                            // and both radii differ by less than 0.001, as for force 0.5000 to
                            // 0.5004. Because each test is written as !(diff >= 0.001), a NaN
                            // difference also counts as unchanged.
                            continue;
                        }

                        TouchEvent newMoveEvent = new TouchEvent(System.currentTimeMillis());
                        newMoveEvent.type = TouchEvent.Type.Move.toString();
                        newMoveEvent.id = moveEvent.id;
                        newMoveEvent.xCoordinate = newX;
                        newMoveEvent.y = newY;
                        newMoveEvent.force = newForce;
                        newMoveEvent.tool = newTool;

                        newMoveEvent.majorRadius = newMajor;
                        newMoveEvent.minorRadius = newMinor;

                        eventStorage.addTouchEvent(newMoveEvent);

                        // The next move is compared with this event, not with the Begin.
                        activeTouches.put(touchId, newMoveEvent);
                    }
                    break;
            }
        }
    }

    /**
     * Touch interceptor installed on popup windows.
     */
    private class ViewTouchListener implements View.OnTouchListener
    {
        final TouchOverlay owner;
        private final TouchTracker tracker;

        ViewTouchListener(View view)
        {
            owner = TouchOverlay.this;
            tracker = new TouchTracker(view);
        }

        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            try
            {
                tracker.handleTouch(new MotionEventWrapper(motionEvent), view);
            }
            catch (Exception | OutOfMemoryError e)
            {
                AppLogger.logError(TAG, "Failed to register touch event.", e);
            }

            // Returning false lets the popup handle the touch as usual; recording errors were
            // already logged.
            return false;
        }
    }

    // Installed on a dialog-type window's decor view. It records only the down of a gesture, then
    // 100 ms later an up built from a copy of that down at the same position, so each tap becomes
    // a Begin and End pair. Moves and the real up are not recorded here.
    private class TapTouchListener implements View.OnTouchListener
    {
        final TouchOverlay owner;
        private TouchTracker tracker;

        TapTouchListener(View view)
        {
            owner = TouchOverlay.this;
            tracker = new TouchTracker(view);
        }

        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            try
            {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    tracker.handleTouch(new MotionEventWrapper(motionEvent), view);

                    //Send ACTION_UP event after 100ms
                    final MotionEvent copy = MotionEvent.obtain(motionEvent);
                    // The copy keeps its position and pointer index, and its action becomes up.
                    // The tracker then reads End and finds the same pointer id. A copy is used
                    // because the delivered event may be recycled before the delayed run.
                    copy.setAction((motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_UP);

                    view.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                tracker.handleTouch(new MotionEventWrapper(copy), view);
                            }
                            catch (Exception | OutOfMemoryError e)
                            {
                                AppLogger.logError(TAG, "Failed to register touch event.", e);
                            }
                        }
                    }, 100);
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                AppLogger.logError(TAG, "Failed to register touch event.", e);
            }
            // Returning false leaves the window's own touch handling in place.
            return false;
        }
    }

    // Transparent full-screen layer on top of an activity's content. Each touch is recorded and
    // then dispatched by hand to the parent's children, so the app still gets its input. Each drag
    // is recorded and then passed to the parent while this view is shrunk to zero width.
    private class InterceptLayout extends FrameLayout
    {
        private final TouchTracker tracker;
        private final boolean passThrough;
        private final DragState dragState = new DragState();
        private final int[] location = new int[2];
        /**
         * Guards re-entry: while the parent re-dispatches a drag, drag calls that come back into
         * this view are refused.
         */
        private boolean dispatchingDrag = false;
        /**
         * Copy of the last cancel event, which lets a following drag borrow its tool type; any
         * other touch clears it.
         */
        private TouchInput lastTouch = null;

        public InterceptLayout(Context context)
        {
            this(context, null);
        }

        public InterceptLayout(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public InterceptLayout(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            passThrough = false;
            tracker = new TouchTracker(this);
        }

        private boolean dispatchToView(View target, MotionEvent ev)
        {
            // This overlay skips itself, so dispatching through the parent's children cannot
            // recurse back here.
            if (target == this)
                return false;

            return target.dispatchTouchEvent(ev);
        }

        @Override
        public boolean dispatchDragEvent(DragEvent event)
        {
            int dragAction = event.getAction();

            if (dispatchingDrag)
                return false;

            ViewGroup parent;
            // Without a parent ViewGroup the drag cannot be forwarded, so it is reported as
            // unhandled and the drag state is cleared.
            if ((getParent() instanceof ViewGroup))
                parent = (ViewGroup) getParent();
            else
            {
                dragState.clear();
                return false;
            }

            // While stopped, drags take the normal FrameLayout path and are not recorded.
            if (! enabled)
                return super.dispatchDragEvent(event);

            dragState.reset();
            dragState.lastX = event.getX();
            dragState.lastY = event.getY();

            boolean result = true;
            try
            {
                tracker.handleTouch(new DragEventWrapper(event, lastTouch), null);
            }
            catch (Exception | OutOfMemoryError e)
            {
                AppLogger.logError(TAG, "Failed to register drag event.", e);
                // The default handling runs only when recording fails; for a location or a drop,
                // its result is then replaced by the parent's result.
                result = super.dispatchDragEvent(event);
            }

            if (dragAction == DragEvent.ACTION_DRAG_LOCATION || dragAction == DragEvent.ACTION_DROP)
            {
                dispatchingDrag = true;

                // A right edge equal to the left gives this view no width while the parent
                // dispatches, so the location or drop skips the overlay and reaches the views
                // below. The width is restored afterwards.
                int oldRight = this.getRight();
                this.setRight(getLeft());
                result = parent.dispatchDragEvent(event);

                this.setRight(oldRight);
                dispatchingDrag = false;
            }

            // The end of a drag clears all per-drag state.
            if (dragAction == DragEvent.ACTION_DRAG_ENDED)
                dragState.clear();

            return result;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            // Returning false while stopped means the overlay takes no part in dispatch.
            if (! enabled)
                return false;

            try
            {
                tracker.handleTouch(new MotionEventWrapper(ev), this);
            }
            catch (Exception | OutOfMemoryError e)
            {
                AppLogger.logError(TAG, "Failed to register touch event.", e);
                // If recording fails, the event is not forwarded and false lets the platform
                // handle it.
                return false;
            }

            if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
                lastTouch = new MotionEventWrapper(MotionEvent.obtain(ev));
            else
                lastTouch = null;

            if (getParent() instanceof ViewGroup)
            {
                ViewGroup parent = (ViewGroup) getParent();
                boolean result = false;

                // FrameLayout children are tried from the top of the z-order down, and other
                // parents in index order. The first child that handles the event stops the loop.
                if (parent instanceof FrameLayout)
                {
                    for (int i = parent.getChildCount() - 1; i >= 0; --i)
                    {
                        View child = parent.getChildAt(i);
                        result = dispatchToView(child, ev);
                        if (result)
                            break;
                    }
                }
                else
                {
                    for (int i = 0; i < parent.getChildCount(); ++i)
                    {
                        View child = parent.getChildAt(i);
                        result = dispatchToView(child, ev);
                        if (result)
                            break;
                    }
                }


                // An event that no view handles goes to the activity's onTouchEvent.
                if (! result)
                {
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.onTouchEvent(ev);
                }

                // True is returned even when nothing handled the event, so the platform keeps
                // sending the rest of the gesture to this overlay.
                return true;
            }

            return false;
        }

    }
}
