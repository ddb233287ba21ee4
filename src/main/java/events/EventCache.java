/*
 * Buffers events in memory, writes them to disk as length-prefixed serialized batches, and later
 * reads those batches back through a sink, optionally wrapped in a JSON document. write opens a
 * new path, flushing the old one first, and replays events that were held back while no path was
 * open. addEvent and addEvents add to pending under the shared lock and schedule a write;
 * writeFile then removes the batch under the lock and writes it outside the lock. flush snapshots
 * pending into submitted, so a later writeFile still drains it after path is cleared, and closes
 * the stream on the scheduled executor. readEvents parses the records back in file order and
 * passes events at or after a timestamp to a sink.
 */
package events;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.StringUtils;

import app.events.EventEndListener;
import app.events.EventFilter;
import app.events.EventSink;
import app.events.JsonEventWriter;

import app.support.AppLogger;
import app.support.FileSystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;

abstract class EventCache<T extends Event> extends BaseFileWriter {
    /**
     * Events accepted since the last writeFile; all reads and changes happen under lock.
     */
    private final ArrayList<T> pending = new ArrayList<>();
    /**
     * Snapshot taken by flush; while non-null, selectEvents prefers it over pending, and writeFile
     * resets it to null after draining it.
     */
    private ArrayList<T> submitted;
    /**
     * Events held back with cacheOnly, either because no path was open or because isBeforeMax
     * rejected them; write replays them once a path is set.
     */
    private final ArrayList<T> deferred = new ArrayList<>();

    private String name;

    protected EventCache(String name) {
        this.name = name;
    }

    /**
     * Callers must hold lock, because writeFile clears the returned list in place.
     */
    private ArrayList<T> selectEvents() {
        return submitted == null ? pending : submitted;
    }

    /**
     * Latest non-null future from scheduleWrite; waitForSubmission waits on it and then clears it.
     */
    private Future<?> submitTask;

    @Override
    public boolean write(String path, Long start, boolean createdNewFile, boolean overwrite) {
        synchronized (lock) {
            // Switches only when asked to overwrite or when no path is open; the return value
            // tells the caller whether the switch happened.
            if (overwrite || StringUtils.isNullOrEmpty(this.path)) {
                maxTimestamp = null;
                // Must run before path is reassigned: flush snapshots the old path's pending
                // events and then sets path to null.
                flush();
                this.path = path;
                if (!deferred.isEmpty()) {
                    // Rebases held-back events onto the new start; for example, events deferred at
                    // 900 and 950 with start 1000 are both stored at 1000.
                    if (start != null) {
                        for (T ev : deferred) {
                            ev.timestamp = start;
                        }
                    }
                    // Filter out duplicates before the deferred events are added again.
                    HashSet<T> unique = new HashSet<T>(deferred);
                    // The HashSet does not keep the original order. Because path is set now, these
                    // events go through acceptEvent with cacheOnly false, so any that isBeforeMax
                    // still rejects are dropped rather than deferred again.
                    addEvents(new ArrayList<T>(unique));
                    deferred.clear();
                }

                return true;
            }
            return false;
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            // With no path open there is nothing to flush, so a repeated flush does nothing.
            if (path == null) {
                return;
            }
            // An empty pending list leaves submitted as it is.
            if (pending.size() > 0) {
                submitted = new ArrayList<>(pending);
                pending.clear();
            }

            closeFuture = JalvibexCore.getInstance().getScheduledExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    closeStream();
                }
            });
            // Until the next write, addEvent and addEvents treat the cache as closed.
            path = null;
        }
    }

    /**
     * Drops the whole batch when no path is open. Uses a non-short-circuit OR so that each event
     * reaches acceptEvent, and schedules one write if at least one event was accepted.
     */
    public void addEvents(List<T> events) {
        synchronized (lock) {
            if (path == null) {
                return;
            }
            boolean doSubmit = false;
            for (T e : events) {
                doSubmit |= acceptEvent(e, false);
            }
            if (!doSubmit) {
                return;
            }
            scheduleSubmission();
        }
    }

    /**
     * Returns true when the event was queued for writing; otherwise returns cacheOnly. For
     * example, with no path and cacheOnly true the event is deferred and true is returned, while
     * with cacheOnly false it is dropped and false is returned.
     */
    public boolean addEvent(T e, boolean cacheOnly) {
        synchronized (lock) {
            if (path == null) {
                if (cacheOnly) {
                    deferred.add(e);
                }
                return cacheOnly;
            }
            if (!acceptEvent(e, cacheOnly)) {
                return cacheOnly;
            }

            scheduleSubmission();
            return true;
        }
    }

    /**
     * A null task means a write for this path is still queued; its reference is kept, so
     * waitForSubmission still waits for it.
     */
    private void scheduleSubmission() {
        Future<?> task = scheduleWrite();
        if (task != null) {
            submitTask = task;
        }
    }

    /**
     * Called with lock held; subclasses can override it to reject events first. An event that
     * fails isBeforeMax is kept in deferred only when cacheOnly is set.
     */
    protected boolean acceptEvent(T e, boolean cacheOnly) {
        if (!isBeforeMax(e)) {
            if (cacheOnly) {
                deferred.add(e);
            }
            return false;
        }
        pending.add(e);
        return true;
    }

    protected void writeEvents(List<String> files, long from, String toFile, String nodeName, int version, EventFilter<T> filter, EventEndListener<T> listener) throws IOException {
        writeEvents(files, from, toFile, nodeName, version, filter, listener, null);
    }

    protected void writeEvents(
            List<String> files,
            long from,
            String toFile,
            String nodeName,
            int version,
            EventFilter<T> filter,
            EventEndListener<T> listener,
            List<T> extra
    ) throws IOException {
        // The quoted braces are literal in this pattern; nodeName "logs" gives {"logs":[ and
        // version 1 gives ],"version":1}. The version is passed as a string so it is not formatted
        // as a number.
        String header = StringUtils.formatWithDefaultLocale("'{'\"{0}\":[", nodeName);
        String footer = StringUtils.formatWithDefaultLocale("],\"version\":{0}'}'", String.valueOf(version));
        FileSystemUtils.deleteFile(toFile);

        Writer w = new BufferedWriter(new FileWriter(toFile));
        try {
            w.append(header);
            JsonEventWriter<T> sink = new JsonEventWriter<>(w);
            sink.setFilter(filter);
            sink.setListener(listener);
            // Extra events reach the sink ahead of all file contents and pass through the same
            // filter and listener.
            if (extra != null) {
                for (T event : extra) {
                    sink.add(event);
                }
            }
            readEvents(files, from, sink);
            w.append(footer);
        } finally {
            // The writer is closed even when reading throws, and the IOException still propagates
            // to the caller.
            IoUtils.flushAndCloseSilently(w);
        }
    }

    protected void writeEvents(List<String> files, long from, String toFile, String nodeName, int version) throws IOException {
        writeEvents(files, from, toFile, nodeName, version, null, null);
    }

    /**
     * Each file holds repeated records: a 4-byte big-endian length (the ByteBuffer default order)
     * followed by one serialized ArrayList, the same layout writeFile produces. Missing files are
     * skipped, and the sink is checked for exhaustion only between files.
     */
    protected void readEvents(List<String> files, long timestamp, EventSink<T> sink) throws IOException {
        byte[] arr = null;
        ByteBuffer bb = ByteBuffer.allocate(4);

        for (int i = 0; i < files.size(); i++) {
            if (sink.isExhausted()) {
                break;
            }

            if (!(new File(files.get(i)).exists())) {
                continue;
            }

            BufferedInputStream input = null;
            try {
                input = new BufferedInputStream(new FileInputStream(files.get(i)));
                while (true) {
                    int bytesRead = input.read(bb.array());
                    // A short header read ends this file, whether at a clean end of file or a
                    // truncated length.
                    if (bytesRead != 4) {
                        break;
                    }

                    int partSize = bb.asIntBuffer().get(0);
                    // A non-positive length cannot be a valid record, so the rest of this file is
                    // skipped and reading continues with the next file.
                    if (partSize <= 0) {
                        AppLogger.logWarning(name, "Broken events file: [" + files.get(i) + "]. Part bytes count is " + partSize);
                        break;
                    }

                    // The buffer is reused across records and files and grown with 50% headroom; a
                    // 1000-byte record allocates 1500 bytes, so later records up to 1500 bytes
                    // need no new allocation.
                    if (arr == null || arr.length < partSize) {
                        arr = new byte[partSize * 3 / 2];
                    }

                    bytesRead = input.read(arr, 0, partSize);
                    // A truncated record ends this file; events from earlier records have already
                    // reached the sink.
                    if (bytesRead < partSize) {
                        AppLogger.logWarning(name, "Broken events file: [" + files.get(i) + "]");
                        break;
                    }

                    ArrayList<T> data = (ArrayList<T>) SerializationUtils.deserialize(arr);
                    for (T ev : data) {
                        // Events older than timestamp are skipped; an event exactly at timestamp
                        // is kept.
                        if (ev.timestamp >= timestamp) {
                            sink.add(ev);
                        }
                    }
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // do nothing here
                    }
                }
            }
        }

    }

    @Override
    protected void writeFile(String file) {
        try {

            if (output == null) {
                File f = new File(file);
                if (!FileSystemUtils.createNewFile(f, true)) {
                    return;
                }

                output = new BufferedOutputStream(new FileOutputStream(f));
            }

            ArrayList<T> data;
            synchronized (lock) {
                ArrayList<T> totalEvents = selectEvents();
                data = new ArrayList<>(totalEvents);
                totalEvents.clear();
                submitted = null;
                needsReopen = true;
            }

            byte[] bytes = SerializationUtils.serialize(data);
            sizeBuffer.reset();
            // The length prefix is what readEvents uses to split records.
            sizeBuffer.putInt(bytes.length);
            output.write(sizeBuffer.array());
            output.write(bytes);
            output.flush();

        } catch (Exception ex) {
            AppLogger.logError(name, "Couldn't write events to file [" + file + "]", ex);
        } catch (OutOfMemoryError ex) {
            AppLogger.logError(name, "Couldn't write events to file [" + file + "]", ex);
        }
    }

    /**
     * Waits at most 5 seconds for the last scheduled write, logging a timeout or failure. The
     * reference is cleared in every case, so a repeat call returns at once until a new write is
     * scheduled.
     */
    protected void waitForSubmission() {
        try {
            if (submitTask != null) {
                try {
                    if (!submitTask.isDone()) {
                        submitTask.get(5, TimeUnit.SECONDS);
                    }
                } catch (Exception ex) {
                    AppLogger.logError(name, "waitForSubmitCompletion failed", ex);
                }
            }
        } finally {
            submitTask = null;
        }
    }
}
