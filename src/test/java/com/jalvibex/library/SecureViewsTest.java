/*
 * Builds real views in Robolectric activities, secures them through the Jalvibex facade, and reads
 * computeSecureState over the last second to see which screen rects are masked. The views are
 * given distinct sizes and laid out by idling the main looper, so each has its own screen rect and
 * list containment can tell them apart. tearDown clears the manual and wrapper rectangles so they
 * cannot carry over into the next test. LayoutActivity serves inline XML as a compiled layout,
 * HalfScreenActivity fakes a split screen, and SizedFragment gives a fragment view a fixed size.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandInSdk.screenRect;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvibex.library.util.DeviceInfoProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.webview.CoverageResult;
import app.webview.RectInfo;
import app.webview.SecureResult;
import testsupport.StandInSdk;
import web.hook.WebViewInjector;

/**
 * What SecureViewManager.computeSecureState, the input of the capture code, reports for views,
 * rects, layouts and activities secured through the facade in a laid-out activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureViewsTest {
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @After
    public void tearDown() {
        Jalvibex.removeAllSecureRectangles();
        Jalvibex.setSecureRectsInternal(null);
    }

    /**
     * Adds the view, sized in pixels, at the bottom right of the activity's content and lays it out.
     */
    private static View addView(Activity activity, View view, int width, int height) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.END));
        // Idling lets the layout pass run, so screenRect reads the final position.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private SecureResult secureState() {
        JalvibexCore core = JalvibexCore.getInstance();
        DeviceInfoProvider info = core.getDeviceInfoProvider();
        long now = System.currentTimeMillis();
        // Asks for the state over the second up to now, on the app's display and at the screen's
        // resolution.
        return core.getSecureViewManager().computeSecureState(now - 1000, now, info.getDisplayId(sdk.app), false, info.getResolution(sdk.app));
    }

    private List<Rect> maskedRects() {
        SecureResult result = secureState();
        // Any coverage other than Rects fails here, so a test cannot pass on an empty list that
        // comes from another kind of result.
        assertEquals(CoverageResult.Rects, result.getCoverage());
        List<Rect> rects = new ArrayList<>();
        for (RectInfo info : result.getRects()) {
            rects.add(info.value);
        }
        return rects;
    }

    @Test
    public void viewSecuredBeforeLaunchIsMaskedAtItsScreenRect() {
        Activity activity = sdk.start(Activity.class);
        View view = addView(activity, new View(activity), 61, 41);
        Jalvibex.addSecureView(view);

        // The view was secured before launch, so launch must pick up a view registered earlier.
        sdk.launch();

        assertTrue(maskedRects().contains(screenRect(view)));
    }

    @Test
    public void removedViewIsNoLongerMasked() {
        sdk.launch();
        Activity activity = sdk.start(Activity.class);
        View kept = addView(activity, new View(activity), 62, 42);
        View removed = addView(activity, new View(activity), 63, 43);
        Jalvibex.addSecureView(kept);
        Jalvibex.addSecureView(removed);

        Jalvibex.removeSecureView(removed);

        List<Rect> rects = maskedRects();
        assertTrue(rects.contains(screenRect(kept)));
        assertFalse(rects.contains(screenRect(removed)));
    }

    @Test
    public void manualRectanglesAreMaskedUntilRemovedAndOneCoveringTheScreenMasksAll() {
        sdk.launch();
        Rect first = new Rect(10, 20, 30, 40);
        Rect second = new Rect(50, 60, 70, 80);
        Jalvibex.addSecureRectangle(first);
        Jalvibex.addSecureRectangle(second);
        // A copy is removed, which shows that removal matches rectangles by value, not by
        // identity.
        Jalvibex.removeSecureRectangle(new Rect(first));

        // Only second remains, both in the facade's list and among the masked rects.
        assertEquals(Arrays.asList(second), Jalvibex.getAllSecureRectangles());
        List<Rect> rects = maskedRects();
        assertTrue(rects.contains(second));
        assertFalse(rects.contains(first));

        DeviceInfoProvider.Resolution screen = JalvibexCore.getInstance().getDeviceInfoProvider().getResolution(sdk.app);
        // A rectangle covering the whole screen turns the result into WholeScreen instead of a
        // list of rects.
        Jalvibex.addSecureRectangle(new Rect(0, 0, screen.width, screen.height));
        assertEquals(CoverageResult.WholeScreen, secureState().getCoverage());
    }

    @Test
    public void rectsOfAWrapperSdkReplaceEachOtherAndNullClearsThem() {
        sdk.launch();
        Rect old = new Rect(1, 2, 3, 4);
        Rect current = new Rect(5, 6, 7, 8);
        Jalvibex.setSecureRectsInternal(Arrays.asList(old));
        // The second call replaces the first list rather than adding to it.
        Jalvibex.setSecureRectsInternal(Arrays.asList(current));

        assertTrue(maskedRects().contains(current));
        assertFalse(maskedRects().contains(old));

        // null clears the list.
        Jalvibex.setSecureRectsInternal(null);
        assertFalse(maskedRects().contains(current));
    }

    @Test
    public void startedSecureActivityIsReportedByTheTracker() {
        sdk.launch();
        sdk.start(Activity.class);
        ActivityTracker tracker = JalvibexCore.getInstance().getActivityTracker();
        // Before the class is secured, the tracker reports no sensitive screen for the activity
        // already shown.
        assertFalse(tracker.isSensitiveScreenShown());

        // Securing the class of the shown activity makes the tracker report it at once, without
        // restarting the activity.
        Jalvibex.addSecureActivity(Activity.class.getName());
        try {
            assertTrue(Jalvibex.isSecureActivity(Activity.class.getName()));
            assertTrue(tracker.isSensitiveScreenShown());
        } finally {
            // Removing in finally keeps the secured class from outlasting a failing assertion.
            Jalvibex.removeSecureActivity(Activity.class.getName());
        }
        // After removal the tracker stops reporting it.
        assertFalse(tracker.isSensitiveScreenShown());
    }

    /**
     * A marked child is secured and its plain sibling is not; a marked root is secured and the
     * walk ends there.
     */
    @Test
    public void viewsMarkedInTheLayoutAreSecuredAndTheirPlainSiblingsAreNot() {
        sdk.launch();
        LayoutActivity activity = sdk.start(LayoutActivity.class);
        View root = activity.findViewById(android.R.id.content);
        View plain = addView(activity, new View(activity), 64, 44);
        View marked = addView(activity, new View(activity), 65, 45);
        // Ids are set after the views are added so the layout XML below can name exactly these
        // views.
        plain.setId(View.generateViewId());
        marked.setId(View.generateViewId());
        // Views are named by "@" and the decimal id, the form layoutParser turns into a resource
        // value; only the second View carries app:jalvibex_secure.
        activity.layoutXml = "<FrameLayout " + NAMESPACES + " android:id=\"@" + android.R.id.content + "\">"
                + "<View android:id=\"@" + plain.getId() + "\"/>"
                + "<View android:id=\"@" + marked.getId() + "\" app:jalvibex_secure=\"true\"/>"
                + "</FrameLayout>";

        // The call must return true here, and again for the second layout.
        assertTrue(Jalvibex.addSecureViews(LayoutActivity.LAYOUT, activity));

        List<Rect> rects = maskedRects();
        assertTrue(rects.contains(screenRect(marked)));
        assertFalse(rects.contains(screenRect(plain)));

        // Now the root is marked and its child View has no id, so only the root can be matched to
        // a live view.
        activity.layoutXml = "<FrameLayout " + NAMESPACES + " android:id=\"@" + android.R.id.content + "\" app:jalvibex_secure=\"true\">"
                + "<View/>"
                + "</FrameLayout>";

        assertTrue(Jalvibex.addSecureViews(LayoutActivity.LAYOUT, activity));

        // The rect of the whole content view is masked.
        assertTrue(maskedRects().contains(screenRect(root)));
    }

    @Test
    public void hierarchyCheckFindsAWebViewAddedAfterTheActivityStarted() {
        sdk.launch();
        Activity activity = sdk.start(Activity.class);
        // The web view is added after the activity started; the assertion below shows it is not
        // wrapped until the check runs.
        WebView webView = (WebView) addView(activity, new WebView(activity), 66, 46);
        assertFalse(WebViewInjector.isClientWrapped(webView));

        // The check wraps the web view's client and records a recent fragment view as of now.
        Jalvibex.checkHierarchyInternal();

        assertTrue(WebViewInjector.isClientWrapped(webView));
        assertTrue(JalvibexCore.getInstance().getSecureViewManager().hasRecentFragmentView(System.currentTimeMillis()));
    }

    @Test
    public void passwordFieldIsMaskedOnlyWhileFocused() {
        sdk.launch();
        Activity activity = sdk.start(Activity.class);
        EditText other = (EditText) addView(activity, new EditText(activity), 67, 47);
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(password, new FrameLayout.LayoutParams(68, 48));
        shadowOf(Looper.getMainLooper()).idle();
        // Focus goes to the other field first, so the password field starts unfocused.
        other.requestFocus();
        Jalvibex.addSecureView(password);

        assertFalse(maskedRects().contains(screenRect(password)));

        // Once focused, the password field is masked.
        password.requestFocus();
        assertTrue(maskedRects().contains(screenRect(password)));

        // A secured web-address field is no password field: it stays masked without focus.
        EditText address = (EditText) addView(activity, new EditText(activity), 66, 46);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Jalvibex.addSecureView(address);
        assertTrue(maskedRects().contains(screenRect(address)));
    }

    @Test
    public void fragmentSecuredBeforeItsViewExistsIsMaskedOnceCreated() {
        sdk.launch();
        FragmentActivity activity = sdk.start(FragmentActivity.class);
        SizedFragment fragment = new SizedFragment();
        // The fragment is secured before the transaction, while it has no view yet.
        Jalvibex.addSecureView(fragment, activity);

        // commitNow creates the view synchronously, and idling then lays it out.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(maskedRects().contains(screenRect(fragment.requireView())));
    }

    @Test
    public void inSplitScreenTheOtherHalfOfTheScreenIsMasked() {
        sdk.launch();
        // The controller is built but not set up yet, so multi-window mode is set before the
        // activity is created.
        ActivityController<HalfScreenActivity> controller = sdk.track(Robolectric.buildActivity(HalfScreenActivity.class));
        shadowOf(controller.get()).setInMultiWindowMode(true);
        HalfScreenActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View secured = addView(activity, new View(activity), 69, 49);
        Jalvibex.addSecureView(secured);

        DeviceInfoProvider.Resolution screen = JalvibexCore.getInstance().getDeviceInfoProvider().getResolution(sdk.app);
        Rect window = screenRect(activity.getWindow().getDecorView());
        // The window ends at half the screen height, as HalfScreenActivity sets it.
        assertEquals(screen.height / 2, window.bottom);

        List<Rect> rects = maskedRects();
        assertTrue(rects.contains(screenRect(secured)));
        // The other half, from the window's bottom to the screen's bottom and across the full
        // width, is masked too; on a 1080 by 1920 screen that is (0, 960, 1080, 1920).
        assertTrue(rects.contains(new Rect(0, window.bottom, screen.width, screen.height)));
    }

    /**
     * Declared on the root element so android: and app: attributes resolve while namespace
     * processing is on.
     */
    private static final String NAMESPACES = "xmlns:android=\"http://schemas.android.com/apk/res/android\" "
            + "xmlns:app=\"http://schemas.android.com/apk/res-auto\"";

    /**
     * Serves layoutXml as the layout LAYOUT, read the way a compiled layout reads: ids as "@" and
     * the decimal id, a boolean attribute with no resource reference.
     */
    public static class LayoutActivity extends Activity {
        static final int LAYOUT = 0x7f0bfff0;
        /**
         * While this is null the activity's own resources are used; it must be set before
         * addSecureViews is called.
         */
        String layoutXml;

        @Override
        public Resources getResources() {
            // Each call builds a new Resources on the same assets, metrics and configuration,
            // overriding only getLayout; other ids go to the normal lookup.
            Resources base = super.getResources();
            if (layoutXml == null) {
                return base;
            }
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public XmlResourceParser getLayout(int id) {
                    return id == LAYOUT ? layoutParser(layoutXml) : super.getLayout(id);
                }
            };
        }

        private static XmlResourceParser layoutParser(String xml) {
            final XmlPullParser parser = Xml.newPullParser();
            try {
                // Namespace processing lets attributes be matched by namespace and name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(xml));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // A proxy implements XmlResourceParser over the plain pull parser and handles the
            // index-taking attribute reads itself.
            return (XmlResourceParser) Proxy.newProxyInstance(LayoutActivity.class.getClassLoader(), new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getAttributeResourceValue": {
                        String value = parser.getAttributeValue((Integer) args[0]);
                        // "@123" yields 123, so it matches a view whose id is 123; any other value
                        // returns the caller's default in args[1].
                        return value.startsWith("@") ? Integer.valueOf(value.substring(1)) : args[1];
                    }
                    case "getAttributeBooleanValue":
                        // Boolean.valueOf gives true only for "true", ignoring case; any other
                        // value, a missing attribute included, reads as false.
                        return Boolean.valueOf(parser.getAttributeValue((Integer) args[0]));
                    case "close":
                        // close does nothing, since the string reader holds nothing to release.
                        return null;
                    default:
                        if (method.getDeclaringClass() == Object.class) {
                            // Object methods such as toString or equals go to the parser itself.
                            return method.invoke(parser, args);
                        }
                        // Other calls are forwarded by name and parameter types to XmlPullParser,
                        // so only methods it declares can be served.
                        return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args);
                }
            });
        }
    }

    /**
     * Its window takes the top half of the screen, as in a split screen.
     */
    public static class HalfScreenActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window is pinned to the top and its height set to half the screen height from
            // the resolution provider, before the window is laid out.
            int screenHeight = JalvibexCore.getInstance().getDeviceInfoProvider().getResolution(this).height;
            getWindow().setGravity(Gravity.TOP);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight / 2);
        }
    }

    public static class SizedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout view = new LinearLayout(inflater.getContext());
            // Fixed 70 by 50 params give the fragment's view a size of its own, distinct from the
            // other test views.
            view.setLayoutParams(new FrameLayout.LayoutParams(70, 50));
            return view;
        }
    }
}
