/*
 * Carries the recording parameters for captured video. VideoConfigBuilder collects them through
 * public fields or chained setters, and build() passes them positionally to the constructor, where
 * most become final. The frame size and paddings are the exception: they start at zero and are
 * replaced through updateFrameSize, and being volatile, writes from one thread are seen by others.
 * toVideoAttrs copies the encoding settings and the latest frame size into a VideoAttrs object,
 * and getFrameInterval derives the time between frames from the frame rate.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.VideoAttrs;

import java.util.concurrent.TimeUnit;

import android.util.Size;

public class VideoConfig {

    /**
     * Each constant carries the exact name placed in VideoAttrs.codec; toString returns it, so
     * Mpeg4 yields lowercase mpeg4 while H264 stays H264.
     */
    public enum VideoCodec {
        H264("H264"),
        Mpeg4("mpeg4");

        private final String codecName;

        VideoCodec(String stringValue) {
            codecName = stringValue;
        }

        @Override
        public String toString() {
            return codecName;
        }
    }

    private final int maxFragmentDurationSec;
    private final int maxFinalVideoDurationSec;
    private final String fileExtension;
    private final int keyFrameFrequency;
    private final int frameRate;
    private final int maxPeriodBetweenFramesMs;
    private final VideoCodec codec;
    private final float scaleFactor;
    /**
     * Starts as 0 by 0, so getFrameSize and toVideoAttrs never see null before the first
     * updateFrameSize call; a config used before then reports zero width and height.
     */
    private volatile Size frameSize = new Size(0, 0);
    private volatile int horizontalPadding;
    private volatile int verticalPadding;
    private final ScreenOrientation videoOrientation;
    private final InternalVideoMode videoMode;
    private final FrameRate frameRateType;
    private final InternalVideoMode fallbackVideoMode;

    public InternalVideoMode getFallbackVideoMode() {
        return fallbackVideoMode;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public FrameRate getFrameRateType() {
        return frameRateType;
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }

    public ScreenOrientation getVideoOrientation() { return videoOrientation; }

    public int getMaxFragmentDurationSec() {
        return maxFragmentDurationSec;
    }

    public int getMaxFinalVideoDurationSec() {
        return maxFinalVideoDurationSec;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getMaxPeriodBetweenFramesMs() {
        return maxPeriodBetweenFramesMs;
    }

    public VideoCodec getCodec() {
        return codec;
    }

    /**
     * Seconds between key frames.
     */
    public int getKeyFrameFrequency() {
        return keyFrameFrequency;
    }

    public Size getFrameSize() {
        return frameSize;
    }

    /**
     * Takes vertical padding before horizontal; toVideoAttrs reads them back as vpadding and
     * hpadding.
     */
    public void updateFrameSize(Size frameSize, int verticalPadding, int horizontalPadding) {
        this.frameSize = frameSize;
        this.verticalPadding = verticalPadding;
        this.horizontalPadding = horizontalPadding;
    }

    /**
     * Fields left unset stay at Java defaults (0, 0f or null) and reach the config unchanged; no
     * setter validates its value.
     */
    public static class VideoConfigBuilder {
        public int maxFragmentDurationSec;
        public int maxFinalVideoDurationSec;
        public String fileExtension;
        public int keyFrameFrequency;
        public int frameRate;
        public int maxPeriodBetweenFramesMs;
        public VideoCodec codec;
        public VideoQuality videoQuality;
        public ScreenOrientation videoOrientation;
        public InternalVideoMode videoMode;
        public InternalVideoMode fallbackVideoMode;
        public FrameRate frameRateType;
        public float scaleFactor;


        public VideoConfigBuilder setFallbackVideoMode(InternalVideoMode fallbackVideoMode) {
            this.fallbackVideoMode = fallbackVideoMode;
            return this;
        }

        public VideoConfigBuilder setScaleFactor(float scaleFactor) {
            this.scaleFactor = scaleFactor;
            return this;
        }

        public VideoConfigBuilder setMaxFinalVideoDurationSec(int maxFinalVideoDurationSec) {
            this.maxFinalVideoDurationSec = maxFinalVideoDurationSec;
            return this;
        }

        public VideoConfigBuilder setMaxFragmentDurationSec(int maxFragmentDurationSec) {
            this.maxFragmentDurationSec = maxFragmentDurationSec;
            return this;
        }

        public VideoConfigBuilder setFileExtension(String fileExtension) {
            this.fileExtension = fileExtension;
            return this;
        }

        public VideoConfigBuilder setKeyFrameFrequency(int keyFrameFrequency) {
            this.keyFrameFrequency = keyFrameFrequency;
            return this;
        }

        public VideoConfigBuilder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public VideoConfigBuilder setMaxPeriodBetweenFramesMs(int maxPeriodBetweenFramesMs) {
            this.maxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
            return this;
        }

        public VideoConfigBuilder setCodec(VideoCodec codec) {
            this.codec = codec;
            return this;
        }

        public VideoConfigBuilder setVideoOrientation(ScreenOrientation videoOrientation) {
            this.videoOrientation = videoOrientation;
            return this;
        }

        public VideoConfigBuilder setVideoMode(InternalVideoMode videoMode) {
            this.videoMode = videoMode;
            return this;
        }

        public VideoConfigBuilder setVideoQuality(VideoQuality videoQuality) {
            this.videoQuality = videoQuality;
            return this;
        }

        public VideoConfigBuilder setFrameRateType(FrameRate frameRateType) {
            this.frameRateType = frameRateType;
            return this;
        }

        /**
         * Argument order must match the constructor's parameter list. Several neighbours share a
         * type, such as the three ints from keyFrameFrequency on and the two InternalVideoMode
         * values, so a swap would compile and silently mix settings.
         */
        public VideoConfig build() {
            return new VideoConfig(maxFragmentDurationSec, maxFinalVideoDurationSec, fileExtension, keyFrameFrequency, frameRate, maxPeriodBetweenFramesMs, codec, videoOrientation, videoMode, fallbackVideoMode, frameRateType, scaleFactor);
        }
    }

    /**
     * Frame size and paddings are not parameters; they keep their zero defaults until
     * updateFrameSize runs.
     */
    public VideoConfig(int maxFragmentDurationSec,
                       int maxFinalVideoDurationSec,
                       String fileExtension,
                       int keyFrameFrequency,
                       int frameRate,
                       int maxPeriodBetweenFramesMs,
                       VideoCodec codec,
                       ScreenOrientation videoOrientation,
                       InternalVideoMode videoMode,
                       InternalVideoMode fallbackVideoMode,
                       FrameRate frameRateType,
                       float scaleFactor
    ) {
        this.maxFragmentDurationSec = maxFragmentDurationSec;
        this.maxFinalVideoDurationSec = maxFinalVideoDurationSec;
        this.fileExtension = fileExtension;
        this.keyFrameFrequency = keyFrameFrequency;
        this.frameRate = frameRate;
        this.maxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
        this.codec = codec;
        this.videoOrientation = videoOrientation;
        this.videoMode = videoMode;
        this.fallbackVideoMode = fallbackVideoMode;
        this.frameRateType = frameRateType;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Builds a fresh VideoAttrs on each call, taking width and height from whatever frame size was
     * last set; codec must be non-null here, since its toString supplies the codec name.
     */
    public VideoAttrs toVideoAttrs() {
        VideoAttrs videoAttrs = new VideoAttrs();
        videoAttrs.format = fileExtension;
        videoAttrs.codec = codec.toString();
        videoAttrs.frame_rate = frameRate;
        videoAttrs.width = frameSize.getWidth();
        videoAttrs.height = frameSize.getHeight();
        videoAttrs.vpadding = verticalPadding;
        videoAttrs.hpadding = horizontalPadding;

        return videoAttrs;
    }

    /**
     * Computes one frame's period in microseconds, rounding up, then converts it to the requested
     * unit. At 30 fps, 1000000f / 30 is about 33333.33, and ceil gives 33334 microseconds: 33 ms
     * once TimeUnit truncates, or 33334000 ns. A frame rate of 0 divides to float infinity, which
     * Math.round caps at Long.MAX_VALUE.
     */
    public long getFrameInterval(TimeUnit timeUnit) {
        return timeUnit.convert(Math.round(Math.ceil(1000000f / getFrameRate())), TimeUnit.MICROSECONDS);
    }

}
