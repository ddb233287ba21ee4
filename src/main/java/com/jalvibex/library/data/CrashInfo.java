/*
 * Captures a Throwable, and optionally the stack of every live thread, into a serializable crash
 * record. It also derives a SHA-1 signature for grouping crashes and converts the record to and
 * from JSON. Capture runs from a constructor into getExceptionInfo, which recurses over causes and
 * suppressed exceptions, then into initializeMainPart, which hashes the tree through
 * getCrashSignature and updateMessageDigest, and then into fillThreadsInfo when a thread is given.
 * exceptionLoggingOptions must be assigned before initializeMainPart, because hashing reads the
 * frame skip count from it. fromJsonObject and toJsonObject mirror each other key by key, with one
 * private helper per nested type.
 */
package com.jalvibex.library.data;

import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.crash.StackTraceGrouper;

import com.jalvibex.library.ExceptionLoggingOptions;
import com.jalvibex.library.obfuscation.IntegrityCheck;
import com.jalvibex.library.util.StringUtils;

import json.JsonSerializable;
import json.JsonUtils;

import app.support.AppLogger;
import app.support.CollectionUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one captured crash: the exception tree, per-thread stacks and a signature list. It uses
 * Java serialization through Serializable and JSON through toJsonObject, with fromJsonObject as
 * the reverse.
 */
public class CrashInfo implements Serializable, JsonSerializable {

    private static final String sLogTag = "CrashInfo";

    /**
     * No constructor here sets it, so it stays 0 unless a caller assigns it or it is read from the
     * "timestamp" JSON key.
     */
    public long timestamp;

    /**
     * Mixed into the signature hash, so the same exception gives different signatures when handled
     * and when unhandled.
     */
    public boolean handled;

    public boolean obfuscated;

    /**
     * Capture never sets it; it comes from the "ndkCrash" key or from a caller.
     */
    public boolean isNdkCrash;

    public String uuid;

    /**
     * Holds one entry per live thread when a thread was passed to a constructor, and stays null
     * otherwise.
     */
    public ArrayList<ThreadInfo> threads;

    /**
     * After capture it holds exactly one element: a 40-character hex SHA-1, or null if hashing
     * failed. It stays null when no exception was captured.
     */
    public ArrayList<String> signatures;

    public ExceptionInfo exception;

    /**
     * Supplies the exception domain and the number of leading frames skipped when hashing. The
     * Throwable constructor accepts null here, in which case no frames are skipped and no domain
     * is used.
     */
    @Nullable
    public ExceptionLoggingOptions exceptionLoggingOptions;

    public boolean processAsHandled;

    /**
     * Builds a handled crash record without a thread dump and degrades in three steps, so even
     * under memory pressure the caller gets a non-null object.
     */
    public static CrashInfo getForInternalLog(Throwable ex, @Nullable String domain) {
        // The domain travels in the options, so it reaches both the hash and the serialized
        // "domain" key.
        final ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setExceptionDomain(domain);

        try {
            // try to create a full stack trace first
            return new CrashInfo(null, ex, true, options);
        } catch (Exception | OutOfMemoryError e2) {
            try {
                // one of the reasons for failure can be too long stack trace processing
                // that can easily lead to OOM because array.toString will need more and
                // more memory, so let's create the simplest log without stack trace
                final CrashInfo crashInfo = new CrashInfo(null, null, true, options);
                // Only the class name and raw message are kept; frames stays null, so toJsonObject
                // leaves out the "frames" key.
                crashInfo.exception = new ExceptionInfo();
                crashInfo.exception.name = ex.getClass().getName();
                crashInfo.threads = new ArrayList<>();
                crashInfo.exception.reason = ex.getMessage();

                return crashInfo;
            } catch (Exception | OutOfMemoryError e3) {
                // if even that didn't work, try creating empty one
                return new CrashInfo(null, null, true, options);
            }
        }
    }

    /**
     * Extracts a "signature" field from a JSON payload inside an exception's text, or returns ""
     * when there is none. Example: for the reason "MyError: {\"signature\":\"abc\"}", the
     * "MyError: " prefix is dropped, the rest parses, and the result is "abc".
     */
    private String getSignatureFromReason(String reason) {
        if (StringUtils.isNullOrEmpty(reason)) {
            return "";
        }

        reason = reason.trim();
        if (reason.charAt(0) != '{') {
            // Log methods may contain some prefix so if the message is not a pure JSON we need
            // remove all that prefix which contains all symbols before the curve bracket
            reason = reason.replaceAll("^[^{]*", "");
        }


        JSONObject obj;

        try {
            // Malformed JSON makes the method return "" rather than throw.
            obj = new JSONObject(reason);
        } catch (JSONException e) {
            return "";
        }

        // A missing key gives "", which updateMessageDigest treats as having no extra signature.
        return obj.optString("signature", "");
    }

    /**
     * Converts a Throwable into an ExceptionInfo tree, recursing into the cause and into each
     * suppressed exception with the same domain. The recursion depth follows the length of the
     * cause chain.
     */
    private ExceptionInfo getExceptionInfo(final Throwable ex, @Nullable final String exceptionDomain) {
        ExceptionInfo data = new ExceptionInfo();

        if (ex.getCause() != null) {
            data.cause = getExceptionInfo(ex.getCause(), exceptionDomain);
        }

        if (!CollectionUtils.isEmptyArray(ex.getSuppressed())) {
            data.suppressed = new ArrayList<>(ex.getSuppressed().length);

            for (int i = 0; i < ex.getSuppressed().length; ++i) {
                data.suppressed.add(getExceptionInfo(ex.getSuppressed()[i], exceptionDomain));
            }
        }

        // ex.toString() is the class name plus the message, so getSignatureFromReason must strip
        // that prefix before it parses.
        final String reason = ex.toString();
        data.name = ex.getClass().getName();
        data.reason = reason;
        data.additionalSignature = getSignatureFromReason(reason);
        data.domain = exceptionDomain;

        data.frames = new ArrayList<>();

        final StackTraceElement stackTrace[] = ex.getStackTrace();
        try {
            // The grouper fills data.frames from the raw elements; any exception it throws
            // switches to a simpler scheme that only collapses consecutive duplicates.
            StackTraceGrouper.groupFrames(stackTrace, data.frames);
        }
        catch (Exception e) {
            AppLogger.logError(sLogTag, "CallStackHelper.removeRecursion() failed", e);

            // Something went wrong let's fall back to a simple grouping
            data.frames.clear();

            FrameInfo lastFrame = null;

            for (int i = 0; i < stackTrace.length; ++i) {
                final FrameInfo frame = new FrameInfo();
                frame.trace = stackTrace[i].toString();
                frame.count = 1;

                // Example: traces [a, a, b] become a with count 2 and b with count 1, while a
                // repeat that is not adjacent, such as [a, b, a], stays as three entries.
                if (lastFrame != null && lastFrame.trace.equals(frame.trace)) {
                    lastFrame.count++;
                } else {
                    data.frames.add(frame);
                    lastFrame = frame;
                }
            }
        }
        return data;
    }

    // Signature generation for exception stack traces: we use exception names (without
    // numbers) and full frame names of the stack elements
    private void updateMessageDigest(MessageDigest digest, ExceptionInfo data) throws UnsupportedEncodingException {
        // Feeds the digest in this order: class name, extra signature, frame traces, then each
        // suppressed exception and finally the cause, recursively. Reordering these steps changes
        // every signature. Stripping digits makes Foo1Exception and Foo2Exception hash alike.
        digest.update(data.name.replaceAll("\\d", "").getBytes("UTF-8"));

        if (!StringUtils.isNullOrEmpty(data.additionalSignature)) {
            digest.update(data.additionalSignature.getBytes("UTF-8"));
        }

        final int framesCount = data.frames.size();

        // The skip count comes from the option rules; with no options, or with null rules, every
        // frame is hashed. The same count applies at every level of the recursion, and a count at
        // or above the frame count hashes no frames at all.
        int firstLine = 0;

        if (exceptionLoggingOptions != null && exceptionLoggingOptions.Rules.getRules() != null) {
            firstLine = exceptionLoggingOptions.Rules.getSkipFrames();
        }

        for (int i = firstLine; i < framesCount; ++i) {
            final String trace = data.frames.get(i).trace;

            // Exclude the last frame with dalvik.system.NativeStart.main(Native Method) trace
            // when there are some other frames in call stack.
            if (i != framesCount - 1 || framesCount <= 1
                    || !"dalvik.system.NativeStart.main(Native Method)".equalsIgnoreCase(trace)) {
                // Only the trace text enters the hash, not count or group, so recursion of
                // different depths that collapses into one entry gives the same signature.
                digest.update(trace.getBytes("UTF-8"));
            }
        }

        if (data.suppressed != null) {
            for (final ExceptionInfo suppressedException : data.suppressed) {
                updateMessageDigest(digest, suppressedException);
            }
        }

        if (data.cause != null) {
            updateMessageDigest(digest, data.cause);
        }
    }

    @VisibleForTesting
    public static String normalizeReason(String reason) {
        return reason
                .replaceAll("(?i)[a-f0-9]{8}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{12}", "")
                .replaceAll("(?i)0x[0-9a-f]+", "")
                .replaceAll("(?i)@[0-9a-f]+", "")
                .replaceAll("-?[0-9]+", "")
                .replaceAll("\\$override","")
                .replaceAll("(?<=UidRecord\\{).+?(?=\\})","");
    }

    /**
     * Returns the lowercase hex SHA-1 over an optional "handled" marker, the exception's domain
     * and the exception tree. It returns null if SHA-1 or UTF-8 is unavailable.
     */
    private String getCrashSignature(ExceptionInfo exceptionData) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            if (handled) {
                // Make sure that signature of the handled crash always differs from the
                // signature of the non-handled crash
                digest.update("handled".getBytes("UTF-8"));
            }

            // The domain hashed here is the one stored on the ExceptionInfo, not the one held in
            // exceptionLoggingOptions.
            if (!StringUtils.isNullOrEmpty(exceptionData.domain)) {
                digest.update(exceptionData.domain.getBytes("UTF-8"));
            }

            updateMessageDigest(digest, exceptionData);

            // SHA-1 yields 20 bytes, so the twenty %02x slots print 40 hex characters. A boxed
            // Byte is formatted as unsigned, so -1 prints as "ff" and 10 prints as "0a".
            Object[] digestBytes = new Object[20];

            byte[] bytes = digest.digest();

            digestBytes[0] = bytes[0];
            digestBytes[1] = bytes[1];
            digestBytes[2] = bytes[2];
            digestBytes[3] = bytes[3];
            digestBytes[4] = bytes[4];
            digestBytes[5] = bytes[5];
            digestBytes[6] = bytes[6];
            digestBytes[7] = bytes[7];
            digestBytes[8] = bytes[8];
            digestBytes[9] = bytes[9];
            digestBytes[10] = bytes[10];
            digestBytes[11] = bytes[11];
            digestBytes[12] = bytes[12];
            digestBytes[13] = bytes[13];
            digestBytes[14] = bytes[14];
            digestBytes[15] = bytes[15];
            digestBytes[16] = bytes[16];
            digestBytes[17] = bytes[17];
            digestBytes[18] = bytes[18];
            digestBytes[19] = bytes[19];

            return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x" +
                            "%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                    digestBytes);

        } catch (NoSuchAlgorithmException e) {
            // initializeMainPart still adds a null result to signatures.
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Builds a record from an ExceptionInfo that has already been converted. A new options object
     * is always created and holds the given domain; its other settings are the defaults of
     * ExceptionLoggingOptions.
     */
    public CrashInfo(Thread currentThread, ExceptionInfo exceptionInfo, boolean handled, @Nullable String exceptionDomain) {
        this.handled = handled;
        // Options are set before initializeMainPart because hashing reads the frame skip count
        // from them.
        this.exceptionLoggingOptions = new ExceptionLoggingOptions();
        this.exceptionLoggingOptions.setExceptionDomain(exceptionDomain);

        if (exceptionInfo != null) {
            initializeMainPart(exceptionInfo);
        }

        // A null thread leaves threads null; otherwise every live thread is dumped and the one
        // identical to currentThread is marked as crashed.
        if (currentThread != null) {
            fillThreadsInfo(currentThread);
        }
    }

    /**
     * Main capture path: it converts the Throwable using the domain from the options, which may be
     * null.
     */
    public CrashInfo(Thread currentThread, Throwable ex, boolean handled,
                     @Nullable ExceptionLoggingOptions exceptionLoggingOptions) {
        this.handled = handled;
        // Assigned before hashing for the same reason as in the other constructor.
        this.exceptionLoggingOptions = exceptionLoggingOptions;

        if (ex != null) {
            initializeMainPart(getExceptionInfo(ex, exceptionLoggingOptions == null ? null : exceptionLoggingOptions.getExceptionDomain()));
        }

        if (currentThread != null) {
            fillThreadsInfo(currentThread);
        }
    }

    /**
     * Runs the integrity check, stores the tree and replaces signatures with a new list that holds
     * its single signature.
     */
    private void initializeMainPart(ExceptionInfo exceptionData) {
        this.obfuscated = IntegrityCheck.isIntact();

        exception = exceptionData;
        signatures = new ArrayList<>();
        signatures.add(getCrashSignature(exception));
    }

    /**
     * Takes a snapshot of all stacks through Thread.getAllStackTraces and turns each one into a
     * ThreadInfo with grouped frames. threads is replaced, never appended to.
     */
    private void fillThreadsInfo(Thread currentThread) {
        threads = new ArrayList<>();

        // Looked up before the snapshot so it can be compared by identity below.
        Thread currentUiThread = Looper.getMainLooper().getThread();

        // Getting stack traces of all threads
        List<Map.Entry<Thread, StackTraceElement[]>> entries = new ArrayList<>(Thread.getAllStackTraces().entrySet());

        // Starting from some Android versions entry with main thread stack trace may be missing,
        // so add it explicitly when it is not there
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // If the snapshot lacks the main thread, its stack is taken separately, slightly after
            // the others.
            if (!containsEntryForThread(entries, currentUiThread)) {
                entries.add(new AbstractMap.SimpleEntry<>(currentUiThread, currentUiThread.getStackTrace()));
            }
        }

        // Converting
        for (Map.Entry<Thread, StackTraceElement[]> threadInfo : entries) {
            ThreadInfo threadData = new ThreadInfo();
            threadData.name = threadInfo.getKey().getName();

            // Reference equality. crashed stays null, not false, for every other thread, so putOpt
            // in toJsonObject then leaves out the key.
            if (threadInfo.getKey() == currentThread) {
                threadData.crashed = true;
            }

            threadData.frames = new ArrayList<>();

            // to avoid too much recursion in call stacks
            try {
                // Same grouping and fallback as in getExceptionInfo, applied to each thread's
                // stack.
                StackTraceGrouper.groupFrames(threadInfo.getValue(), threadData.frames);
            }
            catch (Exception e) {
                AppLogger.logError(sLogTag, "CallStackHelper.removeRecursion() failed", e);

                // Something went wrong let's fall back to a simple grouping
                threadData.frames.clear();

                FrameInfo lastFrame = null;

                for (StackTraceElement stackTraceElement : threadInfo.getValue()) {
                    final FrameInfo frame = new FrameInfo();
                    frame.trace = stackTraceElement.toString();
                    frame.count = 1;

                    if (lastFrame != null && lastFrame.trace.equals(frame.trace)) {
                        lastFrame.count++;
                    } else {
                        threadData.frames.add(frame);
                        lastFrame = frame;
                    }
                }
            }

            threads.add(threadData);
        }
    }

    // make default constructor visible for testing
    @VisibleForTesting
    public CrashInfo() {
    }

    /**
     * Rebuilds a record from toJsonObject output. A null input, or any value of the wrong type,
     * returns null, and absent keys keep Java defaults. Signatures are read back as stored, not
     * recomputed.
     */
    public static CrashInfo fromJsonObject(final JSONObject json) {
        CrashInfo parsedCrashInfo = null;

        if (json == null) {
            return parsedCrashInfo;
        }

        try {
            parsedCrashInfo = new CrashInfo();

            if (json.has("exception")) {
                parsedCrashInfo.exception = getExceptionInfo(json.getJSONObject("exception"));
            }

            if (json.has("threads")) {
                final JSONArray jsonThreads = json.getJSONArray("threads");
                parsedCrashInfo.threads = new ArrayList<>(jsonThreads.length());

                for (int threadIndex = 0; threadIndex < jsonThreads.length(); ++threadIndex) {
                    final JSONObject jsonThread = jsonThreads.getJSONObject(threadIndex);
                    final ThreadInfo threadInfo = new ThreadInfo();

                    if (jsonThread.has("name")) {
                        threadInfo.name = jsonThread.getString("name");
                    }

                    if (jsonThread.has("crashed")) {
                        threadInfo.crashed = jsonThread.getBoolean("crashed");
                    }

                    if (jsonThread.has("frames")) {
                        threadInfo.frames = getFrames(jsonThread.getJSONArray("frames"));
                    }

                    parsedCrashInfo.threads.add(threadInfo);
                }
            }

            if (json.has("signatures")) {
                final JSONArray jsonSignatures = json.getJSONArray("signatures");
                parsedCrashInfo.signatures = new ArrayList<>(jsonSignatures.length());

                for (int signatureIndex = 0; signatureIndex < jsonSignatures.length(); ++signatureIndex) {
                    parsedCrashInfo.signatures.add(jsonSignatures.getString(signatureIndex));
                }
            }

            if (json.has("uuid")) {
                parsedCrashInfo.uuid = json.getString("uuid");
            }

            if (json.has("handled")) {
                parsedCrashInfo.handled = json.getBoolean("handled");
            }

            if (json.has("timestamp")) {
                parsedCrashInfo.timestamp = json.getLong("timestamp");
            }

            if (json.has("obfuscated")) {
                parsedCrashInfo.obfuscated = json.getBoolean("obfuscated");
            }

            if (json.has("ndkCrash")) {
                parsedCrashInfo.isNdkCrash = json.getBoolean("ndkCrash");
            }

            if (json.has("exceptionLoggingOptions")) {
                parsedCrashInfo.exceptionLoggingOptions = getExceptionLoggingOptions(json.getJSONObject("exceptionLoggingOptions"));
            }

            if (json.has("domain")) {
                // The top-level "domain" is applied after "exceptionLoggingOptions", so it wins
                // when the two differ; options are created if only "domain" is present.
                if (parsedCrashInfo.exceptionLoggingOptions == null) {
                    parsedCrashInfo.exceptionLoggingOptions = new ExceptionLoggingOptions();
                }

                parsedCrashInfo.exceptionLoggingOptions.setExceptionDomain(json.getString("domain"));
            }

        } catch (Exception e) {
            // Logs the whole input JSON, then drops the partly filled object.
            AppLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);

            parsedCrashInfo = null;
        }

        return parsedCrashInfo;
    }

    /**
     * Linear scan with ==, which matches the identity keys of the stack-trace map.
     */
    private static boolean containsEntryForThread(List<Map.Entry<Thread, StackTraceElement[]>> entries, Thread thread) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : entries) {
            if (entry.getKey() == thread) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses one exception level, recursing into "cause" and into each "suppressed" entry.
     * additionalSignature is never read, so parsed trees leave it null.
     */
    private static ExceptionInfo getExceptionInfo(final JSONObject json) throws JSONException {
        final ExceptionInfo parsedExceptionInfo = new ExceptionInfo();

        if (json.has("name")) {
            parsedExceptionInfo.name = json.getString("name");
        }

        if (json.has("reason")) {
            parsedExceptionInfo.reason = json.getString("reason");
        }

        if (json.has("domain")) {
            parsedExceptionInfo.domain = json.getString("domain");
        }

        if (json.has("frames")) {
            parsedExceptionInfo.frames = getFrames(json.getJSONArray("frames"));
        }

        if (json.has("cause")) {
            parsedExceptionInfo.cause = getExceptionInfo(json.getJSONObject("cause"));
        }

        if (json.has("suppressed")) {
            final JSONArray jsonSuppressed = json.getJSONArray("suppressed");
            parsedExceptionInfo.suppressed = new ArrayList<>(jsonSuppressed.length());

            for (int suppressedIndex = 0; suppressedIndex < jsonSuppressed.length(); ++suppressedIndex) {
                parsedExceptionInfo.suppressed.add(getExceptionInfo(jsonSuppressed.getJSONObject(suppressedIndex)));
            }
        }

        return parsedExceptionInfo;
    }

    /**
     * Reads back what getExceptionLoggingOptionsJson writes; each "mergingRules" entry is passed
     * by key to setCustomOption.
     */
    private static ExceptionLoggingOptions getExceptionLoggingOptions(final JSONObject json) throws JSONException {
        final ExceptionLoggingOptions parsedExceptionLoggingOptions = new ExceptionLoggingOptions();

        if (json.has("exceptionDomain")) {
            parsedExceptionLoggingOptions.setExceptionDomain(json.getString("exceptionDomain"));
        }

        if (json.has("includeVideo")) {
            parsedExceptionLoggingOptions.setIncludeVideo(json.getBoolean("includeVideo"));
        }

        if (json.has("labels")) {
            parsedExceptionLoggingOptions.setLabels(JsonUtils.toStringList(json.getJSONArray("labels")));
        }

        if (json.has("mergingRules")) {
            final Map<String, Object> rules = JsonUtils.toMap(json.get("mergingRules"));

            for (final Map.Entry<String, Object> entry : rules.entrySet()) {
                parsedExceptionLoggingOptions.Rules.setCustomOption(entry.getKey(), entry.getValue());
            }
        }

        return parsedExceptionLoggingOptions;
    }

    /**
     * A missing "trace", "count" or "group" key leaves null, 0 or 0.
     */
    private static ArrayList<FrameInfo> getFrames(final JSONArray jsonFrames) throws JSONException {
        final ArrayList<FrameInfo> parsedFramesInfo = new ArrayList<>(jsonFrames.length());

        for (int frameIndex = 0; frameIndex < jsonFrames.length(); ++frameIndex) {
            final JSONObject currentJsonFrame = jsonFrames.getJSONObject(frameIndex);
            final FrameInfo currentFrame = new FrameInfo();

            if (currentJsonFrame.has("trace")) {
                currentFrame.trace = currentJsonFrame.getString("trace");
            }

            if (currentJsonFrame.has("count")) {
                currentFrame.count = currentJsonFrame.getInt("count");
            }

            if (currentJsonFrame.has("group")) {
                currentFrame.group = currentJsonFrame.getInt("group");
            }

            parsedFramesInfo.add(currentFrame);
        }

        return parsedFramesInfo;
    }

    /**
     * putOpt leaves out a null name or reason; the domain is written only when it is non-empty,
     * and additionalSignature is not written at all.
     */
    private static JSONObject getExceptionInfoJson(final CrashInfo.ExceptionInfo exceptionInfo) throws JSONException {
        final JSONObject jsonExceptionInfo = new JSONObject();

        jsonExceptionInfo.putOpt("name", exceptionInfo.name);
        jsonExceptionInfo.putOpt("reason", exceptionInfo.reason);

        if (!StringUtils.isNullOrEmpty(exceptionInfo.domain)) {
            jsonExceptionInfo.putOpt("domain", exceptionInfo.domain);
        }

        if (exceptionInfo.frames != null) {
            jsonExceptionInfo.put("frames", getFramesJson(exceptionInfo.frames));
        }

        if (exceptionInfo.cause != null) {
            final JSONObject jsonCause = getExceptionInfoJson(exceptionInfo.cause);

            if (jsonCause != null) {
                jsonExceptionInfo.put("cause", jsonCause);
            }
        }

        if (exceptionInfo.suppressed != null) {
            final JSONArray suppressedJson = new JSONArray();

            for (int i = 0; i < exceptionInfo.suppressed.size(); ++i) {
                suppressedJson.put(getExceptionInfoJson(exceptionInfo.suppressed.get(i)));
            }

            jsonExceptionInfo.put("suppressed", suppressedJson);
        }

        return jsonExceptionInfo;
    }

    /**
     * includeVideo is always written, while labels and mergingRules are written only when present.
     */
    private static JSONObject getExceptionLoggingOptionsJson(final ExceptionLoggingOptions optionsInfo) throws JSONException {
        final JSONObject jsonLoggingOptions = new JSONObject();

        if (!StringUtils.isNullOrEmpty(optionsInfo.getExceptionDomain())) {
            jsonLoggingOptions.putOpt("exceptionDomain", optionsInfo.getExceptionDomain());
        }

        jsonLoggingOptions.putOpt("includeVideo", optionsInfo.getIncludeVideo());

        if (optionsInfo.getLabels() != null) {
            jsonLoggingOptions.put("labels", new JSONArray(optionsInfo.getLabels()));
        }

        if (optionsInfo.Rules != null && optionsInfo.Rules.getRules() != null) {
            jsonLoggingOptions.put("mergingRules", JsonUtils.toJsonObject(optionsInfo.Rules.getRules()));
        }

        return jsonLoggingOptions;
    }

    /**
     * count and group are always written, so both survive a round trip through getFrames.
     */
    private static JSONArray getFramesJson(final List<FrameInfo> frames) throws JSONException {
        final JSONArray jsonFrames = new JSONArray();

        for (int frameIndex = 0; frameIndex < frames.size(); ++frameIndex) {
            final FrameInfo currentFrame = frames.get(frameIndex);

            final JSONObject jsonFrame = new JSONObject();
            jsonFrame.putOpt("trace", currentFrame.trace);
            jsonFrame.put("count", currentFrame.count);
            jsonFrame.put("group", currentFrame.group);

            jsonFrames.put(jsonFrame);
        }

        return jsonFrames;
    }

    /**
     * Writes every part that is set; on an exception it logs the error and returns the object
     * built so far, never null. The domain appears both inside "exceptionLoggingOptions" and as
     * the top-level "domain" key, and fromJsonObject reads both.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (exception != null) {
                jsonObject.put("exception", getExceptionInfoJson(exception));
            }

            if (threads != null) {
                JSONArray jsonThreads = new JSONArray();
                for (int i = 0; i < threads.size(); ++i) {
                    final ThreadInfo threadInfo = threads.get(i);

                    JSONObject jsonThread = new JSONObject();
                    jsonThread.putOpt("name", threadInfo.name);
                    jsonThread.putOpt("crashed", threadInfo.crashed);

                    if (threadInfo.frames != null) {
                        jsonThread.put("frames", getFramesJson(threadInfo.frames));
                    }

                    jsonThreads.put(jsonThread);
                }

                jsonObject.put("threads", jsonThreads);
            }

            if (signatures != null) {
                jsonObject.put("signatures", new JSONArray(signatures));
            }

            // putOpt leaves out a null uuid; the primitive flags and the timestamp are always
            // written.
            jsonObject.putOpt("uuid", uuid);
            jsonObject.put("handled", handled);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("obfuscated", obfuscated);
            jsonObject.put("ndkCrash", isNdkCrash);

            if (exceptionLoggingOptions != null) {
                jsonObject.put("exceptionLoggingOptions", getExceptionLoggingOptionsJson(exceptionLoggingOptions));

                if (!StringUtils.isNullOrEmpty(exceptionLoggingOptions.getExceptionDomain())) {
                    jsonObject.put("domain", exceptionLoggingOptions.getExceptionDomain());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out signatures, the flags and the options, so it cannot serve as a substitute for
        // toJsonObject.
        return "CrashInfo{" +
                "exception=" + exception +
                ", threads=" + threads +
                ", uuid='" + uuid + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * One level of an exception tree; cause and suppressed hold the nested levels.
     */
    public static class ExceptionInfo implements Serializable {
        public String name;
        public @Nullable String domain;
        public String reason;
        /**
         * Grouped frames in the order returned by getStackTrace.
         */
        public ArrayList<FrameInfo> frames;
        public ExceptionInfo cause;
        public ArrayList<ExceptionInfo> suppressed;
        /**
         * Signature taken from a JSON payload in the message and hashed right after the name. It
         * is "" when there is none, and it is not serialized.
         */
        public String additionalSignature;

        @Override
        public String toString() {
            // suppressed and additionalSignature are not printed.
            return "ExceptionInfo{" +
                    "name='" + name + '\'' +
                    ", domain='" + domain + '\'' +
                    ", reason='" + reason + '\'' +
                    ", frames=" + frames +
                    ", cause=" + cause +
                    '}';
        }
    }

    public static class ThreadInfo implements Serializable {
        public String name;
        /**
         * Boxed type: capture only ever sets it to true, so every other thread keeps null.
         */
        public Boolean crashed;
        public ArrayList<FrameInfo> frames;

        @Override
        public String toString() {
            return "ThreadInfo{" +
                    "name='" + name + '\'' +
                    ", crashed=" + crashed +
                    ", frames=" + frames +
                    '}';
        }
    }

    public static class FrameInfo implements Serializable {
        public String trace;
        /**
         * In the fallback grouping, the number of consecutive identical traces merged into this
         * entry.
         */
        public int count;
        /**
         * Set by StackTraceGrouper or read from JSON; the fallback grouping leaves it at 0.
         */
        public int group;

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "trace='" + trace + '\'' +
                    ", count=" + count +
                    ", group=" + group +
                    '}';
        }
    }
}
