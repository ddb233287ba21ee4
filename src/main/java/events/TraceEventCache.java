/*
 * Caches the latest value of each named trace and queues changed values for a file, writing each
 * batch as a 4-byte length followed by a serialized map of trace names to traces. addEvent records
 * a value under the lock and schedules a write when a file path is set. write switches to a new
 * path: it first sets the old file's pending traces aside through flush, then seeds the new file
 * with the current last values. writeFile drains whichever map currentTraces selects. writeTraces
 * later reads the batch files back, merges traces by name, trims events before a start time,
 * removes consecutive repeats and writes one JSON document; traces and savedTraces are guarded by
 * the inherited lock, while lastEvents is also read without it.
 */
package events;

import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.data.DiskMemoryLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import app.lifecycle.EventListener;
import app.lifecycle.TraceCallback;
import json.JsonSerializable;
import json.JsonUtils;
import app.events.JsonEventWriter;
import app.support.CollectionUtils;
import app.support.FileSystemUtils;
import app.support.AppLogger;
import app.support.RangeUtils;
import app.support.Ref;

class TraceEventCache extends BaseFileWriter {

    /**
     * Trace names whose changed values, when they arrive through addEvent, are reported to the
     * event listener; notifyListener filters by this set too.
     */
    private static final Set<String> IMPORTANT_KEYS;

    /**
     * Trace names removed from the merged output when they hold exactly one event, as
     * dropIgnoredTraces checks.
     */
    private static final Set<String> SINGLE_EVENT_SKIP_KEYS;
    private static final String TAG;

    static {
        TAG = "j";
        IMPORTANT_KEYS = new HashSet<String>(Arrays.asList(new String[]{
                "network", "app_state"
        }));
        SINGLE_EVENT_SKIP_KEYS = new HashSet<String>(Arrays.asList(new String[]{
                "scaled_density"
        }));
    }

    /**
     * Concurrent map because getValue reads it without taking the lock.
     */
    private final ConcurrentHashMap<String, TraceEvent> lastEvents = new ConcurrentHashMap<String, TraceEvent>();

    /**
     * Events queued for the current file, keyed by trace name; only addEventIfChanged with
     * forFileWrite set and addTrace add entries, and flush or writeFile empty it.
     */
    private final HashMap<String, Trace> traces = new HashMap();
    /**
     * Non-null only between a flush that found queued traces and the next writeFile, which writes
     * these instead of traces and resets this to null.
     */
    private HashMap<String, Trace> savedTraces;
    private TraceCallback traceSource;
    private volatile EventListener eventListener;

    /**
     * Out-parameter reused by addEvent under the lock, so each call can learn whether its value
     * changed an important trace.
     */
    private final Ref<Boolean> changedFlag = new Ref<Boolean>();

    /**
     * Orders events by ascending timestamp so trimEventsBefore can scan from the earliest.
     */
    private final Comparator<Event> timestampComparator = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            return RangeUtils.compare(lhs.timestamp, rhs.timestamp);
        }
    };

    public TraceEventCache() {
    }

    /**
     * Records event as the latest value of traceName and, when forFileWrite is set, appends it to
     * the trace queued for the file. Returns true when the event is accepted, meaning
     * skipIfUnchanged is false or the value differs from the last one. A new trace takes its type
     * from this first value: null or non-numeric text gives String, a Boolean gives Bool, and
     * anything whose toString parses as a number, such as an Integer 42, gives Number. Other
     * values are replaced in the event by a string before comparison.
     */
    private boolean addEventIfChanged(String traceName,
                                      TraceEvent event,
                                      boolean skipIfUnchanged,
                                      boolean changed,
                                      boolean forFileWrite,
                                      Ref<Boolean> outChanged) {

        Trace trace;

        boolean convertToString = false;
        if (!traces.containsKey(traceName)) {

            trace = new Trace()
                    .withName(traceName);
            if (event.value == null) {
                trace.type = Trace.Type.String.toString();
            } else if (event.value instanceof Boolean) {
                trace.type = Trace.Type.Bool.toString();
            } else if (NumberUtils.isNumber(event.value.toString())) {
                trace.type = Trace.Type.Number.toString();
            } else {
                trace.type = Trace.Type.String.toString();
                convertToString = !(event.value instanceof String);
            }
        } else {
            trace = traces.get(traceName);
            // For an existing trace the stored type is not consulted; conversion depends only on
            // the incoming value.
            convertToString = !(event.value == null || event.value instanceof String || event.value instanceof Boolean || NumberUtils.isNumber(event.value.toString()));
        }
        if (convertToString) {
            String val = null;
            if (event.value instanceof JsonSerializable) {
                JSONObject jsonObject = ((JsonSerializable) event.value)
                        .toJsonObject();
                if (jsonObject == null) {
                    val = null;
                } else {
                    val = jsonObject.toString();
                }
                event.value = val;
            } else {
                val = JsonUtils.toDisplayString(event.value, false);
                event.value = val;
            }
        }
        // A trace with no last value counts as changed, so its first event passes the check below.
        boolean changedVal = true;
        if (lastEvents.containsKey(traceName)) {
            changedVal = !ObjectUtils.equals(lastEvents.get(traceName).value, event.value);
        }

        if (!skipIfUnchanged || changedVal) {
            if (outChanged != null) {
                // True only when the caller marked the call as a change, the value differs and the
                // trace is important; write passes null here, so seeding a new file never
                // notifies.
                outChanged.value = changed && changedVal && IMPORTANT_KEYS.contains(traceName);
            }
            // Without forFileWrite the event still becomes the last value but is not queued. Only a
            // queued event puts its trace among the pending ones, which flush sets aside for the
            // write already scheduled for the old file.
            if (forFileWrite) {
                // After a flush has cleared traces, an existing name is recreated as a new Trace
                // above, so the new file never shares Trace objects with the set-aside batch.
                traces.put(traceName, trace);
                if (trace.events == null) {
                    trace.events = new ArrayList<TraceEvent>();
                }
                trace.events.add(event);
            }
            lastEvents.put(traceName, event);
            return true;
        }
        return false;
    }

    /**
     * Reads each existing file in order and merges the batches by trace name: the first Trace seen
     * for a name is kept, and later batches append their events to it.
     */
    private Trace[] readTraces(List<String> files, long lastTimestamp) throws IOException {
        HashMap<String, Trace> allTraces = new HashMap<String, Trace>();
        byte[] arrData = null;

        ByteBuffer bb = ByteBuffer.allocate(4);

        for (int i = 0; i < files.size(); i++) {
            if (!new File(files.get(i)).exists()) {
                continue;
            }

            HashMap<String, Trace> traces = null;
            BufferedInputStream currentFile = null;
            try {
                currentFile = new BufferedInputStream(new FileInputStream(files.get(i)));
                // Each part is a 4-byte length followed by a serialized map of traces
                while (currentFile.read(bb.array()) == 4) {
                    // The length is decoded big-endian from the 4 bytes read into bb; a zero or
                    // negative length ends reading of this file but keeps the batches already
                    // merged.
                    int partSize = bb.asIntBuffer().get(0);
                    if (partSize <= 0) {
                        AppLogger.logWarning(TAG, "Broken touches file: [" + files.get(i) + "]. Part bytes count is " + partSize);
                        break;
                    }
                    if (arrData == null || arrData.length < partSize) {
                        // The buffer grows to one and a half times the needed size, e.g. 1000
                        // bytes for a 667-byte part, and is reused across parts and files, so
                        // smaller later parts need no new allocation.
                        arrData = new byte[((partSize * 3) / 2)];
                    }
                    // A short read marks a truncated batch; the rest of this file is skipped while
                    // the remaining files are still read.
                    if (currentFile.read(arrData, 0, partSize) < partSize) {
                        AppLogger.logWarning(TAG, "Broken touches file: [" + files.get(i) + "]");
                        break;
                    }
                    traces = (HashMap<String, Trace>) SerializationUtils.deserialize(arrData);
                    for (Map.Entry<String, Trace> entry : traces.entrySet()) {
                        if (!allTraces.containsKey(entry.getKey())) {
                            allTraces.put(entry.getKey(), entry.getValue());
                        } else if (entry.getValue().events != null) {
                            if (allTraces.get(entry.getKey()).events == null) {
                                allTraces.get(entry.getKey()).events = new ArrayList(entry.getValue().events.size());
                            }
                            allTraces.get(entry.getKey()).events.addAll(entry.getValue().events);
                        }
                    }
                }
            } finally {
                if (currentFile != null) {
                    try {
                        currentFile.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Order matters: trimming sorts each trace's events, so removeRepeatedValues compares
        // neighbours in time order, and dropIgnoredTraces counts events after repeats are gone.
        clampTimestamps(allTraces, lastTimestamp);
        removeRepeatedValues(allTraces);
        dropIgnoredTraces(allTraces);
        return allTraces.values().toArray(new Trace[allTraces.values().size()]);
    }

    private void dropIgnoredTraces(HashMap<String, Trace> traces) {
        for (String ignoredTrace : SINGLE_EVENT_SKIP_KEYS) {
            if (traces.containsKey(ignoredTrace)
                    && traces.get(ignoredTrace).events != null
                    && traces.get(ignoredTrace).events.size() == 1) {
                traces.remove(ignoredTrace);
            }
        }
    }

    /**
     * Keeps the first event of each run of equal values, e.g. values 1,1,2,2,1 become 1,2,1; the
     * index advances only when an event is kept.
     */
    private void removeRepeatedValues(HashMap<String, Trace> traces) {
        for (Trace tr : traces.values()) {
            if (tr.events != null && tr.events.size() >= 2) {
                Object previousValue = tr.events.get(0).value;

                int i = 1;
                while (i < tr.events.size()) {
                    if (ObjectUtils.equals(tr.events.get(i).value, previousValue)) {
                        tr.events.remove(i);
                    } else {
                        previousValue = tr.events.get(i).value;
                        i++;
                    }
                }
            }
        }
    }

    private void clampTimestamps(HashMap<String, Trace> traces, long firstTimestamp) {
        for (Trace curr : traces.values()) {
            trimEventsBefore(curr.events, firstTimestamp);
        }
    }

    /**
     * Sorts events, moves the latest event earlier than timestamp onto timestamp itself and
     * removes all earlier ones, so the list starts with the value in effect at the cutoff. For
     * timestamps 5, 8, 12 and cutoff 10, seek ends at 1, the 8 becomes 10 and the 5 is removed,
     * leaving 10 and 12. When no event is earlier and a trace source is set, the first event moves
     * back instead, e.g. 12 and 15 become 10 and 15.
     */
    private void trimEventsBefore(List<? extends Event> events, long timestamp) {
        if (CollectionUtils.isEmptyList(events)) {
            return;
        }

        int seek = -1;

        Collections.sort(events, timestampComparator);
        int i = 0;
        while (i < events.size() && events.get(i).timestamp < timestamp) {
            seek = i++;
        }

        if (seek >= 0) {
            events.get(seek).timestamp = timestamp;
            // Steps back so only the events before the one kept are removed.
            seek = seek - 1;
        } else if (hasTraceSource()) {
            events.get(0).timestamp = timestamp;
        }

        if (seek >= 0) {
            for (i = 0; i <= seek; i++) {
                events.remove(0);
            }
        }
    }

    /**
     * savedTraces takes precedence, so the next writeFile writes what flush set aside and leaves
     * events queued since then in traces for a later write.
     */
    private HashMap<String, Trace> currentTraces() {
        return savedTraces != null ? savedTraces : traces;
    }

    private boolean hasTraceSource() {
        return traceSource != null;
    }

    public void setTraceSource(TraceCallback caller) {
        traceSource = caller;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Replaces any queued trace of the same name, events included, without touching lastEvents.
     */
    public void addTrace(Trace trace) {
        synchronized (lock) {
            traces.put(trace.name, trace);
        }
    }

    /**
     * Starts a new file when replaceExisting is set or no path is current, returning true;
     * otherwise it changes nothing and returns false. flush runs before path changes, so the old
     * file's pending traces are not mixed into the new file.
     */
    @Override
    public boolean write(final String path, final Long writeTimestamp, boolean force, boolean replaceExisting) {

        synchronized (lock) {
            if (replaceExisting || StringUtils.isNullOrEmpty(this.path)) {
                maxTimestamp = null;
                flush();
                this.path = path;

                // At critical disk memory level the path is still switched, but the new file is
                // not seeded and no write is scheduled.
                if (com.jalvibex.library.JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
                    return true;
                }

                // With a trace source its last events seed the file, otherwise this cache's own
                // last values do; each is queued even if unchanged and optionally restamped to
                // writeTimestamp, so the new file begins with a full snapshot.
                if (traceSource != null) {
                    Map<String, TraceEvent> latestFromCaller = traceSource.getLastEvents();
                    // An empty snapshot from the source returns without scheduling a write.
                    if (latestFromCaller.size() == 0) {
                        return true;
                    }
                    for (Map.Entry<String, TraceEvent> entry : latestFromCaller.entrySet()) {
                        if (writeTimestamp != null) {
                            entry.getValue().timestamp = writeTimestamp;
                        }
                        addEventIfChanged(entry.getKey(), entry.getValue(), false, false, true, null);
                    }
                    scheduleWrite();
                } else {
                    // addEventIfChanged puts into lastEvents during this iteration, which
                    // ConcurrentHashMap tolerates without a ConcurrentModificationException; the
                    // restamp changes the stored event objects in place.
                    for (Map.Entry<String, TraceEvent> entry : lastEvents.entrySet()) {
                        if (writeTimestamp != null) {
                            entry.getValue().timestamp = writeTimestamp;
                        }
                        addEventIfChanged(entry.getKey(), entry.getValue(), false, false, true, null);
                    }
                    scheduleWrite();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * With no current path there is nothing to close. Otherwise pending traces move to savedTraces
     * for the pending write, closeStream runs on the shared scheduled executor, and path becomes
     * null, so addEvent stops queueing until write sets a new one.
     */
    @Override
    public void flush() {
        synchronized (lock) {
            if (path == null) {
                return;
            }

            if (traces.size() > 0) {
                // When traces is empty, savedTraces keeps whatever it already held.
                savedTraces = new HashMap<String, Trace>(traces);
                traces.clear();
            }

            closeFuture = com.jalvibex.library.JalvibexCore.getInstance().getScheduledExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    closeStream();
                }
            });

            path = null;
        }
    }

    /**
     * Returns the last accepted value, whether or not it was queued for a file.
     */
    public Object getValue(String key) {
        if (!lastEvents.containsKey(key)) {
            return null;
        }
        return lastEvents.get(key).value;
    }

    /**
     * Returns true only when the value changed and a path is set; the event is queued only if it
     * also passes isBeforeMax.
     */
    public boolean addEvent(String traceName, TraceEvent event) {
        if (traceName == null) {
            return false;
        }
        boolean changed;
        boolean notify;
        synchronized (lock) {
            // Cleared first, because addEventIfChanged sets the flag only for a changed value.
            changedFlag.value = false;
            changed = addEventIfChanged(traceName, event, true, true, path != null && isBeforeMax(event), changedFlag) && path != null;
            if (changed) {
                scheduleWrite();
            }
            notify = changedFlag.value;
        }

        // The listener runs outside the lock and receives valueForListener when set, else the
        // stored value, which may already have been converted to a string.
        if (notify && eventListener != null) {
            final EventListener listener = eventListener;
            final Object value;
            if (event.valueForListener == null) {
                value = event.value;
            } else {
                value = event.valueForListener;
            }
            listener.onTraceChanged(traceName, value);
        }
        return changed;
    }

    /**
     * Reports only important traces and does not compare with the last value.
     */
    void notifyListener(String traceName, TraceEvent event) {
        if (IMPORTANT_KEYS.contains(traceName) && eventListener != null) {
            eventListener.onTraceChanged(traceName, event.value);
        }
    }

    /**
     * Produces an object of the form {"traces":[...],"version":1}, the quoted braces in the
     * patterns coming out literally. Any file at path is deleted first, and the writer is closed
     * even when reading fails, while the exception still propagates.
     */
    public void writeTraces(List<String> files, long lastTimestamp, String path) throws IOException {
        String header = StringUtils.formatWithDefaultLocale("'{'\"{0}\":[", "traces");
        String footer = StringUtils.formatWithDefaultLocale("],\"version\":{0}'}'", 1);

        FileSystemUtils.deleteFile(path);

        BufferedWriter writer = new BufferedWriter(new FileWriter(path));
        try {
            writer.append(header);

            Trace[] traces = readTraces(files, lastTimestamp);
            JsonEventWriter<Trace> eventWriter = new JsonEventWriter<Trace>(writer);
            for (Trace tr : traces) {
                eventWriter.add(tr);
            }

            writer.append(footer);
        } finally {
            try {
                writer.flush();
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Scans the same batch format as readTraces and returns the largest event timestamp, or 0 when
     * no file holds events.
     */
    public long findLastTimestamp(List<String> files) throws IOException {
        long ret = 0;
        byte[] arrData = null;

        ByteBuffer bb = ByteBuffer.allocate(4);

        for (int i = 0; i < files.size(); i++) {
            if (!new File(files.get(i)).exists()) {
                continue;
            }

            HashMap<String, Trace> traces = null;
            BufferedInputStream currentFile = null;
            try {
                currentFile = new BufferedInputStream(new FileInputStream(files.get(i)));
                while (currentFile.read(bb.array()) == 4) {
                    int partSize = bb.asIntBuffer().get(0);
                    if (partSize <= 0) {
                        AppLogger.logWarning(TAG, "Broken touches file: [" + files.get(i) + "]. Part bytes count is " + partSize);
                        break;
                    }
                    if (arrData == null || arrData.length < partSize) {
                        arrData = new byte[((partSize * 3) / 2)];
                    }
                    if (currentFile.read(arrData, 0, partSize) < partSize) {
                        AppLogger.logWarning(TAG, "Broken touches file: [" + files.get(i) + "]");
                        break;
                    }
                    traces = (HashMap<String, Trace>) SerializationUtils.deserialize(arrData);
                    for (Map.Entry<String, Trace> entry : traces.entrySet()) {
                        if (entry.getValue().events != null) {
                            for (TraceEvent event : entry.getValue().events) {
                                if (event.timestamp > ret) {
                                    ret = event.timestamp;
                                }
                            }
                        }
                    }
                }
            } finally {
                if (currentFile != null) {
                    try {
                        currentFile.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Opens the output on first use, then snapshots and clears the map chosen by currentTraces
     * under the lock, and serializes it outside the lock. It writes the length prefix and then the
     * bytes, the format readTraces reads. If file creation fails it returns before draining, so
     * queued traces stay for a later call.
     */
    @Override
    protected void writeFile(String path) {
        try {
            if (output == null) {
                File f = new File(path);
                if (!FileSystemUtils.createNewFile(f, true)) {
                    return;
                }
                output = new BufferedOutputStream(new FileOutputStream(f));
            }

            HashMap<String, Trace> data;

            synchronized (lock) {
                HashMap<String, Trace> currTraces = currentTraces();
                data = new HashMap<String, Trace>(currTraces);
                currTraces.clear();
                // Resetting savedTraces lets the next call fall back to traces.
                savedTraces = null;
                needsReopen = true;
            }

            byte[] bytes = SerializationUtils.serialize(data);

            sizeBuffer.reset();
            sizeBuffer.putInt(bytes.length);
            output.write(sizeBuffer.array());
            output.write(bytes);
            output.flush();
        } catch (Exception e) {
            AppLogger.logError(TAG, "Couldn't write events to file [" + path + "]", e);
        } catch (OutOfMemoryError e) {
            AppLogger.logError(TAG, "Couldn't write events to file [" + path + "]", e);
        }
    }
}
