/*
 * Stand-in for the SDK's report server: the server behind the "endpoint" launch option
 * (https://api.jalvibex.com by default), which is not part of this project. It serves, on the
 * loopback interface only, what the SDK calls (JalvibexService and the bundle upload):
 *
 *   POST sessions                 create or renew a session: {"ok":true,"result":{"access_token":…}}
 *   POST issues                   create an issue: {"ok":true,"result":{"endpoint":…,"issue_id":…}}
 *   PUT  upload/<issue id>        the issue's bundle.zip; it is stored and its entries are read back
 *   GET  feedback/messages        a device's feedback messages, newest first up to limit, before till
 *   POST feedback/messages        a message from the device's user
 *   POST feedback/messages/read   marks messages read
 *
 * Errors are answered as the SDK expects them: 200 {"ok":false,"error":{"code":N,"message":…}},
 * or an HTTP status such as 429/503 for "busy". Some come from the server's own state: an app token
 * other than the one it was started with (14019), an unknown session token (14002, e.g. after
 * forgetSessions() or a restart), a crash carrying a dropped signature (12004). Any other answer
 * can be asked for, for the next calls of one kind, with failNext() or POST admin/fail.
 *
 * Run it alone (JDK 17, no other classes needed):
 *
 *   java stubs/java/stubs/server/StandInServer.java <port> [appToken|-] [call:code[:times] ...]
 *
 * e.g. "8080 my-token issues:429:2" accepts only the app token my-token and answers the next two
 * issue calls with HTTP 429 ("issues:99013" without a count: every issue call, a busy server). Point the SDK at it with the launch option
 * "endpoint" = "http://127.0.0.1:<port>/" (from an emulator: 10.0.2.2, or adb reverse). It prints a
 * line for each arrival. Admin calls, e.g. with curl:
 *
 *   POST admin/fail?call=sessions|issues|upload|feedback&code=N[&times=K]   (default once; 0: until cleared)
 *   POST admin/clear                     forget the requested failures
 *   POST admin/drop-signature?signature=S
 *   POST admin/forget-sessions
 *   POST admin/reply[?device=D]          body: the text of a developer reply (default: last device)
 *   GET  admin/reports                   what has arrived, as JSON
 *
 * In a test: new StandInServer(0, appToken).start(), then getEndpoint(), getReports(), getExchanges(…).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class StandInServer {

    /** Names of the kinds of call, as used by failNext and getExchanges. */
    public static final String SESSIONS = "sessions";
    public static final String ISSUES = "issues";
    public static final String UPLOAD = "upload";
    public static final String FEEDBACK = "feedback";

    private static final DateTimeFormatter TIMESTAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final int DEFAULT_MESSAGE_LIMIT = 20;

    private final int requestedPort;
    private int boundPort;
    private final String appToken;
    private HttpServer server;
    private ExecutorService executor;
    private volatile PrintStream log;

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Map<String, Object>> issues = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Exchange> exchanges = new ArrayList<>();
    private final Map<String, Deque<Failure>> failures = new HashMap<>();
    private final Set<String> droppedSignatures = new HashSet<>();
    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private String lastDeviceId;
    private int lastId;
    private long lastReceivedOn;

    /**
     * A server that answers sessions for any app token but appToken with 14019 (invalid token);
     * null accepts any non-empty token. Port 0 takes a free port.
     */
    public StandInServer(int port, String appToken) {
        this.requestedPort = port;
        this.appToken = appToken;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java StandInServer.java <port> [appToken|-] [call:code[:times] ...]");
            System.exit(2);
        }

        String token = args.length > 1 && !"-".equals(args[1]) ? args[1] : null;
        StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), token);
        for (int i = 2; i < args.length; i++) {
            String[] parts = args[i].split(":");
            standIn.failNext(parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        }

        standIn.log = System.out;
        standIn.start();
        System.out.println("Stand-in report server at " + standIn.getEndpoint() + " (app token: "
            + (token == null ? "any" : token) + ")");
    }

    //region lifecycle

    /**
     * After stop(), start() listens on the port it had before, so an SDK that keeps its endpoint
     * finds the server again (a server that was unreachable for a while).
     */
    public synchronized StandInServer start() throws IOException {
        int port = boundPort != 0 ? boundPort : requestedPort;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        boundPort = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL to give the SDK as its "endpoint" launch option.
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    //endregion

    //region what tests and admin calls set

    /**
     * Answers the next times calls of one kind (SESSIONS, ISSUES, UPLOAD or FEEDBACK) with code: an
     * HTTP status for 100-599 (e.g. 429, 503), otherwise 200 {"ok":false,"error":{"code":code}}
     * (e.g. 99013 busy, 14002, 12003, 12004, 11004, 14019, 99098, 99099). times 0 or less: every
     * call until clearFailures(). Requests are queued in order.
     */
    public synchronized void failNext(String call, int code, int times) {
        failures.computeIfAbsent(call, k -> new ArrayDeque<>()).add(new Failure(code, times));
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /**
     * Forgets what has arrived and what was asked for (reports, exchanges, requested failures,
     * dropped signatures, feedback messages), so one server can serve run after run. Sessions
     * stay, as the SDK keeps its session between runs.
     */
    public synchronized void reset() {
        reports.clear();
        exchanges.clear();
        failures.clear();
        droppedSignatures.clear();
        messages.clear();
    }

    /**
     * Issues carrying this crash signature are answered with 12004 (drop the crash).
     */
    public synchronized void dropCrashSignature(String signature) {
        droppedSignatures.add(signature);
    }

    /**
     * Forgets every session, as a restarted server would: calls with an old access token get 14002.
     */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    /**
     * Adds an unread developer message for a device (its device_id, as sent with the session), or
     * for the device that last created a session when deviceId is null. Returns the message, or
     * null when there is no such device yet.
     */
    public synchronized Message addDeveloperReply(String deviceId, String text) {
        String device = deviceId != null ? deviceId : lastDeviceId;
        if (device == null) {
            return null;
        }

        long now = nextReceivedOn();
        Message message = new Message(nextId("message"), text, "developer", false,
            "developer@stand-in.local", "Developer", now, now);
        messagesOf(device).add(message);
        print("developer reply " + message.id + " to device " + device + ": " + text);
        return message;
    }

    //endregion

    //region what arrived

    /**
     * Every uploaded bundle so far, in arrival order.
     */
    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * Every call of one kind (SESSIONS, ISSUES, UPLOAD, FEEDBACK) with what it was answered, in
     * order; null gives every call.
     */
    public synchronized List<Exchange> getExchanges(String call) {
        List<Exchange> result = new ArrayList<>();
        for (Exchange exchange : exchanges) {
            if (call == null || call.equals(exchange.call)) {
                result.add(exchange);
            }
        }
        return result;
    }

    /**
     * Devices that have a session or messages, by the device_id their session sent.
     */
    public synchronized List<String> getDeviceIds() {
        Set<String> ids = new HashSet<>(messages.keySet());
        for (Session session : sessions.values()) {
            ids.add(session.deviceId);
        }
        return new ArrayList<>(ids);
    }

    /**
     * A device's feedback messages, oldest first.
     */
    public synchronized List<Message> getMessages(String deviceId) {
        return new ArrayList<>(messagesOf(deviceId));
    }

    //endregion

    //region HTTP

    private void handle(HttpExchange http) throws IOException {
        Answer answer;
        try {
            String path = http.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = parseQuery(http.getRequestURI().getRawQuery());
            byte[] body = readAll(http.getRequestBody());
            String method = http.getRequestMethod();

            if ("POST".equals(method) && path.equals("sessions")) {
                answer = call(SESSIONS, method, path, body, () -> createSession(parseObject(body)));
            } else if ("POST".equals(method) && path.equals("issues")) {
                String host = http.getRequestHeaders().getFirst("Host");
                answer = call(ISSUES, method, path, body, () -> createIssue(parseObject(body), host));
            } else if ("PUT".equals(method) && path.startsWith("upload/")) {
                String md5 = http.getRequestHeaders().getFirst("Content-MD5");
                String id = path.substring("upload/".length());
                answer = call(UPLOAD, method, path, body, () -> upload(id, body, md5));
            } else if (path.equals("feedback/messages") || path.equals("feedback/messages/read")) {
                answer = call(FEEDBACK, method, path, body, () -> feedback(method, path, query, body));
            } else if (path.startsWith("admin/")) {
                answer = admin(method, path.substring("admin/".length()), query, body);
            } else {
                answer = Answer.status(404, "no such call: " + method + " /" + path);
            }
        } catch (BadRequest e) {
            answer = Answer.status(400, e.getMessage());
        } catch (RuntimeException e) {
            answer = Answer.status(500, String.valueOf(e));
        }

        try {
            if (answer.contentType != null) {
                http.getResponseHeaders().set("Content-Type", answer.contentType);
            }
            if (answer.body.length == 0) {
                http.sendResponseHeaders(answer.status, -1);
            } else {
                http.sendResponseHeaders(answer.status, answer.body.length);
                http.getResponseBody().write(answer.body);
            }
        } finally {
            http.close();
        }
    }

    private interface Work {
        Answer run() throws BadRequest;
    }

    /**
     * Runs one API call, unless a failure was requested for its kind, and records it.
     */
    private Answer call(String call, String method, String path, byte[] body, Work work) {
        Answer answer;
        synchronized (this) {
            Failure failure = takeFailure(call);
            try {
                answer = failure != null ? failure.answer() : work.run();
            } catch (BadRequest e) {
                answer = Answer.status(400, e.getMessage());
            }
            Object request = null;
            if (!UPLOAD.equals(call) && body.length > 0) {
                try {
                    request = parseJson(new String(body, StandardCharsets.UTF_8));
                } catch (BadRequest e) {
                    // recorded without a body
                }
            }
            exchanges.add(new Exchange(call, method, path, request, answer.status, answer.errorCode));
        }
        if (failure(answer)) {
            print(method + " /" + path + " answered " + (answer.errorCode != 0 ? "error " + answer.errorCode
                : "HTTP " + answer.status));
        }
        return answer;
    }

    private static boolean failure(Answer answer) {
        return answer.status >= 300 || answer.errorCode != 0;
    }

    private Failure takeFailure(String call) {
        Deque<Failure> queue = failures.get(call);
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        Failure failure = queue.peek();
        if (failure.remaining > 0 && --failure.remaining == 0) {
            queue.poll();
        }
        return failure;
    }

    private Answer createSession(Map<String, Object> request) {
        String token = string(request.get("app_token"));
        if (token == null || token.isEmpty() || (appToken != null && !appToken.equals(token))) {
            return Answer.error(14019);
        }

        // a known token is renewed; an empty or unknown one gets a new session
        String accessToken = string(request.get("access_token"));
        if (accessToken == null || !sessions.containsKey(accessToken)) {
            accessToken = "session-" + UUID.randomUUID();
        }

        Map<String, Object> hardware = object(object(request.get("environment")).get("hardware"));
        String deviceId = string(hardware.get("device_id"));
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = accessToken;
        }

        sessions.put(accessToken, new Session(deviceId));
        lastDeviceId = deviceId;
        print("session " + accessToken + " for device " + deviceId);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("access_token", accessToken);
        return Answer.ok(result);
    }

    private Answer createIssue(Map<String, Object> request, String host) {
        Session session = sessions.get(string(request.get("access_token")));
        if (session == null) {
            return Answer.error(14002);
        }

        for (Object signature : list(request.get("signatures"))) {
            if (droppedSignatures.contains(string(signature))) {
                return Answer.error(12004);
            }
        }

        String id = nextId("issue");
        issues.put(id, request);
        print("issue " + id + " created: " + request.get("type") + ", severity " + request.get("severity")
            + ", \"" + request.get("summary") + "\"");

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("endpoint", "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/upload/" + id);
        result.put("issue_id", id);
        result.put("recording_id", id);
        return Answer.ok(result);
    }

    private Answer upload(String id, byte[] bundle, String md5) throws BadRequest {
        Map<String, Object> request = issues.get(id);
        if (request == null) {
            return Answer.status(404, "no issue " + id);
        }
        if (md5 != null && !md5.equals(md5(bundle))) {
            throw new BadRequest("Content-MD5 does not match the bundle");
        }

        Map<String, byte[]> entries = readZip(bundle);
        Report report = new Report(id, request, entries);
        reports.add(report);
        print("bundle " + id + " arrived: " + report.getType() + ", severity " + report.getSeverity() + ", \""
            + report.getSummary() + "\"; " + entries.size() + " entries: " + String.join(", ", entries.keySet()));
        return new Answer(200, 0, new byte[0], null);
    }

    private Answer feedback(String method, String path, Map<String, String> query, byte[] body) throws BadRequest {
        Session session = sessions.get(query.get("access_token"));
        if (session == null) {
            return Answer.error(14002);
        }
        List<Message> deviceMessages = messagesOf(session.deviceId);

        if ("GET".equals(method) && path.equals("feedback/messages")) {
            long till = query.get("till") != null ? parseTimestamp(query.get("till")) : Long.MAX_VALUE;
            int limit = query.get("limit") != null ? Integer.parseInt(query.get("limit")) : DEFAULT_MESSAGE_LIMIT;

            List<Object> page = new ArrayList<>();
            long since = 0;
            for (int i = deviceMessages.size() - 1; i >= 0 && page.size() < limit; i--) {
                Message message = deviceMessages.get(i);
                if (message.receivedOn < till) {
                    page.add(message.toJson());
                    since = message.receivedOn;
                }
            }

            Map<String, Object> meta = new LinkedHashMap<>();
            if (!page.isEmpty()) {
                meta.put("since", TIMESTAMP.format(Instant.ofEpochMilli(since)));
            }
            if (till != Long.MAX_VALUE) {
                meta.put("till", TIMESTAMP.format(Instant.ofEpochMilli(till)));
            }
            meta.put("limit", limit);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("meta", meta);
            result.put("messages", page);
            return Answer.ok(result);
        }

        if ("POST".equals(method) && path.equals("feedback/messages")) {
            Map<String, Object> request = parseObject(body);
            Map<String, Object> sent = object(request.get("message"));
            Map<String, Object> user = object(request.get("user"));
            String text = string(sent.get("text"));
            if (text == null) {
                throw new BadRequest("message.text is missing");
            }

            long now = nextReceivedOn();
            long createdOn = sent.get("created_on") != null ? parseTimestamp(string(sent.get("created_on"))) : now;
            Message message = new Message(nextId("message"), text, "user", true,
                string(user.get("email")), string(user.get("name")), createdOn, now);
            deviceMessages.add(message);
            print("feedback from device " + session.deviceId + ": " + text);
            return Answer.ok(message.toJson());
        }

        if ("POST".equals(method) && path.equals("feedback/messages/read")) {
            Map<String, Object> request = parseObject(body);
            Set<String> ids = new HashSet<>();
            for (Object id : list(request.get("ids"))) {
                ids.add(string(id));
            }
            // since: every message received at or after that time is read too
            long since = request.get("since") != null ? parseTimestamp(string(request.get("since"))) : Long.MAX_VALUE;
            for (Message message : deviceMessages) {
                if (ids.contains(message.id) || message.receivedOn >= since) {
                    message.read = true;
                }
            }
            return Answer.ok(null);
        }

        return Answer.status(405, method + " not allowed on /" + path);
    }

    private Answer admin(String method, String action, Map<String, String> query, byte[] body) throws BadRequest {
        if ("GET".equals(method) && action.equals("reports")) {
            List<Object> list = new ArrayList<>();
            for (Report report : getReports()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("issue_id", report.issueId);
                item.put("type", report.getType());
                item.put("severity", report.getSeverity());
                item.put("summary", report.getSummary());
                item.put("entries", new ArrayList<Object>(report.getEntryNames()));
                list.add(item);
            }
            return Answer.json(200, list);
        }
        if (!"POST".equals(method)) {
            return Answer.status(405, method + " not allowed on /admin/" + action);
        }

        try {
            switch (action) {
                case "fail":
                    failNext(required(query, "call"), Integer.parseInt(required(query, "code")),
                        query.containsKey("times") ? Integer.parseInt(query.get("times")) : 1);
                    break;
                case "clear":
                    clearFailures();
                    break;
                case "drop-signature":
                    dropCrashSignature(required(query, "signature"));
                    break;
                case "forget-sessions":
                    forgetSessions();
                    break;
                case "reply":
                    String text = body.length > 0 ? new String(body, StandardCharsets.UTF_8) : query.get("text");
                    if (text == null || addDeveloperReply(query.get("device"), text) == null) {
                        throw new BadRequest("a reply needs a text and a device that has a session");
                    }
                    break;
                default:
                    return Answer.status(404, "no such admin call: " + action);
            }
        } catch (NumberFormatException e) {
            throw new BadRequest(e.getMessage());
        }
        return Answer.ok(null);
    }

    //endregion

    //region helpers

    private synchronized String nextId(String prefix) {
        return prefix + "-" + (++lastId);
    }

    /**
     * Receive times never repeat, so paging by "received before till" loses no message.
     */
    private synchronized long nextReceivedOn() {
        lastReceivedOn = Math.max(System.currentTimeMillis(), lastReceivedOn + 1);
        return lastReceivedOn;
    }

    private synchronized List<Message> messagesOf(String deviceId) {
        return messages.computeIfAbsent(deviceId, k -> new ArrayList<>());
    }

    private void print(String line) {
        PrintStream out = log;
        if (out != null) {
            out.println("[stand-in] " + line);
        }
    }

    private static String required(Map<String, String> query, String name) throws BadRequest {
        String value = query.get(name);
        if (value == null) {
            throw new BadRequest("parameter " + name + " is missing");
        }
        return value;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    private static Map<String, byte[]> readZip(byte[] bundle) throws BadRequest {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                zip.transferTo(content);
                entries.put(entry.getName(), content.toByteArray());
            }
        } catch (IOException e) {
            throw new BadRequest("the bundle is not a readable zip: " + e.getMessage());
        }
        if (entries.isEmpty()) {
            throw new BadRequest("the bundle is not a zip or has no entries");
        }
        return entries;
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseTimestamp(String text) throws BadRequest {
        if (text == null) {
            throw new BadRequest("a timestamp is missing");
        }
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(text).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                throw new BadRequest("not a timestamp: " + text);
            }
        }
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static Map<String, Object> parseObject(byte[] body) throws BadRequest {
        Object value = parseJson(new String(body, StandardCharsets.UTF_8));
        if (!(value instanceof Map)) {
            throw new BadRequest("the body is not a JSON object");
        }
        return object(value);
    }

    private static Object parseJson(String text) throws BadRequest {
        JsonReader reader = new JsonReader(text);
        Object value = reader.value();
        reader.skipSpace();
        if (reader.pos != text.length()) {
            throw new BadRequest("unexpected text after JSON at " + reader.pos);
        }
        return value;
    }

    private static String errorMessage(int code) {
        switch (code) {
            case 99013: return "Server too busy";
            case 11004: return "Application type mismatch";
            case 14019: return "Invalid app token";
            case 14002: return "Session not found";
            case 12003: return "Issue dropped";
            case 12004: return "Crash dropped";
            case 99098: return "SDK version not supported";
            case 99099: return "SDK disabled";
            default: return "Error " + code;
        }
    }

    //endregion

    //region types

    /**
     * One uploaded bundle with the issue it was created for.
     */
    public static final class Report {
        private final String issueId;
        private final Map<String, Object> request;
        private final Map<String, byte[]> entries;

        Report(String issueId, Map<String, Object> request, Map<String, byte[]> entries) {
            this.issueId = issueId;
            this.request = request;
            this.entries = entries;
        }

        /** Bug, Crash or Error. */
        public String getType() {
            return string(request.get("type"));
        }

        public Integer getSeverity() {
            Object severity = request.get("severity");
            return severity instanceof Number ? ((Number) severity).intValue() : null;
        }

        public String getSummary() {
            return string(request.get("summary"));
        }

        public String getDescription() {
            return string(request.get("description"));
        }

        public List<String> getLabels() {
            return strings(request.get("labels"));
        }

        public List<String> getSignatures() {
            return strings(request.get("signatures"));
        }

        /** The zip's entry names, in the zip's order. */
        public List<String> getEntryNames() {
            return new ArrayList<>(entries.keySet());
        }

        /** An entry's content, or null if the zip has no such entry. */
        public byte[] getEntry(String name) {
            byte[] content = entries.get(name);
            return content == null ? null : content.clone();
        }

        public String getEntryText(String name) {
            byte[] content = entries.get(name);
            return content == null ? null : new String(content, StandardCharsets.UTF_8);
        }

        private static List<String> strings(Object value) {
            List<String> result = new ArrayList<>();
            for (Object item : list(value)) {
                result.add(string(item));
            }
            return result;
        }
    }

    /**
     * One call and how it was answered: the HTTP status, and the error code of a 200 {"ok":false}
     * answer (0 when there was none).
     */
    public static final class Exchange {
        private final String call;
        private final String method;
        private final String path;
        private final Object request;
        private final int status;
        private final int errorCode;

        Exchange(String call, String method, String path, Object request, int status, int errorCode) {
            this.call = call;
            this.method = method;
            this.path = path;
            this.request = request;
            this.status = status;
            this.errorCode = errorCode;
        }

        /** The JSON body as parsed (null for uploads and empty bodies). */
        public Object getRequest() {
            return request;
        }

        public int getStatus() {
            return status;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return method + " /" + path + " -> " + status + (errorCode != 0 ? " error " + errorCode : "");
        }
    }

    /**
     * A feedback message, from the device's user or from a developer.
     */
    public static final class Message {
        private final String id;
        private final String text;
        private final String type;
        private final String email;
        private final String name;
        private final long createdOn;
        private final long receivedOn;
        private volatile boolean read;

        Message(String id, String text, String type, boolean read, String email, String name, long createdOn,
                long receivedOn) {
            this.id = id;
            this.text = text;
            this.type = type;
            this.read = read;
            this.email = email;
            this.name = name;
            this.createdOn = createdOn;
            this.receivedOn = receivedOn;
        }

        public String getText() {
            return text;
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("_id", id);
            json.put("text", text);
            json.put("type", type);
            json.put("status", read ? "read" : "unread");
            Map<String, Object> createdBy = new LinkedHashMap<>();
            if (email != null) {
                createdBy.put("email", email);
            }
            if (name != null) {
                createdBy.put("name", name);
            }
            json.put("created_by", createdBy);
            json.put("created_on", TIMESTAMP.format(Instant.ofEpochMilli(createdOn)));
            json.put("updated_on", TIMESTAMP.format(Instant.ofEpochMilli(receivedOn)));
            json.put("received_on", TIMESTAMP.format(Instant.ofEpochMilli(receivedOn)));
            json.put("isSynthetic", false);
            return json;
        }
    }

    private static final class Session {
        final String deviceId;

        Session(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    private static final class Failure {
        final int code;
        int remaining;

        Failure(int code, int remaining) {
            this.code = code;
            this.remaining = remaining;
        }

        Answer answer() {
            if (code >= 100 && code <= 599) {
                return Answer.json(code, errorBody(code));
            }
            return Answer.error(code);
        }
    }

    private static Map<String, Object> errorBody(int code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", errorMessage(code));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", false);
        body.put("error", error);
        return body;
    }

    private static final class Answer {
        final int status;
        final int errorCode;
        final byte[] body;
        final String contentType;

        Answer(int status, int errorCode, byte[] body, String contentType) {
            this.status = status;
            this.errorCode = errorCode;
            this.body = body;
            this.contentType = contentType;
        }

        static Answer ok(Object result) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", true);
            if (result != null) {
                body.put("result", result);
            }
            return json(200, body);
        }

        /** 200 {"ok":false,"error":{…}}: the only form of error code the SDK reads. */
        static Answer error(int code) {
            return new Answer(200, code, toJson(errorBody(code)).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=UTF-8");
        }

        static Answer json(int status, Object body) {
            return new Answer(status, 0, toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }

        static Answer status(int status, String text) {
            return new Answer(status, 0, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        }
    }

    private static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    //endregion

    //region JSON (only what these calls need: objects, arrays, strings, numbers, booleans, null)

    private static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeJson(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeJson(item, out);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private static final class JsonReader {
        private final String text;
        int pos;

        JsonReader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        Object value() throws BadRequest {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default: return number();
            }
        }

        private Map<String, Object> object() throws BadRequest {
            Map<String, Object> result = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return result;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw error("a name was expected");
                }
                String name = string();
                skipSpace();
                expect(':');
                result.put(name, value());
                skipSpace();
                char c = next();
                if (c == '}') {
                    return result;
                }
                if (c != ',') {
                    throw error("',' or '}' was expected");
                }
            }
        }

        private List<Object> array() throws BadRequest {
            List<Object> result = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return result;
            }
            while (true) {
                result.add(value());
                skipSpace();
                char c = next();
                if (c == ']') {
                    return result;
                }
                if (c != ',') {
                    throw error("',' or ']' was expected");
                }
            }
        }

        private String string() throws BadRequest {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = next();
                switch (escaped) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("bad \\u escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: out.append(escaped);
                }
            }
        }

        private Object number() throws BadRequest {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                pos = start;
                throw error("a value was expected");
            }
        }

        private Object literal(String word, Object value) throws BadRequest {
            if (!text.startsWith(word, pos)) {
                throw error("a value was expected");
            }
            pos += word.length();
            return value;
        }

        private char peek() throws BadRequest {
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            return text.charAt(pos);
        }

        private char next() throws BadRequest {
            char c = peek();
            pos++;
            return c;
        }

        private void expect(char c) throws BadRequest {
            if (next() != c) {
                pos--;
                throw error("'" + c + "' was expected");
            }
        }

        private BadRequest error(String what) {
            return new BadRequest("bad JSON at " + pos + ": " + what);
        }
    }

    //endregion
}
