package com.quanoria.uv.media.java.fx;

import com.quanoria.uv.media.core.VideoFrame;

import javafx.application.Platform;
import javafx.geometry.Insets;

/**
 * Coalesces frames so at most one screen update is queued on the JavaFX thread; later frames
 * replace the queued one.
 */
public final class JfxVideoScreenNotifier
{
    /**
     * A single reused task; `ready` is false from an accepted offer until the update has run.
     */
    final class UpdateTask implements Runnable
    {
        private JfxVideoScreenNotifier owner;
        private VideoFrame   frame;
        private int       [] cropOffset;
        private volatile
         boolean   ready;

        public UpdateTask()
        {
            owner           = JfxVideoScreenNotifier.this;
            frame       = null;
            cropOffset  = null;
            ready     = true;
        }
        
        /* stores the frame, returns whether no update is pending */
        public final synchronized boolean offer(VideoFrame frame, int [] offset)
        {
            // A frame offered while an update is pending replaces the earlier one, so only the
            // latest is drawn.
            this.frame      = frame;
            this.cropOffset = offset;
            try
            {
                return ready;
            }
            finally
            {
                ready  = false;
            }
        }
        
        @Override
        public final void run() /* runs on the JavaFX application thread */
        {
            VideoFrame frame;
            int [] cropOffset;
            synchronized (this)
            {
                frame      = this.frame;
                cropOffset = this.cropOffset;
                // Set with the snapshot, so a frame offered during the update queues another run.
                ready       = true;
            }
            JfxVideoScreen screen = owner.videoScreen;
            if (screen == null)
            {
                return;
            }
            // The array order top, right, bottom, left matches the Insets constructor.
            screen.setFrameCropOffset(cropOffset == null ? null
                    :
            new Insets(
              cropOffset[0],cropOffset[1],
              cropOffset[2],cropOffset[3]));
            screen.setFrame  (frame);
        }
        
    }
    
      private final UpdateTask updateTask;
    private volatile
    JfxVideoScreen           videoScreen;
    
    public JfxVideoScreenNotifier()
    {
        this(null);
    }
    
    public JfxVideoScreenNotifier(JfxVideoScreen videoScreen)
    {
        updateTask=new UpdateTask();
    this .videoScreen= videoScreen;
    }
    
    public final void setVideoScreen(JfxVideoScreen videoScreen)
    {
        // Takes effect for the next queued update.
        this .videoScreen = videoScreen;
    }
    
    /**
     * Accepts the video frame.
     * @param decoded the decoded frame
     */
    public final void onVideoFrame(VideoFrame decoded)
    {
        onVideoFrame(decoded, null);
    }

    /**
     * Accepts the video frame and cropping position.
     * @param decoded the decoded frame
     * @param cropOffset  top, right, bottom, left
     */
    public final void onVideoFrame(VideoFrame decoded, int [] cropOffset)
    {
        // Without a screen the frame is dropped and nothing is queued.
        if (videoScreen    == null)
        {
            return;
        }
        if (updateTask.offer(decoded, cropOffset))
        {
            /*
             * update the screen on the JavaFX application thread
             */
            Platform.runLater(updateTask);
        }
    }
    
}
