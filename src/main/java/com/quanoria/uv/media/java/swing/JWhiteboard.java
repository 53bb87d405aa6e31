/*
 * Keeps an off-screen VolatileImage matching the component size and, while enabled is true, copies
 * it to the screen on each paint, retrying the validate and copy until its contents survive.
 */
package com.quanoria.uv.media.java.swing;

import java.awt.Graphics;
import java.awt.image.VolatileImage;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Drawing area.
 * 
 */
public final class JWhiteboard extends JComponent implements SwingConstants
{
    /**
     * When false, paintComponent draws nothing.
     */
    private boolean      enabled      = true;
    private VolatileImage buffer = null;
    private int           bufferHeight = 0;
    private int           bufferWidth  = 0;

    @Override
    public final void paintComponent(final Graphics g)
    {
        final int width  = getWidth();
        final int height = getHeight();

        if (enabled)
        {
            // Rebuilt whenever the component size differs from the size the image was created at.
            if ((buffer == null) || ((bufferWidth != width) || (bufferHeight != height)))
            {
                bufferWidth = width;
                bufferHeight = height;
                buffer = createBuffer();
            }

            do
            {
                switch (buffer.validate(getGraphicsConfiguration()))
                {
                    // Falls through so a rebuilt image is handled like a restored one.
                    case VolatileImage.IMAGE_INCOMPATIBLE:
                        buffer = createBuffer();
                    case VolatileImage.IMAGE_RESTORED:
                    case VolatileImage.IMAGE_OK:
                        do
                        {
                            final Graphics graphics = buffer.createGraphics();
                            graphics.dispose();
                        }
                        while (buffer.contentsLost());
                        break;
                    default:
                        break;
                }

                // Repeated if the contents are lost after the copy to the screen.
                g.drawImage(buffer, 0, 0, this);
            }
            while (buffer.contentsLost());
        }
    }

    @Override
    public final void setVisible(final boolean visible)
    {
        super.setVisible(visible);
    }

    @Override
    public final void update(final Graphics g)
    {
        paint(g);
    }

    /**
     * Flushes the previous image before making one at bufferWidth x bufferHeight, so those fields
     * must already hold the new size.
     */
    private final VolatileImage createBuffer()
    {
        if (buffer != null)
        {
            buffer.flush();
        }
        return createVolatileImage(bufferWidth, bufferHeight);
    }
}
