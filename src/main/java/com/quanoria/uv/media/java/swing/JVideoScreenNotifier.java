package com.quanoria.uv.media.java.swing;

import com.quanoria.uv.media.core.VideoFrame;

import javax.swing.SwingUtilities;

/**
 * Receives video frames and passes them to {@link JVideoScreen} on the event
 * dispatch thread.
 * 
 */
public final class JVideoScreenNotifier
{
    /**
     * Coalesces frames so at most one delivery is queued on the event thread. Frames that arrive
     * while one is queued replace the pending one, so only the latest is shown.
     */
    final class FrameNotifier implements Runnable
    {
        private VideoFrame             pendingFrame;
        private int[]                  pendingCropOffset;
        private volatile boolean       ready;
        private JVideoScreenNotifier   notifier;

        public FrameNotifier()
        {
            this.notifier  = JVideoScreenNotifier.this;
            this.pendingFrame = null;
            this.pendingCropOffset = null;
            this.ready     = true;
        }

        /**
         * Returns true only for the first offer after a delivery; the finally clears ready after
         * its value is read. Three frames arriving before the event thread runs schedule one run,
         * and that run shows the third.
         */
        public final synchronized boolean offer(final VideoFrame frame, final int[] cropOffset)
        {
            pendingFrame      = frame;
            pendingCropOffset = cropOffset;
            try
            {
                return ready;
            }
            finally
            {
                ready = false;
            }
        }

        @Override
        public final void run()
        {
            final VideoFrame frame;
            final int[] cropOffset;
            synchronized (this)
            {
                frame      = pendingFrame;
                cropOffset = pendingCropOffset;
                // Re-armed as the pending frame is taken, so the next offer schedules a new run.
                ready = true;
            }
            final JVideoScreen screen = notifier.videoScreen;
            if (screen != null)
            {
                // The crop is set before the frame so the frame is drawn with its own crop.
                screen.setFrameCropOffset(cropOffset);
                screen.setFrame(frame);
            }
        }
    }

    private final FrameNotifier    frameNotifier;
    /**
     * Volatile because setVideoScreen and onVideoFrame may run on different threads.
     */
    private volatile JVideoScreen        videoScreen;

    public JVideoScreenNotifier()
    {
        this(null);
    }

    public JVideoScreenNotifier(final JVideoScreen videoScreen)
    {
        this.frameNotifier = new FrameNotifier();
        this.videoScreen   = videoScreen;
    }

    /**
     * Sets video screen. If there already was some screen attached it will be
     * replaced by {@code videoScreen}.
     * 
     * @param videoScreen
     *            video screen or {@code null} in order to stop notifying it.
     */
    public final void setVideoScreen(final JVideoScreen videoScreen)
    {
        this.videoScreen = videoScreen;
    }

    /**
     * Delivers new frame to the video screen.
     * 
     * @param frame
     *            video frame.
     */
    public final void onVideoFrame(final VideoFrame frame)
    {
        this.onVideoFrame(frame, null);
    }

    /**
     * Delivers new frame to the video screen.
     * 
     * @param frame
     *            video frame.
     * @param cropOffset
     *            4 elements offset {@code[top left bottom right]} in pixels or
     *            {@code null} to clear previously set crop.
     */
    public final void onVideoFrame(final VideoFrame frame, final int[] cropOffset)
    {
        // Frames are dropped, without touching the pending state, while no screen is set.
        if (videoScreen == null)
        {
            // no screen is being notified
            return;
        }
        if (frameNotifier.offer(frame, cropOffset))
        {
            // notification was offered for GUI thread
            SwingUtilities.invokeLater(frameNotifier);
        }
    }
}
