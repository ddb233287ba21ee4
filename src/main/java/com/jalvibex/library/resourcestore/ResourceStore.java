/*
 * Manages the capture directory under the app's internal files folder, which holds one numbered
 * subdirectory per bundle generation plus some entries at its root. It builds paths for
 * per-generation bundle files and for companion files named after each video fragment's timestamp,
 * and it prunes old data. The generation counter lives in an AtomicInteger that is restored from
 * and saved to the preferences. Cleanup passes run on the shared scheduled executor, and deletions
 * of fragments and generation directories are serialised on fileLock. A generation cleanup pass is
 * queued ten seconds after construction.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

import app.support.AppLogger;
import app.support.FileMatcher;
import app.support.FileSystemUtils;
import app.support.RangeUtils;
import json.JsonUtils;

public class ResourceStore {

    private final static String TAG = "b";

    /**
     * Matches directories whose whole name is digits, such as "12"; these are the generation
     * directories that removeOldGenerations prunes.
     */
    private static final FileMatcher<File> generationDirFilter = new FileMatcher<File>() {
        @Override
        public boolean matches(File value) {
            return NumberUtils.isDigits(value.getName());
        }
    };

    /**
     * Matches directories whose name contains a comma and is numeric once the commas are stripped,
     * such as "1,234"; removeOldLogFolders deletes every such directory.
     */
    private static final FileMatcher<File> commaDirFilter = new FileMatcher<File>() {
        @Override
        public boolean matches(File value) {
            return NumberUtils.isNumber(value.getName().replace(",", "")) && value.getName().contains(",");
        }
    };

    /**
     * Orders files by the timestamp after the last underscore in their name. Names without a
     * parsable timestamp get -1, so they sort first in ascending order and last in descending
     * order.
     */
    private class FileTimestampComparator implements Comparator
    {
        private boolean ascending;

        FileTimestampComparator(boolean ascending)
        {
            this.ascending = ascending;
        }

        /**
         * Descending order swaps the two timestamps before comparing, which reverses the ascending
         * order.
         */
        public int compareByTimestamp(File file1, File file2)
        {
            long timestamp1 = parseFragmentTimestamp(file1.getName());
            long timestamp2 = parseFragmentTimestamp(file2.getName());
            if (ascending) {
                return RangeUtils.compare(timestamp1, timestamp2);
            } else {
                return RangeUtils.compare(timestamp2, timestamp1);
            }
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return compareByTimestamp((File) o1, (File) o2);
        }
    }

    /**
     * Guards fragment and generation-directory deletion, so a fragment, its companion files and
     * its video-info entry are removed in one step that never overlaps deleteGenerationDirectory.
     */
    private final Object fileLock = new Object();
    /**
     * Handle of the pending fragment-trim pass; scheduleVideoFragmentCleanup checks it so at most
     * one such pass is queued at a time.
     */
    private ScheduledFuture videoRemoveTask;
    /**
     * Handle of the pending generation cleanup pass, checked in the same way to avoid queuing a
     * second pass.
     */
    private ScheduledFuture generationRemoveTask;
    private JalvibexPreferences preferences;
    private AtomicInteger generation;
    /**
     * Holds the most recent timestamp-bound removal queued by scheduleVideoRemoval. It is volatile
     * so getVideoRemoveTask on another thread sees the latest future.
     */
    private volatile ScheduledFuture<?> videoRemoveFuture;
    /**
     * Names queued by addPendingFiles; syncFileCounts adds one to each name's count and then
     * clears the set.
     */
    private final Set<String> pendingFileNames = new HashSet<String>();

    /**
     * Serialises the read-modify-write of the log-file count map stored in preferences.
     */
    private final Object mapLock = new Object();

    private String captureDir;

    /**
     * Set by increaseBundleGeneration; stays 0 until the first increase on this instance.
     */
    private volatile long generationTimestamp;

    public ResourceStore(Context context, JalvibexPreferences preferences) {
        // The trailing separator lets buildPath append a generation number directly, as in
        // ".../capture/7/".
        captureDir = context.getFilesDir().getPath() + "/" + "capture" + "/";

        this.preferences = preferences;
        generation = new AtomicInteger(preferences.getCurrentGeneration());

        scheduleGenerationCleanup();
    }

    /**
     * Returns the first file whose name matches exactly, or null when none does.
     */
    private static File findFileByName(File[] files, String name) {
        for (File f : files) {
            if (ObjectUtils.equals(f.getName(), name)) {
                return f;
            }
        }

        return null;
    }

    private String getInitialScreenshotPath(int generation) {
        return  buildPath(initialScreenshotFileName(), generation);
    }

    private String getCurrentScreenshotPath(int generation) {
        return buildPath(screenshotFileName(), generation);
    }

    /**
     * With a null generation the file sits directly in the capture directory. Otherwise it goes in
     * the generation subdirectory, e.g. generation 7 and "screenshot.png" give
     * ".../capture/7/screenshot.png".
     */
    private String buildPath(String filename, Integer generation) {
        String captureDir = getCaptureDir();

        if (generation == null) {
            return FilenameUtils.concat(captureDir, filename);
        } else {
            return captureDir + generation + '/' + filename;
        }
    }

    /**
     * storageType does not affect the result, so the path is built the same way as in buildPath.
     */
    private String buildStoragePath(String filename, Integer generation, StorageType storageType) {
        if (generation == null) {
            return FilenameUtils.concat(captureDir, filename);
        } else {
            return captureDir + generation + '/' + filename;
        }
    }

    private String getCaptureDir() { return captureDir; }

    /**
     * Copies the paths of the first fragmentsInRange files; the count must not exceed the array
     * length.
     */
    private String[] toPaths(File[] sortedFiles, int fragmentsInRange) {
        String[] paths = new String[fragmentsInRange];

        for (int i = 0; i < fragmentsInRange; ++i) {
            paths[i] = sortedFiles[i].getPath();
        }

        return paths;
    }

    /**
     * Skips scheduling while an earlier trim pass is still pending, so many fragment requests in a
     * row lead to one pass. The pass runs 5 s later, reads the generation at run time and trims
     * that generation's fragments to the recording limit.
     */
    private void scheduleVideoFragmentCleanup(final String extension) {
        if (videoRemoveTask != null && !videoRemoveTask.isDone()) {
            return;
        }

        videoRemoveTask = JalvibexCore.getInstance().getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                // Errors, including OutOfMemoryError, are logged here because an exception thrown
                // from the task would otherwise only be stored in its future.
                try {
                    removeVideoFragments(generation.get(), extension);
                } catch (Exception | OutOfMemoryError e) {
                    AppLogger.logError(TAG, "Failed to remove old video fragments.", e);
                }
            }
        }, 5L, TimeUnit.SECONDS);
    }

    /**
     * Queues removeOldGenerations 10 s later unless a pass is already pending.
     */
    private void scheduleGenerationCleanup() {
        if (generationRemoveTask != null && !generationRemoveTask.isDone()) {
            return;
        }

        generationRemoveTask = JalvibexCore.getInstance().getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    removeOldGenerations();
                } catch (Exception | OutOfMemoryError e) {
                    AppLogger.logError(TAG, "Failed to remove old generations.", e);
                }
            }
        }, 10L, TimeUnit.SECONDS);
    }

    /**
     * Keeps every generation above the smaller of the current one and the oldest generation
     * SendBundleManager still reports, minus 10. Example: current 25 and sync minimum 18 give 18 -
     * 10 = 8, so directories 0 to 8 are deleted and 9 to 25 stay. When the bound is below 0 the
     * method returns before removeOldLogFolders.
     */
    private void removeOldGenerations() {
        final Integer syncGeneration = SendBundleManager.getInstance().getMinGeneration();

        int latestGenerationToPreserve = generation.get();

        if (syncGeneration != null) {
            latestGenerationToPreserve = Math.min(latestGenerationToPreserve, syncGeneration);
        }

        // Only the last 10 generations are kept on disk
        int oldestValidGeneration = latestGenerationToPreserve - 10;

        if (oldestValidGeneration < 0) {
            return;
        }

        ArrayList<File> files = new ArrayList<File>();
        files.addAll(Arrays.asList(listFilesMatching(captureDir, generationDirFilter)));

        for (File f : files) {
            // A name made of digits that is too large for an int makes Integer.valueOf throw; that
            // ends the pass, and the task's catch logs it.
            if (!NumberUtils.isDigits(f.getName())) {
                continue;
            }

            final int fileGeneration = Integer.valueOf(f.getName());

            if (fileGeneration > oldestValidGeneration) {
                continue;
            }

            deleteGenerationDirectory(fileGeneration);

            AppLogger.logInfo(TAG, "From removeOldGenerations() method removed old generation " + fileGeneration);
        }

        // Comma-named folders are only swept on passes that got past the early return above.
        removeOldLogFolders();
    }

    /**
     * Deletes every comma-numbered directory in the capture directory. Each failure is logged, and
     * the loop goes on to the next directory.
     */
    private void removeOldLogFolders() {
        ArrayList<File> fileDirs = new ArrayList<>();
        fileDirs.addAll(Arrays.asList(listFilesMatching(captureDir, commaDirFilter)));

        for (File dir : fileDirs) {
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                AppLogger.logError(TAG, "Failed to delete folder with path: " + dir.getPath(), e);
            }
        }
    }

    private void removeVideoFragments(int gen, final String extension) {
        String resourcesDir = captureDir + gen;
        removeVideoFragmentsInFolder(resourcesDir, extension);
    }

    /**
     * Lists fragments newest first, keeps the leading ones that fit the recording limit and
     * deletes the older remainder together with their companion files.
     */
    private void removeVideoFragmentsInFolder(String folder, String extension) {
        File[] sortedFiles = listVideoFragments(folder, extension, false);

        int fragmentsInRange = countFragmentsWithinLimit(folder, sortedFiles);

        for (int i = fragmentsInRange; i < sortedFiles.length; ++i) {
            removeFragment(sortedFiles[i], folder, false);
        }
    }

    // Counts the leading fragments whose total duration stays within the recording limit
    private int countFragmentsWithinLimit(String folder, File[] sortedFiles) {
        long videoTotalDuration = 0;

        for (int i = 0; i < sortedFiles.length; ++i) {
            // The limit is checked before a fragment's duration is added, so the fragment that
            // crosses the limit is still kept. Example: a 30 s limit and four 12 s fragments give
            // totals of 12, 24 and 36, and the check at i=3 returns 3. A limit of 0 returns 0 at
            // once.
            if (videoTotalDuration >= JalvibexCore.getInstance().getOptions().getMaxRecordingLengthSeconds() * 1000L) {
                return i;
            }

            // accumulate the known duration of each fragment
            String fullname = buildFragmentPath(folder, sortedFiles[i]);

            VideoInfoItem videoInfoItem = JalvibexCore.getInstance().getVideoInfo().get(fullname);

            // A fragment with no recorded info adds no duration but still counts as kept.
            if (videoInfoItem == null) {
                continue;
            }

            Long duration = videoInfoItem.DurationMs;

            if (duration != null) {
                videoTotalDuration += duration;
            }
        }

        // Every fragment fits, including the case of an empty array, which gives 0.
        return sortedFiles.length;
    }

    private void removeOldVideoFragments(final String extension, long timestampBound, boolean videoOnly) {
        // Concatenating the AtomicInteger inserts its current value, so this targets the current
        // generation's directory.
        removeVideoFragmentsBefore(captureDir + generation, extension, timestampBound, videoOnly);
    }

    /**
     * Walks fragments oldest first and deletes each one whose timestamp is at or below the bound,
     * stopping at the first newer one. Example: timestamps 100, 200 and 300 with bound 200 delete
     * 100 and 200 and keep 300.
     */
    private void removeVideoFragmentsBefore(String folder, String extension, long timestampBound, boolean videoOnly) {
        File[] sortedFiles = listVideoFragments(folder, extension, true);

        int i = 0;
        long timestamp = 0;

        while (i < sortedFiles.length) {
            timestamp = parseFragmentTimestamp(sortedFiles[i].getName());

            if (timestamp > timestampBound) {
                break;
            }

            removeFragment(sortedFiles[i], folder, videoOnly);

            i++;
        }
    }

    private void removeAllVideoFragmentsInFolder(String folder, String extension) {
        File[] sortedFiles = listVideoFragments(folder, extension, true);

        int i = 0;
        while (i < sortedFiles.length) {
            removeFragment(sortedFiles[i], folder, false);
            i++;
        }
    }

    /**
     * When videoOnly is false it also deletes the companion files in the same directory, named by
     * prefix plus the fragment's timestamp. The video-info key is built with buildFragmentPath, so
     * it must match the key that countFragmentsWithinLimit looks up.
     */
    private void removeFragment(File fragment, String folder, boolean videoOnly) {

        synchronized (fileLock) {
            AppLogger.logInfo(TAG, "Remove fragment with path [" + fragment.getPath() + "]");

            FileSystemUtils.deleteFile(fragment);

            if (!videoOnly) {
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), touchesName(fragment.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), systemTracesName(fragment.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), userTracesName(fragment.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), systemGeneralEventsName(fragment.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), userGeneralEventsName(fragment.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), logsName(fragment.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragment.getPath()), internalLogsName(fragment.getName())));
            }

            JalvibexCore.getInstance().getVideoInfo().remove(buildFragmentPath(folder, fragment));
        }
    }

    private String buildFragmentPath(String folder, File fragment) {
        return FilenameUtils.concat(folder, fragment.getName());
    }

    /**
     * Matches entries whose names start with "log_". listFiles returns null for a missing or
     * unreadable directory, and that case becomes an empty array.
     */
    private File[] listLogFiles(String logsPath, boolean isAscending) {
        final File dir = new File(logsPath);

        File[] sortedFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("log_");
            }
        });

        if (sortedFiles != null) {
            Arrays.sort(sortedFiles, new FileTimestampComparator(isAscending));
        }
        else {
            sortedFiles = new File[0];
        }

        return sortedFiles;
    }

    /**
     * Accepts only directories that also pass the matcher. Any exception is logged and gives an
     * empty array, so callers never get null.
     */
    private File[] listFilesMatching(String path, final FileMatcher<File> matcher) {
        try
        {
            final File folder = new File(path);

            final File[] dirs = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && matcher.matches(file);
                }
            });

            return dirs != null ? dirs : new File[0];
        }
        catch (Exception e)
        {
            AppLogger.logError(TAG, "getSortedVideoFragmentFiles() failed", e);
            return new File[0];
        }
    }

    /**
     * Accepts files whose extension equals the given one exactly (without the dot) and whose name
     * starts with "videoFragment_". The result is sorted by timestamp in the requested direction.
     */
    private File[] listVideoFragments(String folder, final String extension, boolean ascending) {
        try
        {
            final File dir = new File(folder);

            File[] sortedFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return ObjectUtils.equals(FilenameUtils.getExtension(file.getName()), extension) && file.getName().startsWith("videoFragment_");
                }
            });

            if (sortedFiles != null) {
                Arrays.sort(sortedFiles, new FileTimestampComparator(ascending));
            }
            else {
                sortedFiles = new File[0];
            }

            return sortedFiles;
        }
        catch (Exception e)
        {
            AppLogger.logError(TAG, "getSortedVideoFragmentFiles() failed", e);
            return new File[0];
        }
    }

    /**
     * Timestamp 1500 with "mp4" yields "videoFragment_1500.mp4", the form that
     * parseFragmentTimestamp reads back.
     */
    private String videoFragmentFileName(long timestamp, String extension) {
        return StringUtils.formatWithDefaultLocale("{0}{1}.{2}", "videoFragment_", Long.toString(timestamp), extension);
    }

    private String coldStartFileName(long timestamp, String extension) {
        return StringUtils.formatWithDefaultLocale("{0}{1}.{2}", "coldStart_", Long.toString(timestamp), extension);
    }

    /**
     * Takes the base name without directory or extension and reads the digits after its last
     * underscore. "videoFragment_1500.mp4" gives 1500, "screenshot.png" gives -1 and "log_" gives
     * -1. A digit run too long for a long makes Long.parseLong throw.
     */
    public static long parseFragmentTimestamp(String fragmentFileName) {
        String name = FilenameUtils.getBaseName(fragmentFileName);

        int timeStampIndex = name.lastIndexOf("_");

        if (timeStampIndex < 0) {
            return -1;
        }

        String timestamp = name.substring(timeStampIndex + 1);

        if (timestamp.length() == 0 || !NumberUtils.isDigits(timestamp)) {
            return -1;
        }

        return Long.parseLong(timestamp);
    }

    public static String finalVideoFileName(String extension) {
        return StringUtils.formatWithDefaultLocale("finalVideo.{0}", extension);
    }

    public static String initialScreenshotFileName() {
        return "initial.screenshot.png";
    }

    public static String screenshotFileName() {
        return "screenshot.png";
    }

    public static String logsFileName() {
        return "logs.json";
    }

    public static String internalLogsFileName() {
        return "internal.logs.json";
    }

    public static String systemEventsFileName() {
        return "events.system.json";
    }

    public static String userEventsFileName() {
        return "events.user.json";
    }

    public static String touchesFileName() {
        return "touches.json";
    }

    public static String systemTracesFileName() {
        return "traces.system.json";
    }

    public static String userTracesFileName() {
        return "traces.user.json";
    }

    public static String createIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String crashFileName() {
        return "crash.json";
    }

    public static String bundleInfoFileName() {
        return "bundleInfo.json";
    }

    public static String networkEventsFileName() {
        return "events.network.json";
    }

    public static String viewtreeFileName() {
        return "viewtree.json";
    }

    public static String attachmentsDirName() {
        return "attachments";
    }

    public ScheduledFuture<?> getVideoRemoveTask() {
        return videoRemoveFuture;
    }

    public StorageType getStorageType() {
        return StorageType.Internal;
    }

    /**
     * Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative number. It then
     * saves the new value to preferences and records the time of the change.
     */
    public void increaseBundleGeneration() {

        if (generation.get() == Integer.MAX_VALUE) {
            generation.set(0);
        }
        else  {
            generation.getAndIncrement();
        }

        preferences.setCurrentGeneration(generation.get());
        generationTimestamp = System.currentTimeMillis();

        AppLogger.logInternal(TAG, "Increase Bundle Generation to " + generation + " timestamp=" + generationTimestamp, true);
    }

    public int getGeneration() {
        return generation.get();
    }

    public long getGenerationTimestamp() {
        return generationTimestamp;
    }

    /**
     * Writes the bundle info as JSON into the generation's directory, replacing any existing file;
     * commons-io creates missing parent directories.
     */
    public void saveBundleInfo(int generation, SendBundleInfo info) throws IOException {
        String path = buildPath(bundleInfoFileName(), generation);
        String content = JsonUtils.toJsonString(info.toJsonObject());
        FileUtils.write(new File(path), content);
    }

    /**
     * A missing file makes readFileToString throw an IOException, which reaches the caller.
     */
    public SendBundleInfo loadBundleInfo(int generation, StorageType storageType) throws IOException {
        String path = buildStoragePath(bundleInfoFileName(), generation, storageType);
        return  SendBundleInfo.fromJsonString(FileUtils.readFileToString(new File(path)));
    }

    public void saveCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest req) throws IOException {
        String path = buildStoragePath(createIssueRequestFileName(), generation, storageType);
        String content = JsonUtils.toJsonString(req.toJsonObject());
        // Passing false for append makes the write replace any earlier request file.
        FileUtils.write(new File(path), content, false);
    }

    public CreateIssueRequest loadCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        String path = buildStoragePath(createIssueRequestFileName(), generation, storageType);
        return  CreateIssueRequest.fromJsonString(FileUtils.readFileToString(new File(path)));
    }

    /**
     * Runs at once on the executor. Unlike the cleanup passes it has no duplicate check, and each
     * call replaces the future that getVideoRemoveTask returns.
     */
    public void scheduleVideoRemoval(final String extension, final long timestampBound, final boolean videoOnly) {
        videoRemoveFuture = JalvibexCore.getInstance().getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    removeOldVideoFragments(extension, timestampBound, videoOnly);
                } catch (Exception | OutOfMemoryError e) {
                    AppLogger.logError(TAG, "Failed to remove old video fragments.", e);
                }
            }
        }, 0L, TimeUnit.SECONDS);
    }

    /**
     * Puts the companion file beside the fragment: ".../capture/3/videoFragment_1500.mp4" gives
     * ".../capture/3/systemTraces_1500". The companion-name methods below all add no extension and
     * give a suffix of -1 when the name has no timestamp.
     */
    public String systemTracesPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), systemTracesName(fragmentName));
    }

    public String systemTracesName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "systemTraces_" + timestamp;
    }

    public String userTracesPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), userTracesName(fragmentName));
    }

    public String userTracesName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "userTraces_" + timestamp;
    }

    public String userGeneralEventsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), userGeneralEventsName(fragmentName));
    }

    public String userGeneralEventsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "userGeneralEvents_" + timestamp;
    }

    public String logsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), logsName(fragmentName));
    }

    public String logsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "logs_" + timestamp;
    }

    public String skippedFramesPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), skippedFramesName(fragmentName));
    }

    public String skippedFramesName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "skipped_frames_" + timestamp;
    }

    public String networkEventsSupplementsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), networkEventsSupplementsName(fragmentName));
    }

    public String networkEventsSupplementsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "network_events_supplements_" + timestamp;
    }

    public String networkEventsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), networkEventsName(fragmentName));
    }

    public String networkEventsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "network_events_" + timestamp;
    }

    public String viewtreeEventsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), viewtreeEventsName(fragmentName));
    }

    public String viewtreeEventsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "viewtree_events_" + timestamp;
    }

    public String internalLogsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), internalLogsName(fragmentName));
    }

    public String internalLogsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "internal_logs_" + timestamp;
    }

    /**
     * Log entries sit directly in the capture directory as "log_" plus the name; these are the
     * entries listLogFiles and syncFileCounts work on.
     */
    public String logFolderPath(String fragmentName) {
        return buildPath("log_" + fragmentName, null);
    }

    /**
     * Returns the "log_" entries at the capture directory root, sorted by their timestamp suffix.
     */
    public File[] listSortedFragments(boolean isAscending) {
        String logsFolder = getCaptureDir();

        return listLogFiles(logsFolder, isAscending);
    }

    /**
     * Strips directories from each name and skips the file the event storage is currently writing.
     * The set keeps each name once, so a name counts at most once per sync.
     */
    public void addPendingFiles(List<String> names) {
        for (String name : names) {
            String fileName = FilenameUtils.getName(name);

            if (!JalvibexCore.getInstance().getEventStorage().isCurrentFile(fileName)) {
                pendingFileNames.add(fileName);
            }
        }
    }

    /**
     * Adds the name with a count of 0 only when it is absent, and leaves an existing count
     * unchanged.
     */
    public void registerFileCount(String name) {
        synchronized ((mapLock)) {
            Map<String, Integer> map = JalvibexCore.getInstance().getPreferences().getInternalLogFileMap();

            if (map == null) {
                map = new HashMap<String, Integer>();
            }

            if (map.containsKey(name)) {
                return;
            }

            map.put(name, 0);
            JalvibexCore.getInstance().getPreferences().setInternalLogFileMap(map);
        }
    }

    /**
     * Reconciles the stored counts with the "log_" entries on disk. Entries for names no longer on
     * disk are dropped, new names start at 0, and each pending name gains 1. Any entry that
     * reaches 2 is removed and its file deleted. Example: "log_100" at count 1 that is pending
     * again reaches 2 and is deleted.
     */
    public void syncFileCounts(StorageType storageType) {
        synchronized ((mapLock)) {
            Map<String, Integer> map = JalvibexCore.getInstance().getPreferences().getInternalLogFileMap();

            if (map == null) {
                map = new HashMap<String, Integer>();
            }

            final File[] sortedFiles = listLogFiles(captureDir, true);
            final List<String> fileNamesList = new ArrayList<String>(sortedFiles.length);

            for (File f : sortedFiles) {
                fileNamesList.add(f.getName());
            }

            Iterator<String> iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                String entryName = iterator.next();

                if (!fileNamesList.contains(entryName)) {
                    iterator.remove();
                }
            }

            for (String name : fileNamesList) {
                if (!map.containsKey(name)) {
                    map.put(name, 0);
                }
            }

            // This runs after the pruning step, so a pending name with no file on disk re-enters
            // the map with a count of 1.
            for (String name : pendingFileNames) {
                Integer current = map.get(name);
                int newCount = current == null ? 1 : (current + 1);
                map.put(name, newCount);
            }

            pendingFileNames.clear();

            Iterator<Map.Entry<String, Integer>> entryIterator = map.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, Integer> entry = entryIterator.next();

                if (entry.getValue() >= 2) {
                    entryIterator.remove();
                    // findFileByName returns null when the counted name has no file in the
                    // listing.
                    FileSystemUtils.deleteFile(findFileByName(sortedFiles, entry.getKey()));
                }
            }

            JalvibexCore.getInstance().getPreferences().setInternalLogFileMap(map);
        }
    }

    public String systemGeneralEventsPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), systemGeneralEventsName(fragmentName));
    }

    public String systemGeneralEventsName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "systemGeneralEvents_" + timestamp;
    }

    public String touchesPath(String fragmentName) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentName), touchesName(fragmentName));
    }

    public String touchesName(String fragmentName) {
        long timestamp = parseFragmentTimestamp(fragmentName);
        return "touches_" + timestamp;
    }

    /**
     * The bundle archive and manifest path helpers both resolve to fixed names inside the
     * generation's directory.
     */
    public String bundleZipForGeneration(int generation, StorageType storageType) {
        return buildStoragePath("bundle.zip", generation, storageType);
    }

    public String manifestForGeneration(int generation, StorageType storageType) {
        return buildStoragePath("manifest.json", generation, storageType);
    }

    /**
     * Stored at the capture directory root, outside every generation directory, so generation
     * pruning leaves it in place.
     */
    public String feedbackMessagesPath() {
        return buildPath("feedbackMessages", null);
    }

    /**
     * Number 3 with "mp4" gives "placeholder_3.mp4" at the capture directory root.
     */
    public String placeholderPath(String extension, int number) {
        return buildPath(StringUtils.formatWithDefaultLocale("placeholder_{0}.{1}", String.valueOf(number), extension), null);
    }

    /**
     * Deletes every fragment of the generation and its companion files, with no recording-length
     * limit.
     */
    public void removeAllVideoFragments(int gen, final String extension) {
        String resourcesDir = captureDir + gen;
        removeAllVideoFragmentsInFolder(resourcesDir, extension);
    }

    /**
     * Holds fileLock so the directory is never removed while removeFragment is running. Returns
     * true also when the directory does not exist, and false only when deletion throws.
     */
    public boolean deleteGenerationDirectory(int generation) {
        try
        {
            synchronized ((fileLock))
            {
                final File genDir = new File(captureDir + generation);

                if (genDir.exists() && genDir.isDirectory()) {
                    FileUtils.deleteDirectory(genDir);
                }
            }
        } catch (IOException e) {
            AppLogger.logError(TAG, "Failed to remove directory for generation " + generation, e);
            return false;
        }

        return true;
    }

    /**
     * Takes fragments newest first, keeps those within the recording limit and reverses them to
     * oldest first. Example: 100, 200, 300 and 400 with three fitting give [400, 300, 200],
     * returned as [200, 300, 400].
     */
    public String[] getVideoFragmentPaths(int gen, String extension) {
        String resourcesDir = captureDir + gen;
        File[] sortedVideoFragments = listVideoFragments(resourcesDir, extension, false);

        int fragmentsInRange = countFragmentsWithinLimit(resourcesDir, sortedVideoFragments);

        String[] paths = toPaths(sortedVideoFragments, fragmentsInRange);

        ArrayUtils.reverse(paths);

        return paths;
    }

    /**
     * Returns null for a missing or empty file. The bitmap is decoded as mutable so callers can
     * draw on it, and decodeFile itself returns null for data it cannot decode.
     */
    public Bitmap getInitialScreenshot() {
        String path = getInitialScreenshotPath(generation.get());

        File file = new File(path);

        if (!file.exists() || file.length() == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Write failures are logged, not thrown.
     */
    public void saveInitialScreenshot(Bitmap screenshot) {
        String path = getInitialScreenshotPath(generation.get());

        try {
            IoUtils.writeBitmapToFile(screenshot, path);
        } catch (Exception e) {
            AppLogger.logError(TAG, "setInitialScreenshot() failed", e);
        }
    }

    /**
     * Returns false only when saveAnnotatedScreenshot throws, logging the exception.
     */
    public boolean trySaveScreenshot(Bitmap screenshot) {
        try {
            saveAnnotatedScreenshot(screenshot);
            return true;
        } catch (Exception e) {
            AppLogger.logError(TAG, "Failed to save screenshot", e);
        }

        return false;
    }

    public void saveAnnotatedScreenshot(Bitmap screenshot) {
        String path = getCurrentScreenshotPath(generation.get());

        try {
            IoUtils.writeBitmapToFile(screenshot, path);
        } catch (Exception e) {
            AppLogger.logError(TAG, "setAnnotatedScreenshot() failed", e);
        }
    }

    /**
     * A file counts as a screenshot only if it exists and has a length above 0.
     */
    public boolean hasScreenshot(int gen, StorageType storage) {
        String path = screenshotForGeneration(gen, storage);
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    /**
     * When asked, it also queues the trim pass for the current generation. Timestamp 1500 with
     * "mp4" in generation 4 gives ".../capture/4/videoFragment_1500.mp4".
     */
    public synchronized String getVideoFragmentPath(long timestamp, String extension, boolean scheduleVideoRemove) {
        if (scheduleVideoRemove) {
            scheduleVideoFragmentCleanup(extension);
        }

        String file = buildPath(videoFragmentFileName(timestamp, extension), generation.get());

        return file;
    }

    /**
     * The extension is read from the options at call time.
     */
    public String finalVideoForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(finalVideoFileName(JalvibexCore.getInstance().getOptions().getVideoExtension()), generation, storageType);
    }

    /**
     * Uses the extension "noVideo" and the "coldStart_" prefix, so fragment listing never picks
     * these files up.
     */
    public synchronized String getColdStartPath(long timestamp, int customGeneration) {
        return buildPath(coldStartFileName(timestamp, "noVideo"), customGeneration);
    }

    public String screenshotForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(screenshotFileName(), generation, storageType);
    }

    public String touchesForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(touchesFileName(), generation, storageType);
    }

    public String systemTracesForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(systemTracesFileName(), generation, storageType);
    }

    public String userTracesForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(userTracesFileName(), generation, storageType);
    }

    public String userEventsForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(userEventsFileName(), generation, storageType);
    }

    public String systemEventsForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(systemEventsFileName(), generation, storageType);
    }

    public String logsForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(logsFileName(), generation, storageType);
    }

    public String internalLogsForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(internalLogsFileName(), generation, storageType);
    }

    public String networkEventsForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(networkEventsFileName(), generation, storageType);
    }

    public String viewtreeForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(viewtreeFileName(), generation, storageType);
    }

    public String crashForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(crashFileName(), generation, storageType);
    }

    public String attachmentsForGeneration(int generation, StorageType storageType) {
        return buildStoragePath(attachmentsDirName(), generation, storageType);
    }

    /**
     * Removes everything inside the capture directory but keeps the directory itself; a failure is
     * logged.
     */
    public synchronized void clearCaptureDir() {
        File captureDirFile = new File(captureDir);

        if (captureDirFile.exists()) {
            try {
                FileUtils.cleanDirectory(captureDirFile);
            } catch (IOException e) {
                AppLogger.logError(TAG, "Failed to clean resource storage directory on internal storage.", e);
            }
        }
    }

    /**
     * A fixed "ndk" entry at the capture directory root.
     */
    public String getNdkPath() { return buildStoragePath("ndk", null, StorageType.Internal); }
}
