/*
 * Builds the recording attached to a report from recorded video fragments. It picks the fragments
 * that cover the last configured seconds, joins their video tracks with mp4parser into one MP4
 * file, and returns the time range and fragment paths used. prepareReport is the entry point. It
 * may drop the report when disk memory is critical; otherwise it calls mergeAndTrim, and falls
 * back to buildWithoutVideo (via mergeFromStart) when the encoder failed or merging throws. Gaps
 * between fragments are filled with encoded black frames, and a damaged newest fragment after an
 * NDK crash can be replaced by black frames of the same length. Fragment arrays are handled oldest
 * first: every backward scan treats the last element as the newest.
 */
package video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.VideoConfig;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.util.StringUtils;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import video.encode.VideoEncoder;
import app.support.AppLogger;
import app.support.CollectionUtils;
import app.support.FileSystemUtils;

public class VideoMerger {
    private static final String TAG = "b";

    /**
     * Created lazily by getBlackFrame and then reused by every placeholder encoding. Its size and
     * pixel config come from the first call, so later calls get that same bitmap whatever they
     * pass.
     */
    private Bitmap blackFrame;

    /**
     * Composes the report video from the recorded fragments, keeping only the last
     * configured number of seconds.
     *
     * @return The result with the time range and the fragments used, or null when the
     * report is dropped because the level of disk memory is critical.
     */
    public static TrimmedResult prepareReport(SendBundleInfo bundle, GenerationInfo generationInfo, VideoMerger videoMerger) {
        // Runs first because noVideoReason is read below to choose the special case.
        bundle.updateNoVideoReason();

        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        // For example, 30 s becomes 30000 ms; the 1000L keeps the product in long.
        final long durationMs = videoConfig.getMaxFinalVideoDurationSec() * 1000L;

        ResourceStore storage = JalvibexCore.getInstance().getResourceStore();
        final String videoPath = storage.finalVideoForGeneration(generationInfo.Generation, generationInfo.StorageType);

        String[] fragments = storage.getVideoFragmentPaths(generationInfo.Generation, videoConfig.getFileExtension());
        // Crash and Error reports are never dropped; other types are dropped only when
        // isDiskMemoryCritical confirms it.
        if ((bundle.Type != IssueType.Crash && bundle.Type != IssueType.Error)
                && isDiskMemoryCritical(fragments, bundle.VideoInfo)) {
            Log.w(JalvibexInternal.LOG_TAG, "Drop report because the level of disk memory is critical.");
            AppLogger.logWarning(TAG, "Drop report because the level of disk memory is critical.");
            return null;
        }

        // When the encoder failed or the device is unsupported, every item is marked as having no
        // video, and a video-less result is built.
        final boolean isSpecialCase = bundle.noVideoReason == NoVideoReason.EncoderFailure ||
                bundle.noVideoReason == NoVideoReason.UnsupportedDevice;
        if (isSpecialCase && bundle.VideoInfo != null) {
            for (Map.Entry<String, VideoInfoItem> e : bundle.VideoInfo.getEntries()) {
                e.getValue().HasVideo = false;
            }
            AppLogger.logInternal(TAG, "getMovieInfo(): special case when MediaCodec suddenly stopped", true);

            return videoMerger.mergeFromStart(fragments, durationMs, bundle.VideoInfo);
        } else {
            try {
                boolean isNdkCrash = bundle.crashInfo != null && bundle.crashInfo.isNdkCrash;
                // The NDK crash flag lets mergeFragments substitute black frames for a newest
                // fragment that fails to parse.
                return videoMerger.mergeAndTrim(fragments, videoPath, durationMs, bundle.VideoInfo, isNdkCrash);
            }
            catch (Exception e){ // fall back to a recording without video
                AppLogger.logError(TAG, "Failed to perform VideoEditor.mergeAndTrimFromStart() method", e);
                // The fallback gets the unfiltered array, which buildWithoutVideo filters because
                // fromStart is true.
                return videoMerger.mergeFromStart(fragments, durationMs, bundle.VideoInfo);
            }
        }
    }

    /**
     * Returns true only when the newest valid fragment is Critical and the scan back reaches
     * either the start or a normal fragment with video while passing only Critical ones. Example:
     * [normal with video, Critical, Critical] gives true; [normal without video, Critical] gives
     * false, because that item's level is not Critical.
     */
    public static boolean isDiskMemoryCritical(String[] fragments, @NonNull CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isEmptyArray(fragments)) {
            return false;
        }
        // Drops unknown or duration-less paths and everything before a large time gap, so only the
        // contiguous tail is judged.
        fragments = filterValidFragments(fragments, videoInfo);

        if (fragments.length == 0) {
            return false;
        }
        // get finds an entry here because filterValidFragments keeps only paths present in
        // videoInfo.
        DiskMemoryLevel level = videoInfo.get(fragments[fragments.length - 1]).diskMemoryLevel;
        if (level != DiskMemoryLevel.Critical) {
            return false;
        }

        for (int i = fragments.length - 2; i >= 0; --i) {
            VideoInfoItem item = videoInfo.get(fragments[i]);
            if (DiskMemoryLevel.isNormal(item.diskMemoryLevel) && item.HasVideo) {
                return true;
            } else if (item.diskMemoryLevel != DiskMemoryLevel.Critical) {
                return false;
            }
        }
        return true;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static boolean hasAbnormalDiskMemory(String[] fragments, CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isEmptyArray(fragments)) {
            return false;
        }
        VideoInfoItem item = videoInfo.get(fragments[fragments.length - 1]);
        return !DiskMemoryLevel.isNormal(item.diskMemoryLevel);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static String[] getTailFragments(String[] fragments, CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isEmptyArray(fragments)) {
            return new String[0];
        }
        int index = fragments.length;
        while (index > 0) {
            VideoInfoItem item = videoInfo.get(fragments[index - 1]);
            if (DiskMemoryLevel.isNormal(item.diskMemoryLevel) && item.HasVideo) {
                break;
            }
            --index;
        }
        String[] result = new String[fragments.length - index];
        if (result.length > 0) {
            System.arraycopy(fragments, index, result, 0, result.length);
        }
        return result;
    }

    /**
     * With a null track it returns false for an empty list and otherwise the negation of the first
     * fragment's HasVideo; mergeAndTrim logs its warning only when this returns false.
     */
    private boolean isVideoMissing(Track videoTrack, String[] merged, CompositeVideoInfo videoInfo) {
        if (videoTrack != null) {
            return true;
        }

        if (merged.length == 0) {
            return false;
        }

        return !videoInfo.get(merged[0]).HasVideo;
    }

    /**
     * Called after the movie is written; an IOException from one track is ignored so the remaining
     * tracks still get closed.
     */
    private void closeTracks(Movie movie) {
        for (Track t : movie.getTracks()) {
            try {
                t.close();
            }
            catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Used when no valid fragment remains. It spans the stored cold-start range, with a single
     * path built from the cold-start begin timestamp and generation, and hasVideo false.
     */
    private TrimmedResult createFallbackResult() {
        long startTimestamp = JalvibexCore.getInstance().getPreferences().getColdStartBeginTimestamp();
        long endTimestamp = JalvibexCore.getInstance().getPreferences().getColdStartEndTimestamp();
        int generation = JalvibexCore.getInstance().getPreferences().getColdStartGeneration();
        String fallbackPhotopath = JalvibexCore.getInstance().getResourceStore().getColdStartPath(startTimestamp, generation);
        ArrayList<String> fallbackList = new ArrayList<>();
        fallbackList.add(fallbackPhotopath);
        return new TrimmedResult(startTimestamp, endTimestamp, fallbackList, false);
    }

    /**
     * Walks back from the newest fragment, adding durations and prepending paths until durationMs
     * is reached, then derives start as end minus the capped duration minus the summed gaps.
     * Example: the newer fragment starts at 5000 and ends at 9000, the older ends at 4000, both
     * last 4000, and the limit is 6000. The sum reaches 8000 and is capped to 6000, the gap is
     * 1000, so start is 9000 - 6000 - 1000 = 2000.
     */
    private TrimmedResult buildWithoutVideo(String[] fragments, long durationMs, CompositeVideoInfo videoInfo, boolean fromStart) {
        AppLogger.logInternal(TAG, StringUtils.formatWithDefaultLocale("Form recording without video from {0} fragments.", fragments.length), true);
        // mergeAndTrim passes arrays it has already filtered, so filtering happens only for the
        // fromStart path.
        if (fromStart) {
            fragments = filterValidFragments(fragments, videoInfo);
        }
        if (fragments.length == 0) {
            return createFallbackResult();
        }

        List<String> mergedPaths = new ArrayList<>();

        long duration = 0;
        long gapToTimestampSummary = 0;
        long endTimestamp = videoInfo.get(fragments[fragments.length - 1]).getEndTimestamp();
        long prevTimestamp = 0;
        for (int i = fragments.length - 1; i >= 0; --i) {
            VideoInfoItem item = videoInfo.get(fragments[i]);
            duration += item.DurationMs;

            mergedPaths.add(0, fragments[i]);
            // The gap runs from an older fragment's end to the start of the next newer one; the
            // newest is skipped because prevTimestamp is not set yet.
            if (i != (fragments.length - 1)) {
                gapToTimestampSummary += (prevTimestamp - item.getEndTimestamp());
            }
            prevTimestamp = item.TimestampMs;

            // Capping keeps the video time in the range at durationMs; gaps are counted only for
            // fragments that were actually added.
            if (duration >= durationMs) {
                duration = durationMs;
                break;
            }
        }

        long startTimestamp = endTimestamp - duration - gapToTimestampSummary;
        return new TrimmedResult(startTimestamp, endTimestamp, mergedPaths, false);
    }

    @NonNull
    private static String[] filterValidFragments(String[] fragments, CompositeVideoInfo videoInfo) {
        List<String> validFragments = new ArrayList<>();
        for (String path : fragments) {
            if (videoInfo.containsKey(path)) {
                if (videoInfo.get(path).DurationMs != null) {
                    validFragments.add(path);
                } else {
                    AppLogger.logWarning(TAG, "Video fragment with null Duration: [" + path + "]");
                }
            }
        }
        return dropFragmentsBeforeGap(validFragments.toArray(new String[validFragments.size()]), videoInfo);
    }

    /**
     * Scans pairs from newest to oldest. At the first pair where the newer fragment's start minus
     * the older one's end exceeds the maximum background time, only the fragments after the gap
     * are kept. Example: with a 60 s limit, an older end of 10000 and a newer start of 100000 give
     * a gap of 90000, so the older one and all before it are dropped. Arrays with fewer than two
     * entries are returned as is.
     */
    private static String[] dropFragmentsBeforeGap(String[] fragments, CompositeVideoInfo videoInfo) {
        if (fragments.length < 2) {
            return fragments;
        }
        VideoInfoItem rearItem = videoInfo.get(fragments[fragments.length - 1]);
        for (int i = fragments.length - 2; i >= 0; --i) {
            // current is the newer fragment of the pair; rearItem then moves to the older one at
            // index i.
            final VideoInfoItem current = rearItem;
            rearItem = videoInfo.get(fragments[i]);
            // if there's a big gap between two fragments, truncate the list
            final long maxFillingMs = JalvibexCore.getInstance().getConfig().getMaxAppInBackgroundSec() * 1000L;
            if ((current.TimestampMs - rearItem.getEndTimestamp() > maxFillingMs)) {
                return Arrays.copyOfRange(fragments, i + 1, fragments.length);
            }
        }
        return fragments;
    }

    /**
     * Drops the front of the video track, starting at the last key frame at or before toCutMs so
     * playback begins on a sync sample. It may therefore cut less than asked. Without a sync
     * sample the track is kept whole. Only the video track goes into the new movie; null is
     * returned when there is none.
     */
    private Movie cropMovie(Movie movie, long toCutMs) throws IOException {

        Track videoTrack = findVideoTrack(movie);
        if (videoTrack == null) {
            return null;
        }

        // The result is a 0-based sample index, or -1 when none is found.
        long syncSample = findSyncSampleBefore(videoTrack, toCutMs);
        if (syncSample >= 0) {
            videoTrack = new CroppedTrack(videoTrack, syncSample, videoTrack.getSampleDurations().length);
        }

        Movie croppedMovie = new Movie();
        croppedMovie.addTrack(videoTrack);
        return croppedMovie;
    }

    /**
     * Parses each fragment and collects the first video track of each. It then may add a black
     * substitute for a damaged newest fragment, keeps the newest tracks that cover durationMs,
     * fills gaps and appends everything into one track. The returned duration grows by the filler
     * time. The end timestamp is the last track's recorded start plus that track's duration.
     */
    private MergedMovie mergeFragments(String[] fragments, long durationMs, CompositeVideoInfo videoInfo, boolean isNdkCrash) throws IOException {
        if (fragments.length == 0) {
            return new MergedMovie(new Movie(), durationMs);
        }
        boolean hasEmptyVideo = false;

        // Zero-length files and files that fail to parse get a null entry, so indexes match the
        // fragment array.
        List<Movie> dataStreamMovies = new ArrayList<>();
        for (int i = 0; i < fragments.length; ++i) {
            if (new File(fragments[i]).length() != 0) {
                try {
                    dataStreamMovies.add(MovieCreator.build(fragments[i]));
                }
                catch (Exception e) {
                    AppLogger.logWarning(TAG, "Incorrect movie with path [" + fragments[i] + "]");
                    dataStreamMovies.add(null);
                    // Only a parse failure of the newest fragment sets this; a zero-length newest
                    // file does not.
                    if (i == (fragments.length - 1)) {
                        hasEmptyVideo = true;
                    }
                    continue;
                }
            } else {
                AppLogger.logInternal(TAG, "File with path [" + fragments[i] + "] does not exist or has zero length.", true);
                dataStreamMovies.add(null);
            }
        }

        List<FragmentTrack> videoTracks = new ArrayList<>(dataStreamMovies.size());
        for (int i = 0; i < dataStreamMovies.size(); ++i) {
            boolean foundVideoTrack = false;
            if (dataStreamMovies.get(i) == null) {
                continue;
            }
            for (Track t : dataStreamMovies.get(i).getTracks()) {
                // Only the first "vide" handler track of each movie is used. Fragments without one
                // contribute nothing, so list positions no longer match the fragment array and
                // only the path field links them.
                if (t.getHandler().equals("vide")) {
                    if (foundVideoTrack) {
                        AppLogger.logWarning(TAG, "Found more than 1 track in movie with path [" + fragments[i] + "]");
                        break;
                    } else {
                        foundVideoTrack = true;
                        videoTracks.add(new FragmentTrack(fragments[i], t, false));
                    }
                }
            }
        }

        boolean addedBlackFrame = false;
        // Substitution needs at least one other fragment besides the damaged newest one.
        if (hasEmptyVideo && isNdkCrash &&
                fragments.length > 1) {
            final String lastFragment = fragments[fragments.length - 1];
            VideoInfoItem lastItem = videoInfo.get(lastFragment);
            // DurationMs is non-null here because the fragments passed filterValidFragments.
            addedBlackFrame = addBlackFrameInstead(videoTracks, videoInfo, lastFragment, lastItem.DurationMs);
        }

        // Trimming runs before gap filling, and paths are taken before fillers are inserted, so
        // usedPaths never holds placeholder paths.
        videoTracks = takeTailCoveringDuration(videoTracks, durationMs);
        List<String> usedPaths = extractPaths(videoTracks);
        // The substitute used placeholder id 0, so fillers start at 1 to avoid overwriting its
        // file.
        durationMs = fillGapsWithBlackFrames(videoTracks, videoInfo, durationMs, addedBlackFrame ? 1 : 0);

        Movie resultMovie = new Movie();
        if (videoTracks.size() > 0) {
            resultMovie.addTrack(new AppendTrack(extractTracks(videoTracks)));

            FragmentTrack last = videoTracks.get(videoTracks.size() - 1);

            // The end timestamp falls back to 0 when videoInfo is null.
            long timestamp = (videoInfo == null) ? 0 : videoInfo.get(last.path).TimestampMs + getTrackDurationMs(last.track);
            return new MergedMovie(resultMovie, durationMs, timestamp, usedPaths);
        } else {
            return new MergedMovie(resultMovie, durationMs);
        }
    }

    private Track[] extractTracks(List<FragmentTrack> videoTracks) {
        Track[] result = new Track[videoTracks.size()];
        for (int i = 0; i < videoTracks.size(); ++i) {
            result[i] = videoTracks.get(i).track;
        }
        return result;
    }

    private List<String> extractPaths(List<FragmentTrack> videoTracks) {
        List<String> result = new ArrayList<>(videoTracks.size());
        for (int i = 0; i < videoTracks.size(); ++i) {
            result.add(videoTracks.get(i).path);
        }
        return result;
    }

    /**
     * Encodes a black clip as long as the damaged fragment into placeholder slot 0, parses it back
     * and appends it under the damaged fragment's path, flagged as black. Returns false, leaving
     * the list unchanged, for a non-positive duration or any exception.
     */
    private boolean addBlackFrameInstead(List<FragmentTrack> videoTracks, CompositeVideoInfo videoInfo, String fragment, long lastFragmentDurationMs) {
        if (lastFragmentDurationMs <= 0) {
            return false;
        }
        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();

        long durationUs = 0;
        String encoderStorePath = null;
        VideoEncoder encoder = null;
        try {
            encoderStorePath = JalvibexCore.getInstance().getResourceStore().placeholderPath(videoConfig.getFileExtension(), 0);
            FileSystemUtils.deleteFile(encoderStorePath);

            try {
                // The row holds width times bytes per pixel; for example, 720 wide at stride 4
                // gives 2880 bytes, and 1280 rows give a 3686400-byte buffer.
                final int rowSize = videoConfig.getFrameSize().getWidth() * videoInfo.getPixelStride();
                final int bufferSize = rowSize * videoConfig.getFrameSize().getHeight();

                encoder = new VideoEncoder();
                encoder.configure(videoConfig, rowSize, bufferSize, videoInfo.getPixelStride());
                encoder.startMuxer(encoderStorePath);

                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
                // For a stride of 4 or 2 the bitmap's bytes per pixel match the stride, so its
                // pixels fill the buffer exactly.
                getBlackFrame(videoConfig, videoInfo.getPixelStride()).copyPixelsToBuffer(byteBuffer);

                // The duration is converted from ms to µs, and the one black frame is encoded over
                // the range from 0 to that time.
                durationUs = lastFragmentDurationMs * 1000;
                encoder.encodeRange(byteBuffer, 0, durationUs);
                AppLogger.logInternal(TAG, StringUtils.formatWithDefaultLocale("Added black screen fragment with duration {0} ms instead of damaged fragment.", durationUs / 1000), true);
            }
            finally {
                if (encoder != null) {
                    // The encoder is stopped even if encoding threw; durationUs is still 0 when
                    // the failure came before it was set.
                    encoder.stop(durationUs);
                }
            }

            Track fillerTrack = findVideoTrack(MovieCreator.build(encoderStorePath));
            videoTracks.add(new FragmentTrack(fragment, fillerTrack, true));
            return true;
        }
        catch (Exception e) {
            AppLogger.logError(TAG, "Couldn't add frames instead of damaged fragment.", e);
            return false;
        }
    }

    /**
     * For each pair of consecutive real tracks whose gap exceeds one frame interval, encodes a
     * black clip of the gap length and inserts it before the newer track. Returns durationMs plus
     * the filler time. Example: at a 100000 µs interval, an older end of 5000 ms and a newer start
     * of 5600 ms give 600000 µs, so 600 ms of black is added and 30000 becomes 30600.
     */
    private long fillGapsWithBlackFrames(List<FragmentTrack> videoTracks, CompositeVideoInfo videoInfo, long durationMs, int startImageId) throws IOException {
        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        final long maxGapUs = videoConfig.getFrameInterval(TimeUnit.MICROSECONDS);
        FragmentTrack last = null;
        for (int i = 0; i < videoTracks.size(); ++i) {
            FragmentTrack ft = videoTracks.get(i);
            // Black tracks are skipped, so they never become the "last" fragment used for
            // measuring gaps.
            if ((ft == null) || ft.isBlackFrame) {
                continue;
            }
            if (last != null && videoInfo != null) {
                VideoInfoItem item = videoInfo.get(last.path);
                // Without a duration for the previous item, its end is unknown and no gap is
                // checked.
                if (item.DurationMs != null) {
                    long lastTimestampUs = item.getEndTimestamp() * 1000L;
                    long gapUs = videoInfo.get(ft.path).TimestampMs * 1000L - lastTimestampUs;
                    if (gapUs > maxGapUs) {
                        String encoderStorePath = null;
                        VideoEncoder encoder = null;
                        try {
                            encoderStorePath = JalvibexCore.getInstance().getResourceStore().placeholderPath(videoConfig.getFileExtension(), startImageId);
                            FileSystemUtils.deleteFile(encoderStorePath);

                            long usedDurationUs = 0;
                            try {
                                final int rowSize = videoConfig.getFrameSize().getWidth() * videoInfo.getPixelStride();
                                final int bufferSize = rowSize * videoConfig.getFrameSize().getHeight();

                                encoder = new VideoEncoder();
                                encoder.configure(videoConfig, rowSize, bufferSize, videoInfo.getPixelStride());
                                encoder.startMuxer(encoderStorePath);

                                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
                                getBlackFrame(videoConfig, videoInfo.getPixelStride()).copyPixelsToBuffer(byteBuffer);

                                usedDurationUs = gapUs;
                                encoder.encodeRange(byteBuffer, 0, usedDurationUs);
                                AppLogger.logInternal(TAG, StringUtils.formatWithDefaultLocale("Added black screen fragment with duration {0} ms", usedDurationUs / 1000), true);
                            }
                            finally {
                                if (encoder != null) {
                                    encoder.stop(usedDurationUs);
                                }
                            }

                            durationMs += usedDurationUs / 1000;

                            Track fillerTrack = findVideoTrack(MovieCreator.build(encoderStorePath));
                            // Inserting at i shifts the current track to i+1.
                            videoTracks.add(i, new FragmentTrack(encoderStorePath, fillerTrack, true));

                            // Each filler gets a fresh placeholder id so their files don't
                            // collide.
                            startImageId++;
                            // Combined with the loop's ++i, the next iteration moves to the track
                            // after ft.
                            i++; // skip added black image
                        }
                        catch (Exception e) {
                            // The error is logged and the loop goes on with the next track.
                            AppLogger.logError(TAG, "Couldn't add frames to the end of [" + ft.path + "]", e);
                        }
                    }
                }
            }
            last = ft;
        }
        return durationMs;
    }

    /**
     * Builds the bitmap once: ARGB_8888 for a stride of 4, RGB_565 for any other stride, then
     * paints it all black.
     */
    private Bitmap getBlackFrame(VideoConfig videoConfig, int pixelStride) {
        if (this.blackFrame == null) {
            Bitmap.Config config = Bitmap.Config.RGB_565;
            if (pixelStride == 4) {
                config = Bitmap.Config.ARGB_8888;
            }
            this.blackFrame = Bitmap.createBitmap(videoConfig.getFrameSize().getWidth(), videoConfig.getFrameSize().getHeight(), config);
            Canvas canvas = new Canvas(this.blackFrame);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0.0f, 0.0f, this.blackFrame.getWidth(), this.blackFrame.getHeight(), paint);
        }
        return this.blackFrame;
    }

    /**
     * Sums track durations from the newest back and returns the tail from the first index where
     * the sum reaches durationMs. Example: three 10 s tracks with a 15 s limit reach 20 s at index
     * 1 and return the last two. If the sum never reaches the limit, the whole list is returned.
     */
    private List<FragmentTrack> takeTailCoveringDuration(List<FragmentTrack> list, long durationMs) {
        long durationSummary = 0;
        for (int i = list.size() - 1; i >= 0; --i) {
            durationSummary += getTrackDurationMs(list.get(i).track);
            if (durationSummary >= durationMs) {
                return list.subList(i, list.size());
            }
        }
        return list;
    }

    /**
     * Walks samples and adds their durations in ms, recording the last sync sample that starts at
     * or before durationMs. Example: samples of 3000 units at timescale 90000 last about 33.3 ms
     * each, and key frames are at 1-based samples 1 and 31. A 1200 ms cut returns index 30, which
     * starts at 1000 ms.
     */
    private long findSyncSampleBefore(Track videoTrack, long durationMs) {
        long[] durations = videoTrack.getSampleDurations();
        long currentSample = 0;
        double currentTime = 0;
        long syncSample = -1;
        long[] syncSamples = videoTrack.getSyncSamples();
        Set<Long> syncSampleSet = new HashSet<>();
        for (long sample : syncSamples) {
            // The track lists sync samples 1-based; subtracting 1 matches the 0-based loop
            // counter.
            syncSampleSet.add(sample - 1);
        }
        while (currentSample < durations.length) {
            if (currentTime > durationMs) {
                break;
            }
            if (syncSampleSet.contains(currentSample)) syncSample = currentSample;
            currentTime += sampleToSeconds(durations[(int) currentSample], videoTrack) * 1000;
            currentSample++;
        }
        return syncSample;
    }

    private Track findVideoTrack(Movie movie) {
        for (Track t : movie.getTracks()) {
            if ("vide".equals(t.getHandler())) {
                return t;
            }
        }
        return null;
    }

    private double sampleToSeconds(long sample, Track track) {
        // The argument is a duration in track units; for example, 3000 / 90000 gives about 0.033
        // s.
        return ((double) sample) / track.getTrackMetaData().getTimescale();
    }

    /**
     * With edits, uses the first edit's segment duration times 1000. Otherwise divides the track
     * duration by the timescale; for example, 900000 / 90000 gives 10000 ms. Every call here
     * passes false.
     */
    private long getEditAwareDurationMs(Track track, boolean useEdits) {
        if (useEdits && !CollectionUtils.isEmptyList(track.getEdits())) {
            // use the segment duration of the first edit

            return Math.round(track.getEdits().get(0).getSegmentDuration() * 1000);
        } else {
            return Math.round((double) track.getDuration() / track.getTrackMetaData().getTimescale() * 1000);
        }
    }

    private long getTrackDurationMs(Track track) {
        return getEditAwareDurationMs(track, false);
    }

    private long getMovieDurationMs(Movie movie) {
        Track track = findVideoTrack(movie);
        if (track == null) {
            return 0;
        }
        return getTrackDurationMs(track);
    }

    /**
     * Empties the target file, builds the MP4 container and writes it through a file channel. The
     * channel is closed in finally, and a failure to close is thrown on.
     */
    private void writeMovie(Movie movie, String videoPath) throws IOException {
        FileSystemUtils.ensureEmptyFile(videoPath);
        BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(movie);
        FileChannel fc = null;
        try {
            fc = new RandomAccessFile(videoPath, "rw").getChannel();
            out.writeContainer(fc);
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    //noinspection ThrowFromFinallyBlock,ConstantConditions
                    throw e;
                }
            }
        }
    }

    /**
     * If the newest fragment's disk level is not normal, returns a video-less result built from
     * the fragments after the last normal one with video. Otherwise it merges the fragments; with
     * no video track, it returns a video-less result from all valid fragments. Then it crops the
     * front when the merged track is longer than the target, writes the file and derives the start
     * from the written duration.
     */
    public TrimmedResult mergeAndTrim(String[] fragments, String videoPath, long durationMs, @NonNull CompositeVideoInfo videoInfo, boolean isNdkCrash) throws IOException, JalvibexException {
        String[] validFragments = filterValidFragments(fragments, videoInfo);
        AppLogger.logInternal(TAG, StringUtils.formatWithDefaultLocale("Got {0} video fragments to glue.", validFragments.length), true);

        // if disk memory of the last fragment is not normal, don't merge the video
        if (hasAbnormalDiskMemory(validFragments, videoInfo)) {
            return buildWithoutVideo(getTailFragments(validFragments, videoInfo), durationMs, videoInfo, false);
        }

        MergedMovie merged = mergeFragments(validFragments, durationMs, videoInfo, isNdkCrash);

        Track videoTrack = findVideoTrack(merged.movie);
        if (videoTrack == null) {
            if (!isVideoMissing(videoTrack, validFragments, videoInfo)) {
                AppLogger.logWarning(TAG, "No video tracks found in merged movie for paths: " + Arrays.toString(fragments));
            }
            return buildWithoutVideo(validFragments, durationMs, videoInfo, false);
        }
        final long trackDurationMs = getTrackDurationMs(videoTrack);
        final long movieDurationMs = merged.durationMs;
        final Movie mergedTrimmed;
        // Example: a 33000 ms track with a 30000 ms target gets 3000 ms cut from the front,
        // possibly less after snapping back to a key frame.
        if (movieDurationMs < trackDurationMs) {
            // cut more
            mergedTrimmed = cropMovie(merged.movie, trackDurationMs - movieDurationMs);
        } else {
            mergedTrimmed = merged.movie;
        }

        writeMovie(mergedTrimmed, videoPath);
        // The start uses the cropped movie's real duration, because key-frame snapping can keep
        // more than the target.
        long startTimestamp = merged.endTimestamp - getMovieDurationMs(mergedTrimmed);
        // Tracks are closed only after the file is written and its duration read.
        closeTracks(mergedTrimmed);
        return new TrimmedResult(startTimestamp, merged.endTimestamp, merged.fragmentPaths, true);
    }

    /**
     * Never produces video; the result always has hasVideo false.
     */
    public TrimmedResult mergeFromStart(String[] fragments, long durationMs, CompositeVideoInfo videoInfo) {
        return buildWithoutVideo(fragments, durationMs, videoInfo, true);
    }

    /**
     * Start and end share the clock of the fragment timestamps, in ms. hasVideo is true only for
     * the file that mergeAndTrim writes.
     */
    public static class TrimmedResult {
        public long startTimestamp;
        public long endTimestamp;
        public List<String> fragmentPaths;
        public boolean hasVideo;

        public TrimmedResult(long startTimestamp, long endTimestamp, List<String> fragmentPaths, boolean hasVideo) {
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.fragmentPaths = fragmentPaths;
            this.hasVideo = hasVideo;
        }

        public TimeStamps toTimeStamps() {
            TimeStamps timeStamps = new TimeStamps();
            timeStamps.start = this.startTimestamp;
            timeStamps.end = this.endTimestamp;
            return timeStamps;
        }
    }

    /**
     * The two-argument form marks an empty merge, with end timestamp 0 and no paths; durationMs is
     * the target including filler time.
     */
    private static class MergedMovie {
        public MergedMovie(Movie movie, long durationMs) {
            this(movie, durationMs, 0, new ArrayList<String>());
        }

        public MergedMovie(Movie movie, long durationMs, long endTimestamp, List<String> fragmentPaths) {
            this.movie = movie;
            this.durationMs = durationMs;
            this.endTimestamp = endTimestamp;
            this.fragmentPaths = fragmentPaths;
        }

        public Movie movie;
        public long durationMs;
        public long endTimestamp;
        public List<String> fragmentPaths;
    }

    /**
     * Pairs a parsed track with the path whose VideoInfoItem describes it. A substitute for a
     * damaged fragment keeps that fragment's path, while a gap filler gets its placeholder file
     * path; both are flagged black.
     */
    private static class FragmentTrack {
        public FragmentTrack(String path, Track track, boolean isBlackFrame) {
            this.path = path;
            this.track = track;
            this.isBlackFrame = isBlackFrame;
        }

        public String path;
        public Track track;
        public boolean isBlackFrame;
    }

}
