/*
 * Feeds audio frames into an encoder and writes each encoded frame as a sample of a single audio
 * track through an IMediaWriter. Frames are accepted only between start and stop. The encoder's
 * callback stamps each output with a sample clock at the encoder's rate. setMediaWriter must be
 * called before the first encoded frame arrives, because the callback writes through it.
 */
package com.quanoria.uv.media.util;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaTrackInfo;

import codec2.SampleClock;

public final class AudioEncoderMediaWriter
{
    private final IAudioEncoder   encoder;
    /**
     * Volatile, so a stop from another thread is seen by the next onAudioFrame check.
     */
    private volatile boolean      running;
    private final EncoderCallback sink   = new EncoderCallback ( );
    private IMediaWriter          writer;
    /** The time of the samples encoded so far, at the encoder's rate. */
    private final SampleClock     clock;
    /** Audio track info, without a codec config. */
    private final MediaTrackInfo  trackInfo;

    public AudioEncoderMediaWriter ( final IAudioEncoder encoder )
    {
        Loggers.createNullLogger ( );
        this.running = false;

        this.encoder = encoder;
        this.clock = new SampleClock ( encoder.getInfo ( ).rate );
        this.trackInfo = new MediaTrackInfo ( 0 , 0 , encoder.id ( ) , null );
    }

    public final void setBitRate ( final int bitRate )
    {}

    public final void setLogger ( final ILogger logger )
    {}

    public final void setMediaWriter ( final IMediaWriter mediaWriter )
    {
        this.writer = mediaWriter;
    }

    public final void start ( )
    {
        if ( this.running )
        {
            return;
        }

        this.running = true;
    }

    /**
     * Frames that arrive while not running are dropped, not buffered. The frame array itself is
     * passed to the encoder as the cookie.
     */
    public final synchronized void onAudioFrame ( final FloatArray [ ] frame )
    {
        if ( !this.running )
        {
            return;
        }

        this.encoder.encodeFrame ( frame , frame , this.sink );
    }

    public final void stop ( )
    {
        this.running = false;
    }

    /**
     * Stops first so that frames arriving during release are dropped. It holds the same lock as
     * onAudioFrame, so it waits for any frame already being handed to the encoder.
     */
    public final synchronized void release ( )
    {
        stop ( );

        this.encoder.release ( );
    }

    final class EncoderCallback
    implements
        IAudioEncoder.ICallback
    {
        /**
         * Each encoded frame is written at the time of the samples before it, then the clock
         * moves on by the encoder's frame length.
         */
        @Override
        public final void onEncodedFrame ( final Object cookie , final ByteArray frame )
        {
            try
            {
                writer.writeTrackSample ( trackInfo , clock.getPosition ( ) , frame );
            }
            catch ( Exception e )
            {
                e.printStackTrace ( );
            }
            // The clock advances even when the write throws, so a failed write leaves a gap
            // instead of shifting the times of later samples.
            clock.advance ( encoder.getFrameLength ( ) );
        }

        @Override
        public final void onException ( final Object cookie , final Exception exception )
        {
            exception.printStackTrace ( );
        }
    }
}
