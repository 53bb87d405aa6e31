package com.quanoria.uv.media.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.CodedFrameInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.LongBuffer;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.codec.AbstractAudioCodecSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import codec2.CompositeCodecSdk;

/** A caller's codecs through the async factory, the Info decorators and the composite SDK. */
class CodecDecoratorsTest {

    /** Decodes a frame of n bytes into n 16-bit mono samples of silence at 8000 Hz, naming its thread. */
    static final class SilenceDecoder extends AbstractAudioCodecSdk.AbstractAudioDecoder {
        final List<String> threads = new CopyOnWriteArrayList<>();
        volatile CountDownLatch gate = new CountDownLatch(0);
        volatile boolean released;

        @Override
        public int id() { return 7; }

        @Override
        public void decodeFrame(final Object tag, final ByteArray data, final ICallback callback) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            threads.add(Thread.currentThread().getName());
            callback.onDecodedFrame(new AudioFrame(8000, AbstractAudioCodecSdk.convertBytes16LEToPcm(new byte[data.length * 2], 1)));
        }

        @Override
        public void release() { released = true; }
    }

    @Test
    void asyncDecoderDeliversOnItsExecutorInOrder() throws Exception {
        final SilenceDecoder decoder = new SilenceDecoder();
        decoder.gate = new CountDownLatch(1);
        final IAudioDecoder async = new AsyncMediaCodecFactory().createAudioDecoder(decoder);
        final List<Integer> sizes = new CopyOnWriteArrayList<>();
        final List<String> callbackThreads = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(3);
        final IAudioDecoder.ICallback callback = new IAudioDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(final AudioFrame frame) {
                sizes.add(frame.getSamples());
                callbackThreads.add(Thread.currentThread().getName());
                done.countDown();
            }
        };
        for (int n = 1; n <= 3; ++n) async.decodeFrame(null, new ByteArray(new byte[n]), callback);
        // the calls returned while the decoder is still held
        assertTrue(sizes.isEmpty());
        decoder.gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), sizes);
        assertEquals(1, callbackThreads.stream().distinct().count());
        assertNotEquals(Thread.currentThread().getName(), callbackThreads.get(0));
        async.release();
        for (int i = 0; i < 100 && !decoder.released; ++i) Thread.sleep(10);
        assertTrue(decoder.released);
    }

    @Test
    void infoDecoderRecordsSizeAndStartTimeOfEachFrame() throws Exception {
        final LongBuffer infos = new LongBuffer();
        final InfoAudioDecoder info = new InfoAudioDecoder(infos, new SilenceDecoder());
        final IAudioDecoder.ICallback ignore = new IAudioDecoder.CallbackAdapter();
        info.decodeFrame(null, new ByteArray(new byte[800]), ignore);
        info.decodeFrame(null, new ByteArray(new byte[400]), ignore);
        assertEquals(2, infos.size());
        assertEquals(800, CodedFrameInfo.getAudioFrameSize(infos.get(0)));
        assertEquals(0, CodedFrameInfo.getAudioFrameTimestamp(infos.get(0)));
        // 800 samples at 8000 Hz end at 100 ms
        assertEquals(400, CodedFrameInfo.getAudioFrameSize(infos.get(1)));
        assertEquals(100, CodedFrameInfo.getAudioFrameTimestamp(infos.get(1)));
        assertTrue((Long) info.invoke("getExecutionTime") > 0);
    }

    @Test
    void convertsLittleEndianPcmPerChannel() {
        final FloatArray[] pcm = AbstractAudioCodecSdk.convertBytes16LEToPcm(new byte[] { 0, 0x40, 0, (byte) 0xC0, (byte) 0xFF, 0x7F, 0, (byte) 0x80 }, 2);
        assertEquals(2, pcm.length);
        assertEquals(2, pcm[0].length);
        assertEquals(0.5f, pcm[0].array[0]);
        assertEquals(-0.5f, pcm[1].array[0]);
        assertEquals(32767 / 32768f, pcm[0].array[1]);
        assertEquals(-1f, pcm[1].array[1]);
    }

    /** An SDK with an audio decoder for one codec id, or none. */
    static final class OneDecoderSdk extends AbstractAudioCodecSdk {
        final int codec;
        final IAudioDecoder decoder = new SilenceDecoder();

        OneDecoderSdk(final int codec) { this.codec = codec; }

        public boolean hasAudioDecoder(final int id) { return id == codec; }
        public IAudioDecoder createAudioDecoder(final int id, final byte[] config, final AudioTrackInfo info) { return id == codec ? decoder : null; }
        public boolean hasAudioEncoder(final int id) { return false; }
        public com.quanoria.uv.media.core.IAudioEncoder createAudioEncoder(final int id, final AudioTrackInfo info) { return null; }
    }

    @Test
    void compositeSdkAnswersWithTheFirstSdkThatHasTheCodec() {
        final OneDecoderSdk first = new OneDecoderSdk(1), second = new OneDecoderSdk(2), alsoFirst = new OneDecoderSdk(1);
        final IMediaCodecSdk composite = new CompositeCodecSdk(new IMediaCodecSdk[] { first, second, alsoFirst });
        assertTrue(composite.hasAudioDecoder(2));
        assertFalse(composite.hasAudioDecoder(3));
        assertSame(first.decoder, composite.createAudioDecoder(1, null, null));
        assertSame(second.decoder, composite.createAudioDecoder(2, null, null));
        assertNull(composite.createAudioDecoder(3, null, null));
        assertFalse(composite.hasVideoDecoder(1));
        assertNull(composite.createVideoDecoder(1, null, null));
    }
}
