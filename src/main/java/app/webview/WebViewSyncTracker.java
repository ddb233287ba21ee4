package app.webview;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import web.hook.DataEntry;
import web.hook.DataEntryListener;
import web.hook.ScaleListener;
import web.hook.ViewEventListener;
import web.hook.ViewNodeBuffer;
import web.hook.WebViewInjector;
import app.support.AppLogger;
import network.NetworkTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebViewSyncTracker extends WindowRecord {
    private static final String TAG = "n";
    /**
     * Written from the JavaScript bridge thread and read from view callbacks, so every access
     * holds this list's monitor.
     */
    private final List<TimestampedValue<ViewNodeBuffer>> scrollSamples = new ArrayList<>();
    private final List<RectInfo> visibleRegions = new ArrayList<>();
    private final WeakReference<View> webViewRef;
    private WebMessagePort[] messagePorts = null;
    private Integer smallDistanceThreshold;
    private Integer largeDistanceThreshold;
    private final ArrayList<RectInfo> clipBuffer = new ArrayList<>();
    private final ExpiringFlag focusGate;
    private final ExpiringFlag scaleGate;
    private final ExpiringFlag jumpGate;
    private final ExpiringFlag pageFinishedGate;
    private final ExpiringFlag pageLoadGate;
    private volatile boolean regionsValid;
    private volatile float lastScale;
    private Rect lastClipRect;
    private boolean suspended;
    private final DataEntryListener dataEntryBridge;
    private final ScaleListener scaleListener;
    private final ViewEventListener pageListener;

    WebViewSyncTracker(View anchor, View overlay, View webView) {
        super(anchor, overlay, false);

        this.focusGate = new ExpiringFlag(ExpiringFlag.TriggerMode.OnFalse);
        this.scaleGate = new ExpiringFlag(ExpiringFlag.TriggerMode.OnTrue);
        this.jumpGate = new ExpiringFlag(ExpiringFlag.TriggerMode.OnTrue);
        this.pageFinishedGate = new ExpiringFlag(ExpiringFlag.TriggerMode.OnTrue);
        this.pageLoadGate = new ExpiringFlag(ExpiringFlag.TriggerMode.OnFalse);
        this.dataEntryBridge = new DataEntryListener() {
            @Override
            @JavascriptInterface
            public void onDataEntry(String data) {
                // Runs on the JavaScript bridge thread, not the UI thread, which is why the state
                // it touches is guarded by monitors and volatile fields.
                super.onDataEntry(data);
                AppLogger.logInternal(TAG, "JavascriptInterface onDataEntry received BGSMSG data", true);
                onBridgeMessage(data);
            }
        };
        this.scaleListener = new ScaleListener() {
            @Override
            public void onScaleChanged(float oldScale, float newScale) {
                View scrollSource = webViewRef.get();
                if (null == scrollSource) return;
                recordScroll(scrollSource.getScrollX(), scrollSource.getScrollY(), newScale);
            }
        };
        this.pageListener = new ViewEventListener() {
            @Override
            public void onPageStarted() {
                synchronized (pageLoadGate) {
                    pageLoadGate.setActive(true);
                }
            }

            @Override
            public void onPageError() {
                synchronized (pageLoadGate) {
                    pageLoadGate.setActive(false);
                }
            }

            @Override
            public void onPageFinished() {
                synchronized (pageFinishedGate) {
                    pageFinishedGate.updateState(true);
                }
                synchronized (pageLoadGate) {
                    pageLoadGate.setActive(false);
                }
            }
        };
        this.webViewRef = new WeakReference<>(webView);
        // lastScale starts at the screen density and is then updated by recordScroll.
        this.lastScale = JalvibexCore.getInstance().getDeviceInfoProvider().getDensity(webView.getContext());
        this.initScrollTracking(webView);
    }

    private void initScrollTracking(View webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.listenScrollChanges(webView);
        }
    }

    private int getSmallDistanceThreshold() {
        if (this.smallDistanceThreshold == null) {
            this.computeThresholds();
        }
        return null == this.smallDistanceThreshold ? 0 : this.smallDistanceThreshold;
    }

    private int getLargeDistanceThreshold() {
        if (this.largeDistanceThreshold == null) {
            this.computeThresholds();
        }
        return null == this.largeDistanceThreshold ? 0 : this.largeDistanceThreshold;
    }

    /**
     * If there is no context yet, both thresholds stay null, the getters return 0, and the next
     * call tries again. A threshold of 0 makes every scroll count as a change.
     */
    private void computeThresholds() {
        if (JalvibexCore.getInstance().getContext() != null) {
            float pixelsPerDp = JalvibexCore.getInstance().getDeviceInfoProvider().getDensity(JalvibexCore.getInstance().getContext());
            this.smallDistanceThreshold = Math.round(pixelsPerDp * 2.0f);
            this.largeDistanceThreshold = Math.round(pixelsPerDp * 15.0f);
        }
    }

    private void buildVisibleRegions(Rect clip) {
        if (null == clip) return;
        synchronized (this.scrollSamples) {
            for (int j = 0; j < this.scrollSamples.size(); ++j) {
                TimestampedValue<ViewNodeBuffer> buf = this.scrollSamples.get(j);
                // Samples with no nodes add nothing. findRectIndex is reached only when getRects()
                // is non-empty, because collectRects checks that first.
                if (buf.value.nodes.length == 0) continue;
                int idx = this.findRectIndex(buf);
                RectInfo curRect = this.getRects().get(idx);
                // Subtracting the sample's scroll offsets moves page coordinates into clip
                // coordinates.
                int nextLeft = clip.left - buf.value.scrollX;
                int nextTop = clip.top - buf.value.scrollY;
                // Only the newest sample's regions are marked excluded; older samples within the
                // window still contribute plain regions.
                boolean occludeVisible = j == this.scrollSamples.size() - 1;
                float nodeScale = buf.value.scale;

                for (int k = 0; k < buf.value.nodes.length; ++k) {
                    Rect curNode = buf.value.nodes[k].rect;
                    Rect visibleRect = new Rect();
                    // Left and top are floored and right and bottom ceiled so fractional edges
                    // widen outward, then each edge is clamped to the clip. For example, clip.left
                    // 100, scrollX 40, node left 50 and scale 2 give 100 - 40 + 100 = 160.
                    visibleRect.left = nextLeft + (int) Math.round(Math.floor(curNode.left * nodeScale));
                    visibleRect.left = Math.max(clip.left, visibleRect.left);
                    visibleRect.top = nextTop + (int) Math.round(Math.floor(curNode.top * nodeScale));
                    visibleRect.top = Math.max(clip.top, visibleRect.top);
                    visibleRect.right = nextLeft + (int) Math.round(Math.ceil(curNode.right * nodeScale));
                    visibleRect.right = Math.min(clip.right, visibleRect.right);
                    visibleRect.bottom = nextTop + (int) Math.round(Math.ceil(curNode.bottom * nodeScale));
                    visibleRect.bottom = Math.min(clip.bottom, visibleRect.bottom);
                    RectInfo regionRect = new RectInfo(buf.timestamp, visibleRect, curRect.displayId);
                    regionRect.excluded = occludeVisible;
                    this.visibleRegions.add(regionRect);
                }
            }
        }
    }

    /**
     * Before the first rect the result is 0 and at or after the last it is the last index. The
     * interval search in between relies on rects ascending by timestamp.
     */
    private int findRectIndex(TimestampedValue<ViewNodeBuffer> buf) {
        if (buf.timestamp < this.getRects().get(0).timestamp) {
            return 0;
        }
        if (buf.timestamp >= this.getRects().get(this.getRects().size() - 1).timestamp) {
            return this.getRects().size() - 1;
        }
        /* find the rect whose time interval contains the sample's timestamp */
        for (int i = 0; i < this.getRects().size() - 1; ++i) {
            if (buf.timestamp >= this.getRects().get(i).timestamp
                    && buf.timestamp < this.getRects().get(i + 1).timestamp) {
                return i;
            }
        }
        return 0;
    }

    private Rect computeClipRect(int displayId, DeviceInfoProvider.Resolution screenRes, long refTime) {
        View target = this.webViewRef.get();
        if (null == target || null == target.getContext()) return null;
        this.clipBuffer.clear();
        // The clip is the union of this window's rects over the 600 span before refTime. It is
        // null when the view is gone or no rect falls in that span.
        final long pastTimespan = 600;
        RectInfo.computeRects(getRects(), null, null,
                refTime - pastTimespan, refTime,
                displayId, this.clipBuffer, screenRes);
        if (this.clipBuffer.size() == 0) return null;
        return RectInfo.unionRect(this.clipBuffer);
    }

    private void recordScroll(int scrollX, int scrollY, float scale) {
        boolean scaleChanged, bigJump;
        synchronized(this.scrollSamples) {
            // A new sample copies the nodes of the previous one, so scrolling records nothing
            // until a bridge message with elements has created the first sample.
            if (this.scrollSamples.size() == 0) return;
            int threshold = this.getSmallDistanceThreshold();
            TimestampedValue<ViewNodeBuffer> last = this.scrollSamples.get(this.scrollSamples.size() - 1);
            // A scale change of at least 0.01 counts even when the position barely moved.
            scaleChanged = Math.abs(this.lastScale - scale) >= 0.01;
            boolean posChanged = (Math.abs(last.value.scrollX - scrollX) >= threshold
                    || Math.abs(last.value.scrollY - scrollY) >= threshold);
            if (posChanged || scaleChanged) {
                // With density 3.0 the thresholds are 6 px for a change and 45 px for a big jump.
                int bigThreshold = this.getLargeDistanceThreshold();
                bigJump = (Math.abs(last.value.scrollX - scrollX) >= bigThreshold
                        || Math.abs(last.value.scrollY - scrollY) >= bigThreshold);
                final long tailSpan = 600;
                // Samples older than the 600 span are dropped before appending, so the list stays
                // short and buildVisibleRegions only walks recent ones.
                Timestamped.TimestampedLists.removeExpired(this.scrollSamples, tailSpan);
                ViewNodeBuffer renewed = new ViewNodeBuffer(last.value.nodes);
                renewed.scrollX = scrollX;
                renewed.scrollY = scrollY;
                renewed.scale = scale;
                this.scrollSamples.add(new TimestampedValue<>(renewed, System.currentTimeMillis()));
            } else return;
        }
        // The gates are updated after the scrollSamples lock is released, so only one monitor is
        // held at a time.
        this.lastScale = scale;
        this.regionsValid = false;
        synchronized (this.scaleGate) {
            this.scaleGate.updateState(scaleChanged);
        }
        synchronized (this.jumpGate) {
            this.jumpGate.updateState(bigJump);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void listenScrollChanges(View target) {
        target.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                recordScroll(scrollX, scrollY, WebViewSyncTracker.this.lastScale);
            }
        });
    }

    void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public DataEntryListener getDataEntryBridge() { return this.dataEntryBridge; }

    public ScaleListener getScaleListener() { return this.scaleListener; }

    public ViewEventListener getPageListener() { return this.pageListener; }

    @Override
    public boolean isPinnedSince(long instant) {
        synchronized (this.focusGate) {
            return this.focusGate.isHeldSince(instant);
        }
    }

    @Override
    public List<RectInfo> collectRects(int displayId, DeviceInfoProvider.Resolution screenRes,
                                    long refTime) {
        // While suspended, the raw rects are returned and the cached regions are left as they are.
        if (this.suspended) return this.getRects();
        Rect clip = this.computeClipRect(displayId, screenRes, refTime);
        // The cached visibleRegions are rebuilt when regionsValid is false or the clip differs from
        // the last one; regionsValid true means the cache matches the current samples and rects, and
        // every change to them resets it to false. It is set before the rebuild, so a change that
        // arrives during the rebuild still forces the next one.
        if (!this.regionsValid || !ObjectUtils.equals(this.lastClipRect, clip)) {
            this.regionsValid = true;
            this.visibleRegions.clear();
            if (this.getRects().size() > 0) this.buildVisibleRegions(clip);
            this.lastClipRect = clip;
        }
        return this.visibleRegions;
    }

    @Override
    void addRect(RectInfo rectInfo) {
        super.addRect(rectInfo);
        this.regionsValid = false;
    }

    @Override
    void removeAt(int idx) {
        super.removeAt(idx);
        this.regionsValid = false;
    }

    @Override
    public void reset() {
        // From M onward the scroll listener already records every change, so polling the scroll
        // position is needed only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        View view = webViewRef.get();
        if (null == view) {
            return;
        }
        this.recordScroll(view.getScrollX(), view.getScrollY(), this.lastScale);
    }

    @Override
    public boolean isExpired(long refTime) {
        synchronized (this.scaleGate) {
            return this.scaleGate.isHeldSince(refTime);
        }
    }

    @Override
    public boolean isStale(long refTime) {
        synchronized (this.jumpGate) {
            return this.jumpGate.isHeldSince(refTime);
        }
    }

    @Override
    public boolean matchesView(View target) {
        if (target instanceof WebView) {
            return !WebViewInjector.isClientWrapped((WebView) target);
        }
        return true;
    }

    public boolean isPageFinishedGateOpen(long refTime) {
        synchronized (this.pageFinishedGate) {
            return this.pageFinishedGate.isHeldSince(refTime);
        }
    }

    public boolean isPageLoadGateOpen(long refTime) {
        synchronized (this.pageLoadGate) {
            return this.pageLoadGate.isHeldSince(refTime);
        }
    }

    @Override
    public void updateBounds(int startLeft, int startTop, int startRight, int startBottom, int currLeft, int currTop, int currRight, int currBottom) {
        WebView target = (WebView) this.webViewRef.get();
        if (null == target) return;
        int startWidth = startRight - startLeft;
        int startHeight = startBottom - startTop;
        int currWidth = currRight - currLeft;
        int currHeight = currBottom - currTop;
        boolean sizeMismatch = startHeight != currHeight || startWidth != currWidth;
        // a real resize makes the page script resend its element data
        if (startWidth != 0 && startHeight != 0 && currWidth != 0 && currHeight != 0 && sizeMismatch) {
            target.evaluateJavascript("(function(){if(window.__jalvibex_instance){window.__jalvibex_instance.sync();}})()", null);
        }
    }

    @SuppressLint("WebViewApiAvailability")
    public void initMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The channel is created only once; after a failed creation the ports stay null, so a
        // later call tries again.
        if (this.messagePorts != null) return;
        View targetView = this.webViewRef.get();
        if (null == targetView) return;
        WebView target = (WebView) targetView;

        try {
            this.messagePorts = target.createWebMessageChannel();
        } catch (Throwable err) {
            AppLogger.logError(TAG, "Failed to create a message channel with WebView", err);
        }
        if (this.messagePorts != null && this.messagePorts.length > 1) {
            try {
                // Port 0 stays on this side to receive messages, and port 1 is handed to the page
                // inside the COMMINIT message.
                this.messagePorts[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, WebMessage message) {
                        super.onMessage(port, message);
                        String data = message.getData();
                        if (!StringUtils.isNullOrEmpty(data) && data.startsWith("@@BGSMSG@@")) {
                            AppLogger.logInternal(TAG, "WebMessageChannel onMessage received BGSMSG data", true);
                            // 10 is the length of the "@@BGSMSG@@" prefix, leaving only the
                            // payload for onBridgeMessage.
                            onBridgeMessage(data.substring(10));
                        }
                    }
                });
                target.postWebMessage(new WebMessage("@@BGSMSG@@-COMMINIT",
                                new WebMessagePort[]{this.messagePorts[1]}),
                        Uri.EMPTY);
            } catch (Throwable err) {
                AppLogger.logError(TAG, "Failed to initialize a message channel with WebView", err);
            }
        }
    }

    public void closeMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (this.messagePorts == null) {
            return;
        }
        // Each port is closed in its own try block so that a failure on one still closes the
        // other. Clearing the array afterwards lets initMessageChannel open a new channel.
        try {
            this.messagePorts[0].close();
        } catch (Exception ignored) { }
        try {
            this.messagePorts[1].close();
        } catch (Exception ignored) { }
        this.messagePorts = null;
    }

    public void onBridgeMessage(String incoming) {
        DataEntry entry = DataEntry.fromJsonString(incoming);
        if (entry == null) {
            return;
        }
        if (entry.focusData != null) {
            synchronized (this.focusGate) {
                // Any focusData other than "focus" clears the focus gate.
                this.focusGate.setActive("focus".equals(entry.focusData));
            }
        }
        if (entry.elements != null) {
            synchronized (this.scrollSamples) {
                final long tailSpan = 600;
                Timestamped.TimestampedLists.removeExpired(this.scrollSamples, tailSpan);
                // A new sample takes the view's current scroll and the last known scale, and
                // regionsValid is reset so the next collectRects rebuilds the regions.
                ViewNodeBuffer mapVal = new ViewNodeBuffer(entry.elements);
                View viewEl = this.webViewRef.get();
                if (null != viewEl) {
                    mapVal.scrollX = viewEl.getScrollX();
                    mapVal.scrollY = viewEl.getScrollY();
                }
                mapVal.scale = this.lastScale;
                this.scrollSamples.add(new TimestampedValue<>(mapVal, System.currentTimeMillis()));
            }
            this.regionsValid = false;
        }
        if (entry.networkEvent != null) {
            NetworkTracker.getInstance().postJsInterceptedEvent(entry.sequence, entry.networkEvent);
        }
    }
}
