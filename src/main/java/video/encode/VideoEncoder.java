/*
 * Converts RGB frames to YUV 4:2:0, feeds them to an Android MediaCodec encoder, and has
 * MediaMuxer write the encoded samples to an MP4. configure checks the frame layout and sets up
 * the codec and the scratch rows. Each encodeFrame converts one frame row by row into either the
 * codec's Image or a plain input buffer, queues it, and drains whatever output is ready. The muxer
 * track is added only when the codec reports its output format, so startMuxer must run before
 * that, in practice before the first frame. stop queues the end of the stream, waits for the last
 * samples, and release frees both objects, treating a file with no samples as an error.
 */
package video.encode;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Size;

import com.jalvibex.library.VideoConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.support.AppLogger;

/**
 * Encodes frames of the configured video frame size into an MP4 file: MediaCodec compresses them
 * (H.264, or MPEG-4 part 2) and MediaMuxer writes the file. Frames are RGBA (pixel stride 4) or
 * RGB 565 (pixel stride 2) rows of rowBytes bytes. Order of use: configure, startMuxer,
 * encodeFrame or encodeRange any number of times, stop. Times are microseconds from the start of
 * the file.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private static final String MIME_AVC = "video/avc";
    private static final String MIME_MPEG4 = "video/mp4v-es";

    /**
     * Ten milliseconds per wait, so with MAX_WAITS of 100 a frame waits about one second for an
     * input buffer, and stop waits about as long for the end of the stream.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Waits of TIMEOUT_US for an input buffer before a frame is dropped, and for the end of the
     * stream when stopping.
     */
    private static final int MAX_WAITS = 100;

    /**
     * Null before configure and after release; encodeFrame throws on null, while stop and release
     * skip the codec steps.
     */
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Set from muxer.addTrack in drain once the output format arrives; -1 until then, and used
     * only while muxerStarted is true.
     */
    private int trackIndex = -1;
    private boolean muxerStarted;
    /**
     * Counts samples handed to the muxer; release reports a failure while it is still 0, so a stop
     * with no encoded frame throws.
     */
    private int writtenSamples;
    /**
     * Reused by every dequeueOutputBuffer call, so its fields describe only the output buffer
     * dequeued most recently.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private int width;
    private int height;
    /**
     * Bytes from one source row to the next, which may exceed width * pixelStride when rows are
     * padded; convertRow seeks by it.
     */
    private int rowBytes;
    private int pixelStride;
    /**
     * The chosen input format; encodeFrame writes through the codec's Image only for the flexible
     * format and through a plain buffer otherwise.
     */
    private int colorFormat;
    /**
     * Step between the times encodeRange gives to repeats of one frame.
     */
    private long repeatIntervalUs;
    /**
     * Starts at -1 so a first frame at time 0 passes the check in encodeFrame unchanged.
     */
    private long lastPresentationUs = -1;

    /**
     * Scratch rows sized in configure and reused for every row: the raw source row, then its Y
     * samples and the U and V samples of its even pixels.
     */
    private byte[] sourceRow;
    private byte[] yRow;
    private byte[] uRow;
    private byte[] vRow;

    public VideoEncoder() {
    }

    /**
     * Creates and starts the codec for frames of config.getFrameSize().
     *
     * @throws IOException when the layout does not hold a frame, or no encoder can be set up
     */
    public void configure(VideoConfig config, int rowBytes, int bufferSize, int pixelStride) throws IOException {
        Size size = config.getFrameSize();
        width = size.getWidth();
        height = size.getHeight();
        // Example: a 100-pixel-wide RGBA frame needs rowBytes of at least 400 and, for 50 rows, a
        // buffer of at least rowBytes * 50; anything smaller, or a pixel stride other than 2 or 4,
        // is refused before any codec is created.
        if (width <= 0 || height <= 0 || (pixelStride != 2 && pixelStride != 4)
                || rowBytes < width * pixelStride || bufferSize < rowBytes * height) {
            throw new IOException("Unsupported frame layout: " + width + "x" + height + ", row " + rowBytes
                    + ", buffer " + bufferSize + ", pixel stride " + pixelStride);
        }
        this.rowBytes = rowBytes;
        this.pixelStride = pixelStride;

        final int frameRate = Math.max(1, config.getFrameRate());
        // Rounded up, and a rate of 0 or below counts as 1: at 30 fps, (1000000 + 29) / 30 gives
        // 33334 µs.
        final long frameIntervalUs = (1000000L + frameRate - 1) / frameRate;
        // A frame repeated over a range is written once per maximum period, or once per frame
        // interval when no maximum is set.
        repeatIntervalUs = config.getMaxPeriodBetweenFramesMs() > 0 ? config.getMaxPeriodBetweenFramesMs() * 1000L : frameIntervalUs;

        // Any codec other than Mpeg4 selects H.264.
        final String mime = config.getCodec() == VideoConfig.VideoCodec.Mpeg4 ? MIME_MPEG4 : MIME_AVC;
        try {
            codec = MediaCodec.createEncoderByType(mime);
            // Chosen before the format is built, because the format must name the color layout
            // that encodeFrame will write.
            colorFormat = chooseColorFormat(codec, mime);

            // The bit rate below is width * height / 10 * frameRate with a floor of 100000:
            // 1280x720 at 30 fps gives 92160 * 30 = 2764800, while 160x120 at 10 fps gives 19200
            // and is raised to 100000.
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // About 0.1 bit a pixel, enough for screen content, which changes little between frames.
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(100000, width * height / 10 * frameRate));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // MediaFormat reads this key frame interval in seconds; values below 1 become 1.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, config.getKeyFrameFrequency()));

            // No surface and no crypto are given, so frames arrive as byte buffers or Images;
            // start must follow before any input buffer is dequeued.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (RuntimeException e) {
            // Frees a codec created before the failure; the IOException that release returns is
            // ignored here, since the setup failure is thrown instead.
            release();
            throw new IOException("Failed to set up the " + mime + " encoder", e);
        }

        // Chroma rows hold (width + 1) / 2 samples, so an odd width such as 5 keeps 3, one for
        // each of the even pixels 0, 2 and 4.
        sourceRow = new byte[width * pixelStride];
        yRow = new byte[width];
        uRow = new byte[(width + 1) / 2];
        vRow = new byte[(width + 1) / 2];
    }

    public void startMuxer(String path) throws IOException {
        // Must run before the codec reports its output format, because drain needs the muxer to
        // add the track; until then drain releases encoded samples without writing them.
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Encodes one frame shown from presentationUs on. Times must grow; a time not after the
     * previous frame's is moved just past it.
     */
    public void encodeFrame(ByteBuffer frame, long presentationUs) {
        if (codec == null) {
            throw new IllegalStateException("The encoder is not configured");
        }
        // Keeps times strictly increasing: a frame at 5000 after one at 5000 is queued at 5001.
        if (presentationUs <= lastPresentationUs) {
            presentationUs = lastPresentationUs + 1;
        }

        // After about a second with no free buffer, the frame is dropped without an exception and
        // lastPresentationUs keeps its old value.
        final int index = dequeueInputBuffer();
        if (index < 0) {
            AppLogger.logWarning(TAG, "No encoder input buffer, frame dropped");
            return;
        }

        // A Y plane of width * height bytes plus two quarter-size chroma planes, e.g. 460800 bytes
        // for 640x480; this size is queued in both paths.
        final int frameSize = width * height * 3 / 2;
        // A null Image, including a failure to get one, falls back to the plain buffer, written as
        // planar because the format is not semi-planar.
        final Image image = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                ? getInputImage(index) : null;
        if (image != null) {
            writeImage(frame, image);
        } else {
            ByteBuffer input = codec.getInputBuffer(index);
            if (input == null || input.capacity() < frameSize) {
                throw new IllegalStateException("The encoder input buffer cannot hold a " + width + "x" + height + " frame");
            }
            writeYuv(frame, input,
                    colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }

        // Queued with the adjusted time and no flags; the drain right after moves finished samples
        // to the muxer and frees their output buffers.
        codec.queueInputBuffer(index, 0, frameSize, presentationUs, 0);
        lastPresentationUs = presentationUs;
        drain(false);
    }

    /**
     * Shows one frame for durationUs from startUs, writing it again every repeat interval.
     */
    public void encodeRange(ByteBuffer frame, long startUs, long durationUs) {
        // Example: start 0, duration 1000000 and a 400000 interval write the frame at 0, 400000
        // and 800000; the do-while writes it once even when durationUs is 0 or less.
        final long endUs = startUs + durationUs;
        long time = startUs;
        do {
            encodeFrame(frame, time);
            time += repeatIntervalUs;
        } while (time < endUs);
    }

    /**
     * Ends the stream, finishes the file and releases the codec and the muxer. The file lasts
     * durationUs where the platform lets the last frame's duration be set (API 30 on); before,
     * it ends with the last frame.
     *
     * @throws IOException when no file could be finished, e.g. no frame was encoded
     */
    public void stop(long durationUs) throws IOException {
        // Holds the first failure; a failure from release is thrown only when ending the stream
        // itself did not fail.
        IOException failure = null;
        try {
            if (codec != null) {
                // The end-of-stream buffer carries no data and a time at least just past the last
                // frame; when no input buffer frees up, only ready output is drained and no end
                // marker is queued.
                final int index = dequeueInputBuffer();
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, Math.max(durationUs, lastPresentationUs + 1),
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                } else {
                    drain(false);
                }
            }

            // Needs a started muxer, API 30 or later, and a durationUs beyond the last frame: a
            // last frame at 4000000 with durationUs 5000000 gives that frame one second.
            if (muxerStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && durationUs > lastPresentationUs) {
                try {
                    // An empty end-of-stream sample sets the duration of the last frame.
                    MediaCodec.BufferInfo end = new MediaCodec.BufferInfo();
                    end.set(0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    muxer.writeSampleData(trackIndex, ByteBuffer.allocate(0), end);
                } catch (RuntimeException e) {
                    // Only logged, so the file is still finished, just without that duration.
                    AppLogger.logWarning(TAG, "The last frame's duration could not be set: " + e);
                }
            }
        } catch (RuntimeException e) {
            failure = new IOException("Failed to end the video stream", e);
        } finally {
            // Runs on every path, so the codec and the muxer are freed even when ending the stream
            // threw.
            IOException releaseFailure = release();
            if (failure == null) {
                failure = releaseFailure;
            }
        }

        if (failure != null) {
            throw failure;
        }
    }

    private IOException release() {
        IOException failure = null;
        if (codec != null) {
            try {
                // Errors from stopping are ignored so that the codec is still released and the
                // field cleared.
                codec.stop();
            } catch (RuntimeException e) {
                // already stopped or failed
            }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            try {
                // Only a started muxer is stopped; a failure here is what marks the file as not
                // finished.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (RuntimeException e) {
                failure = new IOException("Failed to finish the video file", e);
            }
            try {
                muxer.release();
            } catch (RuntimeException e) {
                // nothing left to release
            }
            muxer = null;
        }
        // A cleanly stopped muxer still counts as a failure when no sample was written, e.g. a
        // stop right after configure.
        if (failure == null && writtenSamples == 0) {
            failure = new IOException("No frame was encoded");
        }
        // Cleared with the muxer, so after a new startMuxer the next format change adds a fresh
        // track.
        muxerStarted = false;
        return failure;
    }

    /**
     * Prefers the flexible YUV 4:2:0 format, written through the codec's Image, which fits every
     * encoder's own layout; falls back to the semi-planar or planar formats, written as plain
     * buffers.
     */
    private static int chooseColorFormat(MediaCodec codec, String mime) {
        try {
            int[] formats = codec.getCodecInfo().getCapabilitiesForType(mime).colorFormats;
            boolean semiPlanar = false;
            boolean planar = false;
            // Flexible wins as soon as it appears; otherwise the loop records which fallbacks
            // exist, e.g. [Planar, SemiPlanar] yields SemiPlanar.
            for (int format : formats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                    return format;
                }
                semiPlanar |= format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                planar |= format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            }
            if (semiPlanar) {
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }
            if (planar) {
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            }
        } catch (RuntimeException e) {
            AppLogger.logWarning(TAG, "Encoder capabilities unavailable: " + e);
        }
        // Reached when the capabilities cannot be read or list neither fallback; encodeFrame can
        // still use a plain buffer if no Image comes.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    /**
     * Returns null instead of throwing, which sends encodeFrame to the plain-buffer path.
     */
    private Image getInputImage(int index) {
        try {
            return codec.getInputImage(index);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Waits for a free input buffer, draining the output meanwhile so the codec can go on.
     */
    private int dequeueInputBuffer() {
        for (int i = 0; i < MAX_WAITS; i++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                return index;
            }
            drain(false);
        }
        // -1 after MAX_WAITS failed tries, about one second.
        return -1;
    }

    /**
     * Moves encoded samples to the muxer. Without endOfStream it takes only what is ready;
     * with it, it waits for the end of the stream.
     */
    private void drain(boolean endOfStream) {
        int waits = 0;
        while (true) {
            // A zero timeout while frames flow, so encodeFrame never blocks here; with endOfStream
            // each empty poll waits TIMEOUT_US.
            final int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // With endOfStream it gives up after more than MAX_WAITS empty polls in total,
                // since waits is never reset.
                if (!endOfStream || ++waits > MAX_WAITS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added once the format, with the codec's parameter sets, is known.
                if (!muxerStarted && muxer != null) {
                    // Only the first format change adds a track; if no muxer exists yet, the event
                    // is passed over and samples are released unwritten while muxerStarted stays
                    // false.
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Carried by the output format already.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && data != null && muxerStarted) {
                    // Position and limit bound the sample inside the codec's buffer, because
                    // writeSampleData reads from position to limit.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                    writtenSamples++;
                }
                // Every dequeued buffer is given back, written or not, so the codec can reuse it.
                codec.releaseOutputBuffer(index, false);
                // The flag is checked after the release, so the end-of-stream buffer is also
                // returned before drain ends.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Fills the codec's Image planes, whatever their strides.
     */
    private void writeImage(ByteBuffer frame, Image image) {
        Image.Plane[] planes = image.getPlanes();
        // A duplicate shares the bytes but has its own position, so the caller's buffer position
        // is left unchanged.
        ByteBuffer source = frame.duplicate();
        for (int y = 0; y < height; y++) {
            convertRow(source, y);
            // Plane 0 holds Y, 1 holds U and 2 holds V; chroma is written only on even source
            // rows, as row y / 2, so rows 0 and 1 share chroma row 0, taken from row 0.
            putRow(planes[0], y, yRow, width);
            if ((y & 1) == 0) {
                putRow(planes[1], y / 2, uRow, uRow.length);
                putRow(planes[2], y / 2, vRow, vRow.length);
            }
        }
    }

    private static void putRow(Image.Plane plane, int row, byte[] values, int count) {
        ByteBuffer buffer = plane.getBuffer();
        final int base = row * plane.getRowStride();
        final int stride = plane.getPixelStride();
        // Stride 1 means packed samples, written in one bulk put from the row start; otherwise
        // each sample goes to base + i * stride, e.g. offsets 0, 2, 4 for planes that interleave U
        // and V.
        if (stride == 1) {
            buffer.position(base);
            buffer.put(values, 0, count);
        } else {
            for (int i = 0; i < count; i++) {
                buffer.put(base + i * stride, values[i]);
            }
        }
    }

    /**
     * Fills a plain buffer: the Y plane, then either interleaved U and V (semi-planar, NV12) or
     * the U plane and the V plane (planar, I420).
     */
    private void writeYuv(ByteBuffer frame, ByteBuffer output, boolean semiPlanar) {
        ByteBuffer source = frame.duplicate();
        final int chromaWidth = (width + 1) / 2;
        final int chromaSize = chromaWidth * ((height + 1) / 2);
        final int lumaSize = width * height;
        // Resets position and limit to the whole capacity, which encodeFrame has checked holds
        // frameSize.
        output.clear();
        for (int y = 0; y < height; y++) {
            convertRow(source, y);
            output.position(y * width);
            output.put(yRow, 0, width);
            if ((y & 1) == 0) {
                final int chromaRow = y / 2;
                if (semiPlanar) {
                    // Example for 4x2: Y takes bytes 0-7 and chroma row 0 starts at 8, as U0 V0 U1
                    // V1 when semi-planar; planar puts U0 U1 at 8-9 and V0 V1 at 10-11.
                    int position = lumaSize + chromaRow * chromaWidth * 2;
                    for (int i = 0; i < chromaWidth; i++) {
                        output.put(position++, uRow[i]);
                        output.put(position++, vRow[i]);
                    }
                } else {
                    output.position(lumaSize + chromaRow * chromaWidth);
                    output.put(uRow, 0, chromaWidth);
                    output.position(lumaSize + chromaSize + chromaRow * chromaWidth);
                    output.put(vRow, 0, chromaWidth);
                }
            }
        }
        output.position(0);
    }

    /**
     * Converts source row y into yRow and, from its even pixels, uRow and vRow (BT.601, video
     * range).
     */
    private void convertRow(ByteBuffer source, int y) {
        // Each row is read from y * rowBytes, so padding past width * pixelStride is skipped.
        source.position(y * rowBytes);
        source.get(sourceRow, 0, width * pixelStride);
        for (int x = 0; x < width; x++) {
            final int r;
            final int g;
            final int b;
            if (pixelStride == 4) {
                // RGBA bytes, as Bitmap.copyPixelsToBuffer writes ARGB_8888.
                r = sourceRow[x * 4] & 0xFF;
                g = sourceRow[x * 4 + 1] & 0xFF;
                b = sourceRow[x * 4 + 2] & 0xFF;
            } else {
                // RGB 565, little-endian.
                int value = (sourceRow[x * 2] & 0xFF) | ((sourceRow[x * 2 + 1] & 0xFF) << 8);
                int r5 = (value >> 11) & 0x1F;
                int g6 = (value >> 5) & 0x3F;
                int b5 = value & 0x1F;
                // The 5- and 6-bit values are widened by repeating their top bits: 31 becomes 248
                // | 7 = 255 and 0 stays 0, so full scale maps to full scale.
                r = (r5 << 3) | (r5 >> 2);
                g = (g6 << 2) | (g6 >> 4);
                b = (b5 << 3) | (b5 >> 2);
            }
            // Integer arithmetic rounded by adding 128 before the shift: white (255, 255, 255)
            // gives Y = ((56100 + 128) >> 8) + 16 = 235 and U = V = 128, while black gives Y = 16.
            yRow[x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            // Chroma takes the even pixel's own value rather than an average of the pair.
            if ((x & 1) == 0) {
                uRow[x / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                vRow[x / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
}
