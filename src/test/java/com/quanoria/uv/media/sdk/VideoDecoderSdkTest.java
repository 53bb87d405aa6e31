package com.quanoria.uv.media.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The small video decoders through the SDK, against ffmpeg's decode of the same packets (see
 * video/README.txt). The SDK paints a watermark into each frame after the first, in place, so
 * the frames of delta codecs keep it: pixels that any earlier frame's watermark may cover are
 * left out of the comparison.
 */
class VideoDecoderSdkTest {

    private static final int MJPEG = 19984816, MRLE = 19993284, QRLE = 21041860, FSV1 = 21582005,
            FSV2 = 21582006, TSCC = 21831810, YCBCR = 26843545;

    @Test
    void losslessCodecsMatchFfmpegExactly() throws IOException {
        final int[] palette = palette();
        final VideoTrackInfo indexed = new VideoTrackInfo(64, 48, 8, palette);
        assertFrames(decode(MRLE, indexed, "mrle8.packets"), 0, "mrle_1.png", "mrle_2.png", "mrle_3.png");
        assertFrames(decode(TSCC, indexed, "tscc8.packets"), 0, "mrle_1.png", "mrle_2.png", "mrle_3.png");
        assertFrames(decode(QRLE, new VideoTrackInfo(64, 48, 24, null), "qrle_rgb24.packets"), 0,
                "testsrc_1.png", "testsrc_2.png", "testsrc_3.png");
        // QuickTime's grey has 0xFF as black.
        assertFrames(decode(QRLE, new VideoTrackInfo(64, 48, 40, null), "qrle_gray.packets"), 0, "qrle_gray_1.png", "qrle_gray_2.png");
        assertFrames(decode(FSV1, new VideoTrackInfo(64, 48), "fsv1.packets"), 0,
                "testsrc_1.png", "testsrc_2.png", "testsrc_3.png");
        // ffmpeg expands 15-bit colours as (v << 3) | (v >> 2), the decoder as v << 3.
        assertFrames(decode(FSV2, new VideoTrackInfo(64, 48), "fsv2_key.packets"), 7, "fsv2_key.png");
    }

    @Test
    void mjpegFramesDecodeWithOrWithoutHuffmanTables() throws IOException {
        final List<VideoFrame> frames = decode(MJPEG, new VideoTrackInfo(64, 48), "mjpeg.packets");
        assertEquals(2, frames.size());
        final int[] ref = image("mjpeg.png");
        final int[] first = frames.get(0).rgb;
        double noise = 0;
        for (int i = 0; i < ref.length; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                final int d = ((first[i] >> shift) & 255) - ((ref[i] >> shift) & 255);
                noise += d * d;
            }
        }
        final double psnr = 10 * Math.log10(255.0 * 255.0 * ref.length * 3 / noise);
        assertTrue(psnr > 32, "PSNR " + psnr);
        // The second packet is the first without its DHT segments, as AVI1 MJPEG sends them.
        final int[] second = frames.get(1).rgb;
        for (int i = 0; i < ref.length; i++) {
            if (!watermarked(i, 2, 64, 48)) {
                assertEquals(first[i], second[i], "pixel " + i);
            }
        }
    }

    @Test
    void ycbcrColoursComeOutAsRgb() {
        // Full-range BT.601: red, green, blue and grey bars across a 64x32 I420 picture.
        final int[][] yuv = {{76, 85, 255}, {150, 44, 21}, {29, 255, 107}, {128, 128, 128}};
        final int[] rgb = {0xFF0000, 0x00FF00, 0x0000FF, 0x808080};
        final int w = 64, h = 32;
        final byte[] picture = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                picture[y * w + x] = (byte) yuv[x / 16][0];
                if (y % 2 == 0 && x % 2 == 0) {
                    final int c = (y / 2) * (w / 2) + x / 2;
                    picture[w * h + c] = (byte) yuv[x / 16][1];
                    picture[w * h * 5 / 4 + c] = (byte) yuv[x / 16][2];
                }
            }
        }
        final List<VideoFrame> frames = decode(YCBCR, new VideoTrackInfo(w, h), List.of(picture));
        assertEquals(1, frames.size());
        final int[] out = frames.get(0).rgb;
        for (int i = 0; i < out.length; i++) {
            final int expected = rgb[(i % w) / 16];
            for (int shift = 0; shift < 24; shift += 8) {
                final int d = ((out[i] >> shift) & 255) - ((expected >> shift) & 255);
                assertTrue(Math.abs(d) <= 3, String.format("pixel %d: %06x for %06x", i, out[i] & 0xFFFFFF, expected));
            }
        }
    }

    /** Frame k (from 1) against references[k - 1]; colour channels may differ by tolerance. */
    private static void assertFrames(final List<VideoFrame> frames, final int tolerance, final String... references) throws IOException {
        assertEquals(references.length, frames.size());
        for (int k = 1; k <= frames.size(); k++) {
            final int[] ref = image(references[k - 1]);
            final int[] out = frames.get(k - 1).rgb;
            for (int i = 0; i < ref.length; i++) {
                if (watermarked(i, k, 64, 48)) {
                    continue;
                }
                for (int shift = 0; shift < 32; shift += 8) {
                    final int d = ((out[i] >> shift) & 255) - ((ref[i] >> shift) & 255);
                    if (Math.abs(d) > tolerance) {
                        assertEquals(String.format("%08x", ref[i]), String.format("%08x", out[i]), references[k - 1] + " pixel " + i);
                    }
                }
            }
        }
    }

    /**
     * Whether the SDK's watermark may cover pixel index in frame k or in a frame before it: the
     * n-th frame's watermark starts at row and column n - 1 and spans 22 rows from 16 pixels left
     * of that column to 207 right of it.
     */
    private static boolean watermarked(final int index, final int k, final int w, final int h) {
        for (int c = 1; c < k; c++) {
            final int start = (c % h) * w + c % w - 16;
            final int end = (c % h + 21) * w + c % w + 207;
            if (index >= start && index <= end) {
                return true;
            }
        }
        return false;
    }

    private static List<VideoFrame> decode(final int kind, final VideoTrackInfo info, final String packets) throws IOException {
        final List<byte[]> list = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(resource(packets))) {
            while (in.available() > 0) {
                final byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                list.add(packet);
            }
        }
        return decode(kind, info, list);
    }

    private static List<VideoFrame> decode(final int kind, final VideoTrackInfo info, final List<byte[]> packets) {
        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk().createVideoDecoder(kind, null, info);
        final List<VideoFrame> frames = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        final IVideoDecoder.ICallback callback = new IVideoDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(final VideoFrame frame) {
                // Decoders reuse their pixel arrays, so each frame is copied as it arrives.
                frames.add(new VideoFrame(frame.timestamp, frame.width, frame.height, frame.rgb.clone()));
            }

            @Override
            public void onException(final Object tag, final Exception e) {
                errors.add(e);
            }
        };
        for (final byte[] packet : packets) {
            decoder.decodeFrame("t", new ByteArray(packet), callback);
        }
        decoder.release();
        assertEquals(List.of(), errors);
        return frames;
    }

    private static int[] palette() throws IOException {
        final byte[] quads = resource("palette.bgra").readAllBytes();
        final int[] palette = new int[256];
        for (int i = 0; i < quads.length / 4; i++) {
            palette[i] = 0xFF000000 | (quads[4 * i + 2] & 255) << 16 | (quads[4 * i + 1] & 255) << 8 | (quads[4 * i] & 255);
        }
        return palette;
    }

    private static int[] image(final String name) throws IOException {
        final BufferedImage image = ImageIO.read(resource(name));
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static InputStream resource(final String name) {
        return VideoDecoderSdkTest.class.getResourceAsStream("/video/" + name);
    }
}
