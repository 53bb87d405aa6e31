/*
 * Drives a caller's video or audio encoder through VideoEncoderMediaWriter and
 * AudioEncoderMediaWriter into a Recorder, which keeps the track, timestamp, first byte and length
 * of each write. The video test checks several rules. Frames count only between start and stop.
 * Start passes the bit rate to the encoder as a configure map. Key frames follow the set interval,
 * and times become milliseconds from the first frame. The audio test gets a caller's Speex encoder
 * from a composite SDK and expects each packet stamped with the time of the samples before it.
 */
package com.quanoria.uv.media.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.sdk.MediaSdkFactory;
import com.quanoria.uv.media.sdk.codec.AbstractAudioCodecSdk;
import com.quanoria.uv.stream.MediaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A caller's video or audio encoder driven by Video/AudioEncoderMediaWriter, its output handed to a writer. */
class EncoderMediaWriterTest {

    /** Encodes a frame into one byte per pixel row: 1 and 'K' for key frames, 2 and 'P' for others. */
    static final class RowEncoder implements IVideoEncoder {
        /**
         * The key flag of each encodeFrame call, in order.
         */
        final List<Boolean> keys = new ArrayList<>();
        /**
         * The map passed to invoke("configure"), read by the test for "configure.bitRate".
         */
        Map<?, ?> configuration;

        public int id() { return VideoCodec.VP8; }
        public void release() { }
        public void encodeFrame(final Object tag, final int w, final int h, final byte[][] planes, final boolean key, final ICallback cb) { }

        public Object invoke(final String name, final Object... args) {
            if ("configure".equals(name)) configuration = (Map<?, ?>) args[0];
            return null;
        }

        public void encodeFrame(final Object tag, final VideoFrame frame, final boolean key, final ICallback cb) {
            keys.add(key);
            // One marker byte plus one byte per row. A frame 3 pixels high gives 4 bytes.
            final byte[] out = new byte[1 + frame.height];
            out[0] = (byte) (key ? 'K' : 'P');
            // Kind 1 marks a key frame and kind 2 any other frame.
            cb.onEncodedFrame(tag, key ? 1 : 2, new ByteArray(out));
        }
    }

    /** Records what is written. */
    static final class Recorder implements IMediaWriter {
        final List<Object[]> samples = new ArrayList<>();

        public IMedia.ITrackSample writeTrackSample(final MediaTrackInfo track, final long timestamp, final ByteArray data) {
            // Keeps only the first payload byte, which is enough to tell 'K' from 'P'.
            samples.add(new Object[] { track, timestamp, data.array[data.offset], data.length });
            return null;
        }

        public IMedia.ITrackSample writeTrackSample(final MediaTrackInfo track, final MediaData data) { return null; }
        public void flush() { }
        public void close() { }
        public Object invoke(final String name, final Object... args) { return null; }
        public MediaContainer getContainer() { return null; }
        public String id() { return "recorder"; }
    }

    @Test
    void writesEncodedFramesWithKeyFramesEveryIntervalAndMillisecondTimes() {
        final RowEncoder encoder = new RowEncoder();
        final Recorder writer = new Recorder();
        final VideoEncoderMediaWriter vemw = new VideoEncoderMediaWriter(encoder);
        vemw.setMediaWriter(writer);
        vemw.setBitRate(64000);
        // With frames 40 ms apart, the frame at 0 is a key. The frames at 40 and 80 are not, since
        // less than 100 ms has passed. The frame at 120 is a key again, and 160 and 200 are not.
        // That gives the expected key pattern.
        vemw.setKeyFrameInterval(100);
        // frames before start are refused
        vemw.onVideoFrame(new VideoFrame(0, 2, 3, new int[6]));
        vemw.start();
        // Start must have passed the bit rate to the encoder under "configure.bitRate".
        assertEquals(64000, encoder.configuration.get("configure.bitRate"));
        // nanosecond capture times, 40 ms apart, from an arbitrary origin
        for (int i = 0; i < 6; ++i) vemw.onVideoFrame(new VideoFrame(5_000_000_000L + i * 40_000_000L, 2, 3, new int[6]));
        vemw.stop();
        // Sent after stop, so it must be dropped, leaving six writes.
        vemw.onVideoFrame(new VideoFrame(9_000_000_000L, 2, 3, new int[6]));
        assertEquals(List.of(true, false, false, true, false, false), encoder.keys);
        assertEquals(6, writer.samples.size());
        final long[] times = new long[6];
        for (int i = 0; i < 6; ++i) times[i] = (Long) writer.samples.get(i)[1];
        // Times are milliseconds from the first frame. For example, (5_040_000_000 −
        // 5_000_000_000) / 1_000_000 = 40.
        assertArrayEquals(new long[] { 0, 40, 80, 120, 160, 200 }, times);
        // The fourth frame, at 120 ms, is the second key frame, so its payload starts with 'K'.
        assertEquals((byte) 'K', writer.samples.get(3)[2]);
        final MediaTrackInfo track = (MediaTrackInfo) writer.samples.get(0)[0];
        assertEquals(MediaTrackInfo.VIDEO, track.type);
        assertEquals(VideoCodec.VP8, track.codec);
        assertEquals(4, track.codecConfig.length);
    }

    /**
     * A caller's Speex encoder (8000 Hz, 160 samples a frame) from a codec SDK: each encoded frame
     * is written with the time of the samples before it.
     */
    @Test
    void writesEncodedAudioFramesAtTheTimeOfTheirSamples() {
        // Writes one byte holding the number of samples it received.
        final IAudioEncoder callers = new IAudioEncoder() {
            public int id() { return AudioCodec.SPEEX; }
            public AudioTrackInfo getInfo() { return new AudioTrackInfo(8000, 1); }
            public int getFrameLength() { return 160; }
            public void encodeFrame(final Object tag, final FloatArray[] pcm, final ICallback cb) { cb.onEncodedFrame(tag, new ByteArray(new byte[] { (byte) pcm[0].length })); }
            public void release() { }
            public Object invoke(final String name, final Object... args) { return null; }
        };
        // A composite of one audio-only SDK that has Speex. The writer gets the composite's
        // encoder for it, not the caller's object directly.
        final IAudioEncoder encoder = MediaSdkFactory.createCompositeMediaCodecSdk(new AbstractAudioCodecSdk() {
            public boolean hasAudioDecoder(final int codec) { return false; }
            public com.quanoria.uv.media.core.IAudioDecoder createAudioDecoder(final int codec, final byte[] config, final AudioTrackInfo info) { return null; }
            public boolean hasAudioEncoder(final int codec) { return codec == AudioCodec.SPEEX; }
            public IAudioEncoder createAudioEncoder(final int codec, final AudioTrackInfo info) { return callers; }
        }).createAudioEncoder(AudioCodec.SPEEX, new AudioTrackInfo(8000, 1));
        final Recorder writer = new Recorder();
        final AudioEncoderMediaWriter aemw = new AudioEncoderMediaWriter(encoder);
        aemw.setMediaWriter(writer);
        aemw.start();
        // Three frames of 160 samples, one encoder frame each.
        for (int i = 0; i < 3; ++i) aemw.onAudioFrame(new FloatArray[] { new FloatArray(160) });
        assertEquals(3, writer.samples.size());
        for (int i = 0; i < 3; ++i) {
            // Each 160-sample frame at 8000 Hz lasts 20 ms, so frame i is stamped 20 × i, the time
            // of the samples before it.
            assertEquals(20L * i, writer.samples.get(i)[1]);
            // The caller's encoder saw all 160 samples of each frame.
            assertEquals((byte) 160, writer.samples.get(i)[2]);
        }
        final MediaTrackInfo track = (MediaTrackInfo) writer.samples.get(0)[0];
        assertEquals(MediaTrackInfo.AUDIO, track.type);
        assertEquals(AudioCodec.SPEEX, track.codec);
    }
}
