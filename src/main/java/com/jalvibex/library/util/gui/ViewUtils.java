/*
 * Static helpers for Android views: unit conversion, null-tolerant text access, activity and
 * keyboard state checks, path drawing, and depth-first searches of a view tree. Some helpers read
 * hidden framework fields through reflection. hasAppWindowFocus uses the window manager's global
 * instance. findActivity and getDecorViewWinFrame go through the nested ViewRootReflector, which
 * resolves each Field once and caches it in static fields. Reflection failures give a null or
 * false result instead of an exception.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.inspect.ScaledPath;
import app.touch.WindowFieldAccess;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.support.AppLogger;
import app.support.FileMatcher;
import app.support.ReflectionUtils;

public class ViewUtils {
	private static final String sLogTag = "ViewUtils";

	public static final int X_LOCATION_INDEX = 0;
	public static final int Y_LOCATION_INDEX = 1;

	/**
	 * A click listener that does nothing.
	 */
	public static final View.OnClickListener sEmptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { }
	};

	public static void setImageViewAlpha(ImageView imageView, int alpha) {
		imageView.setImageAlpha(alpha);
	}

	/**
	 * Rounds to the nearest pixel for non-negative input by adding 0.5 before truncation, e.g. 6
	 * dips at density 2.625 gives 15.75 + 0.5 = 16.25, which becomes 16.
	 */
	public static int dipsToPixels(Context ctx, float dips) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	public static void setText(TextView textView, String text) {
		if (textView != null) {
			textView.setText(text);
		}
	}

	public static String getText(TextView textView) {
		return getText(textView, null);
	}

	/**
	 * The default is returned both for a null view and for a view whose getText() is null, so
	 * callers never receive null unless they pass it as the default.
	 */
	public static String getText(TextView textView, String defaultValue) {
		if (textView == null || textView.getText() == null) {
			return defaultValue;
		}

		return textView.getText().toString();
	}

	/**
	 * An activity that is finishing or destroyed reports false, so callers can skip UI work that
	 * would act on a window being torn down.
	 */
	public static boolean canBeUsed(Activity activity) {
		if (activity == null) {
			return false;
		}

		if (activity.isFinishing()) {
			return false;
		}

		if (activity.isDestroyed()) {
			return false;
		}

		return true;
	}

	/**
	 * Treats the keyboard as shown when the window frame is shorter than the screen by more than
	 * 15%, e.g. screen height 2000 and frame height 1600 gives a difference of 400, which exceeds
	 * 300, so the result is true.
	 */
	public static boolean isSoftKeyboardShown(DeviceInfoProvider.Resolution screenResolution, Rect windowFrame) {
		final int heightDiff = screenResolution.height - windowFrame.height();
		return (heightDiff > screenResolution.height * 0.15f); // More than 15% of the screen height is hidden
	}

	/**
	 * Latched to true after an unrecoverable reflection error and never reset, after which
	 * hasAppWindowFocus returns true without trying reflection again.
	 */
	private static volatile boolean mReflectionFailed = false;

	/**
	 * Returns true if any root view held by the global window manager has window focus; a missing
	 * global instance or view list, or a recoverable reflection error, gives false.
	 */
	public static boolean hasAppWindowFocus(Context context) {
		if (mReflectionFailed) {
			return true;
		}

		// On API 30+ the library's own context is used for the window manager lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			context = JalvibexCore.getInstance().getContext();
		}

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		try {
			Object globalWindowManager = WindowFieldAccess.getGlobalField().get(windowManager);
			if (globalWindowManager == null) {
				return false;
			}

			List<?> rootViews = WindowFieldAccess.getViewList(globalWindowManager);
			if (rootViews == null) {
				return false;
			}

			// Iterates over a snapshot, so changes to the framework's list during the loop do not
			// affect the iteration; entries that are not Views are skipped.
			List<Object> copy = new ArrayList<>(rootViews);
			for (int i = 0; i < copy.size(); ++i) {
				if (!(copy.get(i) instanceof View)) continue;

				View view = (View) copy.get(i);

				if (view.hasWindowFocus()) {
					return true;
				}
			}

		} catch (Exception e) {
			AppLogger.logError(sLogTag, "hasAppWindowFocus() method failed", e);
			if (ReflectionUtils.isUnrecoverable(e)) {
				mReflectionFailed = true;
			}
			return false;
		}

		return false;
	}

	/**
	 * A single point gives an empty-looking path, so it is drawn as a point with the paint's
	 * stroke width and cap instead, which lets a tap appear as a dot.
	 */
	public static void drawPath(Path androidPath, ArrayList<PointF> points, Canvas canvas, Paint paint) {
		if (points.size() == 1) {
			canvas.drawPoint(points.get(0).x, points.get(0).y, paint);
		} else {
			canvas.drawPath(androidPath, paint);
		}
	}

	/**
	 * Same single-point rule as above, with coordinates taken from the ScaledPath for the given
	 * screen orientation.
	 */
	public static void drawPath(ScaledPath path, int screenOrientation, Canvas canvas, Paint paint) {
		if (path.points.size() == 1) {
			PointF p = path.pointAt(0, screenOrientation);
			canvas.drawPoint(p.x, p.y, paint);
		} else {
			Path pathShape = path.toScaledPath(screenOrientation);
			canvas.drawPath(pathShape, paint);
		}
	}

	private static volatile Field rippleDrawableColor;
	private static volatile byte rippleDrawableColorReflectionState = 2;

	public static boolean isLaidOutSafe(@NonNull View view, boolean useFallback) {
		return view.isLaidOut();
	}

	public static boolean isAttachedToWindowSafe(@NonNull View view) {
		return view.isAttachedToWindow();
	}

	/**
	 * Only a ColorDrawable can be judged; it counts as solid when its alpha is fully opaque (255),
	 * and any other background returns the caller's fallback.
	 */
	public static boolean hasSolidBackground(View view, boolean fallback) {
		Drawable background = view.getBackground();
		if (!(background instanceof ColorDrawable)) {
			return fallback;
		}

		return ((ColorDrawable) background).getAlpha() == 255;
	}

	/**
	 * The effect color is only queried on API 31 and higher; it is resolved against the drawable's
	 * current state, and the fallback is used when no color list is set.
	 */
	public static int getBackgroundColor(RippleDrawable drawable, int fallback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			ColorStateList colorStateList = drawable.getEffectColor();
			if (colorStateList != null) {
				return colorStateList.getColorForState(drawable.getState(), fallback);
			}
		}

		return fallback;
	}

	/**
	 * Tries the view's context, then one ThemeWrapper level, then recurses into the first child
	 * only. Below API 28 a childless view falls back to reading its window field by reflection;
	 * any reflection error yields null.
	 */
	@Nullable
	public static Activity findActivity(View view) {
		Context context = view.getContext();
		if (context instanceof Activity) {
			return (Activity) context;
		}

		if (context instanceof ContextThemeWrapper) {
			context = ((ContextThemeWrapper) context).getBaseContext();
			if (context instanceof Activity) {
				return (Activity) context;
			}
		}

		// When a child exists, its result is returned as is, so the reflection step below runs
		// only on the leaf reached by following first children.
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			if (viewGroup.getChildCount() > 0) {
				return findActivity(viewGroup.getChildAt(0));
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return null;
		}

		try {
			Object value = ViewRootReflector.getWindowField(view).get(view);
			if (!(value instanceof Window)) return null;
			Window window = (Window) value;
			context = window.getContext();
			if (context instanceof Activity) {
				return (Activity) context;
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Works only for a view whose direct parent is ViewRootImpl, i.e. a decor view; the Rect held
	 * in that field is returned directly.
	 */
	public static Rect getDecorViewWinFrame(View view) {
		ViewParent viewRoot = view.getParent();
		if (viewRoot == null || !ViewRootReflector.isViewRootImpl(viewRoot.getClass()))  {
			return null;
		}

		try {
			Object value = ViewRootReflector.getWinFrameField().get(viewRoot);
			if (!(value instanceof Rect)) return null;
			return (Rect) value;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Pre-order depth-first search: the view itself is tested before its children, and the first
	 * match in child order is returned.
	 */
	public static View getView(View aView, FileMatcher<View> aMatcher) {
		if (aView == null) return null;

		if (aMatcher.matches(aView)) {
			return aView;
		}

		if (aView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) aView;
			View result = null;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				result = getView(viewGroup.getChildAt(i), aMatcher);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	public static <T extends View> T getViewOfType(View aView, Class<T> type) {
		if (aView == null) return null;

		if (type.isInstance(aView)) {
			return (T) aView;
		}

		if (aView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) aView;
			T result = null;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				result = getViewOfType(viewGroup.getChildAt(i), type);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Resolves hidden framework fields by name and keeps them in static fields, so reflection
	 * lookups happen once per class or field.
	 */
	public static class ViewRootReflector {
		private static Class viewRootImplClass;
		private static Field winFrameField;
		private static final HashMap<String, Field> fieldCache = new HashMap<>();

		static boolean isViewRootImpl(Class cls) {
			return "android.view.ViewRootImpl".equals(cls.getName());
		}

		public static Field getWindowField(View view) throws ClassNotFoundException, NoSuchFieldException {
			String viewClassName = view.getClass().getName();

			// The cache is keyed by class name, so each view class is resolved once. DecorView
			// reads its own declared mWindow; other classes (the older nested DecorView) use this$0.
			Field f = fieldCache.get(viewClassName);
			if (f != null) {
				return f;
			}

			if ("com.android.internal.policy.DecorView".equals(viewClassName)) {
				f = getDecorWindowField(view);
			} else {
				f = ReflectionUtils.getOuterInstanceField(view);
			}

			fieldCache.put(viewClassName, f);

			return f;
		}

		private static Field getDecorWindowField(View decorView) throws ClassNotFoundException, NoSuchFieldException {
			Field f = ReflectionUtils.findDeclaredField(decorView.getClass(), "mWindow");
			f.setAccessible(true);
			return f;
		}

		static Class getViewRootImplClass() throws ClassNotFoundException {
			if (viewRootImplClass == null) {
				viewRootImplClass = Class.forName("android.view.ViewRootImpl");
			}

			return viewRootImplClass;
		}

		/**
		 * Looked up lazily on first use and kept afterwards; lookup errors propagate to the
		 * caller, which returns null.
		 */
		static Field getWinFrameField() throws ClassNotFoundException, NoSuchFieldException {
			if (winFrameField == null) {
				Field f = ReflectionUtils.findDeclaredField(getViewRootImplClass(), "mWinFrame");
				f.setAccessible(true);
				winFrameField = f;
			}

			return winFrameField;
		}
	}

	private ViewUtils() {}
}
