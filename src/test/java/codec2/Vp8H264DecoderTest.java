package codec2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.sdk.MediaSdkFactory;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/**
 * VP8 and H.264 decoding against ffmpeg. The fixtures are 176x144 clips of
 * {@code -f lavfi -i testsrc2=size=176x144:rate=25 -pix_fmt yuv420p}:
 * <ul>
 * <li>vp8.ivf: {@code -frames:v 24 -c:v libvpx -b:v 150k -auto-alt-ref 1 -lag-in-frames 8}, two
 * passes; 26 frames, two of them hidden alt-ref frames.</li>
 * <li>h264.bin: {@code -frames:v 12 -c:v libx264 -profile:v main -g 12
 * -x264-params cabac=0:bframes=2:b-pyramid=none:weightp=0:weightb=0:aud=1} into MP4 (I, P and B
 * frames); a 4-byte big-endian length and the avcC record, then each sample (length-prefixed NAL
 * units, without AUD, SPS and PPS) with a 4-byte length before it.</li>
 * <li>vp8-entropy-resize.ivf: three 48x32 frames, the second sent with libvpx's
 * VP8_EFLAG_NO_UPD_ENTROPY (refresh_entropy_probs 0), then a 64x48 key frame:
 * {@code ffmpeg -f lavfi -i testsrc2=size=48x32:rate=25 -pix_fmt yuv420p -frames:v 3
 * -vf "metadata=mode=add:key=vp8-flags:value=1048576:enable='eq(n,1)'" -c:v libvpx -b:v 100k a.ivf},
 * the same at 64x48 with {@code -frames:v 1} and no filter into b.ivf, then
 * {@code ffmpeg -f concat -i list.txt -c copy} (list: a.ivf, b.ivf).</li>
 * </ul>
 * The expected CRC32s per shown frame come from ffmpeg's decode ({@code -fps_mode passthrough -f
 * rawvideo -pix_fmt yuv420p}; for VP8 with {@code -skip_loop_filter all}, since the VP8 decoder
 * has no loop filter): of the I420 planes, and of YuvConverter.convertLimited's ARGB of those planes
 * with the pixels the evaluation watermark may cover left out.
 */
class Vp8H264DecoderTest {

    private static final int WIDTH = 176, HEIGHT = 144;

    private static final long[] VP8_YUV = {0xddfcc174L, 0x80573deeL, 0x7f7818eeL, 0x6c915793L, 0xfa51ce2eL, 0xd5e9263fL,
        0x82f1ae20L, 0xdf4317adL, 0x6987bd63L, 0xa3fc7490L, 0xa6ce9fa2L, 0xe7e56ff5L, 0x94aae780L, 0x2d88cbe9L, 0x0a458d59L,
        0xed1ae394L, 0xd1de481bL, 0x7f5b01f2L, 0x7621e78aL, 0x5ab47de1L, 0x9ecaa76dL, 0x66a5ac1eL, 0x85be079dL, 0xb9e1c708L};

    private static final long[] VP8_ARGB = {0xed1ff518L, 0xca49bc80L, 0x9c1c5136L, 0xe0cabf65L, 0xa1a1f9ffL, 0xa92fd4f9L,
        0x39522ca7L, 0x66623b12L, 0x41735b2dL, 0x1fcaa645L, 0x6c60f981L, 0xa0e9cfbeL,
        0x2a7022fcL, 0xa1e3097eL, 0x34b71712L, 0xa9cd24b9L, 0x4d23bbe6L, 0x496a7af1L,
        0xce5d9ea1L, 0xd5247015L, 0x0cdbc4b2L, 0x0f54daedL, 0xc09addf3L, 0x6d782e69L};

    private static final long[] H264_YUV = {0x3378a6eaL, 0xba0fe83fL, 0xaa54f9a6L, 0x23b6fc87L, 0x666fca35L, 0x294841ccL,
        0xb9133a98L, 0xb3464dbeL, 0xa3390c5bL, 0xd7e2bba2L, 0x6af0fe93L, 0x3b92b641L};

    private static final long[] H264_ARGB = {0xc23c48beL, 0xb02dbe08L, 0x0464e267L, 0x1c599f4bL, 0x1a318723L, 0x6b77b47cL,
        0x0cf8d9cbL, 0xd751d423L, 0xa2b940a7L, 0xf0481a39L, 0xfef198ffL, 0xadaed731L};

    // ffmpeg's decode of containers/avi_h264.avi's 10 pictures (64x48, Annex B samples, no B frames)
    private static final long[] AVI_YUV = {0xbc88c489L, 0x5f304215L, 0xfcc7acd3L, 0x946a640dL, 0x1d2479ceL, 0x504b5c90L,
        0x029e5625L, 0x1ab10b22L, 0xc8c28c1fL, 0x9cf1ae23L};

    @Test
    void vp8DecodesThroughTheSdk() throws Exception {
        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk().createVideoDecoder(22347528, null, null);
        final List<byte[]> frames = vp8Frames("vp8.ivf");
        assertEquals(1, decoder.invoke("getFrameType", new ByteArray(frames.get(0))));
        assertEquals(2, decoder.invoke("getFrameType", new ByteArray(frames.get(1))));
        assertEquals(false, decoder.invoke("isKeyFrame", new ByteArray(frames.get(1))));
        assertArrayEquals(VP8_ARGB, decodeToArgbCrcs(decoder, frames));
    }

    @Test
    void h264DecodesThroughTheSdkInDisplayOrder() throws IOException {
        final List<byte[]> samples = new ArrayList<>();
        final byte[] config = h264Samples(samples);
        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk().createVideoDecoder(18837176, config, null);
        assertArrayEquals(H264_ARGB, decodeToArgbCrcs(decoder, samples));
    }

    @Test
    void vp8PlanesEqualUnfilteredDecodeAndHiddenFramesStayOut() throws IOException {
        final List<byte[]> frames = vp8Frames("vp8.ivf");
        assertEquals(26, frames.size());
        assertArrayEquals(VP8_YUV, decodeToYuvCrcs(new CodecFactory().createVideoTrack(22347528, null, null, null), frames));
    }

    /** The third frame decodes with the probabilities saved before the second; the key frame brings its own size. */
    @Test
    void vp8RestoresSavedProbabilitiesAndResizesAtAKeyFrame() throws IOException {
        final MediaSink sink = new CodecFactory().createVideoTrack(22347528, null, null, null);
        final List<Long> crcs = new ArrayList<>();
        final MediaSink.Listener listener = new MediaSink.Listener() {
            @Override
            public void onFrames(final Object tag, final int width, final int height, final byte[][] planes) {
                final CRC32 crc = new CRC32();
                crc.update(planes[0], 0, width * height);
                crc.update(planes[1], 0, width * height / 4);
                crc.update(planes[2], 0, width * height / 4);
                crcs.add(crc.getValue());
            }
        };
        final List<byte[]> frames = vp8Frames("vp8-entropy-resize.ivf");
        for (int i = 0; i < frames.size(); ++i)
            sink.writeAsync(i, new ByteArray(frames.get(i)), listener);
        assertArrayEquals(new long[] {0x9949128cL, 0x6c6824f7L, 0xf8cc2deaL, 0x3305fa7bL}, crcs.stream().mapToLong(Long::longValue).toArray());
    }

    @Test
    void h264IdrHandsOnFramesStillWaiting() throws IOException {
        final List<byte[]> samples = new ArrayList<>();
        final byte[] config = h264Samples(samples);
        final List<byte[]> input = new ArrayList<>(samples.subList(0, 5));
        input.addAll(samples);
        final long[] crcs = decodeToYuvCrcs(new CodecFactory().createVideoTrack(18837176, config, null, null), input);
        // I P B B P: I, B, B and P come out, the second P waits for its B frames until the IDR
        final long[] expected = new long[17];
        System.arraycopy(H264_YUV, 0, expected, 0, 4);
        expected[4] = H264_YUV[6];
        System.arraycopy(H264_YUV, 0, expected, 5, 12);
        assertArrayEquals(expected, crcs);
    }

    @Test
    void h264PlanesEqualDecodeAndReorderedFramesWait() throws IOException {
        final List<byte[]> samples = new ArrayList<>();
        final byte[] config = h264Samples(samples);
        final MediaSink sink = new CodecFactory().createVideoTrack(18837176, config, null, null);
        final List<Long> crcs = new ArrayList<>();
        final int[] delayed = {0};
        final MediaSink.Listener listener = new MediaSink.Listener() {
            @Override
            public void onFrames(final Object tag, final int width, final int height, final byte[][] planes) {
                crcs.add(planesCrc(width, height, planes));
            }

            @Override
            public void onReady(final Object tag) {
                delayed[0]++;
            }
        };
        for (int i = 0; i < samples.size(); ++i)
            sink.writeAsync(i, new ByteArray(samples.get(i)), listener);
        assertArrayEquals(H264_YUV, crcs.stream().mapToLong(Long::longValue).toArray());
        // I P B B P B B P B B P B: each P waits for the two B frames before it
        assertEquals(4, delayed[0]);
    }

    @Test
    void h264LeavesTheCallersSampleAsItWas() throws IOException {
        final List<byte[]> samples = new ArrayList<>();
        final MediaSink sink = new CodecFactory().createVideoTrack(18837176, h264Samples(samples), null, null);
        // the key frame after a filler NAL unit whose bytes hold an emulation prevention byte
        final byte[] sample = new byte[samples.get(0).length + 9];
        System.arraycopy(new byte[] {0, 0, 0, 5, 12, 0, 0, 3, 1}, 0, sample, 0, 9);
        System.arraycopy(samples.get(0), 0, sample, 9, samples.get(0).length);
        final byte[] before = sample.clone();
        sink.writeAsync(0, new ByteArray(sample), new MediaSink.Listener() { });
        assertArrayEquals(before, sample);
    }

    @Test
    void h264InAviDecodesItsAnnexBSamples() throws IOException {
        final IMediaFileReader reader = MediaSdkFactory.getMediaSdk().getMediaContainerSdk().openFileReader(new File("src/test/resources/containers/avi_h264.avi"));
        final MediaTrackInfo track = MediaTrackInfo.findFirstTrack(reader.getTracksInfo(), 1);
        final MediaSink sink = new CodecFactory().createVideoTrack(track.codec, track.codecConfig, null, null);
        final List<Long> crcs = new ArrayList<>();
        final MediaSink.Listener listener = new MediaSink.Listener() {
            @Override
            public void onFrames(final Object tag, final int width, final int height, final byte[][] planes) {
                final CRC32 crc = new CRC32();
                for (final byte[] plane : planes)
                    crc.update(plane);
                crcs.add(crc.getValue());
            }
        };
        for (final Iterator<IMedia.ITrackSample> samples = reader.getTrackSamples(track, 0); samples.hasNext(); ) {
            final IMedia.ITrackSample sample = samples.next();
            sink.writeAsync(sample, MediaDataFactory.getMediaDataPayload(reader.readTrackSample(sample)), listener);
        }
        reader.close();
        assertArrayEquals(AVI_YUV, crcs.stream().mapToLong(Long::longValue).toArray());
    }

    private static long[] decodeToArgbCrcs(final IVideoDecoder decoder, final List<byte[]> frames) {
        final List<Long> crcs = new ArrayList<>();
        final IVideoDecoder.ICallback callback = new IVideoDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(final VideoFrame frame) {
                assertEquals(WIDTH, frame.width);
                assertEquals(HEIGHT, frame.height);
                crcs.add(argbCrc(frame.rgb, crcs.size()));
            }

            @Override
            public void onException(final Object tag, final Exception e) {
                throw new AssertionError(e);
            }
        };
        for (int i = 0; i < frames.size(); ++i)
            decoder.decodeFrame(i, new ByteArray(frames.get(i)), callback);
        return crcs.stream().mapToLong(Long::longValue).toArray();
    }

    private static long[] decodeToYuvCrcs(final MediaSink sink, final List<byte[]> frames) {
        final List<Long> crcs = new ArrayList<>();
        final MediaSink.Listener listener = new MediaSink.Listener() {
            @Override
            public void onFrames(final Object tag, final int width, final int height, final byte[][] planes) {
                crcs.add(planesCrc(width, height, planes));
            }
        };
        for (int i = 0; i < frames.size(); ++i)
            sink.writeAsync(i, new ByteArray(frames.get(i)), listener);
        return crcs.stream().mapToLong(Long::longValue).toArray();
    }

    private static long planesCrc(final int width, final int height, final byte[][] planes) {
        assertEquals(WIDTH, width);
        assertEquals(HEIGHT, height);
        final CRC32 crc = new CRC32();
        crc.update(planes[0], 0, width * height);
        crc.update(planes[1], 0, width * height / 4);
        crc.update(planes[2], 0, width * height / 4);
        return crc.getValue();
    }

    // The watermark of frame n starts 16 pixels left of (n % width, n % height) and spans 22 rows
    // of 224 pixels; everything from its first to its last pixel is left out.
    private static long argbCrc(final int[] pixels, final int n) {
        final CRC32 crc = new CRC32();
        final int x = n % WIDTH, y = n % HEIGHT;
        final int start = y * WIDTH + x - 16, end = (y + 21) * WIDTH + x + 208;
        for (int i = 0; i < WIDTH * HEIGHT; ++i) {
            if (i < start || i >= end) {
                crc.update(pixels[i] >> 16);
                crc.update(pixels[i] >> 8);
                crc.update(pixels[i]);
            }
        }
        return crc.getValue();
    }

    // IVF: a 32-byte file header, then per frame a 12-byte header starting with the little-endian size
    private static List<byte[]> vp8Frames(final String name) throws IOException {
        final byte[] data = resource(name);
        final List<byte[]> frames = new ArrayList<>();
        for (int pos = 32; pos + 12 <= data.length; ) {
            final int size = (data[pos] & 255) | (data[pos + 1] & 255) << 8 | (data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24;
            pos += 12;
            frames.add(java.util.Arrays.copyOfRange(data, pos, pos + size));
            pos += size;
        }
        return frames;
    }

    private static byte[] h264Samples(final List<byte[]> samples) throws IOException {
        final byte[] data = resource("h264.bin");
        byte[] config = null;
        for (int pos = 0; pos + 4 <= data.length; ) {
            final int size = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255);
            pos += 4;
            final byte[] part = java.util.Arrays.copyOfRange(data, pos, pos + size);
            if (config == null)
                config = part;
            else
                samples.add(part);
            pos += size;
        }
        return config;
    }

    private static byte[] resource(final String name) throws IOException {
        try (InputStream in = Vp8H264DecoderTest.class.getResourceAsStream("/video/" + name)) {
            return in.readAllBytes();
        }
    }
}
