/*
 * Caches reflective handles to hidden platform fields: the window manager's global object, that
 * object's root-view and view-root collections, and a popup window's touch interceptor. Each
 * getter looks its field up on first use, makes it accessible and then reuses it. A failed lookup
 * throws to the caller and leaves the cache empty, so the next call tries again. getViewList
 * accepts the root views as either a List or an array and returns null for anything else.
 */
package app.touch;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.ReflectionUtils;

public class WindowFieldAccess
{
    private static Field windowManagerGlobalField;
    private static Field touchInterceptorField;
    private static Field viewsField;
    private static Field rootsField;

    public static Field getGlobalField()
            throws ClassNotFoundException, NoSuchFieldException
    {
        if (windowManagerGlobalField == null)
        {
            Class<?> clWindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
            windowManagerGlobalField = ReflectionUtils.findField(clWindowManagerImpl, "mGlobal");
            windowManagerGlobalField.setAccessible(true);
        }
        return windowManagerGlobalField;
    }

    public static Field getTouchInterceptorField()
            throws NoSuchFieldException
    {
        if (touchInterceptorField == null)
        {
            touchInterceptorField = ReflectionUtils.findField(PopupWindow.class, "mTouchInterceptor");
            touchInterceptorField.setAccessible(true);
        }
        return touchInterceptorField;
    }

    public static Field getViewsField(Object global)
            throws NoSuchFieldException
    {
        if (viewsField == null)
        {
            // The field is resolved on the class of the first global object passed in and reused
            // for any later one.
            Class<?> clWindowManagerGlobal = global.getClass();
            viewsField = ReflectionUtils.findField(clWindowManagerGlobal, "mViews");
            viewsField.setAccessible(true);
        }
        return viewsField;
    }

    public static Field getRootsField(Object global)
            throws NoSuchFieldException
    {
        if (rootsField == null)
        {
            Class<?> clWindowManagerGlobal = global.getClass();
            rootsField = ReflectionUtils.findField(clWindowManagerGlobal, "mRoots");
            rootsField.setAccessible(true);
        }
        return rootsField;
    }

    public static List<?> getViewList(Object global)
            throws NoSuchFieldException, IllegalAccessException
    {
        Field viewsField = getViewsField(global);

        Object viewsObj = viewsField.get(global);
        // A List is returned as the same object the field holds, not a copy; an array is copied
        // into a new ArrayList.
        if (viewsObj instanceof List<?>)
            return (List<?>) viewsObj;

        if (viewsObj instanceof View[])
            return new ArrayList<View>(Arrays.asList((View[]) viewsObj));

        return null;
    }
}
