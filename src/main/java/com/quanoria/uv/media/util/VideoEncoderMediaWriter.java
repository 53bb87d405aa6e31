/*
 * Passes video frames to an encoder and writes its output to a media writer as samples of one
 * video track. Bit rate, frame rate and key-frame interval are set first. start sends the first
 * two to the encoder's configure call and enables onVideoFrame, which requests key frames by
 * interval and hands each frame to encodeFrame with the inner callback. The callback builds track
 * info from a configuration result or the first result-1 frame, and writes the other results with
 * timestamps relative to the first frame.
 */
package com.quanoria.uv.media.util;

import com.quanoria.io.ByteArray;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoFrame;

import java.util.Map;

import codec2.ByteArrays;
import codec2.LinearMap;

public final class VideoEncoderMediaWriter
{
    /** Associated video encoder. */
    private final IVideoEncoder encoder;

    /** Video encoder callback. */
    private final EncoderCallback callback;

    /** Assocaited media writer. */
    private IMediaWriter writer;

    /** bits/sec */
    private int bitRate;

    /** fps */
    private float frameRate;

    /** Key frame interval. */
    private int keyFrameInterval;

    /** Timestamp divisor. */
    private int timeScale;

    /** Encoding and media writing was started or not. */
    private volatile boolean started;

    /** Last key frame timestamp. */
    private long lastKeyTimestamp;

    /** Last video frame timestamp. */
    private long currentTimestamp;

    /** First video frame timestamp. */
    private long firstTimestamp;

    /**
     * Argument.
     * @param encoder
     */
    public VideoEncoderMediaWriter(final IVideoEncoder encoder)
    {
        // MIN_VALUE marks the three timestamps as not yet seen.
        this.callback          = new EncoderCallback();
        Loggers.createNullLogger();
        this.writer            = null;
        this.bitRate           = 200000;
        this.frameRate         = 24;
        this.keyFrameInterval  = 5000;
        this.timeScale         = 1000000;
        this.started           = false;
        this.lastKeyTimestamp  = Long.MIN_VALUE;
        this.currentTimestamp  = Long.MIN_VALUE;
        this.firstTimestamp    = Long.MIN_VALUE;
        this.encoder           = encoder;
    }

    /**
     * Sets bits/sec
     * @param bitRate
     */
    public final void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * Sets fps
     * @param frameRate
     */
    public final void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Sets key frame interval.
     * @param stime
     */
    public final void setKeyFrameInterval(int stime) {
        // This is compared with the whole-number quotient of a timestamp gap by timeScale, so with
        // timeScale 1000000 a value of 5000 needs a gap of at least 5,000,000,000.
        this.keyFrameInterval = stime;
    }

    /**
     * Logger is ignored.
     * @param logger
     */
    public final void setLogger(ILogger logger) {}

    /**
     * Sets output media writer.
     * @param mediaWriter
     */
    public final void setMediaWriter(IMediaWriter mediaWriter) {
        this.writer = mediaWriter;
    }

    /**
     * Configures encoder and starts encoding.
     */
    public final void start()
    {
        if (this.started) {
            return;
        }

        try {
            // The key-frame interval is not sent, since it is applied in onVideoFrame. Values
            // changed after start are not sent again.
            final Map<String, Object> params = new LinearMap<String, Object>(4);

            params.put("configure.bitRate", this.bitRate);
            params.put("configure.maxFrameRate", this.frameRate);
            this.encoder.invoke("configure", params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // This is set even when configure throws, since the exception is only printed.
        this.started = true;
    }

    /**
     * Pass original video frame to encoder.
     *
     * @param frame
     */
    public final void onVideoFrame(final VideoFrame frame)
    {
        if (!this.started) {
            return;
        }

        // A key frame is requested for the first frame and for every frame until a result-1
        // callback records lastKeyTimestamp. After that, one is requested once (timestamp −
        // lastKeyTimestamp) / timeScale reaches keyFrameInterval.
        boolean keyframe = this.firstTimestamp == Long.MIN_VALUE ||
            lastKeyTimestamp == Long.MIN_VALUE ||
            (frame.timestamp - lastKeyTimestamp) / timeScale >= keyFrameInterval;

        if (this.firstTimestamp == Long.MIN_VALUE) {
            this.firstTimestamp = frame.timestamp;
        }

        // The frame is both the sender and the input, and the callback casts the sender back to
        // VideoFrame to read its timestamp.
        this.encoder.encodeFrame(frame, frame, keyframe, this.callback);
    }

    /**
     * Stops encoding process and media writing.
     */
    public final void stop() {
        // Only clears the flag so that onVideoFrame ignores later frames. The encoder and writer
        // are untouched, and start can configure again.
        this.started = false;
    }

    /**
     * Stops and releases encoder.
     */
    public final void release()
    {
        this.stop();
        this.encoder.release();
    }

// inner classes :

    /** Video frame encoder callback. */
    final class EncoderCallback
        extends IVideoEncoder.CallbackAdapter
        implements IVideoEncoder.ICallback
    {
        /** Video track info. */
        private MediaTrackInfo trackInfo;

        /**
         * Default constructor.
         */
        public EncoderCallback()
        {
            this.trackInfo = null;
        }

    // IVideoEncoder.ICallback

        @Override
        public final void onEncodedFrame(Object sender, int result, ByteArray data)
        {
            long timestamp = ((VideoFrame)sender).timestamp;

            switch (result) {
                case 1:
                    // Result 1 feeds the interval check. If no track info exists yet, one is built
                    // from at most the first 64 bytes of this data, so a 200-byte frame gives
                    // bytes 0–63.
                    lastKeyTimestamp = timestamp;

                    if (this.trackInfo == null) {
                        this.trackInfo = new MediaTrackInfo(
                            0,
                            1,
                            encoder.id(),
                            ByteArrays.toBytes(new ByteArray(data.array, data.offset, Math.min(64, data.length))));
                    }
                    break;

                case 16:
                    // codec configuration
                    switch (encoder.id()) {
                        case 18837176: {
                            // The units are split in half, with the first half taken as SPS and
                            // the second as PPS. Four units give sps [0,1] and pps [2,3], and with
                            // three units the last is not used. This replaces any earlier track
                            // info.
                            ByteArray[] nalus = VideoCodec.getH264Nals(data);
                            ByteArray[] sps = new ByteArray[nalus.length >> 1];
                            ByteArray[] pps = new ByteArray[nalus.length >> 1];

                            for (int i = 0; i < sps.length; i++) {
                                sps[i] = nalus[i];
                                pps[i] = nalus[i + sps.length];
                            }

                            this.trackInfo = new MediaTrackInfo(
                                0,
                                1,
                                encoder.id(),
                                VideoCodec.getH264CodecConfig(sps, pps));
                            break;
                        }
                    }
                    // Configuration results are never written as samples, and every other result
                    // falls through to the write below.
                    return;
            }

            currentTimestamp = timestamp;

            try {
                // The timestamp is made relative to the first frame and divided by timeScale, so
                // first 2,000,000 and current 5,500,000 give 3. The writer must be set before
                // encoded output arrives.
                writer.writeTrackSample(
                    this.trackInfo,
                    (currentTimestamp - firstTimestamp) / timeScale, data);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onException(Object sender, final Exception e)
        {
            e.printStackTrace();
        }
    }
}
