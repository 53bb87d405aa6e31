/*
 * Displays video frames scaled, flipped, mirrored and cropped, centered in the last recorded
 * bounds, with image overlays, time-driven animation overlays and subtitle lines drawn on top.
 * setFrame wraps a frame's int pixel array as a BufferedImage using sampleModel and
 * frameColorModel, and setImage stores it and updates the frame size; paintComponent then renders
 * it through a VolatileImage back buffer. Frame size, crop, scale, flip and mirror feed two
 * derived values that must stay in step. These are transform, mapping frame pixels to display
 * pixels, and displaySize, which also becomes the component's minimum, maximum and preferred size.
 * With auto scale on, setBounds and setFrameSize recompute scale so the cropped frame fits the
 * bounds while keeping its aspect ratio.
 */
package com.quanoria.uv.media.java.swing;

import com.quanoria.uv.media.core.VideoFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.VolatileImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Component that displays video frames with optional image and animation
 * overlays and subtitles.
 * 
 */
public final class JVideoScreen extends JComponent implements SwingConstants
{
    /**
     * Cycles through its frames once per period, measured from startNanos in System.nanoTime
     * units.
     */
    public final static class AnimationOverlay
    {
        public  final String                  description;
        private final long                    periodNanos;
        private final BufferedImage[]         frames;
        private       long                    startNanos;
        /**
         * Volatile so another thread can move the overlay; a null origin skips drawing it.
         */
        public  volatile Point                origin;

        public AnimationOverlay(final String description, final Point origin, final int periodMillis, final BufferedImage[] frames)
        {
            this.description = description;
            this.origin      = origin;
            // Zero makes frame() divide by zero.
            this.periodNanos = 1000L * 1000 * periodMillis;
            this.frames      = frames;
            this.startNanos  = System.nanoTime();
        }

        /**
         * Restarts the cycle, so frame(startNanos) returns frames[0].
         */
        public final void    reset(final long startNanos)
        {
            this.startNanos = startNanos;
        }

        public final BufferedImage frame(final long nanoTime)
        {
            // Example: period 1000 ms, 4 frames, 2.6 s after start gives (2.6e9 mod 1e9) * 4 / 1e9
            // = 0.6e9 * 4 / 1e9 = 2, so frames[2] is shown.
            final int index = (int)(((nanoTime - startNanos) % periodNanos) * frames.length / periodNanos);
            return frames[index];
        }
    }

    /**
     * Static image drawn unscaled at origin; renderFrame skips it while origin or image is null.
     */
    public final static class ImageOverlay
    {
        public  final String        description;
        public  volatile Point      origin;
        public  volatile BufferedImage image;
        public ImageOverlay(final String description, final Point origin, final BufferedImage image)
        {
            this.description = description;
            this.origin      = origin;
            this.image       = image;
        }

        @Override
        public final String toString()
        {
            return description;
        }
    }

    private final static Dimension     defaultFrameSize   = new Dimension(160, 120);

    /**
     * Packed int ARGB: alpha in bits 24-31, red 16-23, green 8-15, blue 0-7, matching the masks
     * given to the sample model in setFrameSizeInternal.
     */
    private final static ColorModel    defaultColorModel  = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff,
                                                              0xff000000);

    private final static Point         zeroOrigin         = new Point(0, 0);

    /**
     * Shared empty array meaning no subtitles; renderFrame skips drawing for it.
     */
    private final static String[]      noSubtitles        = new String[] { };

    private RenderingHints             renderingHints     = null;       // hints
    // for
    // Java2D
    // rendering

    private boolean                    flipped            = false;
    private boolean                    mirrored           = false;
    private double                     scale              = 1.0;

    /**
     * Copy-on-write, so callers may add or remove overlays while renderFrame iterates the list.
     */
    private List<AnimationOverlay>     animationOverlays  = new CopyOnWriteArrayList<AnimationOverlay>();
    /**
     * When true, overlays are positioned relative to the centered frame; when false, relative to
     * the component's top-left corner.
     */
    private boolean                    animationOverlaysRelative = true;

    private List<ImageOverlay>         imageOverlays      = new CopyOnWriteArrayList<ImageOverlay>();
    private boolean                    imageOverlaysRelative = true;

    /**
     * When true, scale follows the component bounds through applyAutoScale.
     */
    private boolean                    autoScaleOnResize  = false;
    /**
     * Bounds recorded by setBounds, updated only on changes of more than 5 px; used both for auto
     * scaling and for centering in renderFrame.
     */
    private int                        boundsWidth        = 0;
    private int                        boundsHeight       = 0;

    private String[]                   subtitles          = noSubtitles;
    private int                        subtitleAlignment  = CENTER;
    private Color                      subtitleColor      = Color.WHITE;
    private Font                       subtitleFont       = new Font("Courier", Font.PLAIN, 24);
    private boolean                    subtitleRelative   = true;

    private boolean                    buffered           = true;
    private VolatileImage              buffer             = null;
    private int                        bufferHeight       = 0;
    private int                        bufferWidth        = 0;
    // current frame image
    private java.awt.Image             image              = null;
    /**
     * Pixels cut from each edge of the frame before display, or null for no crop.
     */
    private Insets                     cropOffset         = null;
    // dimensions of image
    private Dimension                  frameSize          = null;
    /**
     * Applied only when setFrame builds an image, so it must describe the layout of frame.rgb.
     */
    private ColorModel                 frameColorModel    = defaultColorModel;
    /**
     * Rebuilt for each new frame size; its width and height must match the frames passed to
     * setFrame.
     */
    private SampleModel                sampleModel        = null;
    // dimension of scaled image
    private Dimension                  displaySize        = getDefaultFrameSize();
    // transform from frame space => display space
    private AffineTransform            transform          = null;

    /**
     * Returns default frame size.
     * 
     * @return default frame size.
     */
    public final static Dimension getDefaultFrameSize()
    {
        return defaultFrameSize;
    }

    /**
     * Equivalient to {@link #JVideoScreen(Dimension)} via
     * {@link #getDefaultFrameSize()}.
     */
    public JVideoScreen()
    {
        this(getDefaultFrameSize());
    }

    /**
     * Instantiates and sets preferred component size.
     * 
     * @param d
     *            component size or {@code null} for defaults to be assumed.
     */
    public JVideoScreen(final Dimension d)
    {
        // A null d falls back to the default 160x120 inside setFrameSizeInternal.
        setPreferredSize(d);
        setFrameSizeInternal(d);
    }

    public final List<AnimationOverlay> getAnimationOverlays()
    {
        return animationOverlays;
    }

    public final void    setAnimationOverlaysRelativeToVideoFrame(final boolean animationOverlaysRelative)
    {
        this.animationOverlaysRelative = animationOverlaysRelative;
    }

    public final boolean getAutoScaleOnResize()
    {
        return autoScaleOnResize;
    }

    public final boolean getFlipFlag()
    {
        return flipped;
    }

    public final Dimension getFrameSize()
    {
        return frameSize;
    }

    public final List<ImageOverlay> getImageOverlays()
    {
        return imageOverlays;
    }

    public final void    setImageOverlaysRelativeToVideoFrame(final boolean imageOverlaysRelative)
    {
        this.imageOverlaysRelative = imageOverlaysRelative;
    }

    public final boolean getMirrorFlag()
    {
        return mirrored;
    }

    public final double  getScaleFactor()
    {
        return scale;
    }

    /**
     * Vertical flip; an unchanged value returns early and skips rebuilding the transform and
     * repainting.
     */
    public final void flip(final boolean flip)
    {
        if (flipped == flip)
        {
            return;
        }
        flipped = flip;
        transform = createTransform();
        repaint();
    }

    /**
     * Horizontal mirror, handled like flip.
     */
    public final void mirror(final boolean mirror)
    {
        if (mirrored == mirror)
        {
            return;
        }
        mirrored = mirror;
        transform = createTransform();
        repaint();
    }

    /**
     * Compares doubles exactly; a new value rebuilds the transform and recomputes displaySize,
     * which also repaints.
     */
    public final void scale(final double scale)
    {
        if (this.scale == scale)
        {
            return;
        }
        this.scale = scale;
        transform = createTransform();
        updateDisplaySize(frameSize);
    }

    /**
     * Controls whether incoming frames should be resized in according to video
     * screen bounds.
     * 
     * @param autoScale
     */
    public final void setAutoScaleOnResize(final boolean autoScale)
    {
        if (autoScaleOnResize == autoScale)
        {
            return;
        }
        autoScaleOnResize = autoScale;
        // applyAutoScale returns false only when auto scale is off, so turning it off restores
        // scale 1.0 and turning it on fits the current bounds at once.
        if (!applyAutoScale())
        {
            // reset scale
            scale(1.0);
        }
    }

    /**
     * Sets video {@code frame} and requests repaint.
     */
    public final void setFrame(final VideoFrame frame)
    {
        // Frames without pixel data are ignored, and the previous image stays on screen.
        if ((frame == null) || (frame.rgb == null))
        {
            return;
        }
        // Updating the size first makes sampleModel match this frame before its pixels are
        // wrapped.
        setFrameSize(frame.width, frame.height);

        final JVideoScreen screen = JVideoScreen.this;

        final int[] argb = frame.rgb;

        // The image is backed by frame.rgb through DataBufferInt, using the current frame color
        // model.
        final BufferedImage image = new BufferedImage(screen.frameColorModel, Raster.createWritableRaster(
            screen.sampleModel,
            new DataBufferInt(argb, argb.length), zeroOrigin), false, null);

        // setImage passes the same dimensions back to setFrameSize, which then changes nothing.
        setImage(image);
    }

    /**
     * Sets color model used to display passed video frames.
     * 
     * @param colorModel
     *            color model or {@code null} for default to be assumed.
     */
    public final void setFrameColorModel(final ColorModel colorModel)
    {
        // Takes effect from the next setFrame; the image already shown keeps the model it was
        // built with.
        frameColorModel = (colorModel == null) ? defaultColorModel : colorModel;
    }

    /**
     * Use in order to crop specified number of pixels at each edge
     * 
     * @param frameCropOffset
     *            insets or {@code null} to clear previously set crop.
     */
    public final void setFrameCropOffset(final Insets frameCropOffset)
    {
        // Both null, or equal Insets below, means no change, so the transform and size are not
        // rebuilt.
        if ((cropOffset == null) && (frameCropOffset == null))
        {
            return;
        }
        if ((cropOffset != null) && (cropOffset.equals(frameCropOffset)))
        {
            return;
        }
        cropOffset = frameCropOffset;
        transform = createTransform();
        updateDisplaySize(frameSize);
    }

    /**
     * Use in order to crop specified number of pixels at each edge
     * 
     * @param frameCropOffset
     *            4 elements offset {@code[top left bottom right]} in pixels or
     *            {@code null} to clear previously set crop.
     */
    public final void setFrameCropOffset(final int[] frameCropOffset)
    {
        // The array order top, left, bottom, right matches the Insets constructor; a non-null
        // array needs at least 4 elements.
        setFrameCropOffset(frameCropOffset == null ? null : new Insets(frameCropOffset[0], frameCropOffset[1],
            frameCropOffset[2], frameCropOffset[3]));
    }

    /**
     * Sets size of the frame dimensions and recalculates component size in
     * according to current {@link #scale(double)}}.
     * 
     * @param width
     *            frame width.
     * @param height
     *            frame height.
     */
    public final void setFrameSize(final int width, final int height)
    {
        // A change is accepted when either dimension differs from the current one and is positive;
        // the new size then takes both values as passed.
        if (((frameSize.width != width) && (width > 0)) || ((frameSize.height != height) && (height > 0)))
        {
            setFrameSizeInternal(new Dimension(width, height));
            // Refits scale to the bounds for the new frame size when auto scale is on.
            applyAutoScale();
        }
    }

    public final void setImage(final java.awt.Image image)
    {
        final JVideoScreen screen = this;
        screen.image = image;
        if (image != null)
        {
            // Image.getWidth(null) can return -1 while the size is unknown; setFrameSize ignores
            // non-positive values.
            screen.setFrameSize(image.getWidth(null), image.getHeight(null));
        }
        screen.repaint();
    }

    public final void setRenderingHints(final RenderingHints renderingHints)
    {
        this.renderingHints = renderingHints;
    }

    /**
     * Sets subtitle for the video frame.
     * 
     * @param subtitle
     *            subtitle or {@code null} for clearing subtitle stored before.
     */
    public final void setSubtitle(final String subtitle)
    {
        // A single line is wrapped in a one-element array so renderFrame handles one or many lines
        // the same way.
        subtitles = subtitle == null ? noSubtitles : new String[] { subtitle };
    }

    /**
     * Sets subtitles for the video frame.
     * 
     * @param subtitles
     *            subtitles.
     */
    public final void setSubtitle(final String[] subtitles)
    {
        // Null is accepted; renderFrame skips drawing for null and for an empty array.
        this.subtitles = subtitles;
    }

    /**
     * Sets subtitles horizontal alignment in the frame.
     * 
     * @param alignment
     *            {@link SwingConstants#LEFT},{@link SwingConstants#CENTER},{@link SwingConstants#RIGHT}
     *            .
     */
    public final void setSubtitleAlignment(final int alignment)
    {
        // Values other than CENTER and RIGHT fall into renderFrame's default branch, which
        // left-aligns.
        subtitleAlignment = alignment;
    }

    public final void setSubtitleColor(final Color color)
    {
        if (color == null)
        {
            return;
        }
        subtitleColor = color;
    }

    public final void setSubtitleFont(final Font font)
    {
        if (font == null)
        {
            return;
        }
        subtitleFont = font;
    }

    /**
     * Specifies if subtitles must be placed relatively to the frame or
     * component.
     */
    public final void setSubtitleRelativeToVideoFrame(final boolean subtitleRelative)
    {
        this.subtitleRelative = subtitleRelative;
    }

    @Override
    public final void setBounds(final int x, final int y, final int width, final int height)
    {
        super.setBounds(x, y, width, height);

        // 5 px hysteresis. Example: from 640 wide, a move to 643 keeps the old scale, while 646
        // records new bounds and refits.
        if ((Math.abs(width - boundsWidth) > 5) || (Math.abs(height - boundsHeight) > 5))
        {
            boundsWidth = width;
            boundsHeight = height;
            applyAutoScale();
        }
    }

    @Override
    public final void paintComponent(final Graphics g)
    {
        final int width  = getWidth();
        final int height = getHeight();

        if (buffered)
        {
            // Same back-buffer protocol as the seek bar: rebuild on resize, then validate, render
            // and copy until the contents survive.
            if ((buffer == null) || (bufferWidth != width || bufferHeight != height))
            {
                bufferWidth = width;
                bufferHeight = height;
                buffer = createBuffer();
            }

            do
            {
                switch (buffer.validate(getGraphicsConfiguration()))
                {
                    // Falls through so a rebuilt image is rendered at once.
                    case VolatileImage.IMAGE_INCOMPATIBLE:
                        buffer = createBuffer();
                    case VolatileImage.IMAGE_RESTORED:
                    case VolatileImage.IMAGE_OK:
                        do
                        {
                            final Graphics graphics = buffer.createGraphics();
                            renderFrame(graphics, bufferWidth, bufferHeight);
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
            renderFrame(g, width, height);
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

    private final void renderFrame(final Graphics g, final int width, final int height)
    {
        // Centers using the last recorded bounds, not this paint's width. Example: bounds 640x480
        // and display size 320x240 give offsets 160 and 120; a display larger than the bounds
        // gives negative offsets.
        final int      offsetX = (boundsWidth  - displaySize.width)  / 2;
        final int      offsetY = (boundsHeight - displaySize.height) / 2;
        final Graphics2D g2 = (Graphics2D)g;
        if (renderingHints != null)
        {
            g2.setRenderingHints(renderingHints);
        }
        // When both offsets are zero the background is not filled.
        if (offsetX != 0 || offsetY != 0)
        {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, width, height);
        }
        if (image != null)
        {
            // The translation is undone afterwards, so overlays and subtitles choose their own
            // origin.
            g2.translate(offsetX, offsetY);
            if (cropOffset != null && image instanceof BufferedImage)
            {
                final int x = cropOffset.left;
                final int y = cropOffset.top;

                final int w = frameSize.width - (cropOffset.left + cropOffset.right);
                final int h = frameSize.height - (cropOffset.top + cropOffset.bottom);

                // getSubimage shares pixels with the full image; w and h come from frameSize, so
                // the crop must leave a positive area inside the frame.
                final BufferedImage inner = ((BufferedImage)image).getSubimage(x, y, w, h);

                // The transform was built from the cropped size, so flips pivot on the visible
                // area.
                g2.drawImage(inner, transform, null);
            }
            else
            {
                g2.drawImage(image, transform, null);
            }
            g2.translate(-offsetX, -offsetY);
        }

        if (!imageOverlays.isEmpty())
        {
            if (imageOverlaysRelative)
            {
                g2.translate(offsetX, offsetY);
            }
            for (final ImageOverlay imageOverlay : imageOverlays)
            {
                if (imageOverlay.origin != null && imageOverlay.image != null)
                {
                    g2.drawImage(imageOverlay.image, imageOverlay.origin.x, imageOverlay.origin.y, null);
                }
            }
            if (imageOverlaysRelative)
            {
                g2.translate(-offsetX, -offsetY);
            }
        }

        if (!animationOverlays.isEmpty())
        {
            if (animationOverlaysRelative)
            {
                g2.translate(offsetX, offsetY);
            }
            // One timestamp per paint keeps all animations in step with each other.
            final long nanoTime = System.nanoTime();
            for (final AnimationOverlay animationOverlay : animationOverlays)
            {
                if (animationOverlay.origin != null)
                {
                    g2.drawImage(animationOverlay.frame(nanoTime), animationOverlay.origin.x, animationOverlay.origin.y,
                        null);
                }
            }
            if (animationOverlaysRelative)
            {
                g2.translate(-offsetX, -offsetY);
            }
        }

        // A local copy keeps one array for the whole draw even if setSubtitle replaces the field
        // meanwhile.
        final String[] subtitleLines = subtitles;
        if (subtitleLines != null && subtitleLines.length != 0)
        {
            if (subtitleRelative)
            {
                g2.translate(offsetX, offsetY);
            }
            g2.setColor(subtitleColor);
            g2.setFont(subtitleFont);
            // The area used for alignment: the scaled frame when relative, the whole component
            // otherwise.
            final int subtitleWidth  = subtitleRelative ? displaySize.width : width;
            final int subtitleHeight = subtitleRelative ? displaySize.height : height;
            final int fontSize = subtitleFont.getSize();
            // Lines stack upward from the bottom, leaving one font size below the last baseline.
            // Example: 2 lines, font size 24, height 480 give baselines 408 and 432.
            int y = subtitleHeight - (1 + subtitleLines.length) * fontSize;
            switch (subtitleAlignment)
            {
                case CENTER:
                    final FontMetrics fontMetrics = g2.getFontMetrics(subtitleFont);
                    for (final String subtitle : subtitleLines)
                    {
                        g2.drawString(subtitle, (subtitleWidth - fontMetrics.stringWidth(subtitle)) / 2, y);
                        y += fontSize;
                    }
                    break;
                case RIGHT:
                    final FontMetrics fontMetrics2 = g2.getFontMetrics(subtitleFont);
                    for (final String subtitle : subtitleLines)
                    {
                        // The right margin is two font sizes, mirroring the default branch's left
                        // margin.
                        g2.drawString(subtitle, subtitleWidth - fontMetrics2.stringWidth(subtitle) - (fontSize * 2), y);
                        y += fontSize;
                    }
                    break;
                default:
                    final int x = fontSize * 2;
                    for (final String subtitle : subtitleLines)
                    {
                        g2.drawString(subtitle, x, y);
                        y += fontSize;
                    }
                    break;
            }
            if (subtitleRelative)
            {
                g2.translate(-offsetX, -offsetY);
            }
        }
    }

    private final VolatileImage createBuffer()
    {
        if (buffer != null)
        {
            buffer.flush();
        }

        final VolatileImage buffer = createVolatileImage(bufferWidth, bufferHeight);
        // Asks Java2D to give this image the highest priority for hardware acceleration.
        buffer.setAccelerationPriority(1.0f);
        return buffer;
    }

    /**
     * Sizes the transform on the visible area. Example: a 640x480 frame with 10 px cropped on
     * every side gives 620x460.
     */
    private final AffineTransform createTransform()
    {
        if (cropOffset == null)
        {
            return buildTransform(frameSize.width, frameSize.height, flipped, mirrored, scale);
        }

        final int w2 = frameSize.width - (cropOffset.left + cropOffset.right);
        final int h2 = frameSize.height - (cropOffset.top + cropOffset.bottom);
        return buildTransform(w2, h2, flipped, mirrored, scale);
    }

    /**
     * Checks if {@link #autoScaleOnResize} is on, and if so calculates percent
     * by which {@link #frameSize} should be blown up to fill bounding box as
     * big as possible. Then applies the scale factor.
     * 
     * @return if scaling was succesfully applied.
     * 
     */
    private final boolean applyAutoScale()
    {
        // Returns true whenever auto scale is on, whether or not the bounds were usable.
        if (!autoScaleOnResize)
        {
            return false;
        }
        // The bounds are zero before the first setBounds, so scale falls back to 1.0.
        if (boundsWidth == 0 || boundsHeight == 0)
        {
            scale(1.0);
        }
        else
        {
            if (cropOffset == null)
            {
                // The smaller ratio keeps the aspect ratio. Example: bounds 800x600 and frame
                // 320x240 give 2.5, while bounds 800x400 give min(2.5, 1.667), so height limits
                // the scale.
                scale(Math.min(boundsWidth / (float)frameSize.width, boundsHeight / (float)frameSize.height));
            }
            else
            {
                scale(Math.min(boundsWidth / (float)(frameSize.width - cropOffset.left - cropOffset.right), boundsHeight
                    / (float)(frameSize.height - cropOffset.top - cropOffset.bottom)));
            }
        }
        return true;
    }

    private final void setFrameSizeInternal(final Dimension d)
    {
        // Checks identity only: the same non-null object returns early, while an equal new
        // Dimension still rebuilds everything.
        if ((frameSize == d) && (d != null))
        {
            return;
        }
        frameSize  = (d == null) ? getDefaultFrameSize() : d;
        // Scanline stride equals the width, so rows are packed with no padding, in the same ARGB
        // layout as defaultColorModel.
        sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, frameSize.width, frameSize.height, frameSize.width,
            new int[] { 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 });
        // Rebuilt only if it already exists, so it stays null until flip, mirror, scale or a crop
        // change creates it.
        transform = (transform == null) ? null : createTransform();
        updateDisplaySize(frameSize);
    }

    private final void updateDisplaySize(final Dimension d)
    {
        // Example: a 640x480 frame at scale 0.5 with no crop gives 320x240, and with 10 px cropped
        // on every side gives 310x230.
        final Dimension displaySize2 = (cropOffset == null) ? new Dimension((int)(scale * d.width), (int)(scale * d.height))
                : new Dimension((int)(scale * (d.width - cropOffset.left - cropOffset.right)), (int)(scale
                    * (d.height - cropOffset.top - cropOffset.bottom)));
        final Dimension modifiedSizeIfTooSmall;
        // Only when both dimensions fit within 160x120 is the default size used in their place;
        // 100x200 is kept as is.
        if (displaySize2.width <= getDefaultFrameSize().width && displaySize2.height <= getDefaultFrameSize().height)
        {
            modifiedSizeIfTooSmall = getDefaultFrameSize();
        }
        else
        {
            modifiedSizeIfTooSmall = displaySize2;
        }
        // Sizes are set and layout invalidated only on a real change, but a repaint always
        // follows.
        if (!displaySize.equals(modifiedSizeIfTooSmall))
        {
            displaySize = modifiedSizeIfTooSmall;
            setMaximumSize(modifiedSizeIfTooSmall);
            setMinimumSize(modifiedSizeIfTooSmall);
            setPreferredSize(modifiedSizeIfTooSmall);
            invalidate();
        }
        repaint();
    }

    /**
     * vflip receives the flip flag and hflip the mirror flag; returns null when scale is 1.0 and
     * neither is set.
     */
    private final static AffineTransform buildTransform(final int w, final int h, final boolean vflip, final boolean hflip,
                                                        final double scale)
    {
        final int    hScale = hflip ? -1 : 1;
        final int    vScale = vflip ? -1 : 1;
        final AffineTransform trans;
        if (scale == 1.0)
        {
            if (!vflip && !hflip)
            {
                return null;
            }
            trans = new AffineTransform();
            if (vflip)
            {
                // The translate followed by a -1 scale maps y to h - y. Example with h 480: row 0
                // lands at 480 and row 480 at 0.
                trans.translate(0, h);
            }
            if (hflip)
            {
                trans.translate(w, 0);
            }
            trans.scale(hScale, vScale);

        }
        else
        {
            trans = new AffineTransform();
            if (vflip)
            {
                // The translation uses the scaled extent. Example: w 320, scale 2, mirrored maps x
                // 0 to 640 and x 320 to 0.
                trans.translate(0, scale * h);
            }
            if (hflip)
            {
                trans.translate(scale * w, 0);
            }
            trans.scale(hScale * scale, vScale * scale);
        }
        return trans;
    }
}
