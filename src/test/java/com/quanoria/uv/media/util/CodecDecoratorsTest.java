/*
 * Runs caller-written codecs through the wrappers in this package and the composite SDK, and
 * checks each against hand-countable results. A silence decoder with a gate is driven through the
 * async factory: the calls must return while the gate is shut, and the callbacks must arrive later
 * in order on one thread that is not the caller's. The Info decorators must log one packed long
 * per frame into a LongBuffer, holding its size and start time. Three single-codec SDKs are
 * combined into a composite, which must hand each request to the first SDK that has the codec id.
 * The stubs keep what they see in copy-on-write lists or volatile fields, because other threads
 * write them while the test thread reads them.
 */
package com.quanoria.uv.media.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.CodedFrameInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.LongBuffer;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.MediaSdkFactory;
import com.quanoria.uv.media.sdk.codec.AbstractAudioCodecSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;


/** A caller's codecs through the async factory, the Info decorators and the composite SDK. */
class CodecDecoratorsTest {

    /** Decodes a frame of n bytes into n 16-bit mono samples of silence at 8000 Hz, naming its thread. */
    static final class SilenceDecoder extends AbstractAudioCodecSdk.AbstractAudioDecoder {
        /**
         * Holds the name of each thread that ran decodeFrame. The list is thread-safe because the
         * async wrapper calls the decoder from its own thread.
         */
        final List<String> threads = new CopyOnWriteArrayList<>();
        /**
         * A count of zero lets decodeFrame pass at once. A test can swap in a latch of one to hold
         * every call until it counts down. The field is volatile so that the executor thread sees
         * the swap.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);
        /**
         * Set by release on whatever thread calls it. The async test polls this flag from its own
         * thread.
         */
        volatile boolean released;

        @Override
        public int id() { return 7; }

        @Override
        public void decodeFrame(final Object tag, final ByteArray data, final ICallback callback) {
            // Blocks until the gate opens. If the thread is interrupted, the call returns with no
            // frame and no callback.
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            threads.add(Thread.currentThread().getName());
            // Zero bytes, twice the input length, become that many 16-bit mono samples of silence.
            // For example, an 800-byte frame gives 1600 bytes, 800 samples and 100 ms at 8000 Hz.
            callback.onDecodedFrame(new AudioFrame(8000, AbstractAudioCodecSdk.convertBytes16LEToPcm(new byte[data.length * 2], 1)));
        }

        @Override
        public void release() { released = true; }
    }

    @Test
    void asyncDecoderDeliversOnItsExecutorInOrder() throws Exception {
        final SilenceDecoder decoder = new SilenceDecoder();
        // The closed latch holds each decode until the countDown below, so any frame seen before
        // then would show that a call ran synchronously.
        decoder.gate = new CountDownLatch(1);
        final IAudioDecoder async = new AsyncMediaCodecFactory().createAudioDecoder(decoder);
        final List<Integer> sizes = new CopyOnWriteArrayList<>();
        final List<String> callbackThreads = new CopyOnWriteArrayList<>();
        // Reaches zero after the three callbacks, so the test can wait for all of them with a
        // timeout.
        final CountDownLatch done = new CountDownLatch(3);
        final IAudioDecoder.ICallback callback = new IAudioDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(final AudioFrame frame) {
                sizes.add(frame.getSamples());
                callbackThreads.add(Thread.currentThread().getName());
                done.countDown();
            }
        };
        // Frames of 1, 2 and 3 bytes decode to 1, 2 and 3 samples, so the recorded sizes show the
        // order of delivery.
        for (int n = 1; n <= 3; ++n) async.decodeFrame(null, new ByteArray(new byte[n]), callback);
        // the calls returned while the decoder is still held
        assertTrue(sizes.isEmpty());
        // Opens the gate and lets the queued decodes run.
        decoder.gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), sizes);
        // All callbacks came from a single thread.
        assertEquals(1, callbackThreads.stream().distinct().count());
        // That thread is not the test thread, which shows the work ran on the executor.
        assertNotEquals(Thread.currentThread().getName(), callbackThreads.get(0));
        async.release();
        // Release may finish on the executor after the call returns, so the test polls up to 100
        // times 10 ms, about one second.
        for (int i = 0; i < 100 && !decoder.released; ++i) Thread.sleep(10);
        assertTrue(decoder.released);
    }

    @Test
    void infoDecoderRecordsSizeAndStartTimeOfEachFrame() throws Exception {
        final LongBuffer infos = new LongBuffer();
        // The decorator wraps the decoder and adds one packed long per decoded frame to infos.
        final InfoAudioDecoder info = new InfoAudioDecoder(infos, new SilenceDecoder());
        final IAudioDecoder.ICallback ignore = new IAudioDecoder.CallbackAdapter();
        info.decodeFrame(null, new ByteArray(new byte[800]), ignore);
        info.decodeFrame(null, new ByteArray(new byte[400]), ignore);
        assertEquals(2, infos.size());
        assertEquals(800, CodedFrameInfo.getAudioFrameSize(infos.get(0)));
        // The first frame starts at time zero.
        assertEquals(0, CodedFrameInfo.getAudioFrameTimestamp(infos.get(0)));
        // 800 samples at 8000 Hz end at 100 ms
        assertEquals(400, CodedFrameInfo.getAudioFrameSize(infos.get(1)));
        assertEquals(100, CodedFrameInfo.getAudioFrameTimestamp(infos.get(1)));
        // Expects a positive Long from the decorator's "getExecutionTime" after two decodes.
        assertTrue((Long) info.invoke("getExecutionTime") > 0);
    }

    @Test
    void convertsLittleEndianPcmPerChannel() {
        // Pairs of bytes are little-endian 16-bit values, interleaved by channel and scaled by
        // 1/32768. So 0x4000 (16384) gives 0.5 on channel 0, and 0xC000 (-16384) gives -0.5 on
        // channel 1. Then 0x7FFF gives 32767/32768, and 0x8000 gives -1.
        final FloatArray[] pcm = AbstractAudioCodecSdk.convertBytes16LEToPcm(new byte[] { 0, 0x40, 0, (byte) 0xC0, (byte) 0xFF, 0x7F, 0, (byte) 0x80 }, 2);
        assertEquals(2, pcm.length);
        assertEquals(2, pcm[0].length);
        assertEquals(0.5f, pcm[0].array[0]);
        assertEquals(-0.5f, pcm[1].array[0]);
        assertEquals(32767 / 32768f, pcm[0].array[1]);
        assertEquals(-1f, pcm[1].array[1]);
    }

    /** An SDK with an audio decoder (at its own rate) and a video encoder for one codec id. */
    static final class OneCodecSdk extends AbstractAudioCodecSdk {
        /**
         * The one codec id that this SDK answers for.
         */
        final int codec;
        /**
         * Every frame passed to this SDK's video encoder, so the test can see which SDK received
         * it.
         */
        final List<VideoFrame> encoded = new CopyOnWriteArrayList<>();

        OneCodecSdk(final int codec) { this.codec = codec; }

        public boolean hasAudioDecoder(final int id) { return id == codec; }
        public boolean hasAudioEncoder(final int id) { return id == codec; }

        /** Encodes 160 samples per frame at 8000 Hz into 20 bytes. */
        public IAudioEncoder createAudioEncoder(final int id, final AudioTrackInfo info) {
            // For any other id the method returns null, like its create methods below.
            return id != codec ? null : new IAudioEncoder() {
                public Object invoke(final String name, final Object... args) { return null; }
                public int id() { return codec; }
                public AudioTrackInfo getInfo() { return new AudioTrackInfo(8000, 1); }
                public int getFrameLength() { return 160; }
                public void release() { }

                public void encodeFrame(final Object tag, final FloatArray[] pcm, final ICallback cb) {
                    // Always emits 20 bytes, whatever the PCM.
                    cb.onEncodedFrame(tag, new ByteArray(new byte[20]));
                }
            };
        }

        public IAudioDecoder createAudioDecoder(final int id, final byte[] config, final AudioTrackInfo info) {
            return id != codec ? null : new AbstractAudioCodecSdk.AbstractAudioDecoder() {
                public int id() { return codec; }

                @Override
                public void decodeFrame(final Object tag, final ByteArray data, final ICallback callback) {
                    // The rate is 1000 times the codec id, so a decoded frame shows which SDK made
                    // it: 1000 Hz for id 1, 2000 Hz for id 2. The sample count equals the input
                    // length.
                    callback.onDecodedFrame(new AudioFrame(1000 * codec, new FloatArray[] { new FloatArray(new float[data.length]) }));
                }
            };
        }

        @Override
        public boolean hasVideoEncoder(final int id) { return id == codec; }

        @Override
        public IVideoEncoder createVideoEncoder(final int id, final VideoTrackInfo info) {
            return id != codec ? null : new IVideoEncoder() {
                public Object invoke(final String name, final Object... args) { return null; }
                public int id() { return codec; }
                public void release() { }
                public void encodeFrame(final Object tag, final int w, final int h, final byte[][] planes, final boolean key, final ICallback cb) { }

                public void encodeFrame(final Object tag, final VideoFrame frame, final boolean key, final ICallback cb) {
                    encoded.add(frame);
                    final ByteArray out = new ByteArray(new byte[] { (byte) codec, 1, 2 });
                    // Offers the length to accept first, and emits only if accept returns true.
                    // Kind 1 marks a key frame and kind 2 any other frame. The first output byte
                    // is the codec id.
                    if (cb.accept(tag, out.length, out)) cb.onEncodedFrame(tag, key ? 1 : 2, out);
                }
            };
        }
    }

    @Test
    void compositeSdkAnswersWithTheFirstSdkThatHasTheCodec() {
        // alsoFirst repeats id 1 after second.
        final OneCodecSdk first = new OneCodecSdk(1), second = new OneCodecSdk(2), alsoFirst = new OneCodecSdk(1);
        final IMediaCodecSdk composite = MediaSdkFactory.createCompositeMediaCodecSdk(first, second, alsoFirst);
        assertTrue(composite.hasAudioDecoder(2));
        assertFalse(composite.hasAudioDecoder(3));
        assertNull(composite.createAudioDecoder(3, null, null));
        // No SDK here is set up with a video decoder, so the composite must report none and create
        // null.
        assertFalse(composite.hasVideoDecoder(1));
        assertNull(composite.createVideoDecoder(1, null, null));
        final List<AudioFrame> decoded = new ArrayList<>();
        final IAudioDecoder.ICallback collect = new IAudioDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(final AudioFrame frame) { decoded.add(frame); }
        };
        composite.createAudioDecoder(1, null, null).decodeFrame("a", new ByteArray(new byte[3]), collect);
        composite.createAudioDecoder(2, null, null).decodeFrame("b", new ByteArray(new byte[5]), collect);
        // A rate of 1000 shows the id 1 request reached an SDK with codec 1, and 2000 shows id 2
        // went to the second.
        assertEquals(1000, decoded.get(0).rate);
        assertEquals(3, decoded.get(0).getSamples());
        assertEquals(2000, decoded.get(1).rate);

        // the caller's encoder through the adapters: the frame arrives whole, the output comes back
        final VideoFrame frame = new VideoFrame(40, 2, 1, new int[] { 7, 8 }, "tag");
        final List<Integer> kinds = new ArrayList<>();
        // Only the second SDK has video encoder 2. With key set to true, the callback must receive
        // kind 1 and a first byte of 2.
        composite.createVideoEncoder(2, null).encodeFrame("t", frame, true, new IVideoEncoder.CallbackAdapter() {
            @Override
            public void onEncodedFrame(final Object tag, final int kind, final ByteArray data) { kinds.add(kind); kinds.add((int) data.array[data.offset]); }
        });
        assertEquals(List.of(1, 2), kinds);
        // The frame went to the second SDK only, with its timestamp, tag and pixels unchanged.
        assertTrue(first.encoded.isEmpty());
        final VideoFrame seen = second.encoded.get(0);
        assertEquals(40, seen.timestamp);
        assertEquals("tag", seen.tag);
        assertArrayEquals(new int[] { 7, 8 }, seen.rgb);

        // the caller's audio encoder through the adapters, timed by the Info decorator
        final LongBuffer infos = new LongBuffer();
        // The Info decorator wraps the composite's encoder for codec 1 and logs each encoded frame
        // into infos.
        final IAudioEncoder encoder = new InfoAudioEncoder(infos, composite.createAudioEncoder(1, null));
        final List<Object> tags = new ArrayList<>();
        final IAudioEncoder.ICallback encoded = new IAudioEncoder.ICallback() {
            public void onEncodedFrame(final Object tag, final ByteArray data) { tags.add(tag); }
            public void onException(final Object tag, final Exception e) { }
        };
        // Tags 0, 1 and 2 must come back in order through the adapters.
        for (int i = 0; i < 3; ++i) encoder.encodeFrame(i, new FloatArray[] { new FloatArray(new float[160]) }, encoded);
        assertEquals(List.of(0, 1, 2), tags);
        assertEquals(3, infos.size());
        // 160 samples at 8000 Hz are 20 ms
        assertEquals(40, CodedFrameInfo.getAudioFrameTimestamp(infos.get(2)));
        assertEquals(20, CodedFrameInfo.getAudioFrameSize(infos.get(2)));
    }
}
