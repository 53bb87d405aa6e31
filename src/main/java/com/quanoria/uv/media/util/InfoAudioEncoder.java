/*
 * Wraps an audio encoder to record, for each encoded frame, its byte length and its position on a
 * sample clock into a shared LongBuffer. It also totals the time between an encodeFrame call and
 * its encoded output. The clock runs at the rate the encoder reports at construction. It moves on
 * by the encoder's frame length per output frame, however many samples were passed in. The
 * caller's callback is swapped for one reused timing callback, which records and then forwards
 * each result; invoke returns the nanosecond total for getExecutionTime and passes other names to
 * the wrapped encoder.
 */
package com.quanoria.uv.media.util;

import codec2.SampleClock;
import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.CodedFrameInfo;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.LongBuffer;

public final class InfoAudioEncoder
implements
    IAudioEncoder
{
    private final LongBuffer                frameInfos;
    private final IAudioEncoder             encoder;
    private final SampleClock           rateTracker;
    /**
     * Shared across calls, so overlapping encodeFrame calls overwrite the delegate and start time.
     * Timing and forwarding are correct only with one frame in flight.
     */
    private final AudioEncodeTimingCallback callbackState = new AudioEncodeTimingCallback ( );
    private long                            executionTime = 0;

    public InfoAudioEncoder ( final LongBuffer frameInfos , final IAudioEncoder encoder )
    {
        super ( );

        this.frameInfos = frameInfos;
        this.encoder = encoder;
        this.rateTracker = new SampleClock ( encoder.getInfo ( ).rate );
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
    public AudioTrackInfo getInfo ( )
    {
        return this.encoder.getInfo ( );
    }

    @Override
    public int getFrameLength ( )
    {
        return this.encoder.getFrameLength ( );
    }

    @Override
    public void encodeFrame ( final Object cookie , final FloatArray [ ] frame , final ICallback callback )
    {
        final IAudioEncoder _this = this.encoder;
        final AudioEncodeTimingCallback state = this.callbackState;

        state.delegate = callback;
        state.startTime = System.nanoTime ( );

        _this.encodeFrame ( cookie , frame , state );
    }

    @Override
    public void release ( )
    {
        this.encoder.release ( );
    }

    final class AudioEncodeTimingCallback
    implements
        ICallback
    {
        ICallback            delegate      = null;
        long                    startTime   = 0;
        private InfoAudioEncoder owner         = InfoAudioEncoder.this;

        public AudioEncodeTimingCallback ( )
        {
            super ( );
        }

        @Override
        public void onEncodedFrame ( final Object cookie , final ByteArray frame )
        {
            this.owner.executionTime += System.nanoTime ( ) - this.startTime;
            final int len = frame.length;
            // The position is read before the clock advances, so each frame is stamped with the
            // position where it starts rather than where it ends.
            final long timestamp = this.owner.rateTracker.getPosition ( );

            this.owner.frameInfos.add ( CodedFrameInfo.getAudioFrameInfo ( len , timestamp ) );
            this.owner.rateTracker.advance ( this.owner.getFrameLength ( ) );

            this.delegate.onEncodedFrame ( cookie , frame );
        }

        @Override
        public void onException ( final Object cookie , final Exception exception )
        {
            this.delegate.onException ( cookie , exception );
        }
    }
}
