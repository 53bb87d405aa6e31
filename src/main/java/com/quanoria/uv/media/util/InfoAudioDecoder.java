/*
 * Wraps an audio decoder to record, for each decoded frame, its coded size and the clock position
 * of its start into a shared LongBuffer, and to add up the time spent decoding. decodeFrame stores
 * the caller's callback, the frame size and a start time in one reused callback object. It then
 * passes that object to the wrapped decoder in place of the caller's callback. When the decoder
 * reports a frame, the callback adds the elapsed time, records the info and then forwards the
 * frame. The total, in nanoseconds from System.nanoTime, is read back through invoke with the name
 * getExecutionTime.
 */
package com.quanoria.uv.media.util;

import codec2.SampleClock;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.CodedFrameInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.LongBuffer;

public final class InfoAudioDecoder
implements
    IAudioDecoder
{
    private final LongBuffer                frameInfos;
    private final IAudioDecoder             decoder;
    /**
     * One instance serves every call, so only one decode may be outstanding at a time. A second
     * decodeFrame before the first callback overwrites the size, start time and delegate.
     */
    private final AudioDecodeTimingCallback callbackState = new AudioDecodeTimingCallback ( );
    private long                            executionTime = 0;

    public InfoAudioDecoder ( final LongBuffer frameInfos , final IAudioDecoder decoder )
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
    public void decodeFrame ( final Object cookie , final ByteArray frameData , final ICallback callback )
    {
        final IAudioDecoder _this = this.decoder;
        final AudioDecodeTimingCallback state = this.callbackState;
        final int size = frameData.length;

        state.delegate = callback;
        state.size = size;
        state.startTime = System.nanoTime ( );

        _this.decodeFrame ( cookie , frameData , state );
    }

    @Override
    public void release ( )
    {
        this.decoder.release ( );
    }

    final class AudioDecodeTimingCallback
    implements
        ICallback
    {
        private SampleClock  rateTracker         = null;
        ICallback            delegate            = null;
        int                  size = 0;
        long                 startTime = 0;
        private InfoAudioDecoder owner               = InfoAudioDecoder.this;

        public AudioDecodeTimingCallback ( )
        {
            super ( );
        }

        @Override
        public void onDecodedFrame ( final AudioFrame frame )
        {
            // Time is counted only for frames that decode. Errors reported through onException add
            // no time and record no info.
            this.owner.executionTime += System.nanoTime ( ) - this.startTime;

            if ( this.rateTracker == null )
            {
                // The clock is created from the first decoded frame's rate, so later frames are
                // positioned at that rate even if their own rate differs.
                this.rateTracker = new SampleClock ( frame.rate );
            }

            this.owner.frameInfos.add ( CodedFrameInfo.getAudioFrameInfo ( this.size , this.rateTracker.getPosition ( ) ) );
            this.rateTracker.advance ( frame.getSamples ( ) );

            this.delegate.onDecodedFrame ( frame );
        }

        @Override
        public void onException ( final Object cookie , final Exception exception )
        {
            this.delegate.onException ( cookie , exception );
        }
    }
}
