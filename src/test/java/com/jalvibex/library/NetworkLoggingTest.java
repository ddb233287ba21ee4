/*
 * Checks that each way the SDK captures the app's traffic lands in events.network.json of an
 * uploaded report. Each test launches with MonitorNetwork, sends traffic through one channel:
 * OkHttp 4 and 2, Ktor, Picasso, a wrapped OkHttp WebSocket, HttpURLConnection, a WebView's client
 * callbacks and script bridge, or events handed in directly. It then calls uploadNetworkEvents and
 * looks events up by exact URL and type. Some tests check the rules instead: the body size limit,
 * gzip decoding, the event filter and failed connections. A small hand-written WebSocket server on
 * loopback answers the socket test. Filters are static, so tearDown clears them and stops the HTTP
 * server.
 */
package com.jalvibex.library;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.squareup.picasso.OkHttp3Downloader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientKt;
import io.ktor.client.engine.okhttp.OkHttp;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpRequestKt;
import io.ktor.client.statement.HttpResponse;
import io.ktor.client.statement.HttpResponseKt;
import io.ktor.client.statement.HttpStatement;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import testsupport.StandInSdk;
import web.hook.DataEntryListener;

/**
 * Every way the app's traffic is captured lands in the report's events.network.json. The app's
 * server is a JDK HttpServer on 127.0.0.1: "/echo" answers "echo: " and the request body as text,
 * "/gzip" a gzip-encoded text, "/image.png" a few PNG bytes, anything else "hello" as text.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLoggingTest {
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    private HttpServer http;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the real one is read back below to build base.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // The request body is read in full before answering, so "/echo" can include it in the
            // reply.
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "text/plain; charset=utf-8";
            if (path.equals("/echo")) {
                body = ("echo: " + new String(request, UTF_8)).getBytes(UTF_8);
            } else if (path.equals("/gzip")) {
                // The body is gzip-compressed here and labelled with Content-Encoding, so a client
                // only sees plain text if it decodes the response.
                body = gzip("zipped text");
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            } else if (path.equals("/image.png")) {
                // With the Content-Type set below, the SDK sees a non-text response.
                body = new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
                type = "image/png";
            } else {
                body = "hello".getBytes(UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is known up front, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The filter is static SDK state and would otherwise drop or change events in later tests.
        Jalvibex.setNetworkEventFilter(null);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        http.stop(0);
    }

    // Jobs

    @Test
    public void okHttp4CallsAreStored() throws Exception {
        launch();
        // Logging is added to the builder, so every client built from it records its calls.
        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        assertEquals("hello", get(client, base + "/hello"));

        JSONArray events = uploadNetworkEvents();
        // The Before event carries the method; the Complete event adds the status and response
        // body.
        assertEquals("GET", find(events, base + "/hello", "Before").getString("method"));
        assertExchange(find(events, base + "/hello", "Complete"), "GET", 200, "hello");
    }

    @Test
    public void okHttp2CallsAreStored() throws Exception {
        launch();
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        // The OkHttp 2 client is changed in place rather than rebuilt.
        Jalvibex.addNetworkLoggingToOkHttpClient(client);
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(base + "/old").build();
        assertEquals("hello", client.newCall(request).execute().body().string());

        assertExchange(find(uploadNetworkEvents(), base + "/old", "Complete"), "GET", 200, "hello");
    }

    @Test
    public void ktorCallsAreStored() throws Exception {
        launch();
        // A Ktor client on the OkHttp engine; the config lambda does nothing and returns Unit for
        // Kotlin.
        HttpClient client = HttpClientKt.HttpClient(OkHttp.INSTANCE, config -> Unit.INSTANCE);
        Jalvibex.addNetworkLoggingToKtorHttpClient(client);
        HttpRequestBuilder request = new HttpRequestBuilder();
        HttpRequestKt.url(request, base + "/ktor");
        // As client.get(url) does: the response is saved, then its text is read.
        HttpResponse response = (HttpResponse) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> new HttpStatement(request, client).execute(done));
        assertEquals("hello", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> HttpResponseKt.bodyAsText(response, UTF_8, done)));
        // Closing the client frees its engine before the report is taken.
        client.close();

        assertExchange(find(uploadNetworkEvents(), base + "/ktor", "Complete"), "GET", 200, "hello");
    }

    /**
     * Images are no text, so the event says why it has no body.
     */
    @Test
    public void picassoDownloadsAreStored() throws Exception {
        launch();
        OkHttp3Downloader downloader = new OkHttp3Downloader(new OkHttpClient());
        // Returns whether the downloader could be instrumented; the test requires it.
        assertTrue(Jalvibex.addNetworkLoggingToPicassoDownloader(downloader));
        try (Response response = downloader.load(new Request.Builder().url(base + "/image.png").build())) {
            // All 8 bytes the server sends reach the app unchanged.
            assertEquals(8, response.body().bytes().length);
        }

        JSONObject event = find(uploadNetworkEvents(), base + "/image.png", "Complete");
        // The body is null because the response is an image, not text.
        assertExchange(event, "GET", 200, null);
        assertEquals("UnsupportedContentType", event.getString("no_body_reason"));
    }

    @Test
    public void aWrappedWebSocketReportsOpenSendMessageAndClose() throws Exception {
        launch();
        ServerSocket server = startEchoSocketServer();
        CountDownLatch message = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // The wrapper returns a WebSocket whose listener is called as usual while each stage is
        // recorded.
        WebSocket socket = Jalvibex.newOkHttpWrappedWebSocket(new OkHttpClient(),
                new Request.Builder().url("ws://127.0.0.1:" + server.getLocalPort() + "/chat").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        message.countDown();
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        closed.countDown();
                    }
                });
        socket.send("ping");
        // The server echoes the first text frame, so one message arrives.
        assertTrue(message.await(10, TimeUnit.SECONDS));
        // 1000 is the normal close code; the server answers with the same code and reason.
        socket.close(1000, "bye");
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        // A send after the close does not go out, and is not recorded (the stages come once).
        assertFalse(socket.send("late"));

        HashMap<String, JSONObject> byStage = new HashMap<>();
        JSONArray events = uploadNetworkEvents();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if ("WebSocket".equals(event.getString("type"))) {
                // put returns the earlier event for that stage, so assertNull fails if any stage
                // is recorded twice.
                assertNull(byStage.put(event.getString("event"), event));
            }
        }
        // Exactly four stages: open, send, message and close.
        assertEquals(4, byStage.size());
        // All stages of one socket share the id given at open.
        String id = byStage.get("open").getString("id");
        for (JSONObject event : byStage.values()) {
            assertEquals(id, event.getString("id"));
        }
        assertTrue(byStage.get("open").getString("url").endsWith(":" + server.getLocalPort() + "/chat"));
        // 101 is the handshake's Switching Protocols status.
        assertEquals(101, byStage.get("open").getInt("status"));
        assertEquals("ping", byStage.get("send").getJSONObject("custom").getString("body"));
        assertEquals("echo: ping", byStage.get("message").getJSONObject("custom").getString("body"));
        // The close stage keeps the code and reason as JSON text in its body.
        JSONObject close = new JSONObject(byStage.get("close").getJSONObject("custom").getString("body"));
        assertEquals(1000, close.getInt("code"));
        assertEquals("bye", close.getString("reason"));
    }

    /**
     * The JDK's connection gives no body with the Complete event; the captured body follows when
     * the app closes the stream, and so does the request body.
     */
    @Test
    public void httpUrlConnectionsAreStored() throws Exception {
        launch();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/echo").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/plain");
        // Needed before getOutputStream can be used to send a request body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("ping".getBytes(UTF_8));
        }
        // The response code is read after the body is written and the stream closed, so the
        // request is complete.
        assertEquals(200, connection.getResponseCode());
        // Closing this stream is when the captured response body joins the event.
        try (InputStream in = connection.getInputStream()) {
            assertEquals("echo: ping", new String(in.readAllBytes(), UTF_8));
        }

        JSONArray events = uploadNetworkEvents();
        // The Before event has no response yet, so its status is 0 and its body is the request
        // body.
        assertExchange(find(events, base + "/echo", "Before"), "POST", 0, "ping");
        assertExchange(find(events, base + "/echo", "Complete"), "POST", 200, "echo: ping");
    }

    /**
     * WebViews in a started activity are instrumented. Robolectric runs no JavaScript, so the
     * messages the injected script sends for an XHR are handed to its bridge.
     */
    @Test
    public void webViewPageLoadsAndScriptTrafficAreStored() throws Exception {
        launch();
        // Only created here; the WebView is attached before start and resume, as the page comment
        // says instrumentation happens in a started activity.
        ActivityController<Activity> controller = sdk.track(Robolectric.buildActivity(Activity.class)).create();
        WebView webView = new WebView(controller.get());
        controller.get().setContentView(webView);
        controller.start().resume();

        // The shadow returns the client set on the WebView, and callbacks are driven by hand since
        // Robolectric loads no page.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, base + "/page", null);
        // An image of the page fails: the page itself still loads.
        client.onReceivedError(webView, imageRequest(base + "/logo.png"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        client.onPageFinished(webView, base + "/page");
        // The bridge the script posts to, registered on the WebView under this name.
        DataEntryListener bridge = (DataEntryListener) shadowOf(webView).getJavascriptInterface("JalvibexJsListener");
        bridge.onDataEntry(scriptMessage("start", "{\"method\":\"POST\",\"headers\":{\"Content-Type\":\"text/plain\"},"
                + "\"body\":{\"size\":4,\"body\":\"ping\"}}"));
        bridge.onDataEntry(scriptMessage("complete", "{\"method\":\"POST\",\"headers\":{\"content-type\":\"text/plain\"},"
                + "\"attributes\":{\"status\":200,\"statusText\":\"OK\"},\"body\":{\"size\":5,\"body\":\"hello\"}}"));

        JSONArray events = uploadNetworkEvents();
        // The page's Complete event has status 200 even though one of its images failed.
        assertEquals(200, find(events, base + "/page", "Complete").getInt("status"));
        assertExchange(find(events, base + "/xhr", "Before"), "POST", 0, "ping");
        assertExchange(find(events, base + "/xhr", "Complete"), "POST", 200, "hello");
    }

    // Rules

    @Test
    public void aBodyOverTheLimitIsLeftOut() throws Exception {
        // The body limit is 20 characters.
        sdk.launch(Jalvibex.Option.MonitorNetwork, true, Jalvibex.Option.MaxNetworkBodySize, 20);
        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        // 21 characters, one more than the limit; the echoed reply of 27 is over it too.
        String longBody = "x".repeat(21);
        assertEquals("echo: " + longBody, post(client, base + "/echo", longBody));

        JSONObject event = find(uploadNetworkEvents(), base + "/echo", "Complete");
        assertExchange(event, "POST", 200, null);
        assertEquals("SizeTooLarge", event.getString("no_body_reason"));
    }

    @Test
    public void aGzipBodyIsStoredDecoded() throws Exception {
        launch();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/gzip").openConnection();
        // With Accept-Encoding set by the app, the stream yields the compressed bytes, as the
        // length check shows, while the stored body is decoded.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        try (InputStream in = connection.getInputStream()) {
            assertEquals(gzip("zipped text").length, in.readAllBytes().length);
        }

        assertExchange(find(uploadNetworkEvents(), base + "/gzip", "Complete"), "GET", 200, "zipped text");
    }

    @Test
    public void theFilterDropsAndRedactsEvents() throws Exception {
        launch();
        // The filter receives each event and the listener; calling onEvent keeps the event, and
        // returning without it drops the event.
        Jalvibex.setNetworkEventFilter((event, listener) -> {
            if (!event.getUrl().endsWith("/private")) {
                // Only events that had a body get "[redacted]", so events without a body stay
                // without one.
                event.setBody(event.getBody() == null ? null : "[redacted]");
                listener.onEvent(event);
            }
        });
        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        get(client, base + "/private");
        get(client, base + "/public");

        JSONArray events = uploadNetworkEvents();
        assertExchange(find(events, base + "/public", "Complete"), "GET", 200, "[redacted]");
        // The check covers the whole array text, so no event of any type may mention "/private".
        assertFalse(events.toString(), events.toString().contains("/private"));
    }

    @Test
    public void aFailedConnectionIsStoredAsAnError() throws Exception {
        launch();
        int closedPort;
        // Binding and closing a socket at once frees a port that nothing listens on, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/down";
        OkHttpClient client = Jalvibex.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        try {
            get(client, url);
            fail("the port is closed");
        } catch (IOException expected) {
            // reported below
        }

        JSONObject event = find(uploadNetworkEvents(), url, "Errors");
        assertEquals("GET", event.getString("method"));
        // The error text holds the exception's class name.
        assertTrue(event.toString(), event.getJSONObject("custom").getString("error").contains("ConnectException"));
    }

    @Test
    public void eventsFromWrapperSdksAreStored() throws Exception {
        launch();
        // Fields are set directly, the way a wrapper SDK builds an event.
        ExchangeNetworkEvent event = new ExchangeNetworkEvent();
        event.timestamp = System.currentTimeMillis();
        event.id = "wrapped-1";
        event.type = "Complete";
        event.url = base + "/wrapped";
        event.method = "PUT";
        event.status = 201;
        event.body = "from the wrapper";
        JalvibexInternalAdapter.addNetworkEvent(event);

        assertExchange(find(uploadNetworkEvents(), base + "/wrapped", "Complete"), "PUT", 201, "from the wrapper");
    }

    // Helpers

    private void launch() {
        sdk.launch(Jalvibex.Option.MonitorNetwork, true);
    }

    private static String get(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    private static String post(OkHttpClient client, String url, String body) throws IOException {
        Request request = new Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(body, okhttp3.MediaType.get("text/plain"))).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Each call uploads a new report and waits for it, so the events returned are all those
     * recorded so far.
     */
    private JSONArray uploadNetworkEvents() throws Exception {
        Jalvibex.upload("network", "", IssueSeverity.Medium);
        return new JSONObject(sdk.awaitReport().getEntryText("events.network.json")).getJSONArray("events");
    }

    /**
     * Returns the first event with this exact URL and type; optString tolerates events without a
     * URL. If none matches, the AssertionError lists every event.
     */
    private static JSONObject find(JSONArray events, String url, String type) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (url.equals(event.optString("url")) && type.equals(event.getString("type"))) {
                return event;
            }
        }
        throw new AssertionError(type + " " + url + " not in " + events);
    }

    private static void assertExchange(JSONObject event, String method, int status, String body) throws Exception {
        assertEquals(event.toString(), method, event.getString("method"));
        assertEquals(event.toString(), status, event.getInt("status"));
        // optString with a null default makes a missing body compare equal to an expected null.
        assertEquals(event.toString(), body, event.getJSONObject("custom").optString("body", null));
    }

    /**
     * A network message as the injected script sends it for one stage of an XHR to /xhr.
     */
    private String scriptMessage(String stage, String fields) throws Exception {
        JSONObject data = new JSONObject(fields);
        // Every message is for the same "/xhr" URL, with the stage given both in data and as the
        // action.
        data.put("stage", stage).put("requestType", "xhr").put("initiator", "xhr").put("url", base + "/xhr");
        return new JSONObject().put("sequence", "js-1").put("timestamp", System.currentTimeMillis())
                .put("source", "network").put("action", stage).put("data", data).toString();
    }

    private static WebResourceRequest imageRequest(String url) {
        // Only the URL and isForMainFrame set here differ from an empty request.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, which must happen before the bytes are read.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * A one-connection RFC 6455 server: the handshake, then it echoes the first text frame and
     * answers the close frame with the same code and reason. Frames are short (length < 126).
     */
    private static ServerSocket startEchoSocketServer() throws IOException {
        // A backlog of 1 suffices, since only one connection is ever accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Both sockets close after that one connection, which ends the server.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                String key = null;
                // Reads header lines until the empty line that ends the handshake request, keeping
                // only the key.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                        key = line.substring("sec-websocket-key:".length()).trim();
                    }
                }
                // Sec-WebSocket-Accept is the Base64 SHA-1 digest of the client's key joined with
                // the fixed string the handshake requires.
                byte[] digest = MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(UTF_8));
                // Opcode 0x1 is a text frame; the first client frame's text comes back with "echo:
                // " in front.
                writeFrame(out, 0x1, ("echo: " + new String(readFrame(in), UTF_8)).getBytes(UTF_8));
                // Opcode 0x8 is a close frame; its payload (code and reason) is sent back
                // unchanged.
                writeFrame(out, 0x8, readFrame(in));
            } catch (Exception e) {
                // the test's latches report a server that broke off
            }
        });
        // A daemon thread cannot keep the JVM alive if a test never connects.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to LF and drops CR, so "Host: x\r\n" gives "Host: x"; end of
        // stream before LF throws.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * The unmasked payload of one client frame.
     */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        // The first byte, holding FIN and the opcode, is skipped. In the second, & 0x7f clears the
        // mask bit and leaves the length, valid only below 126.
        in.readUnsignedByte();
        byte[] payload = new byte[in.readUnsignedByte() & 0x7f];
        byte[] mask = new byte[4];
        // Client frames always carry a 4-byte mask key before the payload.
        in.readFully(mask);
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
            // Each payload byte is XORed with the key byte at i mod 4, so byte 5 uses mask[1].
            payload[i] ^= mask[i % 4];
        }
        return payload;
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        // 0x80 sets FIN, so a text frame starts with 0x81 and a close frame with 0x88.
        out.write(0x80 | opcode);
        // Server frames are unmasked, so the second byte is the bare length, which must stay below
        // 126.
        out.write(payload.length);
        out.write(payload);
        out.flush();
    }
}
