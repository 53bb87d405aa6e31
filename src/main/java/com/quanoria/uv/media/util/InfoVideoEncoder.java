/*
 * Wraps a video encoder to record, for each encoded frame, its kind, byte length and timestamp in
 * a shared LongBuffer, and to sum the encode time. Both encodeFrame overloads give the wrapped
 * encoder the same reused callback. Before that, wrap loads it with the caller's callback, a
 * timestamp and a start time. Frames given as a VideoFrame carry that frame's timestamp, while raw
 * plane frames carry 0. invoke returns the nanosecond total for getExecutionTime.
 */
package com.quanoria.uv.media.util;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.CodedFrameInfo;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.LongBuffer;
import com.quanoria.uv.media.core.VideoFrame;

public final class InfoVideoEncoder
implements
    IVideoEncoder
{
    private final LongBuffer                frameInfos;
    private final IVideoEncoder             encoder;
    private final VideoEncodeTimingCallback callbackState = new VideoEncodeTimingCallback ( );
    private long                            executionTime = 0;

    public InfoVideoEncoder ( final LongBuffer frameInfos , final IVideoEncoder encoder )
    {
        super ( );

        this.frameInfos = frameInfos;
        this.encoder = encoder;
    }

    @Override
    public Object invoke ( final String methodName , final Object ... arguments ) throws Exception
    {
        if ( "getExecutionTime".equals ( methodName ) )
        {
            return Long.valueOf ( this.executionTime );
        }

        return this.encoder.invoke ( methodName , arguments );
    }

    @Override
    public int id ( )
    {
        return this.encoder.id ( );
    }

    @Override
    public void encodeFrame ( final Object object , final VideoFrame frame , final boolean keyFrame , final ICallback callback )
    {
        this.encoder.encodeFrame ( object , frame , keyFrame , this.callbackState.wrap ( callback , frame.timestamp ) );
    }

    @Override
    public void encodeFrame ( final Object cookie , final int w , final int h , final byte [ ] [ ] yuv420 , final boolean isKeyFrame , final ICallback callback )
    {
        // The raw plane overload has no timestamp to pass, so its entries are recorded with 0.
        this.encoder.encodeFrame ( cookie , w , h , yuv420 , isKeyFrame , this.callbackState.wrap ( callback , 0 ) );
    }

    @Override
    public void release ( )
    {
        this.encoder.release ( );
    }

    final class VideoEncodeTimingCallback
    implements
        ICallback
    {
        private ICallback             delegate      = null;
        private long                 timestamp     = 0;
        private long                 startTime     = 0;
        private InfoVideoEncoder owner         = InfoVideoEncoder.this;

        public VideoEncodeTimingCallback ( )
        {
            super ( );
        }

        /**
         * Returns itself rather than a new object. A second encode started before the first one's
         * output overwrites the delegate, timestamp and start time that the first output will use.
         */
        public ICallback wrap ( final ICallback delegate , final long timestamp )
        {
            this.delegate = delegate;
            this.timestamp = timestamp;
            this.startTime = System.nanoTime ( );

            return this;
        }

        @Override
        public boolean accept ( final Object cookie , final int frameKind , final ByteArray frameData )
        {
            // The accept query is forwarded untouched; it adds no time and records no info.
            return this.delegate.accept ( cookie , frameKind , frameData );
        }

        @Override
        public void onEncodedFrame ( final Object cookie , final int frameKind , final ByteArray frameData )
        {
            // Time is counted from the latest wrap call. An encoder that emits several outputs for
            // one input adds the full span from that start each time.
            this.owner.executionTime += System.nanoTime ( ) - this.startTime;

            final int len = frameData.length;
            final long ts = this.timestamp;

            this.owner.frameInfos.add ( CodedFrameInfo.getVideoFrameInfo ( frameKind , len , ts ) );

            this.delegate.onEncodedFrame ( cookie , frameKind , frameData );
        }

        @Override
        public void onException ( final Object cookie , final Exception exception )
        {
            this.delegate.onException ( cookie , exception );
        }
    }
}
