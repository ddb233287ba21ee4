/*
 * Attaches network logging to OkHttp 3 builders, OkHttp 2 clients, Ktor clients, OkHttp web
 * sockets and Picasso's OkHttp3 downloader. Both OkHttp paths check for an existing logging
 * interceptor and add one at most once, so repeating the call does not stack duplicates. The
 * Picasso path reaches the downloader's private client field by reflection and replaces it with a
 * rebuilt client carrying the interceptor.
 */
package app.support;

import androidx.annotation.NonNull;

import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;
import io.ktor.client.request.HttpSendPipeline;
import io.ktor.client.statement.HttpResponsePipeline;

import java.lang.reflect.Field;
import java.util.List;

import network.KtorNetworkLogger;
import network.OkHttp2Interceptor;
import network.OkHttp3Interceptor;

import websocket.WebSocketDelegate;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class NetworkLoggingInstaller
{
    private static final String TAG = "i";

    /**
     * Returns the same builder for chaining; interceptors() is the builder's live list, so the
     * scan sees earlier additions.
     */
    public static OkHttpClient.Builder addNetworkLoggingInterceptor(@NonNull OkHttpClient.Builder builder)
    {
        List<Interceptor> interceptors = builder.interceptors();

        for (int i = 0; i < interceptors.size(); i++)
        {
            if (interceptors.get(i) instanceof OkHttp3Interceptor)
            {
                // already added, no need to add it twice
                return builder;
            }
        }

        builder.addInterceptor(new OkHttp3Interceptor());

        return builder;
    }

    /**
     * OkHttp 2 exposes its interceptor list for modification, so the client is changed in place
     * and nothing is returned.
     */
    public static void addNetworkLoggingInterceptor(@NonNull com.squareup.okhttp.OkHttpClient client)
    {
        List<com.squareup.okhttp.Interceptor> interceptors = client.interceptors();

        for (int i = 0; i < interceptors.size(); i++)
        {
            if (interceptors.get(i) instanceof OkHttp2Interceptor)
            {
                // already added, no need to add it twice
                return;
            }
        }

        client.interceptors().add(new OkHttp2Interceptor());
    }

    /**
     * Requests are logged at the send pipeline's Monitoring phase and responses at the response
     * pipeline's After phase.
     */
    public static void installKtorLogging(@NonNull HttpClient client)
    {
        client.getSendPipeline().intercept(
                HttpSendPipeline.Phases.getMonitoring(),
                (context, subject, continuation) ->
                {
                    KtorNetworkLogger.logRequest(context.getContext());

                    return null;
                }
        );
        client.getResponsePipeline().intercept(
                HttpResponsePipeline.Phases.getAfter(),
                (context, httpResponseContainer, continuation) ->
                {
                    KtorNetworkLogger.logResponse(context, httpResponseContainer);

                    return null;
                }
        );
    }

    /**
     * The listener is set before the socket opens because the delegate's getListener() is what
     * newWebSocket receives; callers get the delegate back, not OkHttp's socket.
     */
    public static WebSocket createLoggedWebSocket(@NonNull OkHttpClient client, Request request, WebSocketListener listener)
    {
        WebSocketDelegate delegate = new WebSocketDelegate();
        delegate.setListener(listener);
        delegate.setWebSocket(client.newWebSocket(request, delegate.getListener()));

        return delegate;
    }

    /**
     * Returns true only when the private "client" field held an OkHttpClient and was replaced; any
     * other value leaves the downloader as is, and reflection failures are logged and return
     * false.
     */
    public static boolean patchPicassoDownloader(OkHttp3Downloader downloader)
    {
        try
        {
            Field client = OkHttp3Downloader.class.getDeclaredField("client");
            client.setAccessible(true);

            Object picassoClient = client.get(downloader);
            if (picassoClient instanceof OkHttpClient)
            {
                OkHttpClient okHttpClient = addNetworkLoggingInterceptor(((OkHttpClient) picassoClient).newBuilder())
                        .build();

                client.set(downloader, okHttpClient);
                return true;
            }
        }
        catch (Exception ex)
        {
            AppLogger.logError(TAG, "Failed to add network logging to Picasso downloader", ex);
        }

        return false;
    }
}
