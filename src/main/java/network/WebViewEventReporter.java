/*
 * Turns WebView page loads and load failures into NetworkEvent records and posts them to the
 * NetworkTracker singleton. Each report method passes the URL through HttpUtils.isNotDataUrl and
 * returns without posting when that check is false. Request events are recorded as GET. Error
 * events go out as the Errors type, with a custom error that is either a map holding the numeric
 * code or a WebViewErrorInfo built from the request and error objects.
 */
package network;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.WebViewErrorInfo;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.net.HttpURLConnection;
import java.util.HashMap;

class WebViewEventReporter {
    /**
     * Pairs a WebViewErrorInfo built from both objects with the request headers, using null
     * headers when request is null. Its only caller returns early when request and error are both
     * null.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @NonNull
    private NetworkEventGeneralCustom createErrorCustom(WebResourceRequest request, WebResourceError error){
        WebViewErrorInfo errorInfo = new WebViewErrorInfo();
        errorInfo.Request = new WebViewErrorInfo.Request(request);
        errorInfo.Error = new WebViewErrorInfo.Error(error);
        NetworkEventGeneralCustom ret = new NetworkEventGeneralCustom(request == null ? null : request.getRequestHeaders());
        ret.setError(errorInfo);
        return ret;
    }

    void reportRequest(@NonNull NetworkEventType type, @NonNull String url, @NonNull String eventId) {
        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        final NetworkEvent ne = new NetworkEvent(eventId, type.toString());
        ne.method = "GET";
        ne.url = url;
        // Only Complete events get status 200; other types are posted without a status.
        if (type == NetworkEventType.Complete) {
            ne.status = HttpURLConnection.HTTP_OK;
        }

        NetworkTracker.getInstance().postNetworkEvent(ne);
    }

    void reportLoadError(int errorCode, @Nullable String errorMessage, @Nullable String url, @NonNull String eventId) {
        if (!HttpUtils.isNotDataUrl(url)) {
            return;
        }

        final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
        ne.url = url;
        ne.error = errorMessage;
        ne.custom = new NetworkEventGeneralCustom();

        // The numeric code travels as a one-entry map under errorCode, while the message becomes
        // the top-level error text.
        final HashMap<String, Object> map = new HashMap<>();
        map.put("errorCode", errorCode);
        ne.custom.setError(map);

        NetworkTracker.getInstance().postNetworkEvent(ne);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    void reportWebResourceError(@Nullable WebResourceRequest request, @Nullable WebResourceError error, @NonNull String eventId) {
        // With both null there is neither a URL nor an error to report.
        if (request == null && error == null) {
            return;
        }

        final NetworkEvent ne = new NetworkEvent(eventId, NetworkEventType.Errors.toString());
        if (request != null) {
            ne.method = request.getMethod();
        }
        if (request != null && request.getUrl() != null) {
            ne.url = request.getUrl().toString();
        }

        // The filter runs only after extraction because only the request carries the URL.
        if (!HttpUtils.isNotDataUrl(ne.url)){
            return;
        }

        if(error != null && error.getDescription() != null){
            ne.error = error.getDescription().toString();
        }

        ne.custom = createErrorCustom(request, error);

        NetworkTracker.getInstance().postNetworkEvent(ne);
    }
}
