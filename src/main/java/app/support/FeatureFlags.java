/*
 * Resolves class names once, in static initialisers, to Class objects, or to null when a class is
 * missing or fails to link. The boolean flags are derived from which classes loaded. The isX(View)
 * helpers use Class.isInstance, so nothing here needs the optional libraries at compile time.
 */
package app.support;

import android.view.View;

/**
 * Optional libraries of the host app, looked up once by class name. Each flag is false when its
 * classes are missing, and the matching isX(View) is then false for every view.
 */
public final class FeatureFlags {
    private static final Class<?> scrollingViewClass = load("androidx.core.view.ScrollingView");
    private static final Class<?> appBarLayoutClass = load("com.google.android.material.appbar.AppBarLayout");
    private static final Class<?> offsetListenerClass = load("com.google.android.material.appbar.AppBarLayout$OnOffsetChangedListener");
    /**
     * Containers that page their content sideways.
     */
    private static final Class<?>[] pagerClasses = {
            load("androidx.viewpager.widget.ViewPager"),
            load("androidx.viewpager2.widget.ViewPager2")
    };
    /**
     * A drawer that slides over the content from the side.
     */
    private static final Class<?> drawerLayoutClass = load("androidx.drawerlayout.widget.DrawerLayout");

    /**
     * androidx ScrollingView (RecyclerView, NestedScrollView, ...) is available.
     */
    public static final boolean scrollSupportAvailable = scrollingViewClass != null;
    /**
     * This flag tests the offset listener interface, not AppBarLayout itself, so it can differ
     * from hasAppBarLayout.
     */
    public static final boolean hasMaterialComponents = offsetListenerClass != null;
    public static final boolean hasAppBarLayout = appBarLayoutClass != null;
    /**
     * Either pager library is enough for this flag to be true.
     */
    public static final boolean hasViewPager = pagerClasses[0] != null || pagerClasses[1] != null;
    public static final boolean hasDrawerLayout = drawerLayoutClass != null;

    private FeatureFlags() {
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static boolean isInstance(Class<?> cls, View view) {
        // The null check makes every isX false when its class did not load, with no separate flag
        // test.
        return cls != null && cls.isInstance(view);
    }

    public static boolean isScrollingView(View view) {
        return isInstance(scrollingViewClass, view);
    }

    public static boolean isAppBarLayout(View view) {
        return isInstance(appBarLayoutClass, view);
    }

    /**
     * A pager: the content beside a secure view can slide horizontally.
     */
    public static boolean isViewPager(View view) {
        // Either pager type matches, and a missing one is skipped by isInstance.
        return isInstance(pagerClasses[0], view) || isInstance(pagerClasses[1], view);
    }

    /**
     * A drawer layout: its drawer slides over the content horizontally.
     */
    public static boolean isDrawerLayout(View view) {
        return isInstance(drawerLayoutClass, view);
    }
}
