/*
 * Draws a horizontal time bar for a media model: buffered intervals, selected intervals, an
 * in-progress drag interval and a cursor at the current timestamp. Each time maps to an x pixel as
 * (time - start) * width / duration. A mouse handler maps pixel positions back to model time. A
 * plain left press seeks through setTimestamp, while a Ctrl left press, drag and release builds an
 * interval that is shown as dragInterval during the drag and appended to the model's selection
 * list on release. Painting goes through an off-screen VolatileImage that is rebuilt whenever the
 * component size changes.
 */
package com.quanoria.uv.media.java.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Seek bar that displays buffered intervals, selected intervals and the
 * current position, and lets the user seek and select intervals.
 * 
 */
public final class JMediaSeekBar extends JComponent implements SwingConstants
{
    /**
     * Source of the times the bar draws and target of the user's seeks; the bar maps getStart() to
     * x = 0 and getStart() + getDuration() to the right edge.
     */
    public static interface IMediaSeekBarModel
    {
        public static interface IListener { }

        /**
         * Span in model time; start is absolute, not relative to getStart(), so renderSeekBar
         * subtracts getStart() before mapping it to pixels.
         */
        public static class Interval
        {
            public Interval(final long start, final long duration)
            {
                this.start    = start;
                this.duration = duration;
            }

            public final long start;
            public final long duration;
        }

        public long getStart();

        public long getTimestamp();

        public long getDuration();

        /**
         * renderSeekBar iterates this list on every paint.
         */
        public List<Interval> getBufferIntervals();

        /**
         * mouseReleased adds finished selections straight into this list, so an implementation
         * must return a list that accepts add.
         */
        public List<Interval> getSelectionIntervals();

        public void selectInterval(Interval interval);

        public void setTimestamp(long timestamp);
    }

    /**
     * Default model: the timestamp lives in a field, both interval lists are plain ArrayLists, and
     * the range is fixed at start 0 with duration 80000.
     */
    public final class MediaSeekBarModel implements IMediaSeekBarModel
    {
        private long                 timestamp          = 0L;
        private List<Interval>       bufferIntervals    = new ArrayList<Interval>();
        private List<Interval>       selectionIntervals = new ArrayList<Interval>();

        @Override
        public final List<Interval> getBufferIntervals()
        {
            return bufferIntervals;
        }

        @Override
        public final long getDuration()
        {
            // With start 0 this makes the bar span 0..80000, so the constructor's interval (0,
            // 80000) fills the whole width.
            return 40000L * 2;
        }

        @Override
        public final long getStart()
        {
            return 0L;
        }

        @Override
        public final List<Interval> getSelectionIntervals()
        {
           return selectionIntervals;            
        }

        @Override
        public final long getTimestamp()
        {
            return timestamp;
        }

        @Override
        public final void selectInterval(Interval interval)
        {
        }

        @Override
        public final void setTimestamp(final long timestamp)
        {
            this.timestamp = timestamp;
            System.out.println("setTimestamp: " + timestamp);
        }
    }

    /**
     * Turns left-button gestures into model updates, with dragStartX carrying the Ctrl-drag anchor
     * from press to drag to release.
     */
    final class MouseHandler extends MouseInputAdapter implements MouseInputListener
    {

        /**
         * Pixel x of the current Ctrl-press anchor, or -1 when no selection drag is active; set
         * only by a Ctrl press with duration > 0 and reset by every left release.
         */
        private int           dragStartX = -1;
        private JMediaSeekBar seekBar    = JMediaSeekBar.this;

        public MouseHandler()
        {
        }

        @Override
        public final void mouseDragged(final MouseEvent e)
        {
            if (!SwingUtilities.isLeftMouseButton(e))
            {
                return;
            }
            final long delta = System.currentTimeMillis();
            if (delta >= 0 && delta < 50)
            {
                return;
            }
            final int clickX = e.getX();
            final int width  = seekBar.getWidth();
            final int mods   = e.getModifiersEx();
            // Only Ctrl drags with an anchor update the preview; a plain drag changes nothing
            // after the seek made on press.
            if ((mods & MouseEvent.CTRL_DOWN_MASK) != 0)
            {
                final long duration = seekBar.model.getDuration();
                if (dragStartX >= 0)
                {
                    final long start = seekBar.model.getStart();
                    // min/max make drag direction irrelevant, and stop holds a length, not an end
                    // time. Example: width 400, duration 80000, drag from x 300 back to x 100
                    // gives length 200 * 80000 / 400 = 40000 and start 0 + 100 * 80000 / 400 =
                    // 20000.
                    final long stop = (Math.max(clickX, dragStartX) - Math.min(clickX, dragStartX)) * duration / width;
                    seekBar.dragInterval = new IMediaSeekBarModel.Interval(start + Math.min(clickX, dragStartX) * duration / width, stop);
                    // Repaint so renderSeekBar draws the preview on top of the stored selections.
                    seekBar.repaint();
                }
            }
        }

        @Override
        public final void mouseEntered(final MouseEvent e)
        {
            // hovered is the outer component's field; renderSeekBar uses it to pick the taller
            // bar.
            hovered = true;
            seekBar.repaint();
        }

        @Override
        public final void mouseExited(final MouseEvent e)
        {
            hovered = false;
            seekBar.repaint();
        }

        @Override
        public final void mousePressed(final MouseEvent e)
        {
            if (!SwingUtilities.isLeftMouseButton(e))
            {
                return;
            }
            final int clickX = e.getX();
            final int width  = seekBar.getWidth();
            final int mods   = e.getModifiersEx();
            System.out.println("MOUSE PRESSED : " + InputEvent.getModifiersExText(e.getModifiersEx()));
            System.out.println("=> " + clickX + " " + width);
            final long duration = seekBar.model.getDuration();
            if ((mods & MouseEvent.CTRL_DOWN_MASK) != 0)
            {
                if (duration > 0)
                {
                    // A Ctrl press only records the anchor and does not seek.
                    dragStartX = clickX;
                }
            }
            else if (duration > 0)
            {
                // The multiplication happens before the division, in long arithmetic, to keep
                // precision. Example: x 100 on width 400 with duration 80000 seeks to 0 + 100 *
                // 80000 / 400 = 20000.
                final long timestamp = seekBar.model.getStart() + (clickX * duration / width);
                seekBar.model.setTimestamp(timestamp);
                seekBar.repaint();
            }
        }

        @Override
        public final void mouseReleased(MouseEvent e)
        {
            if (!SwingUtilities.isLeftMouseButton(e))
            {
                return;
            }
            final int clickX = e.getX();
            final int width  = seekBar.getWidth();
            final int mods   = e.getModifiersEx();
            System.out.println("==> " + InputEvent.getModifiersExText(mods));
            final long duration = seekBar.model.getDuration();
            // Modifiers are read at release time, so letting go of Ctrl before the button ends the
            // drag without adding an interval, even though a preview was shown.
            if ((mods & MouseEvent.CTRL_DOWN_MASK) != 0)
            {
                if (duration > 0)
                {
                    if (dragStartX >= 0)
                    {
                        // Same mapping as in mouseDragged, so the stored interval equals the last
                        // preview when the release x matches the last drag x.
                        final long stop = (Math.max(clickX, dragStartX) - Math.min(clickX, dragStartX)) * duration / width;
                        final IMediaSeekBarModel.Interval interval = new IMediaSeekBarModel.Interval(seekBar.model.getStart() + Math.min(
                            clickX,
                            dragStartX)
                                * duration / width, stop);
                        // Appended directly to the model's list, with no merging, so repeated
                        // selections accumulate and may overlap.
                        seekBar.model.getSelectionIntervals().add(interval);
                    }
                }
            }
            // Cleared on every left release, with or without Ctrl, so no stale preview survives.
            seekBar.dragInterval = null;
            dragStartX = -1;
            seekBar.repaint();
        }
    }

    /**
     * The same instance is registered in the constructor as both the mouse listener and the motion
     * listener.
     */
    private final MouseHandler        mouseHandler     = new MouseHandler();

    private Color                     bufferColor      = Color.YELLOW;

    private Color                     selectionColor   = Color.GREEN;

    private Color                     cursorColor      = Color.BLUE;

    private boolean                   buffered         = true;

    /**
     * Off-screen image; bufferWidth and bufferHeight record the size it was created at so
     * paintComponent can detect resizes.
     */
    private VolatileImage             buffer           = null;

    private int                       bufferHeight     = 0;

    private int                       bufferWidth      = 0;

    private IMediaSeekBarModel        model            = new MediaSeekBarModel();

    /**
     * Set by mouseEntered and mouseExited; renderSeekBar draws a taller bar while it is true.
     */
    private boolean                   hovered          = false;

    /**
     * Model-time preview of an ongoing Ctrl drag, or null when none is active; drawn in the
     * selection color.
     */
    private IMediaSeekBarModel.Interval dragInterval   = null;

    public JMediaSeekBar()
    {
        this.setBackground(Color.BLACK);
        this.setPreferredSize(new Dimension(-1, 32));

        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Seeds the default model with one interval covering its whole 0..80000 range, so the bar
        // starts fully buffered.
        model.getBufferIntervals().add(new IMediaSeekBarModel.Interval(0L, 80000L));

        model.getSelectionIntervals();

    }

    @Override
    public final void paintComponent(Graphics g)
    {
        final int width  = getWidth();
        final int height = getHeight();

        if (buffered)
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
                    // Falls through: after rebuilding for a new graphics configuration, the fresh
                    // image is rendered like a restored or valid one.
                    case VolatileImage.IMAGE_INCOMPATIBLE:
                        buffer = createBuffer();
                    case VolatileImage.IMAGE_RESTORED:
                    case VolatileImage.IMAGE_OK:
                        // The inner loop re-renders if the contents are lost while drawing. The
                        // outer loop repeats the validate and copy if they are lost after the copy
                        // to the screen.
                        do
                        {
                            final Graphics graphics = buffer.createGraphics();
                            renderSeekBar(graphics, bufferWidth, bufferHeight);
                            graphics.dispose();
                        }
                        while (buffer.contentsLost());
                        break;
                    default:
                        break;
                }

                g.drawImage(buffer, 0, 0, this);
            }
            while (buffer.contentsLost());
        }
        else
        {
            renderSeekBar(g, width, height);
        }

    }

    @Override
    public final void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }

    @Override
    public final void update(Graphics g)
    {
        paint(g);
    }

    private void renderSeekBar(final Graphics g, final int width, final int height)
    {
        final Graphics2D g2        = (Graphics2D)g;
        // rectDiffY is passed to fillRect as a height, not as a bottom y. Example: at the
        // preferred height of 32, hovering fills rows 3 through 28 (height 26); otherwise the bar
        // is 10 px tall, filling rows 3 through 12.
        final int        rectMaxY  = hovered ? (height - 6) : 10;
        final int        rectMinY  = 3;
        final int        rectDiffY = rectMaxY;

        System.out.println("render: " + width + "x" + height);

        g2.setColor(this.getBackground());
        // The whole area is cleared first, so a duration of 0 or less leaves only the background.
        g2.fillRect(0, 0, width, height);

        final long duration = model.getDuration();
        if (duration > 0)
        {

            // draw buffer line(s)
            g2.setColor(bufferColor);
            for (IMediaSeekBarModel.Interval bufferInterval : model.getBufferIntervals())
            {
                final long startPos = bufferInterval.start - model.getStart();
                // Example: an interval starting at 20000 with duration 40000, on a model of
                // duration 80000 and width 400, gives x1 = 100 and w = 200; the casts happen after
                // the long division.
                final int x1 = (int)(startPos * width / duration);
                final int w  = (int)(bufferInterval.duration * width / duration);
                g2.fillRect(x1, rectMinY, w, rectDiffY);
            }

            // draw selection line(s)
            g2.setColor(selectionColor);
            // Selections are painted after buffer intervals, so they cover them where both
            // overlap.
            for (IMediaSeekBarModel.Interval selectionInterval : model.getSelectionIntervals())
            {
                final long startPos = selectionInterval.start - model.getStart();
                final long width2   = selectionInterval.duration;
                final int x1 = (int)(startPos * width / duration);
                final int w  = (int)(width2 * width / duration);
                g2.fillRect(x1, rectMinY, w, rectDiffY);
            }

            // draw drag interval
            if (dragInterval != null)
            {
                // Still uses the selection color set above, so the preview looks like a stored
                // selection.
                final long startPos = dragInterval.start - model.getStart();
                final long width2   = dragInterval.duration;
                final int x1 = (int)(startPos * width / duration);
                final int w  = (int)(width2 * width / duration);
                g2.fillRect(x1, rectMinY, w, rectDiffY);
            }

            // draw cursor
            g2.setColor(cursorColor);
            // Drawn last so it stays on top; the 3 px cursor starts at the timestamp's x, not
            // centered on it.
            final long startPos = model.getTimestamp() - model.getStart();
            final int  x1       = (int)(startPos * width / duration);
            g2.fillRect(x1, rectMinY, 3, rectDiffY);
        }

    }

    /**
     * flush releases the previous image's resources before a new one is made at bufferWidth x
     * bufferHeight, so those fields must already hold the new size.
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
