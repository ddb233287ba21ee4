/*
 * Snapshots an activity's window and view hierarchy into a tree of ViewNode objects and stores it
 * as a ViewTreeEvent. captureViewTreeAt moves the work onto the background executor. There the
 * window node, then the decor view and its descendants, are built depth first, and each node
 * records class names, bounds and a property map. With a data handler, storage passes to
 * CaptureTask and AdditionalDataCallback, which add a managed tree. Without one, the event is
 * stored and the callback run directly. The singleton keeps no state between captures.
 */
package app.inspect;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.support.AppLogger;
import app.support.BackgroundExecutor;

public class ViewTreeCapturer {
    static final String logTag = "d";
    private static ViewTreeCapturer instance = null;

    private ViewTreeCapturer() {
    }

    /**
     * Creates the shared instance lazily on the first call, and every caller then gets that same
     * object.
     */
    public static synchronized ViewTreeCapturer getInstance() {
        if (null == instance) {
            synchronized (ViewTreeCapturer.class) {
                if (null == instance)
                    instance = new ViewTreeCapturer();
            }
        }
        return instance;
    }

    // Returns true when the event will be written once the additional data arrives.
    private boolean requestAdditionalData(
            @Nullable AdditionalDataCapture dataHandler,
            ViewTreeEvent event,
            @Nullable Runnable callback) {

        // Without a handler, the caller stores the event itself, so returning false does not lose
        // the event.
        if (dataHandler == null) {
            AppLogger.logInternal(logTag, "Additional data capture handler not set. Exiting", true);
            return false;
        }

        // From here the CaptureTask chain owns the event and its storage; the caller must not
        // store it again, or it would be written twice.
        BackgroundExecutor.execute(new CaptureTask(this, dataHandler, event, callback));
        return true;
    }

    private ViewNode buildActivityNode(Activity activity) {
        try {
            if (activity == null) {
                return null;
            }

            Window window = activity.getWindow();
            if (window == null) {
                return null;
            }

            return buildWindowNode(window);
        }
        catch (Exception ex) {
            Log.e(logTag, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            return null;
        }
    }

    private ViewNode buildWindowNode(Window window) {
        if (window == null) {
            return null;
        }

        ViewNode node = new ViewNode();
        node.setClassName(window.getClass().getName());
        Class baseClass = window.getClass().getSuperclass();
        if (baseClass != null) {
            node.setBaseClassName(baseClass.getName());
        }

        View decorView = window.getDecorView();
        // The window node gets a one-element array holding the decor view's subtree.
        node.setSubitems(new ViewNode[] { buildViewNode(decorView) });
        // Window bounds start at 0,0 and take the decor view's size, so a 1080x2400 decor gives 0,
        // 0, 1080, 2400, whereas child views use screen coordinates.
        node.setBounds(new ViewFrame(0f, 0f, decorView.getWidth(), decorView.getHeight()));

        addWindowAttributes(node, window);

        return node;
    }

    private void addWindowAttributes(ViewNode node, Window window) {
        HashMap<String, Object> attributes = new HashMap<>();
        // A failure partway through is swallowed, so the map keeps whatever entries were added
        // before it and is still set on the node.
        try {
            attributes.put("is_active", window.isActive());
            attributes.put("is_floating", window.isFloating());

            // isWideColorGamut exists only from API 27, so this key is absent on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                attributes.put("is_wide_color", window.isWideColorGamut());
            }

            WindowManager.LayoutParams attrs = window.getAttributes();
            if (attrs != null) {
                attributes.put("window_type", attrs.type);
                attributes.put("alpha", attrs.alpha);
                attributes.put("title", attrs.getTitle());
                attributes.put("flags", attrs.flags);
            }
        }
        catch (Exception ignored) {
        }

        node.setOptions(attributes);
    }

    private ViewNode buildViewNode(View view) {
        if (view == null) {
            return null;
        }

        ViewNode node = new ViewNode();

        // The id is stored as decimal text, and a view without an id gives View.NO_ID, which is
        // -1.
        node.setId(String.valueOf(view.getId()));

        Class cls = view.getClass();
        Class baseClass = cls.getSuperclass();
        node.setClassName(cls.getName());
        if (baseClass != null) {
            node.setBaseClassName(baseClass.getName());
        }

        // getLocationOnScreen fills x then y, and the bounds add width and height, so a 200x50
        // view at (40, 300) gets 40, 300, 240, 350.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        node.setBounds(new ViewFrame(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()));

        addViewProperties(view, node);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            node.setSubitems(buildChildNodes(viewGroup));
        }

        return node;
    }

    private ViewNode[] buildChildNodes(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        ArrayList<ViewNode> result = new ArrayList<ViewNode>();
        for (int cur = 0; cur < count; ++cur) {
            // A null child becomes a null entry, so each array position still matches the child
            // index.
            result.add(buildViewNode(viewGroup.getChildAt(cur)));
        }
        return result.toArray(new ViewNode[0]);
    }

    private void addViewProperties(View view, ViewNode node) {
        HashMap<String, Object> properties = new HashMap<>();
        // isShown also checks ancestors, so hidden can be true while the view's own visibility
        // below is VISIBLE.
        properties.put("hidden", !view.isShown());
        properties.put("alpha", view.getAlpha());
        properties.put("focusable", view.isFocusable());
        properties.put("visibility", view.getVisibility());
        properties.put("enabled", view.isEnabled());
        properties.put("opaque", view.isOpaque());
        properties.put("selected", view.isSelected());
        properties.put("activated", view.isActivated());
        properties.put("layer_type", view.getLayerType());
        properties.put("hw_accelerated", view.isHardwareAccelerated());

        // An explicit clip rect wins. Otherwise clipping follows the parent's clipChildren flag,
        // and a parent that is not a ViewGroup, as at the root, gives false.
        Rect rect = view.getClipBounds();
        if (rect != null) {
            properties.put("clip_to_bounds", true);
            properties.put("clip_bounds", RectUtils.toArray(rect));
        }
        else {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                properties.put("clip_to_bounds", ((ViewGroup)parent).getClipChildren());
            }
            else {
                properties.put("clip_to_bounds", false);
            }
        }

        Rect frame = new Rect();
        // This is the visible frame of the whole window, not of this view, so every view in one
        // window gets the same value.
        view.getWindowVisibleDisplayFrame(frame);
        properties.put("frame", RectUtils.toArray(frame));

        int minWidth = view.getMinimumWidth();
        int minHeight = view.getMinimumHeight();
        properties.put("min_size", new int[] {minWidth, minHeight});

        Drawable background = view.getBackground();
        if (background != null) {
            Integer color = null;
            if (background instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) background;
                color = colorDrawable.getColor();
            } else if (background instanceof RippleDrawable) {
                RippleDrawable rippleDrawable = (RippleDrawable) background;
                color = ViewUtils.getBackgroundColor(rippleDrawable, -1);
            }

            if (color != null) {
                // The ARGB int is split and written with alpha last, so opaque red 0xFFFF0000
                // becomes #FF0000FF.
                int A = (color >> 24) & 0xFF;
                int R = (color >> 16) & 0xFF;
                int G = (color >> 8) & 0xFF;
                int B = (color) & 0xFF;

                properties.put("background_color", "#" + String.format("%02X%02X%02X%02X", R, G, B, A));
            }
        }

        Object tag = view.getTag();
        if (tag != null) {
            String tagStr = tag.toString();
            // A tag of 100 characters or more is left out entirely rather than truncated.
            if (tagStr.length() < 100) {
                properties.put("tag", tagStr);
            }
        }

        // Paddings are stored in the order top, right, bottom, left.
        properties.put("paddings", new int[] {
                view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom(), view.getPaddingLeft()
        });

        node.setOptions(properties);
    }

    public void captureViewTree(Activity activity, @Nullable AdditionalDataCapture dataHandler) {
        // Captures with the current time and no completion callback.
        captureViewTreeAt(activity, dataHandler, null, System.currentTimeMillis());
    }

    public void captureViewTreeAt(final Activity activity, @Nullable final AdditionalDataCapture dataHandler, @Nullable final Runnable callback, long timeStamp) {
        // A timestamp of zero is replaced by the session start time from event storage.
        if (timeStamp == 0)
        {
            timeStamp = JalvibexCore.getInstance().getEventStorage().getSessionStart();
        }
        // timeStamp may have been reassigned, so a final copy is needed for the anonymous Runnable
        // to capture it.
        final long operationTimeStamp = timeStamp;

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ViewNode rootNode = buildActivityNode(activity);
                // A null root, from a null activity or window or a caught exception, drops the
                // capture with no event and no callback.
                if (rootNode != null) {
                    ViewTreeEvent event = new ViewTreeEvent(operationTimeStamp);
                    event.nativeViewTree = rootNode;

                    boolean waitingForAdditionalData = requestAdditionalData(dataHandler, event, callback);
                    if (waitingForAdditionalData)
                    {
                        // Returning here keeps the event from being stored twice, since
                        // AdditionalDataCallback stores it and schedules the callback.
                        return;
                    }

                    JalvibexCore.getInstance().getEventStorage().addViewTreeEvent(event);

                    // The callback runs on the main looper, and only after an event is
                    // written. It never runs when the root node is null.
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });
    }
}
