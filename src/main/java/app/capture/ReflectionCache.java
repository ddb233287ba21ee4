/*
 * Looks up non-public View, ViewOverlay, RippleDrawable and drawable fields and methods by name
 * through reflection, makes each accessible and keeps it in a static field so later calls skip the
 * lookup. Each getter resolves lazily on first use and declares NoSuchFieldException or
 * NoSuchMethodException; a lookup that throws leaves its cache null, so the next call tries again.
 * The clip drawable field differs: its failure is logged once and then remembered.
 */
package app.capture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewOverlay;

import app.support.AppLogger;
import app.support.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectionCache {
    private static final String TAG = "j";

    private static Field sDependencySortedChildrenField;
    private static Field sSurfaceField;
    private static Method sGetViewRootImplMethod;
    private static Field sPrivateFlagsField;
    private static Method sDispatchDrawMethod;
    private static Method sDrawBackgroundMethod;

    // ViewOverlay and ripple reflection
    private static Method sIsOverlayEmpty, sGetOverlayView;
    private static Field sRipple, sRippleBackground, sRippleActive, sBackgroundActive;

    private static Field sClipDrawableField;
    private static boolean sClipDrawableInitialized = false;

    /**
     * The field comes from the class of the first view passed, and getDeclaredField searches only
     * that exact class, not superclasses; later calls return the cached field whichever view is
     * passed.
     */
    public static Field getDependencySortedChildren(View contentView) throws NoSuchFieldException {
        if (sDependencySortedChildrenField == null) {
            sDependencySortedChildrenField = contentView.getClass().getDeclaredField("mDependencySortedChildren");
            sDependencySortedChildrenField.setAccessible(true);
        }

        return sDependencySortedChildrenField;
    }

    /**
     * Resolved against the runtime class of the first object passed, through
     * ReflectionUtils.findField; the cached field is then reused for any later argument.
     */
    public static Field getSurface(Object viewRootImplObject) throws NoSuchFieldException {
        if (sSurfaceField == null) {
            final Class viewRootImplClass = viewRootImplObject.getClass();
            sSurfaceField = ReflectionUtils.findField(viewRootImplClass, "mSurface");
            sSurfaceField.setAccessible(true);
        }

        return sSurfaceField;
    }

    // getViewRootImpl
    public static Method getViewRootImpl() throws NoSuchMethodException {
        // Looked up on View itself, so the returned Method can be invoked on any View subclass
        // instance.
        if (sGetViewRootImplMethod == null) {
            final Class[] argumentClasses = new Class[]{};
            sGetViewRootImplMethod = ReflectionUtils.findMethod(View.class, "getViewRootImpl", argumentClasses);
            sGetViewRootImplMethod.setAccessible(true);
        }

        return sGetViewRootImplMethod;
    }

    static Field getPrivateFlags() throws NoSuchFieldException {
        if (sPrivateFlagsField == null) {
            sPrivateFlagsField = ReflectionUtils.findField(View.class, "mPrivateFlags");
            sPrivateFlagsField.setAccessible(true);
        }

        return sPrivateFlagsField;
    }

    static Method getDispatchDraw() throws NoSuchMethodException {
        // Resolved with a single Canvas parameter, so invoking the returned Method takes the
        // target view plus one Canvas argument; drawBackground below follows the same pattern.
        if (sDispatchDrawMethod == null) {
            final Class[] argumentClasses = new Class[]{Canvas.class};
            sDispatchDrawMethod = ReflectionUtils.findMethod(View.class, "dispatchDraw", argumentClasses);
            sDispatchDrawMethod.setAccessible(true);
        }

        return sDispatchDrawMethod;
    }

    static Method getDrawBackground() throws NoSuchMethodException {
        if (sDrawBackgroundMethod == null) {
            final Class[] argumentClasses = new Class[]{Canvas.class};
            sDrawBackgroundMethod = ReflectionUtils.findMethod(View.class, "drawBackground", argumentClasses);
            sDrawBackgroundMethod.setAccessible(true);
        }

        return sDrawBackgroundMethod;
    }

    // ViewOverlay API support
    static Method isOverlayEmpty() throws NoSuchMethodException {
        // isEmpty and getOverlayView are looked up on ViewOverlay, so they must be invoked on a
        // ViewOverlay instance.
        if (sIsOverlayEmpty == null) {
            final Class[] argumentClasses = new Class[]{};
            sIsOverlayEmpty = ReflectionUtils.findMethod(ViewOverlay.class, "isEmpty", argumentClasses);
            sIsOverlayEmpty.setAccessible(true);
        }

        return sIsOverlayEmpty;
    }

    static Method getOverlayView() throws NoSuchMethodException {
        if (sGetOverlayView == null) {
            final Class[] argumentClasses = new Class[]{};
            sGetOverlayView = ReflectionUtils.findMethod(ViewOverlay.class, "getOverlayView", argumentClasses);
            sGetOverlayView.setAccessible(true);
        }

        return sGetOverlayView;
    }

    // Ripple Effect
    static Field getRipple() throws NoSuchFieldException {
        // The four ripple fields are all read from RippleDrawable; each is cached on its own, so
        // one missing field does not stop the others from resolving.
        if (sRipple == null) {
            sRipple = ReflectionUtils.findField(RippleDrawable.class, "mRipple");
            sRipple.setAccessible(true);
        }

        return sRipple;
    }

    static Field getRippleBackground() throws NoSuchFieldException {
        if (sRippleBackground == null) {
            sRippleBackground = ReflectionUtils.findField(RippleDrawable.class, "mBackground");
            sRippleBackground.setAccessible(true);
        }

        return sRippleBackground;
    }

    static Field getRippleActive() throws NoSuchFieldException {
        if (sRippleActive == null) {
            sRippleActive = ReflectionUtils.findField(RippleDrawable.class, "mRippleActive");
            sRippleActive.setAccessible(true);
        }

        return sRippleActive;
    }

    static Field getBackgroundActive() throws NoSuchFieldException {
        if (sBackgroundActive == null) {
            sBackgroundActive = ReflectionUtils.findField(RippleDrawable.class, "mBackgroundActive");
            sBackgroundActive.setAccessible(true);
        }

        return sBackgroundActive;
    }

    /**
     * Unlike the other getters this never throws: the first call attempts resolution, logs a
     * NoSuchFieldException, and marks the cache initialized either way, so after a failure every
     * call returns null without retrying.
     */
    public static Field getClipDrawableField(Class clipDrawableClass) {
        if (!sClipDrawableInitialized) {
            try {
                resolveClipDrawableField(clipDrawableClass);
            } catch (NoSuchFieldException exception) {
                AppLogger.logError(TAG, "Failed to initialize " + "sClipDrawableWrappedDrawableField", exception);
            }

            // Set even after a failure, which is what stops repeated lookups.
            sClipDrawableInitialized = true;
        }

        return sClipDrawableField;
    }

    /**
     * Searches for mDrawable using the given class and its package through
     * ReflectionUtils.findFieldInPackage; the field is stored before setAccessible is called, and
     * a failed search leaves the cache null.
     */
    public static Field resolveClipDrawableField(Class clipDrawableClass) throws NoSuchFieldException {
        if (sClipDrawableField == null) {
            final Field field = ReflectionUtils.findFieldInPackage(clipDrawableClass.getPackage(),
                    clipDrawableClass,
                    "mDrawable");
            sClipDrawableField = field;
            field.setAccessible(true);
        }

        return sClipDrawableField;
    }
}
