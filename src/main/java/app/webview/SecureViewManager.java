/*
 * Computes which screen areas are covered by registered secure views, the soft keyboard and
 * manually added rects. Views are registered into weak maps of WindowRecords, scroll-view records
 * and root-view histories. Layout, scroll, focus and app-bar listeners keep appending timestamped
 * screen rects to those histories. computeSecureState turns the histories for a time window into
 * either a whole-screen result or a list of RectInfo areas. lock guards the maps, while
 * addedRects, externalRects, timedRects and screenLocation are each synchronized on themselves.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;

import org.apache.commons.lang3.math.NumberUtils;

import app.support.AppLogger;
import app.support.BackgroundExecutor;
import app.support.FeatureFlags;
import app.support.FileMatcher;
import app.support.XmlLayoutUtils;
import web.hook.WebViewInjector;

public class SecureViewManager {

    static final String TAG = "j";
    /**
     * Maps each secure view to its record. The weak keys drop an entry once nothing else
     * references the view. Iterations over this map hold lock.
     */
    final WeakHashMap<View, WindowRecord> secureViews = new WeakHashMap<>();
    /**
     * Maps scroll parents found during registration to their scroll position, offset and rect
     * history. Keyed weakly like secureViews.
     */
    final WeakHashMap<View, ViewRecord> scrollViewInfos = new WeakHashMap<>();
    /**
     * Holds the root views of registered secure views with their rect histories. Read back through
     * records' secondary views and by isFloatingWindow.
     */
    private final WeakHashMap<View, RectHistory> viewInfos = new WeakHashMap<>();
    /**
     * Keyboard areas recorded by updateKeyboardRect, oldest first. Synchronized on itself and
     * pruned by age on each update.
     */
    private final List<TimestampedValue<Rect>> timedRects = new LinkedList<>();
    /**
     * Scratch list reused by getScrollOffset, getViewRect and collectViewRects. Each clears it
     * before filling, so its contents last only until the next of those calls.
     */
    private final ArrayList<RectInfo> viewStates = new ArrayList<>();
    /**
     * Monitor for secureViews, scrollViewInfos and viewInfos, also taken by the listener task
     * classes.
     */
    final Object lock = new Object();
    /**
     * Smallest scroll or offset movement, in pixels, that counts as a change. Computed lazily by
     * updateDimensions.
     */
    private Integer scrollThreshold;
    /**
     * Pixels subtracted from the visible frame's bottom when isFloatingWindow() is true.
     */
    private Integer keyboardOffset;
    private AppBarOffsetListener offsetMonitor;
    /**
     * Reused buffer for getLocationOnScreen. Callers synchronize on it while reading the two
     * coordinates.
     */
    private final int[] screenLocation = new int[2];
    /**
     * Returned by getScrollOffset and overwritten on its next call.
     */
    private final Point scrollPoint = new Point();
    /**
     * Scratch rects for updateKeyboardRect, used only inside the timedRects monitor.
     */
    private final Rect visibleFrame = new Rect();
    private final Rect keyboardBounds = new Rect();
    /**
     * Per-call cache in computeSecureState of each secondary view's rect, so records sharing one
     * view compute it once.
     */
    private final HashMap<View, Rect> viewRects = new HashMap<>();
    /**
     * Scratch list of per-view unions for collectViewRects.
     */
    private final ArrayList<Rect> windowRects = new ArrayList<>();
    /**
     * Rects added through addRect, kept unique by value and synchronized on itself.
     */
    private final ArrayList<Rect> addedRects = new ArrayList<>();
    /**
     * Rects given by setExternalRects, replaced as a whole on each call.
     */
    private final List<Rect> externalRects = new ArrayList<>();
    /**
     * Fragments waiting for their view, per FragmentManager. A manager present here already has
     * lifecycle callbacks registered.
     */
    private final WeakHashMap<FragmentManager, Set<Object>> fragmentViews = new WeakHashMap<>();
    /**
     * Null until the first keyboard measurement, then the last result of
     * ViewUtils.isSoftKeyboardShown.
     */
    private Boolean softKeyboardShown;
    /**
     * Time the keyboard was last seen going from shown to hidden. Null until that first happens.
     */
    private Long keyboardTime;
    /**
     * Written by the layout listeners and read by refreshVisibleViews without lock.
     */
    long lastLayoutTime = 0L;
    /**
     * Last time computeViewDelay saw multi-window mode. Synchronized through actionLock.
     */
    private long lastActionTime;
    private final Object actionLock = new Object();

    /**
     * A match anywhere under the activity's decor view sets the record's minimized flag in
     * registerView.
     */
    private final FileMatcher<View> windowFilter = new FileMatcher<View>() {
        @Override
        public boolean matches(View view) {
            return FeatureFlags.isViewPager(view);
        }
    };

    /**
     * A match anywhere under the activity's decor view sets the record's hidden flag in
     * registerView.
     */
    private final FileMatcher<View> decorFilter = new FileMatcher<View>() {
        @Override
        public boolean matches(View view) {
            return FeatureFlags.isDrawerLayout(view);
        }
    };

    /**
     * Both layout listeners hold this manager and queue their work through BackgroundExecutor.
     */
    private final View.OnLayoutChangeListener layoutListener = new LayoutChangeListener(this);
    private final View.OnLayoutChangeListener scrollLayoutListener = new ScrollLayoutListener(this);
    /**
     * Tracks focus moves among records whose edit kind is not None. Losing focus stamps
     * lastPinnedTimestamp and clears alwaysVisible. Gaining focus clears the stamp and sets
     * alwaysVisible.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            long now = System.currentTimeMillis();

            synchronized (lock) {
                for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                    if (entry.getValue().editType == EditKind.None) {
                        continue;
                    }

                    if (entry.getKey() == oldFocus) {
                        entry.getValue().lastPinnedTimestamp = now;
                        entry.getValue().alwaysVisible = false;
                    } else if (entry.getKey() == newFocus) {
                        entry.getValue().lastPinnedTimestamp = null;
                        entry.getValue().alwaysVisible = true;
                    }
                }
            }
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        // Reused between callbacks. It is cleared before and after each pass so it holds no views
        // in between.
        private final HashSet<View> changedViews = new HashSet<>();

        public void onScrollChanged() {
            try {
                changedViews.clear();

                synchronized (lock) {
                    for (Map.Entry<View, ViewRecord> e : SecureViewManager.this.scrollViewInfos.entrySet()) {
                        Point maxPoint = e.getValue().position;
                        View view = e.getKey();
                        // Example with threshold 6: stored (0, 100) and current (0, 104) give
                        // distance 4 and are ignored. (0, 107) gives 7, so (0, 107) is stored and
                        // the view is marked changed. A missing position always counts as a
                        // change.
                        if (maxPoint == null ||
                                SecureViewManager.this.getMaxAxisDistance(view.getScrollX(), view.getScrollY(), maxPoint.x, maxPoint.y) >= SecureViewManager.this.getScrollThreshold()) {
                            if (maxPoint == null) {
                                maxPoint = new Point();
                                e.getValue().position = maxPoint;
                            }

                            maxPoint.x = view.getScrollX();
                            maxPoint.y = view.getScrollY();
                            changedViews.add(view);
                        }
                    }

                    for (Map.Entry<View, WindowRecord> e : SecureViewManager.this.secureViews.entrySet()) {
                        // reset() runs for every record, changed or not, before only the records
                        // whose view scrolled are re-measured.
                        e.getValue().reset();
                        View view = e.getValue().getView();
                        if (view == null || !changedViews.contains(view)) {
                            continue;
                        }

                        SecureViewManager.this.updateViewInfo(e.getKey(), e.getValue());
                    }
                }
                changedViews.clear();
            } catch (Exception | OutOfMemoryError error) {
                AppLogger.logError(TAG, "Failed to register touch event.", error);
            }
        }
    };
    /**
     * Re-measures shown and overlay records once a dialog closes.
     */
    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            refreshAllViews();
        }
    };

    /**
     * offsetMonitor exists only when FeatureFlags.scrollSupportAvailable is set at construction.
     */
    public SecureViewManager(JalvibexState state) {
        if (FeatureFlags.scrollSupportAvailable) {
            initOffsetMonitor();
        }
        state.setNotOnlyDialogClosedListener(dialogClosedListener);
    }

    /**
     * Returns the index of the first rect equal by value, or -1 for a null list or no match.
     */
    private int indexOfRect(ArrayList<Rect> rects, Rect rect) {
        if (rects == null) {
            return -1;
        } else {
            for(int i = 0; i < rects.size(); ++i) {
                if (rects.get(i).equals(rect)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Defers registration of a fragment that has no view yet until its view is created. A fragment
     * whose manager cannot be found is only logged.
     */
    private void trackFragment(final Fragment fragment, @Nullable Activity activity, final boolean modal) {
        FragmentManager fragmentManager = null;

        try {
            // The cast to FragmentActivity can throw for other activity types. Any Throwable
            // leaves fragmentManager null and ends in the warning below.
            Activity ownerActivity = activity != null ? activity : fragment.getActivity();
            if (ownerActivity != null) {
                fragmentManager = ((FragmentActivity)ownerActivity).getSupportFragmentManager();
            }
        } catch (Throwable ignored) {
        }

        if (fragmentManager != null) {
            if (!fragmentViews.containsKey(fragmentManager)) {
                registerFragment(fragment, fragmentManager);
                // Registered once per manager. Passing true also delivers events from child
                // fragment managers. A pending fragment is registered as a secure view when its
                // view is created, then leaves the pending set.
                fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                        super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                        Set<Object> fragments = fragmentViews.get(fm);
                        if (fragments != null && fragments.contains(f)) {
                            View rootView = f.getView();
                            if (rootView != null) {
                                SecureViewManager.this.registerView(rootView, false, false, modal);
                                fragments.remove(f);
                            }
                        }

                    }
                }, true);
            } else {
                registerFragment(fragment, fragmentManager);
            }
        } else {
            AppLogger.logWarning(TAG, "Both View and FragmentManager are not available. Can't add " + fragment + " as secure view.");
        }
    }

    /**
     * The pending set holds fragments weakly, so a discarded fragment drops out without being
     * registered.
     */
    private void registerFragment(Fragment fragment, FragmentManager fragmentManager) {
        Set<Object> fragments = fragmentViews.get(fragmentManager);
        if (fragments == null) {
            fragments = Collections.newSetFromMap(new WeakHashMap<>());
        }
        fragments.add(fragment);
        // put is needed when the set was just created. For an existing set it stores the same
        // object again.
        fragmentViews.put(fragmentManager, fragments);
    }

    /**
     * Creates or replaces the record for view and hooks its listeners. isWebView produces a
     * WebViewSyncTracker. isDisabled produces a dismissed record with no scroll parent, no root
     * view, no decor checks and no child walk. Returns null only for a null view. On an exception
     * it returns whatever record was built so far, which may be null.
     */
    private WindowRecord registerView(View view, boolean isWebView, boolean isDisabled, boolean isDialog) {
        if (view == null) {
            return null;
        } else {
            WindowRecord record = null;

            try {
                synchronized (lock) {
                    // The first registration fixes the pixel thresholds from this view's context.
                    if (scrollThreshold == null) {
                        updateDimensions(view.getContext());
                    }

                    View scrollParent = null;
                    View rootView = null;
                    boolean windowVisible = false;
                    boolean decorVisible = false;

                    // Disabled registrations skip the scroll, decor and root-view work, so
                    // scrollParent and rootView stay null in the record.
                    if (!isDisabled) {
                        scrollParent = findScrollParent(view);
                        if (scrollParent != null) {
                            addScrollViewInfo(scrollParent);
                        }

                        decorVisible = hasDecorViewMatch(view);
                        windowVisible = hasWindowViewMatch(view);

                        rootView = view.getRootView();
                        registerInfoView(rootView);
                    }

                    // Read before put, so a web view re-registered over a plain record can be
                    // detected.
                    WindowRecord oldRecord = secureViews.get(view);

                    if (isWebView) {
                        record = new WebViewSyncTracker(scrollParent, rootView, view);
                    } else {
                        record = new WindowRecord(scrollParent, rootView, isDialog);
                    }

                    record.setDismissed(isDisabled);
                    record.hidden = decorVisible;
                    record.minimized = windowVisible;

                    // Only a plain-to-web-view replacement starts suspended. A fresh web view, or
                    // one replacing another tracker, does not.
                    if (oldRecord != null && !(oldRecord instanceof WebViewSyncTracker) && isWebView) {
                        ((WebViewSyncTracker)record).setSuspended(true);
                    }

                    EditKind editKind = EditKind.classify(view, isWebView);
                    record.editType = editKind;
                    if (editKind != EditKind.None) {
                        // Remove-then-add leaves the focus listener attached once, however many
                        // views of this tree are registered.
                        view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
                        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
                    }

                    secureViews.put(view, record);

                    // An unlaid view gets no initial rect, and alwaysVisible is not set from focus
                    // here.
                    if (ViewUtils.isLaidOutSafe(view, false)) {
                        Context context = getContextOrDefault(view);
                        if (context == null) {
                            // Returning here skips the listener hooks and the child walk below.
                            return record;
                        }

                        DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
                        int windowMode = deviceInfo.getDisplayId(context);
                        RectInfo state = new RectInfo(System.currentTimeMillis(), getScreenRect(view), windowMode);
                        record.addRect(state);
                        record.alwaysVisible = view.hasFocus();
                    }
                }

                // Listeners are hooked outside lock. Remove-then-add again keeps one registration
                // per view.
                view.removeOnLayoutChangeListener(layoutListener);
                view.addOnLayoutChangeListener(layoutListener);
                view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

                if (!isDisabled) {
                    addChildViews(view, view, isDialog);
                }

                return record;
            } catch (Exception e) {
                AppLogger.logError(TAG, "Failed to add secure view", e);
                return record;
            }
        }
    }

    /**
     * Walks all descendants. Only EditTexts are registered; other ViewGroups are searched
     * recursively and everything else is ignored. isDialog is passed through.
     */
    private void addChildViews(View view, View anchor, boolean isDialog) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof EditText) {
                    // Each EditText is anchored to the top view passed in, not to its immediate
                    // parent, so removing that top view drops them all.
                    registerView(child, false, false, isDialog).anchorRef = new WeakReference<>(anchor);
                } else if (child instanceof ViewGroup) {
                    addChildViews(child, anchor, isDialog);
                }
            }
        }

    }

    /**
     * With always null every record counts. Otherwise only records whose overlay status equals it
     * are checked. A record counts when its view is shown now or its timestamp is later than the
     * given time.
     */
    private boolean hasVisibleSecureView(long timestamp, Boolean always) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> record : secureViews.entrySet()) {
                if (always != null && always != record.getValue().isOverlayWindow(record.getKey())) {
                    continue;
                }

                if (record.getKey().isShown() || record.getValue().timestamp > timestamp) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Appends every manual rect, then every external rect, to states with the current time and
     * window mode 0. The first rect reaching from (0, 0) to the full resolution stops the scan
     * with WholeScreen and is not appended. Example: a rect (0, 0, 1080, 2400) on a 1080 x 2400
     * screen returns WholeScreen.
     */
    private CoverageResult collectManualRects(List<RectInfo> states, DeviceInfoProvider.Resolution resolution) {
        long now = System.currentTimeMillis();
        Rect rect;
        synchronized (addedRects) {
            // The update clause of the for loop appends each rect only after the full-screen check
            // has passed it.
            for (Iterator<Rect> iterator = addedRects.iterator(); iterator.hasNext(); states.add(new RectInfo(now, rect, 0))) {
                rect = iterator.next();
                if (rect.left <= 0 && rect.top <= 0 && rect.right >= resolution.width && rect.bottom >= resolution.height) {
                    return CoverageResult.WholeScreen;
                }
            }
        }

        synchronized (externalRects) {
            if (externalRects.size() > 0) {
                for(Iterator<Rect> iterator = externalRects.iterator(); iterator.hasNext(); states.add(new RectInfo(now, rect, 0))) {
                    rect = iterator.next();
                    if (rect.left <= 0 && rect.top <= 0 && rect.right >= resolution.width && rect.bottom >= resolution.height) {
                        return CoverageResult.WholeScreen;
                    }
                }
            }

            return CoverageResult.Rects;
        }
    }

    /**
     * Covers the part of the screen left over by shown, dismissed records, which are the disabled
     * registrations such as activity decor views. Returns None at once when JalvibexCore.getInstance().getActivityTracker().isInMultiWindow() is
     * false.
     */
    private CoverageResult collectViewRects(long startTime, long endTime, int windowMode, List<RectInfo> states, DeviceInfoProvider.Resolution resolution) {
        com.jalvibex.library.ActivityTracker tracker = JalvibexCore.getInstance().getActivityTracker();
        if (!tracker.isInMultiWindow()) {
            return CoverageResult.None;
        } else {
            windowRects.clear();

            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                WindowRecord info = entry.getValue();
                // Only shown, dismissed records, such as decor views, count here.
                if (info.isDismissed() && entry.getKey().isShown()) {
                    viewStates.clear();
                    RectInfo.computeRects(info.getRects(), null, null, startTime, endTime, windowMode, viewStates, resolution);
                    if (viewStates.size() == 0) {
                        continue;
                    }

                    // If one view's rects fall into different split states within the window, the
                    // whole screen counts as covered.
                    if (hasMultiWindowSplit(viewStates, windowMode, resolution)) {
                        return CoverageResult.WholeScreen;
                    }

                    Rect u = RectInfo.unionRect(viewStates);
                    windowRects.add(u);
                }
            }

            // The union of all such views is taken as this app's part of the split, and the rest
            // of the screen goes into states.
            Rect rect = com.jalvibex.library.util.RectUtils.union(windowRects);
            RectInfo m = new RectInfo(System.currentTimeMillis(), getRemainingArea(rect, windowMode, resolution), windowMode);
            if (!com.jalvibex.library.util.RectUtils.isEmpty(m.value)) {
                states.add(m);
                return CoverageResult.Rects;
            } else {
                return CoverageResult.None;
            }
        }
    }

    /**
     * Returns the part of the screen on the other side of viewRe. Example: state Left with
     * viewRe.right = 540 gives (540, 0, resolution.width, resolution.height). Any state not listed leaves
     * an empty rect.
     */
    private static Rect getRemainingArea(Rect viewRe, int windowMode, DeviceInfoProvider.Resolution resolution) {
        Rect area = new Rect();
        MultiWindowState state = MultiWindowState.get(viewRe, windowMode, resolution);
        // MultiWindowState.get classifies where the union sits. Fields of area not set below stay
        // 0.
        switch (state) {
            case Left:
                area.left = viewRe.right;
                area.right = resolution.width;
                area.bottom = resolution.height;
                break;
            case Top:
                area.top = viewRe.bottom;
                area.right = resolution.width;
                area.bottom = resolution.height;
                break;
            case Right:
                area.right = viewRe.left;
                area.bottom = resolution.height;
                break;
            case Bottom:
                area.bottom = viewRe.top;
                area.right = resolution.width;
                break;
        }

        return area;
    }

    /**
     * True when any state's MultiWindowState differs from the first one's. Zero or one state never
     * counts as a split.
     */
    private static boolean hasMultiWindowSplit(List<RectInfo> states, int windowMode, DeviceInfoProvider.Resolution resolution) {
        if (states.size() <= 1) {
            return false;
        } else {
            MultiWindowState state = MultiWindowState.get(states.get(0).value, windowMode, resolution);

            for (int i = 1; i < states.size(); ++i) {
                RectInfo ri = states.get(i);
                if (MultiWindowState.get(ri.value, windowMode, resolution) != state) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True only for an existing WebViewSyncTracker record whose matchesView(view) is false. No
     * record, or a plain record, gives false.
     */
    private boolean isDisabledSecureView(View view) {
        synchronized (lock) {
            WindowRecord record = secureViews.get(view);
            return record instanceof WebViewSyncTracker && !record.matchesView(view);
        }
    }

    private long getLastActionTime() {
        synchronized (actionLock) {
            return lastActionTime;
        }
    }

    private void setLastActionTime(long time) {
        synchronized (actionLock) {
            lastActionTime = time;
        }
    }

    /**
     * Runs only when a layout happened within the last 200 ms; otherwise the stored histories are
     * used as they are. It re-measures shown secure views that already have rects, and shown
     * scroll views. The lists are filled under lock and measured on the main looper, so lock
     * is not held while waiting.
     */
    private void refreshVisibleViews() {
        if (System.currentTimeMillis() - lastLayoutTime > 200L) {
            return;
        }

        ArrayList<View> scrollViews = new ArrayList<>();
        ArrayList<View> webViews = new ArrayList<>();
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (!entry.getKey().isShown()) {
                    continue;
                }

                // Views without recorded rects are left out, as computeSecureState skips such
                // records as well.
                if (entry.getValue().getRects().size() == 0) {
                    continue;
                }

                webViews.add(entry.getKey());
            }

            for (View view : scrollViewInfos.keySet()) {
                if (!view.isShown()) {
                    continue;
                }

                scrollViews.add(view);
            }
        }

        final Semaphore semaphore = new Semaphore(0);
        // The posted task measures outside the lock taken above. updateViewInfo takes lock itself
        // for recording.
        BackgroundExecutor.executeWithPriority(new Runnable() {
            @Override
            public void run() {
                try {
                    for (View view : webViews) {
                        SecureViewManager.this.updateViewInfo(view, SecureViewManager.this.secureViews.get(view));
                    }

                    for (View view : scrollViews) {
                        SecureViewManager.this.updateViewInfo(view, SecureViewManager.this.scrollViewInfos.get(view));
                    }

                    semaphore.release();
                } catch (Exception | OutOfMemoryError error) {
                    AppLogger.logError(TAG, "Failed to add view state.", error);
                }
            }
        });

        // Give the posted refresh a short moment to finish before reading the states.
        try {
            // A timeout or interruption just ends the wait. The task may still finish later and
            // record its rects.
            semaphore.tryAcquire(25L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Computed lazily from the core context when no registration has set it yet.
     */
    final int getScrollThreshold() {
        if (scrollThreshold == null) {
            updateDimensions(JalvibexCore.getInstance().getContext());
        }

        return scrollThreshold;
    }

    private int getKeyboardOffset() {
        if (keyboardOffset == null) {
            updateDimensions(JalvibexCore.getInstance().getContext());
        }

        return keyboardOffset;
    }

    /**
     * Example: dpRatio 3.0 gives scrollThreshold round(2.0 * 3.0) = 6 and keyboardOffset
     * round(85.0 * 3.0) = 255 pixels. The ratio is read from the context passed in, which is the
     * view's own context when a view is registered before launch.
     */
    private void updateDimensions(Context context) {
        // A null context leaves both values unchanged.
        if (context != null) {
            DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
            float dpRatio = deviceInfo.getDensity(context);
            scrollThreshold = Math.round(2.0F * dpRatio);
            keyboardOffset = Math.round(85.0F * dpRatio);
        }
    }

    /**
     * Always replaces the root view's history with a fresh one, so each registration drops earlier
     * root rects. An initial rect is recorded only when the root is laid out.
     */
    private void registerInfoView(View view) {
        RectHistory record = new RectHistory();
        viewInfos.put(view, record);

        if (ViewUtils.isLaidOutSafe(view, false)) {
            Context context = getContextOrDefault(view);
            if (context == null) {
                return;
            }

            DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
            int windowMode = deviceInfo.getDisplayId(context);
            Rect screenRect = getScreenRect(view);
            record.recordRect(System.currentTimeMillis(), screenRect, windowMode);
        }
    }

    // Returns the start of the period whose states are considered for the given view.
    private long computeViewDelay(View curr, WindowRecord info, long startTime, long endTime) {
        // Example with startTime 5000 and endTime 10000: a web view record gets 9000 and an
        // overlay window 8700. A plain record gets 9000 within a second of multi-window mode and
        // 5000 otherwise.
        if (info instanceof WebViewSyncTracker) {
            return endTime - 1000L;
        } else if (info.isOverlayWindow(curr)) {
            return endTime - 1300L;
        } else {
            long now = System.currentTimeMillis();
            // The action time is refreshed only while JalvibexCore.getInstance().getActivityTracker().isInMultiWindow() holds. Once that stops, the
            // shortened window lasts at most one more second.
            if (JalvibexCore.getInstance().getActivityTracker().isInMultiWindow()) {
                setLastActionTime(now);
            }

            return now - getLastActionTime() < 1000L ? endTime - 1000L : startTime;
        }
    }

    /**
     * Adds keyboard areas for the window to states, stamped endTime. Nothing is added in window
     * mode ORIENTATION_LANDSCAPE, with no secure views, or without an input method manager.
     * Nothing is added either when no input method is active and the keyboard has not closed since
     * startTime.
     */
    private void collectKeyboardRects(long startTime, long endTime, int windowMode, List<RectInfo> states) {
        if (windowMode == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        if (secureViews.size() == 0) {
            return;
        }

        // isRecent means the keyboard went from shown to hidden at or after startTime.
        boolean isRecent = this.keyboardTime != null && this.keyboardTime >= startTime;
        Context context = JalvibexCore.getInstance().getContext();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        if (!imm.isActive() && !isRecent) {
            return;
        }

        // A close within the window is treated like a shown keyboard when selecting rects.
        boolean keyboardShown = this.softKeyboardShown != null && this.softKeyboardShown || isRecent;
        List<Rect> rects = getTimedRects(startTime, endTime, keyboardShown);

        for (Rect rect : rects) {
            states.add(new RectInfo(endTime, rect, windowMode));
        }

    }

    /**
     * Order matters. The V1 check and isPinnedSince come first. Then modal records, window mode 2
     * and overlay windows cover the whole screen. Only after that is the keyboard area considered.
     */
    private CoverageResult collectEntryRects(Map.Entry<View, WindowRecord> entry, long start, long endTime, int windowMode, List<RectInfo> states, DeviceInfoProvider.Resolution resolution) {
        if (JalvibexCore.getInstance().getVideoConfig().getVideoMode() == InternalVideoMode.V1 && !entry.getValue().modal) {
            return CoverageResult.None;
        } else if (!entry.getValue().isPinnedSince(start)) {
            return CoverageResult.None;
        } else if (entry.getValue().modal) {
            return CoverageResult.WholeScreen;
        } else if (windowMode == Configuration.ORIENTATION_LANDSCAPE) {
            return CoverageResult.WholeScreen;
        } else if (entry.getValue().isOverlayWindow(entry.getKey())) {
            return CoverageResult.WholeScreen;
        } else {
            boolean isShown = false;
            Context context = JalvibexCore.getInstance().getContext();
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // isActive(view) tells whether the input method is serving this exact view.
                if (imm.isActive(entry.getKey())) {
                    isShown = true;
                }
            }

            // Keyboard handling continues for edit containers, for the view the input method
            // serves, or when the keyboard closed within the window.
            boolean descendant = entry.getValue().editType == EditKind.EditContainer || isShown;
            boolean descendantPassword = this.keyboardTime != null && this.keyboardTime >= start;
            if (!descendant && !descendantPassword) {
                return CoverageResult.None;
            } else {
                // An unknown or shown keyboard is measured again first, so the checks below see
                // the current state.
                if (this.softKeyboardShown == null || this.softKeyboardShown) {
                    this.updateKeyboardRect(entry.getKey(), resolution);
                }

                if (this.softKeyboardShown != null && this.softKeyboardShown || descendantPassword) {
                    List<Rect> rects = this.getTimedRects(start, endTime, true);
                    Iterator<Rect> iterator = rects.iterator();
                    while(iterator.hasNext()) {
                        Rect rect = iterator.next(); states.add(new RectInfo(endTime, rect, windowMode));
                    }

                    return CoverageResult.Rects;
                } else if (entry.getValue().editType == EditKind.EditContainer) {
                    List<RectInfo> windows = entry.getValue().getRects();
                    if (windows.isEmpty()) {
                        return CoverageResult.None;
                    } else {
                        // Example: a last rect bottom of 1500 on a 1080 x 2400 screen adds (0,
                        // 1500, 1080, 2400), the area below the container.
                        RectInfo last = windows.get(windows.size() - 1);
                        int top = last.value.bottom;
                        Rect result = new Rect(0, top, resolution.width, resolution.height);
                        states.add(new RectInfo(endTime, result, windowMode));
                        return CoverageResult.Rects;
                    }
                } else {
                    return CoverageResult.None;
                }
            }
        }
    }

    /**
     * Selects keyboard rects for the window while holding the timedRects monitor, then merges them
     * after releasing it.
     */
    private List<Rect> getTimedRects(long startTime, long endTime, boolean includeKeyboard) {
        List<Rect> rects;
        synchronized (timedRects) {
            rects = TimestampedValue.collectInRange(timedRects, startTime, endTime, includeKeyboard);
        }

        return com.jalvibex.library.util.RectUtils.mergeRects(rects);
    }

    /**
     * Returns the top-left corner of the highest rect the scroll view had within the window.
     * Returns null for a null or unknown view, a null context, or no rects. The result is the
     * shared scrollPoint, so it must be read before the next call.
     */
    private Point getScrollOffset(View view, long startTime, long endTime, DeviceInfoProvider.Resolution resolution) {
        if (view != null) {
            ViewRecord info = this.scrollViewInfos.get(view);
            if (info != null) {
                Context context = this.getContextOrDefault(view);
                if (context == null) {
                    return null;
                } else {
                    DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
                    int windowMode = deviceInfo.getDisplayId(context);
                    this.viewStates.clear();
                    RectInfo.computeRects(info.getRects(), null, null, startTime, endTime, windowMode, this.viewStates, resolution);
                    if (this.viewStates.size() == 0) {
                        return null;
                    } else {
                        // Example: rects with tops 300 and 120 give the corner of the one at 120.
                        Rect rect = this.getTopRect(this.viewStates);
                        this.scrollPoint.y = rect.top;
                        this.scrollPoint.x = rect.left;
                        return this.scrollPoint;
                    }
                }
            } else {
                AppLogger.logWarning(TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the intersection of all rects the view had within the window, taken from viewInfos.
     * Returns null under the same conditions as getScrollOffset.
     */
    private Rect getViewRect(View view, long startTime, long endTime, DeviceInfoProvider.Resolution resolution) {
        if (view != null) {
            RectHistory info = this.viewInfos.get(view);
            if (info != null) {
                Context context = this.getContextOrDefault(view);
                if (context == null) {
                    return null;
                } else {
                    DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
                    int windowMode = deviceInfo.getDisplayId(context);
                    this.viewStates.clear();
                    RectInfo.computeRects(info.getRects(), null, null, startTime, endTime, windowMode, this.viewStates, resolution);
                    if (this.viewStates.size() == 0) {
                        return null;
                    } else {
                        return RectInfo.intersectRect(this.viewStates);
                    }
                }
            } else {
                AppLogger.logWarning(TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the rect with the smallest top. On ties the earliest one wins. states must not be
     * empty.
     */
    private Rect getTopRect(List<RectInfo> states) {
        Rect top = states.get(0).value;

        for (int i = 1; i < states.size(); ++i) {
            Rect rect = states.get(i).value;
            if (rect.top < top.top) {
                top = rect;
            }
        }

        return top;
    }

    /**
     * Gives false whenever FeatureFlags.hasViewPager is off.
     */
    private boolean hasWindowViewMatch(@NonNull View view) {
        if (!FeatureFlags.hasViewPager) {
            return false;
        }

        return findMatchingView(view, windowFilter);
    }

    /**
     * Gives false whenever FeatureFlags.hasDrawerLayout is off.
     */
    private boolean hasDecorViewMatch(@NonNull View view) {
        if (!FeatureFlags.hasDrawerLayout) {
            return false;
        }

        return findMatchingView(view, decorFilter);
    }

    /**
     * Resolves the activity from the view's context, or else its root view's context, and searches
     * the whole decor view with the filter. Any matching view in the same activity counts, not
     * only ancestors of the view. A non-activity context or a missing window gives false.
     */
    private static boolean findMatchingView(@NonNull View view, FileMatcher<View> filter) {
        Context context = view.getContext();
        if (!(context instanceof Activity)) {
            View rootView = view.getRootView();
            if (rootView != null) {
                context = rootView.getContext();
            }
        }

        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            if (activity.getWindow() != null) {
                View decorView = activity.getWindow().getDecorView();
                return decorView != null && ViewUtils.getView(decorView, filter) != null;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Starts tracking a scroll parent. It hooks scrollLayoutListener, looks for an app bar near it
     * when scroll support exists, and stores a fresh ViewRecord with an initial rect if the view
     * is laid out. Each call replaces the view's earlier record, dropping its stored scroll
     * position and offset.
     */
    private void addScrollViewInfo(View view) {
        view.removeOnLayoutChangeListener(scrollLayoutListener);
        view.addOnLayoutChangeListener(scrollLayoutListener);
        View secondaryView = null;

        if (FeatureFlags.scrollSupportAvailable) {
            secondaryView = findSecureChild(view);
        }

        // The secondary view is held weakly. A null one is wrapped as well.
        ViewRecord record = new ViewRecord(new WeakReference<>(secondaryView));
        if (ViewUtils.isLaidOutSafe(view, false)) {
            Context context = getContextOrDefault(view);
            if (context == null) {
                // A null context returns before the record is stored, leaving the listener
                // attached with no entry in scrollViewInfos.
                return;
            }

            DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
            int windowMode = deviceInfo.getDisplayId(context);
            Rect screenRect = getScreenRect(view);
            record.recordRect(System.currentTimeMillis(), screenRect, windowMode);
        }

        scrollViewInfos.put(view, record);
    }

    /**
     * Returns the nearest ancestor that is a ScrollView, or a scrolling view when scroll support
     * exists. The start view itself is not tested. Returns null on reaching a parent that is not a
     * View.
     */
    public static View findScrollParent(View curr) {
        while(true) {
            ViewParent parent = curr.getParent();
            if (!(parent instanceof View)) {
                return null;
            }

            curr = (View)parent;

            if (curr instanceof ScrollView) {
                return curr;
            }

            if (FeatureFlags.scrollSupportAvailable && FeatureFlags.isScrollingView(curr)) {
                return curr;
            }
        }
    }

    // Records the screen area covered by the soft keyboard, derived from the visible window frame.
    void updateKeyboardRect(View view, DeviceInfoProvider.Resolution resolution) {
        // Computed before any lock is taken. It may take lock itself.
        boolean isFloating = isFloatingWindow();
        WindowRecord record;
        synchronized (lock) {
            record = secureViews.get(view);
        }

        if (record == null) {
            return;
        }

        VideoConfig config = JalvibexCore.getInstance().getVideoConfig();
        if (config == null || config.getVideoMode() == null) {
            return;
        }

        // Continues only for EditTexts, or for dismissed non-overlay records when the video mode
        // does not capture with the keyboard.
        boolean disabledByConfig = !config.getVideoMode().capturesVideoWithKeyboard() && record.isDismissed() && !record.isOverlayWindow(view);
        if (!(view instanceof EditText) && !disabledByConfig) {
            return;
        }

        synchronized (timedRects) {
            // Old keyboard rects are pruned with threshold 300 on every call, even when nothing
            // new is recorded.
            Timestamped.TimestampedLists.removeExpired(timedRects, 300L);
            Context context = getContextOrDefault(view);
            if (context == null) {
                return;
            }

            try {
                view.getWindowVisibleDisplayFrame(visibleFrame);
            } catch (Exception e) {
                AppLogger.logError(TAG, "getWindowVisibleDisplayFrame() method failed.", e);
                return;
            }

            // An unknown earlier state counts as hidden.
            boolean wasShown = softKeyboardShown != null && softKeyboardShown;
            softKeyboardShown = ViewUtils.isSoftKeyboardShown(resolution, visibleFrame);
            long now = System.currentTimeMillis();
            // A shown-to-hidden change only stamps keyboardTime. Any other case records the frame
            // bottom as the keyboard top, even while the keyboard stays hidden.
            if (!softKeyboardShown && wasShown) {
                keyboardTime = now;
            } else {
                int coord = visibleFrame.bottom;
                if (isFloating) {
                    // Example: frame bottom 1500 with keyboardOffset 255 gives top 1245, stored as
                    // (0, 1245, width, height). A negative result is raised to 0.
                    coord = visibleFrame.bottom - getKeyboardOffset();
                }

                coord = Math.max(0, coord);
                keyboardBounds.set(0, coord, resolution.width, resolution.height);
                // An area equal to the latest stored one is not appended again.
                if (timedRects.size() != 0 && keyboardBounds.equals(timedRects.get(timedRects.size() - 1).value)) {
                    return;
                }

                // Copied because keyboardBounds is reused on the next call.
                TimestampedValue<Rect> timedRect = new TimestampedValue<>(new Rect(keyboardBounds), now);
                timedRects.add(timedRect);
            }
        }
    }

    /**
     * Returns false when JalvibexCore.getInstance().getActivityTracker() is null. Also returns false when the latest rect of the first
     * root-view history, in map order, is in MultiWindowState.Top. Every other path returns true.
     */
    private boolean isFloatingWindow() {
        com.jalvibex.library.ActivityTracker activityTracker = JalvibexCore.getInstance().getActivityTracker();
        if (activityTracker == null) {
            return false;
        } else if (!activityTracker.isInMultiWindow()) {
            return true;
        } else {
            Collection<RectHistory> viewInfoCollection;
            synchronized (lock) {
                viewInfoCollection = viewInfos.values();
            }

            if (viewInfoCollection.size() == 0) {
                return true;
            } else {
                RectHistory rectHistory = viewInfoCollection.iterator().next();
                if (rectHistory != null && rectHistory.getRects().size() != 0) {
                    RectInfo ri = rectHistory.getRects().get(rectHistory.getRects().size() - 1);
                    return ri != null && ri.value != null ? MultiWindowState.get(ri.value) != MultiWindowState.Top : true;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Applies only to scrolling views. It walks up the ancestors and returns the first app bar
     * found among any ancestor's direct children, attaching offsetMonitor to it. Returns null when
     * no ancestor has one.
     */
    private View findSecureChild(View curr) {
        if (!FeatureFlags.isScrollingView(curr)) {
            return null;
        } else {
            ViewParent parent;
            while((parent = curr.getParent()) instanceof View) {
                curr = (View)parent;
                ViewGroup group = (ViewGroup)curr;

                for (int i = 0; i < group.getChildCount(); ++i) {
                    View child = group.getChildAt(i);
                    if (FeatureFlags.isAppBarLayout(child)) {
                        // Reached only under FeatureFlags.scrollSupportAvailable, the flag that
                        // makes the constructor create offsetMonitor.
                        offsetMonitor.attach(child);
                        return child;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The dispatcher turns each offset callback into a queued ScrollOffsetTask.
     */
    private void initOffsetMonitor() {
        OffsetDispatcher callback = new OffsetDispatcher(this);
        offsetMonitor = new AppBarOffsetListener(callback);
    }

    /**
     * Reverse lookup of the scroll view whose record's secondary view is the given app bar, or
     * null. Its caller holds lock while this iterates.
     */
    View findViewByInfo(View view) {
        for (Map.Entry<View, ViewRecord> entry : scrollViewInfos.entrySet()) {
            if (entry.getValue().getView() == view) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Example: location (0, 300) and size 1080 x 500 give (0, 300, 1080, 800).
     */
    private Rect getScreenRect(View view) {
        int x, y;
        synchronized (screenLocation) {
            view.getLocationOnScreen(screenLocation);
            x = screenLocation[0];
            y = screenLocation[1];
        }

        return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
    }

    /**
     * Prefers the context from JalvibexCore.getInstance().getContext(). The view's own context is used only when that is null.
     */
    private Context getContextOrDefault(View view) {
        Context context = JalvibexCore.getInstance().getContext();
        if (context == null) {
            context = view.getContext();
        }

        return context;
    }

    /**
     * Appends the view's current screen rect, with the current window mode, to info's history.
     * Measuring happens before lock; pruning and recording happen under it. A null info only logs
     * a warning.
     */
    void updateViewInfo(View view, RectHistory info) {
        long time = System.currentTimeMillis();
        int x, y;
        synchronized (screenLocation) {
            view.getLocationOnScreen(screenLocation);
            x = screenLocation[0];
            y = screenLocation[1];
        }

        Rect rect = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        // When com.jalvibex.library.util.RectUtils.isEmpty(rect) holds, nothing is recorded and nothing is
        // pruned.
        if (com.jalvibex.library.util.RectUtils.isEmpty(rect)) {
            return;
        }

        synchronized (lock) {
            if (info == null) {
                AppLogger.logWarning(TAG, "viewToInfoMap doesn't contain view");
            } else {
                // Web view histories are pruned with threshold 1000, all others with 300.
                long threshold = info instanceof WebViewSyncTracker ? 1000L : 300L;
                Timestamped.TimestampedLists.removeExpired(info, threshold);
                Context activity = getContextOrDefault(view);
                if (activity == null) {
                    return;
                }

                DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
                int windowMode = deviceInfo.getDisplayId(activity);
                if (info instanceof WindowRecord) {
                    WindowRecord windowRecord = (WindowRecord)info;
                    if (view.isShown()) {
                        // timestamp keeps the last time the view was seen shown.
                        // computeSecureState and several has* queries compare against it.
                        windowRecord.timestamp = System.currentTimeMillis();
                    }

                    // Records that do not keep horizontal bounds store 0 .. deviceInfo.getScreenWidth(activity) as
                    // their horizontal extent, whatever the view's own left and right are.
                    if (!windowRecord.isShown()) {
                        rect.left = 0;
                        rect.right = deviceInfo.getScreenWidth(activity);
                    }
                }

                info.recordRect(time, rect, windowMode);
            }
        }
    }

    /**
     * Returns the larger of the two axis distances. Example: (10, 50) against (0, 45) gives
     * max(10, 5) = 10.
     */
    private int getMaxAxisDistance(int curX, int curY, int maxX, int maxY) {
        return Math.max(Math.abs(curX - maxX), Math.abs(curY - maxY));
    }

    /**
     * Re-measures the secondary view of a secure view's record, using its viewInfos history.
     * Returns without work when JalvibexCore.getInstance().getActivityTracker() is null or its isInMultiWindow() is false, or when any lookup below
     * finds nothing.
     */
    final void refreshViewInfo(View view) {
        com.jalvibex.library.ActivityTracker activityTracker = JalvibexCore.getInstance().getActivityTracker();
        if (activityTracker == null) {
            return;
        }

        if (!activityTracker.isInMultiWindow()) {
            return;
        }

        View target;
        RectHistory record;
        synchronized (lock) {
            WindowRecord windowRecord = secureViews.get(view);
            if (windowRecord == null) {
                return;
            }

            target = windowRecord.getSecondaryView();
            if (target == null) {
                return;
            }

            record = viewInfos.get(target);
            if (record == null) {
                return;
            }
        }

        updateViewInfo(target, record);
    }

    /**
     * Replaces the external rects, and null clears them. The list is copied, but the Rect objects
     * are shared with the caller.
     */
    public void setExternalRects(@Nullable List<Rect> rects) {
        synchronized (externalRects) {
            externalRects.clear();
            if (rects != null) {
                externalRects.addAll(rects);
            }

        }
    }

    /**
     * Stores the caller's Rect object itself after RectUtils.clampMin(rect, 0). Inverted rects are
     * rejected with a warning, and a rect equal by value to a stored one is ignored. A rect
     * covering the whole resolution later makes collectManualRects return WholeScreen.
     */
    public void addRect(Rect rect) {
        if (rect == null) {
            return;
        }

        com.jalvibex.library.util.RectUtils.clampMin(rect, 0);
        if (rect.top > rect.bottom) {
            Log.w(JalvibexInternal.LOG_TAG, StringUtils.formatWithDefaultLocale("Given {0} has negative height", rect));
        } else if (rect.left > rect.right) {
            Log.w(JalvibexInternal.LOG_TAG, StringUtils.formatWithDefaultLocale("Given {0} has negative width", rect));
        } else {
            synchronized (addedRects) {
                int idx = indexOfRect(addedRects, rect);
                if (idx >= 0) {
                    return;
                }

                addedRects.add(rect);
            }
        }

    }

    /**
     * Removes the first stored rect equal by value. A rect never added is ignored.
     */
    public void removeRect(Rect rect) {
        if (rect == null) {
            return;
        }

        synchronized (addedRects) {
            int idx = indexOfRect(addedRects, rect);
            if (idx < 0) {
                return;
            }

            addedRects.remove(idx);
        }
    }

    public void clearRects() {
        synchronized (addedRects) {
            addedRects.clear();
        }
    }

    /**
     * Returns a snapshot copy of the list, whose Rect objects are shared.
     */
    public ArrayList<Rect> getRects() {
        ArrayList<Rect> rects = new ArrayList<>();
        synchronized (addedRects) {
            rects.addAll(addedRects);
        }

        return rects;
    }

    public void addSecureView(View view, boolean isDialog) {
        registerView(view, false, false, isDialog);
    }

    /**
     * A fragment without a view yet is registered later, when its view is created, through
     * trackFragment.
     */
    public void addSecureFragment(Fragment fragment, @Nullable Activity owner, boolean isDialog) {
        if (fragment != null) {
            View view = fragment.getView();
            if (view != null) {
                registerView(view, false, false, isDialog);
            } else {
                trackFragment(fragment, owner, isDialog);
            }
        } else {
            AppLogger.logWarning(TAG, "Null-ish fragment is passed to addSecureView()");
        }
    }

    /**
     * Registers view as a WebViewSyncTracker and hands it to the core's WebViewInjector. Skipped when the
     * existing record already reports the view as not shown.
     */
    public void addSecureWebView(WebView view) {
        if (view == null) {
            return;
        }

        if (isDisabledSecureView(view)) {
            return;
        }

        // The cast holds because isWebView true builds a WebViewSyncTracker. Null means
        // registration threw before a record existed.
        WebViewSyncTracker tracker = (WebViewSyncTracker)registerView(view, true, false, false);
        if (tracker == null) {
            return;
        }

        JalvibexCore.getInstance().getWebViewInjector().instrumentWebView(view, tracker);
    }

    /**
     * Registers views of an already inflated activity by reading the layout resource. Each element
     * with jalvibex_secure true and a numeric android:id is looked up in the activity and
     * registered. Returns false only when parsing throws.
     */
    public boolean addSecureViewsFromLayout(@LayoutRes int layout, @NonNull Activity activity) {
        String prefix = "@";

        try {
            XmlResourceParser xmlParser = activity.getResources().getLayout(layout);

            // The loop ends at the end tag at depth 1, which is the root element's end, or at the
            // document end, which comes next when the secured root element itself was skipped.
            int event;
            while ((event = xmlParser.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || xmlParser.getDepth() != 1)) {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
                    if (XmlLayoutUtils.getBooleanAttribute(activity, xmlParser, "jalvibex_secure", false)) {
                        String identifier = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                        // In compiled layouts the id attribute reads as '@' followed by the
                        // decimal resource id. The prefix is stripped, and anything not all digits
                        // is skipped. Example: '@123' gives id 123.
                        if (identifier != null && NumberUtils.isDigits(identifier.replaceFirst(prefix, ""))) {
                            Integer id = Integer.parseInt(identifier.replaceFirst(prefix, ""));
                            if (id != 0) {
                                View view = activity.findViewById(id);
                                if (view != null) {
                                    // The dialog flag comes from the view class's package through
                                    // isPaymentPackage.
                                    addSecureView(view, WebViewInjector.isPaymentPackage(view.getClass().getPackage()));
                                    // skipTag moves past this element, so tags nested in a
                                    // registered view are not examined.
                                    XmlLayoutUtils.skipTag(xmlParser);
                                }
                            }
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to parse layout", e);
            return false;
        }
    }

    public void removeSecureView(View view) {
        removeViewInternal(view, false);
    }

    /**
     * With onlyDismissed, only dismissed records are removed. Removing a non-dismissed
     * ViewGroup also removes every record anchored to it, which are the EditTexts registered by
     * addChildViews. Only the layout listener is unhooked here.
     */
    void removeViewInternal(View view, boolean onlyDismissed) {
        if (view == null) {
            return;
        }

        try {
            synchronized (lock) {
                WindowRecord record = secureViews.get(view);
                if (onlyDismissed && !record.isDismissed()) {
                    return;
                }

                // Anchored EditTexts are collected first and removed after the loop, because
                // removing during iteration would throw ConcurrentModificationException.
                secureViews.remove(view);
                if (record != null && !record.isDismissed() && view instanceof ViewGroup) {
                    List<View> cleanup = new ArrayList<>();

                    for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                        View key = entry.getKey();
                        WindowRecord windowRecord = entry.getValue();
                        Reference<View> reference = windowRecord.anchorRef;
                        View anchor = reference == null ? null : reference.get();
                        if (anchor == view) {
                            cleanup.add(key);
                        }
                    }

                    for (View key : cleanup) {
                        secureViews.remove(key);
                    }
                }
            }

            view.removeOnLayoutChangeListener(layoutListener);
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to remove secure view", e);
        }

    }

    /**
     * True when any shown record is not dismissed. Disabled registrations, such as decor views,
     * never count.
     */
    public boolean hasVisibleView() {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (!entry.getKey().isShown()) {
                    continue;
                }

                if (entry.getValue().isDismissed()) {
                    continue;
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Compares contexts by identity and ignores dismissed records.
     */
    public boolean hasViewInContext(Context owner) {
        if (owner == null) {
            return false;
        }

        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> secureView : secureViews.entrySet()) {
                if (secureView.getKey().getContext() == owner && !secureView.getValue().isDismissed()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Counts records of any overlay status.
     */
    public boolean hasActiveSecureView(long timestamp) {
        return hasVisibleSecureView(timestamp, null);
    }

    /**
     * Checks only web view records. True when one is shown or was last seen shown after timestamp.
     */
    public boolean hasRecentFragmentView(long timestamp) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (!(entry.getValue() instanceof WebViewSyncTracker)) {
                    continue;
                }

                if (entry.getKey().isShown() || entry.getValue().timestamp > timestamp) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True for any non-dismissed record, shown or not.
     */
    public boolean hasUnlockedView() {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> secureView : secureViews.entrySet()) {
                if (!secureView.getValue().isDismissed()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True for any non-dismissed record whose isOverlayWindow result equals the argument.
     */
    public boolean hasViewWithState(boolean alwaysVisible) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (entry.getValue().isDismissed()) {
                    continue;
                }

                if (alwaysVisible != entry.getValue().isOverlayWindow(entry.getKey())) {
                    continue;
                }

                return true;
            }

            return false;
        }
    }

    public boolean hasViewActiveAt(long timestamp) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> secureView : secureViews.entrySet()) {
                if (secureView.getValue().isExpired(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hasViewDisplayed(long timestamp) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (entry.getValue().isStale(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Checks only web view records, through isPageFinishedGateOpen.
     */
    public boolean hasFragmentViewDisplayed(long timestamp) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (!(entry.getValue() instanceof WebViewSyncTracker)) {
                    continue;
                }

                WebViewSyncTracker record = (WebViewSyncTracker)entry.getValue();
                if (record.isPageFinishedGateOpen(timestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Like hasRecentFragmentView but with an inclusive timestamp check, and the record must also
     * pass isPageLoadGateOpen.
     */
    public boolean hasFragmentViewRecent(long timestamp) {
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (!(entry.getValue() instanceof WebViewSyncTracker)) {
                    continue;
                }

                if (entry.getKey().isShown() || entry.getValue().timestamp >= timestamp) {
                    WebViewSyncTracker record = (WebViewSyncTracker)entry.getValue();
                    if (record.isPageLoadGateOpen(timestamp)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Builds the covered areas for the window. It refreshes recent layouts, then walks every
     * non-dismissed record under lock, then adds split-screen, keyboard and manual areas. Any step
     * that reports WholeScreen returns at once with null states.
     */
    public SecureResult computeSecureState(long startTime, long endTime, int windowMode, boolean keyboardOnly, DeviceInfoProvider.Resolution resolution) {
        CoverageResult result = CoverageResult.None;
        refreshVisibleViews();
        List<RectInfo> states = new ArrayList<>();
        // Clears the secondary-view cache so its rects are never reused between calls.
        viewRects.clear();
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                WindowRecord record = entry.getValue();
                if (record.isDismissed()) {
                    continue;
                }

                long periodStart = computeViewDelay(entry.getKey(), record, startTime, endTime);
                // A record not shown now is skipped once it was last shown longer ago than its
                // period. Example: a web view record, with endTime - periodStart = 1000, is
                // skipped 1500 ms after it was last shown.
                if (entry.getKey().isShown()) {
                    record.timestamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - record.timestamp > endTime - periodStart) {
                    continue;
                }

                if (record.getRects().size() == 0) {
                    continue;
                }

                // Records whose alwaysVisible was never set take it from current focus.
                if (record.alwaysVisible == null) {
                    record.alwaysVisible = entry.getKey().hasFocus();
                }

                // Password fields count only while pinned since periodStart, unless the view's
                // class package passes isPaymentPackage.
                if (record.editType == EditKind.PasswordEdit && !record.isPinnedSince(periodStart)
                        && !WebViewInjector.isPaymentPackage(entry.getKey().getClass().getPackage())) {
                    continue;
                }

                // Entry checks run only while result is still None. Once one returns Rects, later
                // records skip this check, so keyboard areas are added this way at most once.
                if (result == CoverageResult.None && record.editType != EditKind.None
                        && (result = collectEntryRects(entry, periodStart, endTime, windowMode, states, resolution)) == CoverageResult.WholeScreen) {
                    return new SecureResult(result, null);
                }

                // The scroll offset and the secondary view's rect feed RectInfo.computeRects,
                // which adds this record's rects to states.
                Point scroll = this.getScrollOffset(record.getView(), periodStart, endTime, resolution);
                View containerView = record.getSecondaryView();
                Rect webViewRect;
                if (containerView != null && this.viewRects.containsKey(containerView)) {
                    webViewRect = this.viewRects.get(containerView);
                } else {
                    webViewRect = this.getViewRect(record.getSecondaryView(), periodStart, endTime, resolution);
                    if (containerView != null && webViewRect != null) {
                        this.viewRects.put(containerView, webViewRect);
                    }
                }

                CoverageResult coverage = RectInfo.computeRects(record.collectRects(windowMode, resolution, endTime), scroll, webViewRect, periodStart, endTime, windowMode, states, resolution);
                if (coverage == CoverageResult.WholeScreen) {
                    return new SecureResult(coverage, null);
                }
            }

            CoverageResult coverage = collectViewRects(startTime, endTime, windowMode, states, resolution);
            if (coverage == CoverageResult.WholeScreen) {
                return new SecureResult(coverage, null);
            }

            // When keyboardOnly is set, keyboard areas are added regardless of the per-record
            // checks above.
            if (keyboardOnly) {
                collectKeyboardRects(startTime, endTime, windowMode, states);
            }
        }

        // Manual and external rects are handled after lock is released. The final coverage is
        // WholeScreen or Rects, never None, even when states is empty.
        CoverageResult coverage = collectManualRects(states, resolution);
        return new SecureResult(coverage, states);
    }

    /**
     * True when the keyboard went from shown to hidden at or after timestamp, since keyboardTime
     * is set only on that change.
     */
    public boolean isKeyboardShownAt(long timestamp) {
        return this.keyboardTime != null && this.keyboardTime >= timestamp;
    }

    /**
     * Re-measures each record whose view is shown or which is an overlay window, refreshing
     * timestamp only for shown ones. Runs under lock on the calling thread.
     */
    @UiThread
    public void refreshAllViews() {
        long time = System.currentTimeMillis();
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                boolean shown = entry.getKey().isShown();
                if (shown || entry.getValue().isOverlayWindow(entry.getKey())) {
                    if (shown) {
                        entry.getValue().timestamp = time;
                    }

                    updateViewInfo(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Registers each started activity's decor view once, as a disabled record, unless its class is
     * in JalvibexCore.SDK_ACTIVITY_CLASSES. Disabled records feed collectViewRects.
     */
    public void onActivityStarted(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            if (!JalvibexCore.SDK_ACTIVITY_CLASSES.contains(activity.getClass())) {
                View decorView = activity.getWindow().getDecorView();
                synchronized (lock) {
                    // Checked under lock so a decor view keeps its first disabled record.
                    // registerView re-enters the same monitor.
                    if (!secureViews.containsKey(decorView)) {
                        registerView(decorView, false, true, false);
                    }

                }
            }
        }
    }

    /**
     * Closes the message channel of every web view record in the map, not only those of this
     * activity. The activity is used only in the log line, and records stay registered.
     */
    public void clearActivityViews(Activity activity) {
        AppLogger.logInternal(TAG, "onActivityDestroyed " + activity.getClass().getName(), true);
        synchronized (lock) {
            for (Map.Entry<View, WindowRecord> entry : secureViews.entrySet()) {
                if (entry.getValue() instanceof WebViewSyncTracker) {
                    ((WebViewSyncTracker)entry.getValue()).closeMessageChannel();
                }
            }
        }
    }
}
