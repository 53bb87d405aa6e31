/*
 * Forwards every video source event to another listener, counts the frames and estimates the frame
 * rate from their timestamps. The estimate is refreshed once every 32 frames, using the frame
 * count and timestamp span since the previous refresh. Other threads can read the volatile count
 * and rate through the getters.
 */
package com.quanoria.uv.media.util;

import com.quanoria.uv.media.core.IVideoSource;
import com.quanoria.uv.media.core.VideoFrame;

public final class InfoVideoSourceListener
implements
    IVideoSource.IListener
{
    private final IVideoSource.IListener listener;
    private volatile long   frames         = 0;
    private volatile long   firstTimestamp = 0;
    private volatile long   prevFrameCount = 0;
    private volatile long   prevTimestamp  = 0;
    private volatile float  frameRate      = 0.0f;

    public InfoVideoSourceListener ( final IVideoSource.IListener listener )
    {
        super ( );

        this.listener = listener;
    }

    public long getFrames ( )
    {
        return this.frames;
    }

    public float getFrameRate ( )
    {
        return this.frameRate;
    }

    @Override
    public void onStart ( final IVideoSource source )
    {
        this.listener.onStart ( source );
    }

    @Override
    public void onVideoFrame ( final IVideoSource source , final VideoFrame frame )
    {
        this.listener.onVideoFrame ( source , frame );

        // Matches frames whose zero-based index is a multiple of 32. Index 0 only sets the
        // reference. At index 32, fc is 1 + 32 - 1 = 32 over the span from frame 0 to frame 32,
        // and the 1.0e9 factor gives frames per second for nanosecond timestamps. The reference
        // then moves to 33, so index 64 again gives 32.
        if ( ( this.frames & 0x1f ) == 0 )
        {
            if ( this.frames != 0 )
            {
                final long fc = 1 + this.frames - this.prevFrameCount;
                final long time = frame.timestamp - this.prevTimestamp;

                final float r = (float) ( 1.0e9 * fc / time );

                this.frameRate = r;
            }
            this.prevFrameCount = this.frames + 1;
            this.prevTimestamp = frame.timestamp;
        }

        ++this.frames;
        if ( this.firstTimestamp == 0 )
        {
            this.firstTimestamp = frame.timestamp;
        }
    }

    @Override
    public void onVideoFrameTimeout ( final IVideoSource source , final long timeout )
    {
        this.listener.onVideoFrameTimeout ( source , timeout );
    }

    @Override
    public void onStop ( final IVideoSource source )
    {
        this.listener.onStop ( source );
    }
}
