/*
 * Renders the Swing video screen, waveform, spectrum and seek bar into images, then counts or
 * samples their pixels. On its first call in a test, paint puts the view in a window with no
 * layout manager; later calls only resize the view. close disposes that window after each test.
 * Every Swing call runs on the event thread through invokeAndWait.
 */
package com.quanoria.uv.media.java.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.VideoFrame;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each view is shown in a window (Xvfb in CI) and painted into an image whose pixels are read. */
class SwingViewsTest {

    /**
     * Both are opaque, because getRGB on a TYPE_INT_RGB image returns pixels with alpha 0xFF.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /**
     * Shared by the paint calls within one test; close sets it back to null so that the next test
     * builds its own window.
     */
    private JFrame window;

    @AfterEach
    void close() throws Exception {
        if (window != null) SwingUtilities.invokeAndWait(window::dispose);
        window = null;
    }

    private BufferedImage paint(final JComponent view, final int width, final int height) throws Exception {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            // Only the first view painted in a test is added to the window; a view passed later is
            // resized but not added.
            if (window == null) {
                window = new JFrame();
                window.setLayout(null);
                window.add(view);
                // The window is 40 pixels wider and 60 taller than the view, which sits at 0,0.
                window.setSize(width + 40, height + 60);
                window.setVisible(true);
            }
            view.setBounds(0, 0, width, height);
        });
        SwingUtilities.invokeAndWait(() -> {
            final Graphics2D g = image.createGraphics();
            // paint draws the component straight into the image, so the pixels read do not depend
            // on what the screen shows.
            view.paint(g);
            g.dispose();
        });
        return image;
    }

    /** A 192x144 frame, red in the top half and the left half of the bottom, blue elsewhere. */
    private static VideoFrame quarters() {
        final int[] rgb = new int[192 * 144];
        for (int y = 0; y < 144; ++y)
            for (int x = 0; x < 192; ++x)
                rgb[y * 192 + x] = y < 72 || x < 96 ? RED : BLUE;
        return new VideoFrame(0, 192, 144, rgb);
    }

    @Test
    void videoScreenShowsFramesFromTheNotifierFlippedMirroredAndCropped() throws Exception {
        final JVideoScreen screen = new JVideoScreen(new java.awt.Dimension(192, 144));
        // The first paint shows the screen in a window before any frame arrives.
        paint(screen, 192, 144);
        new JVideoScreenNotifier(screen).onVideoFrame(quarters(), null);
        // the notifier hands the frame to the event thread
        SwingUtilities.invokeAndWait(() -> { });
        BufferedImage image = paint(screen, 192, 144);
        // The three points are top right, bottom left and bottom right.
        assertEquals(RED, image.getRGB(150, 30));
        assertEquals(RED, image.getRGB(30, 120));
        assertEquals(BLUE, image.getRGB(150, 120));

        // Flipping swaps top and bottom, so the top right now shows the blue quarter and the
        // bottom right shows the red top half.
        screen.flip(true);
        image = paint(screen, 192, 144);
        assertEquals(BLUE, image.getRGB(150, 30));
        assertEquals(RED, image.getRGB(150, 120));

        screen.flip(false);
        // Mirroring swaps left and right, so the blue quarter moves to the bottom left.
        screen.mirror(true);
        image = paint(screen, 192, 144);
        assertEquals(BLUE, image.getRGB(30, 120));
        assertEquals(RED, image.getRGB(150, 120));

        // top, left, bottom, right: only the bottom-right blue quarter is left, drawn centred
        screen.mirror(false);
        // Cutting 72 rows from the top and 96 columns from the left leaves the 96x72 blue quarter,
        // and no red pixel remains anywhere in the image.
        screen.setFrameCropOffset(new int[] { 72, 96, 0, 0 });
        image = paint(screen, 192, 144);
        assertEquals(BLUE, image.getRGB(96, 72));
        assertEquals(0, count(image, RED));

        // a screen made with null for the default size takes frames too
        final JVideoScreen defaults = new JVideoScreen(null);
        defaults.setFrame(quarters());
        // With a null size, the preferred size follows the frame that was set: 192x144.
        assertEquals(new java.awt.Dimension(192, 144), defaults.getPreferredSize());
    }

    @Test
    void videoScreenDrawsTheSubtitle() throws Exception {
        final JVideoScreen screen = new JVideoScreen(new java.awt.Dimension(320, 240));
        final int[] black = new int[320 * 240];
        Arrays.fill(black, 0xFF000000);
        screen.setFrame(new VideoFrame(0, 320, 240, black));
        BufferedImage image = paint(screen, 320, 240);
        // A black frame without a subtitle has no white pixel, so the white pixels that appear
        // after setSubtitle come from the text.
        assertEquals(0, count(image, 0xFFFFFFFF));
        screen.setSubtitle("SUBTITLE");
        image = paint(screen, 320, 240);
        assertTrue(count(image, 0xFFFFFFFF) > 50);
    }

    /** A three-second period, beyond an int of nanoseconds: halfway through it shows the second of two frames. */
    @Test
    void animationOverlayCyclesOverALongPeriod() {
        final BufferedImage[] frames = {new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)};
        // 3000 ms is 3_000_000_000 ns, more than Integer.MAX_VALUE (2_147_483_647). At 1.5 s,
        // halfway, the second frame shows; 3.1 s wraps to 0.1 s and shows the first.
        final JVideoScreen.AnimationOverlay overlay = new JVideoScreen.AnimationOverlay("a", new java.awt.Point(), 3000, frames);
        overlay.reset(0);
        assertEquals(frames[1], overlay.frame(1_500_000_000L));
        assertEquals(frames[0], overlay.frame(3_100_000_000L));
    }

    @Test
    void waveformDrawsTheCurveAtItsValue() throws Exception {
        final JAudioWaveform waveform = new JAudioWaveform();
        final int line = 0xFFC8FF0A;
        // With no data set, row 66 holds none of the line colour.
        assertEquals(0, row(paint(waveform, 352, 232), 66, line));
        final float[] half = new float[64];
        Arrays.fill(half, 0.5f);
        // Sixty-four samples of 0.5 should draw a flat line over more than 250 of the 352 pixels
        // in row 66.
        waveform.setWaveform(new FloatArray(half));
        // 0.5 on a 200 pixel grid below a 16 pixel margin: y = 16 + 100 * 0.5
        assertTrue(row(paint(waveform, 352, 232), 66, line) > 250);
    }

    @Test
    void spectrumDrawsTheCurveAtItsValue() throws Exception {
        final JAudioSpectrum spectrum = new JAudioSpectrum();
        final int line = 0xFFC8FF0A;
        final float[] quarter = new float[64];
        Arrays.fill(quarter, 0.25f);
        // Sixty-four values of 0.25 should draw a flat line over more than 250 pixels of row 166.
        spectrum.setSpectrum(new FloatArray(quarter));
        // 0.25 from the bottom of a 200 pixel grid: y = 16 + 200 * 0.75
        assertTrue(row(paint(spectrum, 352, 232), 166, line) > 250);
    }

    @Test
    void seekBarDrawsTheBar() throws Exception {
        // the built-in model buffers its whole timeline, and the cursor stands at 0
        final BufferedImage image = paint(new JMediaSeekBar(), 400, 24);
        // 397 of the 400 pixels in row 5 are yellow, with blue at x 1 and black lower down at
        // (200, 20).
        assertEquals(397, row(image, 5, 0xFFFFFF00));
        assertEquals(BLUE, image.getRGB(1, 5));
        assertEquals(0xFF000000, image.getRGB(200, 20));
    }

    /**
     * Counts the pixels in row y that equal argb exactly, alpha included.
     */
    private static int row(final BufferedImage image, final int y, final int argb) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); ++x) if (image.getRGB(x, y) == argb) ++n;
        return n;
    }

    /**
     * Sums row over every row of the image.
     */
    private static int count(final BufferedImage image, final int argb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); ++y) n += row(image, y, argb);
        return n;
    }
}
