package codec2;

import com.quanoria.uv.media.core.VideoFrame;

/**
 * A small ring buffer holding decoded video frames until they are taken.
 */
public final class VideoFrameRing 
{
//-------------------------------------------------------------------------
    public final synchronized void push(VideoFrame frame)
    {
        // The counters only grow, and masking maps them onto slots 0..15. For example, write 17
        // lands in slot 1.
        if (write - read >= SIZE)
            return; // ring is full; keep the unread frames
        frames[write++ & MASK] = frame;
    }
//-------------------------------------------------------------------------
    public final synchronized VideoFrame pop()
    {
        // Returns null when every pushed frame has already been read.
        return read >= write ? null : frames[read++ & MASK];
    }
//-------------------------------------------------------------------------
    private static final int MASK   = 15;
    private static final int SIZE   = 16;
//-------------------------------------------------------------------------
    private final VideoFrame[] frames = new VideoFrame[SIZE];
    private int write = 0;
    private int read  = 0;
}
