/*
 * Writes a generated frame to PNG and JPEG files and reads it back, and converts between frames
 * and BufferedImage. The conversion tests show that an image made from a frame writes through to
 * the frame's rgb array.
 */
package com.quanoria.uv.media.java.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.VideoFrame;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frames to and from images and files. */
class VideoFrameFactoryTest {

    /**
     * Red is x*4 (0..252), green is y*5 (0..235) and blue is fixed at 0x40. Each channel stays
     * below 256, so no shifted value spills into its neighbour.
     */
    private static VideoFrame gradient() {
        final int[] rgb = new int[64 * 48];
        for (int y = 0; y < 48; ++y)
            for (int x = 0; x < 64; ++x) rgb[y * 64 + x] = 0xFF000000 | (x * 4) << 16 | (y * 5) << 8 | 0x40;
        return new VideoFrame(0, 64, 48, rgb);
    }

    @Test
    void savesAndLoadsPngExactlyAndJpegClosely(@TempDir final Path dir) throws Exception {
        final VideoFrame frame = gradient();
        final File png = dir.resolve("f.png").toFile(), jpg = dir.resolve("f.jpg").toFile();
        VideoFrameFactory.saveAsPng(png, frame);
        VideoFrameFactory.saveAsJpg(jpg, frame);
        final VideoFrame fromPng = VideoFrameFactory.load(png);
        assertEquals(64, fromPng.width);
        assertEquals(48, fromPng.height);
        // PNG is lossless, so every pixel matches.
        assertArrayEquals(frame.rgb, fromPng.rgb);
        final VideoFrame fromJpg = VideoFrameFactory.load(jpg);
        final int a = frame.rgb[20 * 64 + 30], b = fromJpg.rgb[20 * 64 + 30];
        // JPEG is lossy. At pixel (30, 20), shifts 0, 8 and 16 compare blue, green and red, and
        // each may differ by at most 11.
        for (int shift = 0; shift < 24; shift += 8) assertTrue(Math.abs((a >> shift & 255) - (b >> shift & 255)) < 12);
    }

    @Test
    void imagesShareTheFramesPixels() {
        final VideoFrame frame = gradient();
        final java.awt.image.BufferedImage image = VideoFrameFactory.toBufferedImage(frame);
        assertEquals(frame.rgb[5 * 64 + 7], image.getRGB(7, 5));
        // Writing to the image changes frame.rgb, so the image is backed by the frame's array.
        image.setRGB(7, 5, 0xFF123456);
        assertEquals(0x123456, frame.rgb[5 * 64 + 7] & 0xFFFFFF);
        // The frame made from the image holds both the written pixel and the untouched ones.
        final VideoFrame back = VideoFrameFactory.toVideoFrame(image);
        assertEquals(0xFF123456, back.rgb[5 * 64 + 7]);
        assertEquals(frame.rgb[40 * 64 + 60], back.rgb[40 * 64 + 60]);
    }
}
