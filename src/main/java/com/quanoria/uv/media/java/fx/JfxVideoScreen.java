/*
 * Draws the latest video frame on a resizable JavaFX Canvas, scaled, optionally mirrored, flipped
 * and cropped, and centred over black padding. Image overlays, animated overlays and left-aligned
 * subtitles are painted on top. The frame size, crop insets and scale factor together give a
 * display size, which becomes the canvas's preferred and actual size and is replaced by the
 * default size when both dimensions fall within it. Setters that change the frame, crop, scale,
 * flip or mirror end in redraw, which paints immediately; subtitle setters only store values for
 * the next redraw. With auto scaling on, resize feeds the canvas size back into the scale so the
 * cropped frame fits it.
 */
package com.quanoria.uv.media.java.fx;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public final class JfxVideoScreen extends Canvas
{

    public static final class ImageOverlay
    {
        public final String       description;
        
        public volatile Point2D   origin;
        public volatile Image     image;
        
        public ImageOverlay(String desc, Point2D origin, Image image)
        {
            description  = desc;
            this  .origin= origin;
            this  .image = image;
        }
        
        @Override
        public final String toString()
        {
            return description;
        }
    }
    
    /**
     * An animation cycles through its frames once per period, measured from startTime.
     */
    public static final class AnimationOverlay
    {
        public final String       description;
        
        public volatile Point2D   origin;
        private final long        periodNanos;
        private final Image    [] frames;
        private      long         startTime;
        
        public AnimationOverlay(String desc, Point2D origin, int periodMillis, Image [] frames)
        {
            description  = desc;
            this  .origin= origin;
             periodNanos = periodMillis*1000000L;
            this  .frames= frames;
            startTime    = System.nanoTime();
        }
        
        public final void reset(long startTime)
        {
             this.startTime = startTime;
        }
        
        /**
         * The index is the elapsed time within the current period scaled to the frame count. With
         * a 1000 ms period, 4 frames and 2300 ms elapsed, the remainder is 300 ms and 300*4/1000
         * gives frame 1. The period must be positive, and currentTime must not precede startTime
         * or the index turns negative.
         */
        public final Image frame(long currentTime)
        {
            return frames[ (int)
                            ((        (currentTime - startTime)
                             % periodNanos)
                           *
                             frames.length / periodNanos)
                         ];
        }

    }
    
    /**
     * Frame size used when none is given, and the lower bound for the display size.
     */
    private static final Dimension2D  defaultSize = new Dimension2D(160.0d, 120.0d);
    
    public static final Dimension2D getDefaultFrameSize()
    {
        return defaultSize;
    }
    
    private boolean flipped          = false;
    private boolean mirrored         = false;
    private double  scaleFactor      = 1.0d;
    
    /**
     * Copy-on-write lists let callers add or remove overlays while redraw iterates over them.
     */
    private List<AnimationOverlay>    animationOverlays = new CopyOnWriteArrayList<AnimationOverlay>();
    private List<ImageOverlay>        imageOverlays     = new CopyOnWriteArrayList<ImageOverlay>();
    
    private boolean   autoScaleOnResize = false;
    /**
     * Last canvas size accepted by resize; zero until the first accepted resize.
     */
    private double    
                      lastWidth =0.0d, 
                      lastHeight=0.0d;
    private String [] subtitles         = new String      [0];
    private TextAlignment
                      subtitleAlignment = TextAlignment.LEFT;
    private Color     subtitleColor     = Color.WHITE;
    private Font      subtitleFont      = new Font("Courier", 24.0d);
    private Image     image             = null;
    /**
     * Insets trimmed from the frame before scaling and drawing; null means no cropping.
     */
    private Insets    frameCropOffset   = null;
    /**
     * Size of the source frame in pixels, as opposed to displaySize, which is taken after crop and
     * scale.
     */
    private Dimension2D
                      frameSize         = null;
    private Dimension2D
                      /* desired display size */
                      displaySize       = getDefaultFrameSize();

    public JfxVideoScreen()
    {
        // frameSize starts null, so this sets it to the default. The resulting display size equals
        // the initial one, so width and height are not set here and the canvas keeps its initial
        // size until something else sizes it.
        updateFrameSize(getDefaultFrameSize());
    }
    
    public JfxVideoScreen(Dimension2D  size)
    {
        updateFrameSize(size);
        // The canvas takes the display size, which is at least the default frame size.
        setWidth   ( displaySize.getWidth ());
        setHeight  ( displaySize.getHeight());
    }
    
    /**
     * The live list is returned, so changes show at the next redraw.
     */
    public final List<AnimationOverlay> getAnimationOverlays()
    {
        return animationOverlays;
    }
    
    public final boolean
                    getAutoScaleOnResize()
    {
         return     autoScaleOnResize;
    }
    
    public final boolean
                    getFlipFlag()
    {
        return      flipped;
    }
    
    public final Dimension2D
                    getFrameSize()
    {
        return     frameSize;
    }
    
    public final List<ImageOverlay>
                    getImageOverlays()
    {
        return        imageOverlays;
    }
    
    public final boolean
                    getMirrorFlag()
    {
        return      mirrored;
    }
    
    public final double
                    getScaleFactor()
    {
        return      scaleFactor;
    }
    
    public final void flip(boolean flag)
    {
        if (flipped == flag)
        {
            return;
        }
        flipped = flag ;
        redraw( );
    }
    
    public final void mirror(boolean flag)
    {
        if (mirrored== flag)
        {
            return;
        }
        mirrored   = flag;
        redraw( );
    }
    
    /**
     * The comparison is exact; any new factor recomputes the display size from the current frame
     * size, which also redraws.
     */
    public final void scale( final double factor)
    {
        if (scaleFactor
         == factor)
        {
            return;
        }
        scaleFactor = factor;
        updateDisplaySize(frameSize/* apply on last known size */);
    }
    
    public final void setAutoScaleOnResize(boolean autoScaleOnResize)
    {
        // Turning auto scaling on fits the scale to the last canvas size; turning it off makes
        // applyAutoScale return false, so the scale returns to 1.
        final boolean adjust = this .autoScaleOnResize != autoScaleOnResize;
        if (adjust)
        {
            this.autoScaleOnResize =      autoScaleOnResize;
            if (!applyAutoScale())
            {
                scale(1.0d);
            }
        }
    }
    
    public final void setFrame(VideoFrame frame)
    {
        // Frames without pixel data are ignored and leave the current picture in place.
        if (! (frame != null && frame.rgb != null))
        {
            return;
        }
        WritableImage wi = null;
        // A new image is allocated when the frame size changes or no writable image is held yet;
        // otherwise the current image is reused.
        if ( setFrameSize(frame.width, frame.height) || !(image instanceof WritableImage))
        {
            image = wi= new WritableImage  ( frame.width,
                                            frame.height);
        }
        else
        {
            if (  image  != null && image instanceof WritableImage )
            {
                wi          = (WritableImage) image;
            }
        }
        if (wi != null)
        {
            // Pixels are premultiplied ARGB ints, one row every frame.width entries, written over
            // the whole image.
            wi.        getPixelWriter()
            .      setPixels(0      , 0       , 
                             frame.width, frame.height,
                             PixelFormat.getIntArgbPreInstance(),
                             frame.rgb, 0,
                             frame.width);
        }
        redraw();
    }
    
    public final void setFrameCropOffset(Insets frameCropOffset)
    {
        this.frameCropOffset = frameCropOffset;
        updateDisplaySize   (frameSize
                             /* apply on last known size */);
    }
    
    /**
     * A change is taken when at least one dimension differs and is positive, and both given values
     * are then used as they are. For a 640x480 frame, 0x480 is ignored, while 320x240 resizes and
     * reapplies auto scaling.
     */
    public final boolean setFrameSize(int frameWidth, int frameHeight)
    {
        if (  (frameSize.getWidth () != frameWidth  && frameWidth  > 0)
            ||(frameSize.getHeight() != frameHeight && frameHeight > 0))
        {
            updateFrameSize( new Dimension2D(frameWidth , 
                                             frameHeight) );
            applyAutoScale  ( );
            return true     ;
        }
        return false;
    }
    
    /**
     * A null image clears the picture but keeps the frame size; a non-writable image is replaced
     * by a fresh writable one on the next setFrame.
     */
    public final void setImage(Image img)
    {
        image = img;
        if (         img != null)
        {
            setFrameSize( (int) img.getWidth(),
                          (int) img.getHeight());
        }
        redraw();
    }
    
    public final void setSubtitle (String text)
    {
        subtitles = text    == null
                    ? new String[0]
                    : new String[]{ text };
    }
    
    /**
     * The array is kept as given; null simply draws no subtitles.
     */
    public final void setSubtitle (String[] lines)
    {
        subtitles = lines;
    }
    
    /**
     * RIGHT and CENTER suppress subtitles in redraw, while LEFT and JUSTIFY take the default
     * branch that draws them.
     */
    public final void setSubtitleAlignment(final TextAlignment alignment)
    {
        subtitleAlignment = alignment;
    }
    
    public final void setSubtitleColor(final Color color)
    {
        if (color  ==        null )
        {
            return;
        }
        subtitleColor =      color;
    }
    
    public final void setSubtitleFont (final Font  font)
    {
        if (font   ==        null )
        {
            return;
        }
        subtitleFont = font  ;
    }
    
    /**
     * Reporting resizable, with bounds from 1 to Double.MAX_VALUE, lets layout parents size the
     * canvas through resize.
     */
    @Override
    public final boolean isResizable()
    {
        return true;
    }
    
    @Override
    public final double minWidth (double height)
    {
        return 1;
    }
    
    @Override
    public final double minHeight(double widthh)
    {
        return 1;
    }
    
    @Override
    public final double maxWidth (double height)
    {
        return Double.MAX_VALUE;
    }
    
    @Override
    public final double maxHeight(double widthh)
    {
        return Double.MAX_VALUE;
    }
    
    @Override
    public final void resize( double width,  double height  )
    {
        super.     resize(width,             height  );
        
        // Changes of 5 pixels or less in both dimensions are ignored, so going from 800x600 to
        // 803x600 keeps the scale, while 806x600 refits it.
        if (     Math.abs(width  -lastWidth)>5.0d
             || Math.abs(height -lastHeight)>5.0d)
        {
            lastWidth         = width;
            lastHeight        = height;
            applyAutoScale();
        }
    }
    
    /**
     * Returns whether auto scaling is on, not whether the scale changed. The factor fits the
     * cropped frame inside the last canvas size: an 800x600 canvas with a 640x480 frame gives
     * min(1.25, 1.25) = 1.25. With 40-pixel left and right crops, the width ratio becomes 800/560
     * and the height ratio of 1.25 still wins.
     */
    private boolean applyAutoScale()
    {
        if (autoScaleOnResize)
        {
            // Before any accepted resize there is no canvas size to fit, so the scale falls back
            // to 1.
            if (lastWidth!= 0
                    &&lastHeight != 0 )
            {
                scale (frameCropOffset == null
                       ? (  Math.min(lastWidth /   frameSize.
                                                   getWidth ()
                                    ,lastHeight/   frameSize.
                                                   getHeight())
                         )
                       : (  Math.min(lastWidth /  (frameSize.
                                                   getWidth ()
                                                 - frameCropOffset.getLeft()
                                                 - frameCropOffset.getRight()),
                                        lastHeight/ (frameSize.
                                                     getHeight()
                                                   - frameCropOffset.getTop ()
                                                   - frameCropOffset.getBottom()))
                        ));
            }
            else
            {
                scale(1.0d);
            }
            return true /* adjusted */;
        }
        return false    /* unchanged*/;
    }
    
    private void updateFrameSize(Dimension2D  actualSize)
    {
        // The comparison is by reference, so an equal but distinct Dimension2D still recomputes
        // the display size. Null selects the default size.
        if (frameSize
                 ==
            actualSize)
        {
            return;
        }
        frameSize = actualSize
                  == null
                  ?          getDefaultFrameSize()
                  : actualSize;
        updateDisplaySize  (frameSize);
    }
    
    private void updateDisplaySize(Dimension2D actualSize)
    {
        // The display size is the cropped frame times the scale: 640x480 with no crop at scale 0.5
        // gives 320x240. Only when both dimensions fit within 160x120 is the default used, so
        // 100x100 becomes 160x120 while 200x100 stays as it is.
        final Dimension2D size = frameCropOffset == null
               ? new Dimension2D(scaleFactor *      actualSize.getWidth   ()
                                ,scaleFactor *      actualSize.getHeight  ())
               : new Dimension2D(scaleFactor *     (actualSize.getWidth   ()
                                                  - frameCropOffset.getLeft()
                                                  - frameCropOffset.getRight()),
                                 scaleFactor *     (actualSize.getHeight  ()
                                                  - frameCropOffset.getTop ()
                                                  - frameCropOffset.getBottom()));
        /* sizes within the default size are compared as the default size */
        final Dimension2D   dispSize = !(    size.getWidth   ()> 
                                        getDefaultFrameSize().getWidth ())
                                        &&  !(size.getHeight()> 
                                        getDefaultFrameSize().getHeight()) 
                                            ?   getDefaultFrameSize()
                                            :   size;
        // Preferred and actual size change only when the display size does, but the canvas is
        // redrawn either way.
        if (!displaySize .equals  (dispSize))
        {
              displaySize  = dispSize;
            prefWidth      (dispSize.getWidth   ());
            setWidth       (dispSize.getWidth   ());
            prefHeight     (dispSize.getHeight  ());
            setHeight      (dispSize.getHeight  ());
        }
        redraw();
    }
    
    private void redraw()
    {
        final double width  = this.getWidth ();
        final double height = this.getHeight();
        final double area   = width * height;
        // A canvas with zero width or height has nothing to paint.
        if (area == 0)
        {
            return;
        }
        GraphicsContext g2d = this .getGraphicsContext2D();
        // dx and dy centre the display rectangle in the canvas; any offset means padding, so the
        // whole canvas is cleared to black first.
        final double dx = (  width -   displaySize.
                                           getWidth ())/2;
        final double dy = ( height -   displaySize.
                                           getHeight())/2;
        if (dx != 0 || dy != 0)
        {
            g2d.setFill (Color.BLACK);
            g2d.fillRect( 0   ,0   ,
                        width ,height);
        }
        g2d.translate(dx, dy);
        
        final Image     image = this. image;
        final Insets   crop   = this. frameCropOffset;
        if (image   !=     null)
        {
            if (crop==     null)
            {
                // The affine (mxx, myx, mxy, myy, mxt, myt) scales by the factor and negates an
                // axis when mirrored or flipped. It then shifts by the scaled size so the image
                // lands back in place: at scale 2 and width 160, mirroring maps x=0 to 320 and
                // x=160 to 0.
                g2d.transform(  (mirrored ? -1 : 1)*scaleFactor
                        ,0, 0                ,
                        (flipped ? -1 : 1)*scaleFactor
                        ,mirrored? scaleFactor*image   .getWidth() : 0
                        ,flipped ? scaleFactor*image   .getHeight(): 0);
                g2d .
                drawImage(      image,  0 ,  0 );
                
            }
            else
            {
                /* source offset */
                final double srcx= crop.getLeft();
                final double srcy= crop.getTop ();
                /* source size */
                final double srcw= frameSize .getWidth()
                                 -(crop.getLeft()+crop.getRight());
                final double srch= frameSize .getHeight()
                                 -(crop.getTop()+crop.getBottom());
                g2d  .transform(  (mirrored ? -1 : 1)*scaleFactor
                        ,0, 0                ,
                        (flipped ? -1 : 1)*scaleFactor
                        ,mirrored? scaleFactor*  srcw : 0
                        ,flipped ? scaleFactor*  srch : 0
                        );
                // The crop rectangle of the source is drawn at its own size at the origin, and the
                // transform then scales it, so only the cropped area reaches the display.
                g2d  .drawImage(image,
                                srcx , srcy, srcw          , srch,
                                0    ,    0, srcw          , srch);
            }
        }
        /* reset transform before painting other objects */
        g2d     .setTransform(     1 ,0 ,0                ,1 ,dx,dy);
        
        // Overlays use display coordinates relative to the centred rectangle, without scaling, and
        // image overlays are painted before animations.
        for (       ImageOverlay img: imageOverlays)
        {
            if (img.origin!=null
             && img.image != null)
            {
                g2d .drawImage(img.image, img.origin.getX (),
                                          img.origin.getY ());
            }
        }
        
        if (!       animationOverlays.isEmpty())
        {
            // One timestamp per pass keeps all animations in step. Frames advance only when redraw
            // runs, because nothing here schedules it on a timer.
            final long  currentTime = System.    nanoTime();
            for (AnimationOverlay anime: animationOverlays)
            {
                if (anime.origin!=null)
                {
                    g2d .drawImage(
                    anime .frame(currentTime), anime.origin.getX (),
                                               anime.origin.getY ());
                }
            }
        }
        
        if (        subtitles != null
                &&  subtitles.length != 0)
        {
            g2d .   setFill( subtitleColor );
            g2d .   setFont( subtitleFont  );
            // The font size serves as the line height, and the last line ends one step above the
            // bottom of the display. Height 480, size 24 and two lines give baselines at 408 and
            // 432, indented by 48.
            final double step    = subtitleFont.getSize    ( );
            double offset        = displaySize .getHeight  ()
                                 -(1+subtitles .length)* step;
            switch(      subtitleAlignment)
            {
                /* only left-aligned subtitles are drawn */
                case  RIGHT:
                case CENTER:
                    break;
                default    :{
                    final double x = step*2.0d;
                    for (String sub: subtitles)
                    {
                        g2d  .fillText(sub, 
                                       x  , offset  );
                        offset+=step;
                    }
                    break;
                }

            }
        }
        // Undoing the translation leaves the context transform at identity for the next pass.
        g2d .translate(-dx, -dy);
    }

}
