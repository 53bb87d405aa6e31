package com.quanoria.uv.media.java.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * <p>
 * Screen area selection component.
 * </p>
 */
public final class DesktopRegionSelection {

    /**
     * <p>
     * Region selection move and resize listener.
     * </p>
     */
    public static interface IListener {

        /**
         * <p>
         * Invoked when the region is moved or resized.
         * </p>
         *
         * @param bounds
         *            the new bounds of the region.
         */
        public void onChange(final Rectangle bounds);
    }

    /**
     * <p>
     * Region mouse event handler.
     * </p>
     */
    final class RegionMouseHandler extends MouseInputAdapter implements
            MouseInputListener {

        /**
         * <p>
         * Default factors, used when no edge is hit: move the whole region.
         * </p>
         * <p>X pos, Y pos, Width, Height</p>
         */
        private final int[] resizeFactors = new int[] { 1, 1, 0, 0 };

        /**
         * Last pointer position in screen coordinates. Each applied drag step uses the difference
         * from it and then advances it.
         */
        private Point lastPoint = null;

        /**
         * Row of four multipliers for the x, y, width and height deltas, chosen on press. It is
         * null until the first press, so a drag is expected to follow a press.
         */
        private int[] factors = null;

        /**
         * Time of the last applied drag step. It limits updates to one every 50 ms.
         */
        private long lastDragTime = 0;

        /**
         * <p>
         * Sole constructor.
         * </p>
         */
        public RegionMouseHandler() {
            // The handler is built by a field initializer before the edge windows exist, so it
            // only keeps the reference here.
            owner = DesktopRegionSelection.this;
        }

        /** {@inheritDoc} */
        @Override
        public final void mousePressed(final MouseEvent event) {
            // Screen coordinates are used because the window under the pointer moves with every
            // step, which would shift its local origin during the drag.
            this.lastPoint = event.getLocationOnScreen();
            this.factors = this.resizeFactors; // default: move the whole region

            final Component component;

            // Only edge windows have resize zones. A press on the centre or control dialog always
            // moves the whole region.
            if ((component = event.getComponent()) instanceof EdgeWindow) {
                final int edge;

                // A negative index means the press fell between zones or resizing is off, so the
                // move factors stay in place.
                if ((edge = edgeAt(event)) >= 0)
                    this.factors = ((EdgeWindow) component).resizeFactors[edge];
            }
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseReleased(final MouseEvent event) {
            // Apply any movement still pending from skipped drag events.
            this.lastDragTime = 0;
            mouseDragged(event);
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseDragged(final MouseEvent event) {
            // Only left-button drags change the region.
            if (!SwingUtilities.isLeftMouseButton(event))
                return;

            final long currentTime, deltaTime;

            // Events within 50 ms of the last applied step are skipped. Skipped events do not
            // advance lastPoint, so their movement is kept and the next accepted event carries the
            // whole delta. A negative difference, as after a clock change, is not throttled.
            if ((deltaTime = (currentTime = System.currentTimeMillis())
                    - this.lastDragTime) >= 0 && (deltaTime < 50))
                return;

            int deltaX;
            int deltaY;

            {
                final Point point;

                deltaX = (point = event.getLocationOnScreen()).x
                        - this.lastPoint.x;
                deltaY = point.y - this.lastPoint.y;

                // With no movement, return without touching lastPoint or the timestamp.
                if (deltaX == 0 && deltaY == 0)
                    return;

                this.lastPoint = point;
            }

            // maintain minimum sizes
            if (owner.bounds.width + this.factors[2] * deltaX < owner.minimumSize.width)
                deltaX = 0;

            if (owner.bounds.height + this.factors[3] * deltaY < owner.minimumSize.height)
                deltaY = 0;

            // Example: factors {1,1,-1,-1} with delta (+10, +5) move x by 10 and y by 5 and shrink
            // width by 10 and height by 5, so the opposite corner stays fixed. setBounds also
            // notifies the listener.
            owner.setBounds(owner.bounds.x + this.factors[0] * deltaX,
                    owner.bounds.y + this.factors[1] * deltaY, owner.bounds.width
                            + this.factors[2] * deltaX, owner.bounds.height
                            + this.factors[3] * deltaY);

            // The time is stamped only after an applied step, so skipped or zero-movement events
            // do not restart the 50 ms window.
            this.lastDragTime = currentTime;
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseMoved(final MouseEvent event) {
            final Component component;

            if (!((component = event.getComponent()) instanceof EdgeWindow))
                return;

            final EdgeWindow edgeWindow = (EdgeWindow) component;

            final int edge;

            // This uses the same zone index as mousePressed, so the cursor matches the resize a
            // press would start.
            edgeWindow.setCursor(Cursor.getPredefinedCursor((edge = edgeAt(event))
                    < 0 ? Cursor.MOVE_CURSOR : edgeWindow.cursorTypes[edge]));
        }

        /**
         * <p>
         * Get the edge the given mouse event lies on.
         * </p>
         *
         * @param event
         *            the event to get the edge of.
         *
         * @return the edge's index.
         */
        private int edgeAt(final MouseEvent event) {
            // With resizing off every point reports no zone, so presses move the region and the
            // cursor shows MOVE.
            if (!owner.resizeable)
                return -1;

            final Point point = event.getPoint();

            // Callers reach this only after checking for an EdgeWindow. Any other component would
            // fail the cast.
            final EdgeWindow component = (EdgeWindow) event.getComponent();
            final int componentWidth = component.getWidth();
            final int componentHeight = component.getHeight();

            // position and length along the edge
            final int pos = componentWidth < componentHeight ? point.y : point.x;
            final int max = componentWidth < componentHeight ? componentHeight : componentWidth;

            // The checks run in this order, so on a short strip the end zones win over the middle
            // one. Example with the defaults, a 328-pixel top strip and corner size 32: 0 to 32
            // gives 0, 132 to 196 gives 1, 296 to 328 gives 2, and the rest gives -1.
            if (pos <= owner.cornerSize)
                return 0; // start of the edge

            if (pos >= max - owner.cornerSize)
                return 2; // end of the edge

            if (Math.abs(max / 2 - pos) <= owner.cornerSize)
                return 1; // middle of the edge

            return -1; // no edge
        }

        private DesktopRegionSelection owner;
    }

    /**
     * <p>
     * Edge window.
     * </p>
     */
    public final class EdgeWindow extends JDialog {

        /**
         * <p>
         * Canvas dealing with painting the edge.
         * </p>
         */
        public final class EdgePainter extends JComponent {

            /** {@inheritDoc} */
            @Override
            public final void paintComponent(final Graphics g) {
                super.paintComponent(g);

                final int width = getWidth(), height = getHeight();

                // With resizing off the blocks are painted in the border color and no zones show.
                // The gaps between blocks show the content pane background, which holds the border
                // color.
                g.setColor(owner.getSelection().resizeable
                        ? owner.getSelection().cornerColor
                        : owner.getSelection().borderColor);

                if (width < height) {
                    // Blocks at the start, middle and end of the strip cover the same ranges
                    // edgeAt reports as zones 0, 1 and 2.
                    g.fillRect(0, 0, width, owner.getSelection().cornerSize);
                    g.fillRect(0, height / 2 - owner.getSelection().cornerSize, width,
                            2 * owner.getSelection().cornerSize);
                    g.fillRect(0, height - owner.getSelection().cornerSize, width,
                            owner.getSelection().cornerSize);
                } else {
                    g.fillRect(0, 0, owner.getSelection().cornerSize, height);
                    g.fillRect(width / 2 - owner.getSelection().cornerSize, 0,
                            2 * owner.getSelection().cornerSize, height);
                    g.fillRect(width - owner.getSelection().cornerSize, 0,
                            owner.getSelection().cornerSize, height);
                }
            }

            private EdgeWindow owner;

            /**
             * <p>
             * Sole constructor.
             * </p>
             */
            public EdgePainter() {
                owner = EdgeWindow.this;
            }
        }

        /**
         * <p>
         * Sole constructor.
         * </p>
         *
         * @param owner
         *            window to own this edge.
         * @param cursorTypes
         *            mouse cursor type for each edge.
         * @param resizeFactors
         *            resize direction for each edge.
         */
        public EdgeWindow(final JDialog owner, final int[] cursorTypes,
                final int[][] resizeFactors) {
            super(owner);

            // disable the window drop shadow
            getRootPane().putClientProperty("Window.shadow",
                    Boolean.FALSE);

            // Both arrays are indexed by the zone from edgeAt: 0 start, 1 middle, 2 end. Each
            // factor row is {x, y, width, height}.
            this.cursorTypes = cursorTypes;
            this.resizeFactors = resizeFactors;

            // The border color is already set here because field initializers run before the
            // constructor body builds the edge windows.
            getContentPane().setBackground(DesktopRegionSelection.this.borderColor);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(this.canvas = new EdgePainter(), BorderLayout.CENTER);
        }

        final DesktopRegionSelection getSelection() {
            return DesktopRegionSelection.this;
        }

        /**
         * <p>
         * Cursor types for each edge
         * </p>
         */
        public int[] cursorTypes;

        /**
         * <p>
         * Resize direction factors for each edge.
         * </p>
         */
        public int[][] resizeFactors;

        /**
         * <p>
         * Canvas for painting the edge.
         * </p>
         */
        public final EdgePainter canvas;
    }

    /**
     * <p>
     * Creates a region selection without an owner window.
     * </p>
     */
    public DesktopRegionSelection() {
        this(null);
    }

    /**
     * <p>
     * Creates a region selection owned by the given window.
     * </p>
     *
     * @param parentWindow
     *            window to own the component.
     */
    public DesktopRegionSelection(final JDialog parentWindow) {
        // top, right, bottom, left
        this.edges[0] = new EdgeWindow(parentWindow, new int[] { Cursor.NW_RESIZE_CURSOR,
            Cursor.N_RESIZE_CURSOR,
            Cursor.NE_RESIZE_CURSOR }, new int[][] {
                new int[] { 1, 1, -1, -1 },
                new int[] { 0, 1, 0, -1 },
                new int[] { 0, 1, 1, -1 } });

        // The start of a vertical strip is its top end, so the right edge goes NE, E, SE. The
        // middle row {0,0,1,0} changes only the width, leaving the left side fixed.
        this.edges[1] = new EdgeWindow(parentWindow, new int[] { Cursor.NE_RESIZE_CURSOR,
            Cursor.E_RESIZE_CURSOR,
            Cursor.SE_RESIZE_CURSOR }, new int[][] {
                new int[] { 0, 1, 1, -1 },
                new int[] { 0, 0, 1, 0 },
                new int[] { 0, 0, 1, 1 } });

        this.edges[2] = new EdgeWindow(parentWindow, new int[] { Cursor.SW_RESIZE_CURSOR,
            Cursor.S_RESIZE_CURSOR,
            Cursor.SE_RESIZE_CURSOR }, new int[][] {
                new int[] { 1, 0, -1, 1 },
                new int[] { 0, 0, 0, 1 },
                new int[] { 0, 0, 1, 1 } });

        this.edges[3] = new EdgeWindow(parentWindow, new int[] { Cursor.NW_RESIZE_CURSOR,
            Cursor.W_RESIZE_CURSOR,
            Cursor.SW_RESIZE_CURSOR }, new int[][] {
                new int[] { 1, 1, -1, -1 },
                new int[] { 1, 0, -1, 0 },
                new int[] { 1, 0, -1, 1 } });

        // One handler serves every strip. setUndecorated must run before a window is displayable,
        // which holds because none has been shown yet.
        for (final EdgeWindow edge : this.edges) {
            edge.addMouseListener(this.mouseHandler);
            edge.addMouseMotionListener(this.mouseHandler);
            edge.setAlwaysOnTop(true);
            edge.setUndecorated(true);
        }
    }

    /**
     * <p>
     * Set the region change listener.
     * </p>
     *
     * @param listener
     *            listener to set.
     */
    public final void setListener(final IListener listener) {
        this.listener = listener;
    }

    public final int getBorderSize() {
        return this.borderSize;
    }

    /**
     * This returns the live rectangle, not a copy. Changing it alters what setBounds compares
     * against and can suppress a listener call.
     */
    public final Rectangle getBounds() {
        return this.bounds;
    }

    /**
     * <p>
     * Set the region border color.
     * </p>
     *
     * @param color
     *            color to set.
     */
    public final void setBorderColor(final Color color) {
        this.borderColor = color;
        for (final EdgeWindow edge : this.edges)
            edge.getContentPane().setBackground(color);

        scheduleRepaint();
    }

    /**
     * <p>
     * Set the border size.
     * </p>
     *
     * @param size
     *            size to set in pixels.
     */
    public final void setBorderSize(final int size) {
        // The size is only stored. The strips keep their current size until the next setBounds.
        this.borderSize = size;
    }

    /**
     * <p>
     * Set the corner color.
     * </p>
     *
     * @param color
     *            color to set.
     */
    public final void setCornerColor(final Color color) {
        this.cornerColor = color;
        scheduleRepaint();
    }

    /**
     * <p>
     * Set the corner size.
     * </p>
     * <p>Defines the area in which the regions can be resized.</p>
     *
     * @param size
     *            size to set in pixels.
     */
    public final void setCornerSize(final int size) {
        // The size is only stored. Zones and painted blocks use it from the next mouse event or
        // repaint.
        this.cornerSize = size;
    }

    /**
     * <p>
     * Set the region bounds.
     * </p>
     * <p>After the bounds of the region change, the listener's onChange method
     * is invoked.</p>
     *
     * @param x
     *            x position in pixels.
     * @param y
     *            y position in pixels.
     * @param width
     *            width in pixels.
     * @param height
     *            height in pixels.
     */
    public final void setBounds(final int x, final int y,
            int width, int height) {
        // Sizes below the minimum are raised, so stored and reported bounds never go under it. The
        // position is not adjusted.
        if (width < this.minimumSize.width)
            width = this.minimumSize.width;

        if (height < this.minimumSize.height)
            height = this.minimumSize.height;

        // The strips sit outside the region, overlap at the corners and leave the interior
        // uncovered. Example with border 4 and bounds (100, 100, 320, 240): top (96, 96, 328, 4),
        // right (420, 96, 4, 248), bottom (96, 340, 328, 4), left (96, 96, 4, 248).
        this.edges[0].setBounds(x - this.borderSize, y - this.borderSize, width
                + 2 * this.borderSize, this.borderSize);

        this.edges[1].setBounds(x + width, y - this.borderSize, this.borderSize, height
                + 2 * this.borderSize);

        this.edges[2].setBounds(x - this.borderSize, y + height, width
                + 2 * this.borderSize, this.borderSize);

        this.edges[3].setBounds(x - this.borderSize, y - this.borderSize, this.borderSize,
                height + 2 * this.borderSize);

        // The centre dialog keeps its own size and is centred on the region.
        if (this.centre != null) {
            final int dWidth = this.centre.getWidth(),
                    dHeight = this.centre.getHeight();

            this.centre.setBounds(x + (width - dWidth) / 2, y + (height - dHeight) / 2,
                    dWidth, dHeight);
        }

        // The control dialog keeps its own size and sits just below the bottom strip, aligned with
        // its left end.
        if (this.control != null) {
            final int dWidth = this.control.getWidth(), dHeight = this.control.getHeight();

            this.control.setBounds(x - this.borderSize, y + height + this.borderSize,
                    dWidth, dHeight);
        }

        final boolean presentationChanged;

        // The comparison runs before the stored bounds are overwritten. The listener fires only on
        // a real change, after the windows have moved, and receives a copy.
        presentationChanged = this.bounds.x != x || this.bounds.y != y
                || this.bounds.width != width || this.bounds.height != height;

        this.bounds.x = x;
        this.bounds.y = y;
        this.bounds.width = width;
        this.bounds.height = height;

        if ((this.listener != null) && presentationChanged)
            this.listener.onChange(new Rectangle(this.bounds));
    }

    /**
     * <p>
     * Set the centre dialog.
     * </p>
     * <p>By moving the dialog with the mouse the whole selection can be
     * moved.</p>
     *
     * @param dialog
     *            the dialog to set.
     */
    public final void setCentre(final JDialog dialog) {
        // Detach from the previous dialog first so it no longer moves the selection.
        if (this.centre != null) {
            this.centre.removeMouseListener(this.mouseHandler);
            this.centre.removeMouseMotionListener(this.mouseHandler);
        }

        this.centre = dialog;

        // A null dialog only detaches the previous one.
        if (dialog == null) {
            return;
        }

        this.centre.addMouseListener(this.mouseHandler);
        this.centre.addMouseMotionListener(this.mouseHandler);

        final int dWidth, dHeight;

        dWidth = this.centre.getWidth();
        dHeight = this.centre.getHeight();
        // The dialog is placed from the stored bounds, the same way setBounds centres it.
        this.centre.setBounds(this.bounds.x + (this.bounds.width - dWidth) / 2,
                this.bounds.y + (this.bounds.height - dHeight) / 2,
                dWidth, dHeight);
    }

    /**
     * <p>
     * Set the control dialog.
     * </p>
     * <p>By moving the dialog with the mouse the whole selection can be
     * moved.</p>
     *
     * @param dialog
     *            the dialog to set.
     */
    public final void setControl(final JDialog dialog) {
        if (this.control != null) {
            this.control.removeMouseListener(this.mouseHandler);
            this.control.removeMouseMotionListener(this.mouseHandler);
        }

        this.control = dialog;

        if (dialog == null) {
            return;
        }

        this.control.addMouseListener(this.mouseHandler);
        this.control.addMouseMotionListener(this.mouseHandler);

        final int dWidth, dHeight;

        dWidth = this.control.getWidth();
        dHeight = this.control.getHeight();
        this.control.setBounds(this.bounds.x - this.borderSize,
                this.bounds.y + this.bounds.height + this.borderSize,
                dWidth, dHeight);
    }

    /**
     * <p>
     * Set the region location.
     * </p>
     * <p>After the bounds of the region change, the listener's onChange method
     * is invoked.</p>
     *
     * @param x
     *            x position in pixels.
     * @param y
     *            y position in pixels.
     */
    public final void setLocation(final int x, final int y) {
        this.setBounds(x, y, this.bounds.width, this.bounds.height);
    }

    /**
     * <p>
     * Set the minimum width and height.
     * </p>
     *
     * @param width
     *            minimum width in pixels.
     * @param height
     *            minimum height in pixels.
     */
    public final void setMinimumSize(final int width, final int height) {
        this.minimumSize = new Dimension(width, height);
    }

    /**
     * <p>
     * Set the region opacity.
     * </p>
     *
     * @param opacity
     *            opacity level.
     */
    public final void setOpacity(final float opacity) {
        // Window.setOpacity needs undecorated windows, which the constructor ensures. The value is
        // expected between 0 and 1.
        for (final EdgeWindow edge : this.edges)
            edge.setOpacity(opacity);
    }

    /**
     * <p>
     * Set whether the region can be resized.
     * </p>
     *
     * @param value
     *            <code>true</code> if the region can be resized.
     */
    public final void setResizeable(final boolean value) {
        this.resizeable = value;
        this.scheduleRepaint();
    }

    /**
     * <p>
     * Set the region size.
     * </p>
     * <p>After the bounds of the region change, the listener's onChange method
     * is invoked.</p>
     *
     * @param width
     *            width in pixels.
     * @param height
     *            height in pixels.
     */
    public final void setSize(final int width, final int height) {
        this.setBounds(this.bounds.x, this.bounds.y, width, height);
    }

    /**
     * <p>
     * Set the visibility of the component.
     * </p>
     *
     * @param value
     *            whether to make the component visible.
     */
    public final void setVisible(final boolean value) {
        // A repeated call with the same value does nothing.
        if (this.visible == value)
            return;

        this.visible = value;
        for (final EdgeWindow edge : this.edges)
            edge.setVisible(value);
    }

    /**
     * <p>
     * Dispose of the graphical interface component used by the region
     * selector.
     * </p>
     */
    public final void dispose() {
        // After this the instance holds no strips, and any later call that touches them fails.
        this.setVisible(false);

        for (int i = 0; i < this.edges.length; ++i)
            this.edges[i].dispose();

        this.edges = null;
    }

    /**
     * <p>
     * Schedule a repaint on the event dispatch thread.
     * </p>
     */
    private void scheduleRepaint() {
        // The repaint is posted to the event dispatch thread so setters can be called from any
        // thread. The strips are read when the task runs.
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                for (final EdgeWindow edge : getEdges(DesktopRegionSelection.this))
                    edge.canvas.repaint();
            }
        });
    }

    private final RegionMouseHandler mouseHandler = new RegionMouseHandler();

    private Color borderColor = Color.RED;

    private int borderSize = 4; // pixels

    private Color cornerColor = Color.ORANGE;

    private int cornerSize = 32; // pixels

    private Dimension minimumSize = new Dimension(320, 240); // pixels

    private boolean resizeable = true;

    private boolean visible = false;

    private Rectangle bounds = new Rectangle(0, 0, 320, 240);

    private EdgeWindow[] edges = new EdgeWindow[4];

    private JDialog centre = null;

    private JDialog control = null;

    private IListener listener = null;

    public static EdgeWindow[] getEdges(final DesktopRegionSelection instance) {
        return instance.edges;
    }
}
