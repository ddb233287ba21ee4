/*
 * Routes runtime event streams to one cache per kind: system and user traces, touches, system and
 * user general events, logs, network events and their supplements, skipped frames, view trees and
 * internal logs. Each add method checks the disk memory level first; most require Normal, while
 * addInternalLog, addGeneralEvent and addSystemTrace refuse only at Critical. The send methods
 * turn archive names into per-kind file paths through StorageKind.resolvePath and have the
 * matching cache write events up to a crash time into a destination file; touch and network export
 * first read skipped frames or supplements to pass along. The bulk methods act on every writer in
 * the map, while internal logs are rotated separately.
 */
package events;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import json.JsonUtils;
import app.lifecycle.EventListener;
import app.lifecycle.TraceCallback;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import app.events.EventCollector;
import app.support.AppLogger;

public class EventStorage {
    private static final String TAG = "b";
    private final TraceEventCache systemTraces;
    private final TraceEventCache userTraces;
    private final TouchEventCache touchEvents;
    private final GeneralEventWriter systemGeneralEvents;
    private final GeneralEventWriter userGeneralEvents;
    private final LogEventCache logs;
    private final NetworkEventCache networkEvents;
    private final NetworkEventCache networkSupplements;
    private final InternalLogWriter internalLogs;
    private final SkipFrameCache skippedFrames;
    private final ViewTreeCache viewTree;
    /**
     * Holds ten of the writers for the bulk methods below; internalLogs has no entry, so
     * setAllMaxTimestamps, getSessionStart, writeFileToAll and flushAll skip it.
     */
    private final HashMap<StorageKind, BaseFileWriter> writers = new HashMap<StorageKind, BaseFileWriter>();

    public EventStorage() {
        systemTraces = new TraceEventCache();
        userTraces = new TraceEventCache();
        touchEvents = new TouchEventCache();
        systemGeneralEvents = new GeneralEventWriter();
        userGeneralEvents = new GeneralEventWriter();
        logs = new LogEventCache();
        networkEvents = new NetworkEventCache();
        networkSupplements = new NetworkEventCache();
        internalLogs = new InternalLogWriter();
        skippedFrames = new SkipFrameCache();
        viewTree = new ViewTreeCache();

        writers.put(StorageKind.SystemTraces, systemTraces);
        writers.put(StorageKind.UserTraces, userTraces);
        writers.put(StorageKind.TouchEvents, touchEvents);
        writers.put(StorageKind.SystemGeneralEvents, systemGeneralEvents);
        writers.put(StorageKind.UserGeneralEvents, userGeneralEvents);
        writers.put(StorageKind.Logs, logs);
        writers.put(StorageKind.NetworkEvents, networkEvents);
        writers.put(StorageKind.NetworkEventsSupplements, networkSupplements);
        writers.put(StorageKind.SkippedFrames, skippedFrames);
        writers.put(StorageKind.ViewTree, viewTree);

        addDefaultTraces();
    }

    /**
     * Only on the platform compared here and only for the "view" trace, a dotted string value is
     * cut to the part after its last dot, so "a.b.MainScreen" becomes "MainScreen"; a value ending
     * in a dot is left alone.
     */
    private static void shortenViewName(String traceName, TraceEvent traceEvent) {
        if (!"xamarin".equalsIgnoreCase(JalvibexCore.getInstance().getPlatform())) {
            return;
        }

        if (!"view".equals(traceName)) {
            return;
        }

        if (traceEvent == null || !(traceEvent.value instanceof String)) {
            return;
        }
        String value = (String) traceEvent.value;
        int index = value.lastIndexOf('.');
        if (index >= 0 && (index + 1) < value.length()) {
            traceEvent.value = value.substring(index + 1);
        }
    }

    private List<String> toPaths(File[] files) {
        List<String> result = new ArrayList<String>(files.length);
        for (File file : files) {
            result.add(file.getPath());
        }
        return result;
    }

    /**
     * Produces one path per archive name, in the same order, for the given storage kind.
     */
    private List<String> resolvePaths(StorageKind kind, List<String> archiveNames) {
        ResourceStore store = JalvibexCore.getInstance().getResourceStore();
        List<String> paths = new ArrayList<String>(archiveNames.size());
        for (int i = 0; i < archiveNames.size(); ++i) {
            String path = StorageKind.resolvePath(kind, store, archiveNames.get(i));
            paths.add(path);
        }
        return paths;
    }

    /**
     * Three of the ten defaults are strings (view, network, app_state) and the other seven are
     * numbers.
     */
    private void addDefaultTraces() {
        systemTraces.addTrace(new Trace().withType(Trace.Type.String.toString()).withName("view"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("cpu"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("app_cpu"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("ram_mem_system_free"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("disk_mem_free"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_total"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_free"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.String.toString()).withName("network"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.String.toString()).withName("app_state"));

        systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("orientation"));
    }

    /**
     * Stored only at the Normal disk level. no_body_reason is copied from the custom part before
     * storing; supplements go to their own cache, while main events are also passed to track.
     */
    public void addNetworkEvent(final NetworkEvent event) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store network events
            return;
        }

        NetworkEventGeneralCustom custom = event.custom;
        if (custom != null) {
            event.no_body_reason = custom.no_body_reason;
        }

        if (event.isSupplement) {
            networkSupplements.addEvent(event, false);
        } else {
            networkEvents.track(event);
            networkEvents.addEvent(event, false);
        }
    }

    /**
     * Calls clear on the main network cache only; the supplements cache is not touched here.
     */
    public void flushNetworkEvents() {
        if (networkEvents != null) {
            networkEvents.clear();
        }
    }

    /**
     * Supplements from the same archives are read first, up to crashTime, into a collector, and
     * that list is handed to saveNetworkEvents on the main cache, which writes to
     * networkEventsPath.
     */
    public void sendNetworkEvents(List<String> files, long crashTime, String networkEventsPath) throws IOException {
        EventCollector<NetworkEvent> collector = new EventCollector<NetworkEvent>();
        List<String> paths = resolvePaths(StorageKind.NetworkEventsSupplements, files);
        networkSupplements.readEvents(paths, crashTime, collector);
        paths = resolvePaths(StorageKind.NetworkEvents, files);
        networkEvents.saveNetworkEvents(paths, crashTime, networkEventsPath, collector.getEvents());
    }

    public void log(String message) {
        log(message, null);
    }

    /**
     * A null level falls back to the log cache's current level, and the message is recorded with
     * the library's own log source.
     */
    public void log(String message, JalvibexLogLevel level) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store custom logs
            return;
        }

        if (level == null) {
            level = logs.getLogLevel();
        }
        LogEvent logEvent = new LogEvent().withSource(LogEvent.LogSource.Jalvibex).
                withLevel(level.getIntValue()).withMessage(message);
        logs.addEvent(logEvent, false);
    }

    /**
     * Same Normal-level check as log, but the event is stored exactly as given.
     */
    public void addLogEvent(LogEvent evt) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store logs
            return;
        }
        logs.addEvent(evt, false);
    }

    /**
     * Allowed at every level except Critical, and stored with cacheOnly set.
     */
    public void addInternalLog(InternalLogEvent evt) {
        if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            // do not store logs
            return;
        }
        internalLogs.addEvent(evt, true);
    }

    /**
     * Archive names become log paths, and the log cache writes events up to crashTime into
     * logsPath.
     */
    public void sendLogs(List<String> files, long crashTime, String logsPath) throws IOException {
        List<String> paths = resolvePaths(StorageKind.Logs, files);
        logs.saveLogs(paths, crashTime, logsPath);
    }

    /**
     * Returns true only when an exported internal log message mentions "error" or "exception". All
     * sorted fragments are listed, marked pending in the store, and exported with a crash time of
     * 0.
     */
    public boolean exportInternalLogs(String destinationPath) throws IOException {
        InternalLogFile logFile = new InternalLogFile();
        logFile.version = 1;
        logFile.logs = new ArrayList<InternalLogEvent>();
        try {
            File[] fileObjects = JalvibexCore.getInstance().getResourceStore().listSortedFragments(true);
            List<String> files = toPaths(fileObjects);
            JalvibexCore.getInstance().getResourceStore().addPendingFiles(files);
            InternalLogWriter.ErrorLogDetector detector = new InternalLogWriter.ErrorLogDetector();
            internalLogs.sendLogs(files, 0, destinationPath, detector);
            return detector.hasErrors();
        } catch (Exception ex) {
            InternalLogEvent logEvent = AppLogger.logError(TAG, "Failed to get internal log for sending", ex);
            if (logEvent == null) {
                logEvent = new InternalLogEvent();
            }
            logFile.logs.add(logEvent);
            String logData = JsonUtils.toJsonString(logFile.toJsonObject());
            File file = new File(destinationPath);
            FileUtils.write(file, logData, Charset.defaultCharset(), false);
            return false;
        }
    }

    /**
     * Refused only at Critical, unlike the user variant below, and retry is passed through
     * unchanged.
     */
    public void addGeneralEvent(final GeneralEvent event, boolean retry) {
        if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            // do not store general events
            return;
        }
        systemGeneralEvents.addEvent(event, retry);
    }

    public void sendSystemGeneralEvents(List<String> files, long crashTime, String systemGeneralEventsPath) throws IOException {
        List<String> paths = resolvePaths(StorageKind.SystemGeneralEvents, files);
        systemGeneralEvents.sendEvents(paths, crashTime, systemGeneralEventsPath);
    }

    public void sendUserGeneralEvents(List<String> files, long crashTime, String userGeneralEventsPath) throws IOException {
        List<String> paths = resolvePaths(StorageKind.UserGeneralEvents, files);
        userGeneralEvents.sendEvents(paths, crashTime, userGeneralEventsPath);
    }

    /**
     * Needs the Normal level. Parameter values that are null, Boolean, String, or whose text
     * parses as a number (Integer 5 gives "5") are kept; any other value, such as a list, is
     * replaced by its display string before the event is stored with retry set.
     */
    public void addGeneralEventWithParams(GeneralEvent event) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store general events
            return;
        }

        if (event != null && event.params != null) {
            Iterator<Map.Entry<String, Object>> iterator = event.params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                if (entry.getValue() == null ||
                        entry.getValue() instanceof Boolean ||
                        entry.getValue() instanceof String ||
                        NumberUtils.isNumber(entry.getValue().toString())) {
                    continue;
                }
                entry.setValue(JsonUtils.toDisplayString(entry.getValue(), false));
            }
        }
        userGeneralEvents.addEvent(event, true);
    }

    public boolean addTrace(String traceName, TraceEvent traceEvent) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store traces
            return false;
        }

        // A name like "___cpu" is stripped to "cpu" and stored as a system trace; "___" alone,
        // null and unprefixed names go to user traces. Both routes first require the Normal level.
        if (traceName != null && traceName.startsWith("___") &&
                traceName.length() > 3) {
            traceName = traceName.substring(3);
            return addSystemTrace(traceName, traceEvent);
        } else {
            return userTraces.addEvent(traceName, traceEvent);
        }
    }

    /**
     * Archive names become user trace paths, and traces up to crashTime are written into
     * userTracesPath.
     */
    public void sendUserTraces(List<String> files, long crashTime, String userTracesPath) throws IOException {
        List<String> paths = resolvePaths(StorageKind.UserTraces, files);
        userTraces.writeTraces(paths, crashTime, userTracesPath);
    }

    /**
     * Reads from system traces only; user trace values are not reachable here.
     */
    public Object getTrace(String name) {
        return systemTraces.getValue(name);
    }

    /**
     * At Critical only disk_memory_level is stored; any other name still reaches the listener but
     * returns false without being stored.
     */
    public boolean addSystemTrace(String name, TraceEvent event) {
        if (!"disk_memory_level".equals(name) &&
                JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
            // do not store system traces
            systemTraces.notifyListener(name, event);
            return false;
        }

        // shorten traces names
        shortenViewName(name, event);

        return systemTraces.addEvent(name, event);
    }

    public void sendSystemTraces(List<String> files, long crashTime, String systemTracesPath) throws IOException {
        List<String> paths = resolvePaths(StorageKind.SystemTraces, files);
        systemTraces.writeTraces(paths, crashTime, systemTracesPath);
    }

    public void setSystemTraceListener(EventListener listener) {
        systemTraces.setEventListener(listener);
    }

    public long findLastSystemTraceTimestamp(List<String> files) throws IOException {

        List<String> paths = resolvePaths(StorageKind.SystemTraces, files);
        return systemTraces.findLastTimestamp(paths);
    }

    /**
     * Gives every registered writer the same cutoff, which isBeforeMax compares against.
     */
    public void setAllMaxTimestamps(long crashTime) {
        for (BaseFileWriter writer : writers.values()) {
            writer.setMaxTimestamp(crashTime);
        }
    }

    /**
     * Returns the first cutoff found while walking the writers. After setAllMaxTimestamps all
     * writers hold the same value, so the HashMap's unordered walk doesn't matter then. With no
     * cutoff set anywhere it falls back to the current time.
     */
    public long getSessionStart() {
        for (BaseFileWriter writer : writers.values()) {
            if (writer != null) {
                Long stamp = writer.getMaxTimestamp();
                if (stamp != null) {
                    return stamp;
                }
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Points every registered writer at its own file for archiveName, passing timestamp as the
     * cutoff, destroy as the third argument and true as the fourth.
     */
    public void writeFileToAll(String archiveName, long timestamp, boolean destroy) {
        ResourceStore store = JalvibexCore.getInstance().getResourceStore();
        for (Map.Entry<StorageKind, BaseFileWriter> entry : writers.entrySet()) {
            String path = StorageKind.resolvePath(entry.getKey(), store, archiveName);
            entry.getValue().write(path, timestamp, destroy, true);
        }
    }

    /**
     * Starts a new internal log file named after the current time, with no cutoff and true as the
     * third argument; the store is told about the new file only when write reports success.
     */
    public void rotateLogFile(boolean destroy) {
        String logFolder = JalvibexCore.getInstance().getResourceStore().logFolderPath(String.valueOf(System.currentTimeMillis()));
        boolean result = internalLogs.write(logFolder, null, true, destroy);
        if (result) {
            JalvibexCore.getInstance().getResourceStore().registerFileCount(FilenameUtils.getName(logFolder));
        }
    }

    /**
     * Compares only file names, so a bare name matches the current internal log file; returns
     * false while internalLogs has no path.
     */
    public boolean isCurrentFile(String name) {
        if (internalLogs == null) {
            return false;
        }
        String path = internalLogs.getPath();
        if (path == null) {
            return false;
        }
        return ObjectUtils.equals(FilenameUtils.getName(path), name);
    }

    public void flushAll() {
        for (BaseFileWriter writer : writers.values()) {
            writer.flush();
        }
    }

    public void addTouchEvent(TouchEvent evt) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store touch events
            return;
        }
        touchEvents.addEvent(evt, false);
    }

    public void addViewTreeEvent(ViewTreeEvent evt) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store view tree events
            return;
        }
        viewTree.addEvent(evt, false);
    }

    /**
     * Skipped frames for the same archives are read first, up to crashTime, and passed to
     * writeTouchEvents together with the touch paths.
     */
    public void sendTouchEvents(List<String> files, long crashTime, String touchEventsPath) throws IOException {
        List<String> paths = resolvePaths(StorageKind.SkippedFrames, files);
        List<SkipFrameEvent> skippedFrames = this.skippedFrames.readFrames(paths, crashTime);
        paths = resolvePaths(StorageKind.TouchEvents, files);
        touchEvents.writeTouchEvents(paths, crashTime, touchEventsPath, skippedFrames);
    }

    /**
     * Waits for the view tree cache's pending submission before reading its files.
     */
    public void sendViewTree(List<String> files, long crashTime, String viewTreePath) throws IOException {
        viewTree.waitForSubmission();
        List<String> paths = resolvePaths(StorageKind.ViewTree, files);
        viewTree.writeViewTrees(paths, crashTime, viewTreePath);
    }

    public void setSystemTraceCallback(TraceCallback callback) {
        systemTraces.setTraceSource(callback);
    }

    public void addSkippedFrame(SkipFrameEvent evt) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            // do not store skipped frames
            return;
        }
        skippedFrames.addEvent(evt, false);
    }

    public enum AppState {
        Foreground("foreground"),
        Background("background");

        private String value;

        AppState(String value) {
            this.value = value;
        }

        /**
         * Matches the lowercase text form exactly, so "background" gives Background; any other
         * text, including "Background", returns null.
         */
        public static AppState fromValue(String value) {
            for (AppState state : AppState.values()) {
                if (state.toString().equals(value)) {
                    return state;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum RecordingState {
        Paused("paused"),
        Active("active");

        private String value;

        RecordingState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private enum StorageKind {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements,
        SkippedFrames,
        ViewTree;

        /**
         * Maps each kind to the store's path method for that kind and archive.
         */
        public static String resolvePath(StorageKind kind, ResourceStore store, String archiveName) {
            switch (kind) {
                case UserGeneralEvents:
                    return store.userGeneralEventsPath(archiveName);
                case SystemGeneralEvents:
                    return store.systemGeneralEventsPath(archiveName);
                case UserTraces:
                    return store.userTracesPath(archiveName);
                case SystemTraces:
                    return store.systemTracesPath(archiveName);
                case TouchEvents:
                    return store.touchesPath(archiveName);
                case Logs:
                    return store.logsPath(archiveName);
                case InternalLogs:
                    return store.internalLogsPath(archiveName);
                case NetworkEvents:
                    return store.networkEventsPath(archiveName);
                case NetworkEventsSupplements:
                    return store.networkEventsSupplementsPath(archiveName);
                case SkippedFrames:
                    return store.skippedFramesPath(archiveName);
                case ViewTree:
                    return store.viewtreeEventsPath(archiveName);
            }
            return null;
        }
    }

}
