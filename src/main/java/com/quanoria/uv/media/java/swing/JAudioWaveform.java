/*
 * Draws an audio waveform held in a FloatArray as a line graph over a grid, with a red zero line
 * across the middle and a 16 pixel margin on every side. setWaveform stores the array and asks for
 * a repaint. paintComponent then renders through paintWaveform, either into a VolatileImage kept
 * at the component's size or straight onto the given Graphics. paintWaveform clears the area,
 * draws the grid and the zero line, and calls drawCurve twice so that a thin bright trace sits
 * over a thick dark one.
 */
package com.quanoria.uv.media.java.swing;

import com.quanoria.io.FloatArray;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.VolatileImage;

import javax.swing.JComponent;

/**
 * <p>
 * <code>JComponent</code> for viewing the waveform.
 * </p>
 */
public final class JAudioWaveform extends JComponent {

    /**
     * <p>
     * Sole constructor.
     * </p>
     */
    public JAudioWaveform() {
        // This colour is what paintWaveform fills the area with, through getBackground, before
        // drawing.
        this.setBackground(BACKGROUND_COLOR);
    }

    /**
     * <p>
     * Set the waveform to view.
     * </p>
     *
     * @param waveform
     *            waveform to view.
     */
    public final void setWaveform(final FloatArray waveform) {
        // Only the reference is stored, so the values are read at paint time; a null waveform
        // leaves just the grid and the zero line.
        this.waveform = waveform;
        this.repaint();
    }

    /** {@inheritDoc} */
    @Override
    public final void paintComponent(final Graphics graphics) {
        final int width, height;

        width = this.getWidth();
        height = this.getHeight();

        if (this.useBuffer) {
            // The buffer is created on the first paint and again after a resize; the size fields
            // are set before createBuffer, which reads them.
            if (this.buffer == null ||
                    this.bufferWidth != width ||
                    this.bufferHeight != height) {
                this.bufferWidth = width;
                this.bufferHeight = height;
                this.buffer = this.createBuffer();
            }

            for (;;) {
                switch (this.buffer.validate(
                        this.getGraphicsConfiguration())) {
                // An incompatible image is recreated and falls through into the painting case, so
                // a fresh, restored or valid buffer is always fully repainted.
                case VolatileImage.IMAGE_INCOMPATIBLE:
                    this.buffer = this.createBuffer();
                case VolatileImage.IMAGE_OK:
                case VolatileImage.IMAGE_RESTORED:
                    // Painting repeats while the image reports lost contents, so the copy below
                    // starts from a complete frame.
                    do {
                        final Graphics g;

                        paintWaveform(g = this.buffer.createGraphics(),
                                this.bufferWidth, this.bufferHeight);

                        g.dispose();
                    } while (this.buffer.contentsLost());
                }

                graphics.drawImage(this.buffer, 0, 0, this);

                // Contents lost during the copy send the loop back to validate and paint once
                // more.
                if (!this.buffer.contentsLost()) {
                    break;
                }
            }

            return;
        }

        this.paintWaveform(graphics, width, height);
    }

    /** {@inheritDoc} */
    @Override
    public final void setVisible(final boolean value) {
        super.setVisible(value);
    }

    /** {@inheritDoc} */
    @Override
    public final void update(final Graphics graphics) {
        paint(graphics);
    }

    /**
     * <p>
     * Paint the waveform.
     * </p>
     *
     * @param graphics
     *            where to draw the waveform.
     * @param width
     *            width of the region in which to draw the waveform.
     * @param height
     *            height of the region in which to draw the waveform.
     */
    private void paintWaveform(final Graphics graphics, final int width,
            final int height) {
        final int gdx, gdy;

        final Graphics2D graphics2D;

        graphics2D = (Graphics2D) graphics;

        graphics2D.setColor(this.getBackground());
        graphics2D.fillRect(0, 0, width, height);
        // For a 352 by 240 component, the plot area is 320 by 208: the horizontal grid lines are
        // spaced 20 or 21 pixels apart and the vertical ones 64 pixels apart.
        gdx = width - 2 * X_BASE;
        gdy = height - 2 * Y_BASE;

        // draw grid
        graphics2D.setColor(this.gridColor);

        for (int i = 0; i <= 10; ++i) {
            graphics2D.drawLine(X_BASE, Y_BASE + (i * gdy) / 10, X_BASE + gdx,
                    Y_BASE + (i * gdy) / 10);
        }

        for (int j = 0; j <= 5; ++j) {
            graphics2D.drawLine(X_BASE + (j * gdx) / 5, Y_BASE, X_BASE +
                    (j * gdx) / 5, Y_BASE + gdy);
        }

        // draw zero-line
        graphics2D.setColor(Color.RED);
        // The zero line marks value 0 at Y_BASE + gdy / 2, which is y 120 when gdy is 208, and
        // reaches 2 pixels past the grid on each side.
        graphics2D.drawLine(X_BASE - 2, Y_BASE + (gdy / 2), X_BASE + gdx + 2,
                Y_BASE + (gdy / 2));

        if (this.waveform != null) {
            graphics2D.setColor(this.waveformColor);
            graphics2D.setStroke(this.thickStroke);

            // The wide dark stroke is drawn before the thin bright one so that the narrow trace
            // stays on top.
            drawCurve(this.waveform, graphics2D, gdx, gdy);

            graphics2D.setColor(this.lineColor);
            graphics2D.setStroke(this.thinStroke);

            drawCurve(this.waveform, graphics2D, gdx, gdy);
        }
    }

    /**
     * Half the plot height, truncated as gdy / 2, is the amplitude scale, so 1 maps to Y_BASE, 0
     * to the zero line and -1 to the bottom. With gdy 208 the half is 104, and v = -0.5 gives 16 +
     * (int) (104 * 1.5) = 172.
     */
    private static void drawCurve(final FloatArray waveform,
            final Graphics2D graphics2D, final int gdx, final int gdy) {
        int X0, Y0;

        Y0 = Y_BASE + (int) ((gdy / 2) * (1.0f - waveform.array[waveform.offset]));
        X0 = X_BASE;

        for (int i = 1; i < waveform.length; ++i) {
            final int X1, Y1;

            Y1 = Y_BASE + (int) ((gdy / 2) * (1.0f - waveform.array[waveform.offset + i]));

            // The last point lands on X_BASE + gdx. Example: length 4 and gdx 320 give x = 16,
            // 122, 229, 336. A single value draws nothing.
            X1 = X_BASE + (gdx * i) / (waveform.length - 1);

            graphics2D.drawLine(X0, Y0, X1, Y1);

            X0 = X1;
            Y0 = Y1;
        }
    }

    private final VolatileImage createBuffer() {
        // The previous image is flushed to free its resources before a new one of the stored size
        // is created.
        if (this.buffer != null)
            this.buffer.flush();

        return this.createVolatileImage(this.bufferWidth, this.bufferHeight);
    }

    private static final int X_BASE = 16;

    private static final int Y_BASE = 16;

    private static final Color BACKGROUND_COLOR = new Color(15, 50, 20);

    private Color gridColor = new Color(100, 80, 90);

    private Color waveformColor = new Color(50, 100, 40);

    private Color lineColor = new Color(200, 255, 10);

    private Stroke thickStroke = new BasicStroke(3);

    private Stroke thinStroke = new BasicStroke(1);

    private boolean useBuffer = true;

    private VolatileImage buffer = null;

    private int bufferHeight = 0;

    private int bufferWidth = 0;

    private FloatArray waveform = null;
}
