/*
 * Wraps a video decoder to log coded frame info and the total decode time. For each incoming
 * frame, its kind (worked out from the codec id and its bytes) and its byte length go into the
 * shared LongBuffer before decoding, with the timestamp slot fixed at 0. The caller's callback is
 * replaced by one reused timing callback. That callback adds the elapsed nanoseconds when a frame
 * is decoded and forwards every event. invoke returns the total for getExecutionTime.
 */
package com.quanoria.uv.media.util;

import codec2.CodecUtil;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.CodedFrameInfo;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.LongBuffer;
import com.quanoria.uv.media.core.VideoFrame;

public final class InfoVideoDecoder
implements
    IVideoDecoder
{
    private final LongBuffer                frameInfos;
    private final IVideoDecoder             decoder;
    private final VideoDecodeTimingCallback callbackState = new VideoDecodeTimingCallback ( );
    private long                            executionTime = 0;

    public InfoVideoDecoder ( final LongBuffer frameInfos , final IVideoDecoder decoder )
    {
        super ( );

        this.frameInfos = frameInfos;
        this.decoder = decoder;
    }

    @Override
    public Object invoke ( final String methodName , final Object ... arguments ) throws Exception
    {
        if ( "getExecutionTime".equals ( methodName ) )
        {
            return Long.valueOf ( this.executionTime );
        }

        return this.decoder.invoke ( methodName , arguments );
    }

    @Override
    public int id ( )
    {
        return this.decoder.id ( );
    }

    @Override
    public void decodeFrame ( final Object cookie , final ByteArray frame , final ICallback callback )
    {
        final int frameKind = CodecUtil.getFrameKind ( this.decoder.id ( ) , frame );
        // Recorded at submission, so a frame that fails or is delayed still gets an entry. Entries
        // follow input order rather than the order of decoded output.
        this.frameInfos.add ( CodedFrameInfo.getVideoFrameInfo ( frameKind , frame.length , 0 ) );

        final IVideoDecoder _this = this.decoder;
        final VideoDecodeTimingCallback state = this.callbackState;

        state.delegate = callback;
        state.startTime = System.nanoTime ( );

        _this.decodeFrame ( cookie , frame , state );
    }

    @Override
    public void release ( )
    {
        this.decoder.release ( );
    }

    final class VideoDecodeTimingCallback
    implements
        ICallback
    {
        ICallback             delegate      = null;
        long                     startTime   = 0;
        private InfoVideoDecoder owner         = InfoVideoDecoder.this;

        public VideoDecodeTimingCallback ( )
        {
            super ( );
        }

        @Override
        public void onFrameInfo ( final int width , final int height , final int [ ] crop )
        {
            this.delegate.onFrameInfo ( width , height , crop );
        }

        @Override
        public void onDelayedFrame ( final Object cookie )
        {
            // A delayed frame adds no time of its own; the next decodeFrame resets the start time.
            this.delegate.onDelayedFrame ( cookie );
        }

        @Override
        public void onDecodedFrame ( final VideoFrame frame )
        {
            // Measured from the latest decodeFrame call. With a decoder that outputs frames late,
            // the added time covers only the span since the most recent submission.
            this.owner.executionTime += System.nanoTime ( ) - this.startTime;

            this.delegate.onDecodedFrame ( frame );
        }

        @Override
        public void onException ( final Object cookie , final Exception exception )
        {
            this.delegate.onException ( cookie , exception );
        }
    }
}
