/*
 * Wraps audio and video codecs so that frame work and release run on a background thread instead
 * of the caller's. Each create method pairs the given codec with its own new single-thread
 * executor. Calls made through one wrapper therefore run one at a time in submission order, while
 * separate wrappers run independently. Only encode, decode and release are queued; id, invoke and
 * the encoder info getters call straight through on the caller's thread. A wrapper's release
 * queues the codec's release behind its pending frames and then shuts its executor down, so
 * nothing may be submitted to that wrapper afterwards.
 */
package com.quanoria.uv.media.util;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoFrame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncMediaCodecFactory
{
    public final IAudioDecoder createAudioDecoder(final IAudioDecoder decoder)
    {
        // The factory keeps no reference to the executor, so only the wrapper's release ends it.
        // Executors.newSingleThreadExecutor uses non-daemon threads, so a wrapper that is never
        // released keeps its worker thread alive.
        return new AudioDecoderWrapper(decoder, Executors.newSingleThreadExecutor());
    }

    public final IAudioEncoder createAudioEncoder(final IAudioEncoder encoder)
    {
        return new AudioEncoderWrapper(encoder, Executors.newSingleThreadExecutor());
    }

    public final IVideoDecoder createVideoDecoder(final IVideoDecoder decoder)
    {
        return new VideoDecoderWrapper(decoder, Executors.newSingleThreadExecutor());
    }

    /**
     * Builds the video encoder wrapper; it takes and returns an IVideoEncoder, with its own
     * executor like the other three.
     */
    public final IVideoEncoder createVideoDecoder(final IVideoEncoder encoder)
    {
        return new VideoEncoderWrapper(encoder, Executors.newSingleThreadExecutor());
    }

    /**
     * The factory holds no resources of its own, because each executor belongs to its wrapper.
     * Releasing the factory leaves every wrapper and its thread running.
     */
    public final void release()
    {
        // nothing
    }

    /**
     * Queues decodeFrame and release onto its executor and forwards every other call directly to
     * the wrapped decoder.
     */
    public final class AudioDecoderWrapper
    implements
        IAudioDecoder
    {
        private final IAudioDecoder   decoder;
        private final ExecutorService executor;

        public AudioDecoderWrapper ( final IAudioDecoder decoder , final ExecutorService executor )
        {
            this.decoder = decoder;
            this.executor = executor;
        }

        @Override
        public final Object invoke ( final String methodName , final Object ... arguments ) throws Exception
        {
            return this.decoder.invoke ( methodName , arguments );
        }

        @Override
        public final int id ( )
        {
            return this.decoder.id ( );
        }

        @Override
        public final void decodeFrame ( final Object object , final ByteArray frameData , final ICallback callback )
        {
            // Returns as soon as the task is queued. The wrapped decodeFrame, and any callback it
            // makes during that call, run later on the worker thread, so the callback may not have
            // run when this method returns.
            this.executor.execute ( new Runnable ( )
            {
                // The frame is captured by reference, not copied, so the caller must leave
                // frameData unchanged until the queued task has run.
                private final ByteArray  bytes = frameData;
                private final ICallback listener = callback;
                private final Object     data = object;
                private final AudioDecoderWrapper owner = AudioDecoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getDecoder ( ).decodeFrame ( this.data , this.bytes , this.listener );
                }
            } );
        }

        @Override
        public final void release ( )
        {
            // Queued rather than run directly, so the decoder is released only after every frame
            // submitted before this call has been passed to it.
            this.executor.execute ( new Runnable ( )
            {
                private final AudioDecoderWrapper owner = AudioDecoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getDecoder ( ).release ( );
                }
            } );
            // shutdown lets queued tasks, including the release just queued, finish but makes the
            // executor reject new ones. Any later decodeFrame or release on this wrapper throws
            // RejectedExecutionException.
            this.executor.shutdown ( );
        }

        private final IAudioDecoder getDecoder ( )
        {
            return this.decoder;
        }
    }

    /**
     * Same pattern for an audio encoder: getInfo and getFrameLength are answered synchronously by
     * the wrapped encoder, while encodeFrame and release are queued.
     */
    public final class AudioEncoderWrapper
    implements
        IAudioEncoder
    {
        private final IAudioEncoder   encoder;
        private final ExecutorService executor;

        public AudioEncoderWrapper ( final IAudioEncoder encoder , final ExecutorService executor )
        {
            this.encoder = encoder;
            this.executor = executor;
        }

        @Override
        public final Object invoke ( final String methodName , final Object ... arguments ) throws Exception
        {
            return this.encoder.invoke ( methodName , arguments );
        }

        @Override
        public final int id ( )
        {
            return this.encoder.id ( );
        }

        @Override
        public final AudioTrackInfo getInfo ( )
        {
            return this.encoder.getInfo ( );
        }

        @Override
        public final int getFrameLength ( )
        {
            return this.encoder.getFrameLength ( );
        }

        @Override
        public final void encodeFrame ( final Object object , final FloatArray [ ] frame , final ICallback callback )
        {
            this.executor.execute ( new Runnable ( )
            {
                // The FloatArray array is held by reference, so its channel buffers must stay
                // unchanged until the task runs.
                private final FloatArray [ ] samples = frame;
                private final ICallback      listener = callback;
                private final Object         data = object;
                private final AudioEncoderWrapper owner = AudioEncoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getEncoder ( ).encodeFrame ( this.data , this.samples , this.listener );
                }
            } );
        }

        @Override
        public final void release ( )
        {
            this.executor.execute ( new Runnable ( )
            {
                private final AudioEncoderWrapper owner = AudioEncoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getEncoder ( ).release ( );
                }
            } );
            this.executor.shutdown ( );
        }

        private final IAudioEncoder getEncoder ( )
        {
            return this.encoder;
        }
    }

    /**
     * Video decoder counterpart of AudioDecoderWrapper. release is declared before decodeFrame
     * here, but the queuing rules are the same.
     */
    public final class VideoDecoderWrapper
    implements
        IVideoDecoder
    {
        private final IVideoDecoder   decoder;
        private final ExecutorService executor;

        public VideoDecoderWrapper ( final IVideoDecoder decoder , final ExecutorService executor )
        {
            this.decoder = decoder;
            this.executor = executor;
        }

        @Override
        public final Object invoke ( final String methodName , final Object ... arguments ) throws Exception
        {
            return this.decoder.invoke ( methodName , arguments );
        }

        @Override
        public final int id ( )
        {
            return this.decoder.id ( );
        }

        @Override
        public final void release ( )
        {
            this.executor.execute ( new Runnable ( )
            {
                private final VideoDecoderWrapper owner = VideoDecoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getDecoder ( ).release ( );
                }
            } );
            this.executor.shutdown ( );
        }

        @Override
        public final void decodeFrame ( final Object object , final ByteArray frameData , final ICallback callback )
        {
            this.executor.execute ( new Runnable ( )
            {
                private final ByteArray  bytes = frameData;
                private final ICallback  listener = callback;
                private final Object     data = object;
                private final VideoDecoderWrapper owner = VideoDecoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getDecoder ( ).decodeFrame ( this.data , this.bytes , this.listener );
                }
            } );
        }

        private final IVideoDecoder getDecoder ( )
        {
            return VideoDecoderWrapper.this.decoder;
        }
    }

    /**
     * Both encodeFrame overloads go to the one executor, so frames given as a VideoFrame and as
     * raw planes keep their submission order relative to each other.
     */
    public final class VideoEncoderWrapper
    implements
        IVideoEncoder
    {
        private final IVideoEncoder   encoder;
        private final ExecutorService executor;

        public VideoEncoderWrapper ( final IVideoEncoder encoder , final ExecutorService executor )
        {
            this.encoder = encoder;
            this.executor = executor;
        }

        @Override
        public final Object invoke ( final String methodName , final Object ... arguments ) throws Exception
        {
            return this.encoder.invoke ( methodName , arguments );
        }

        @Override
        public final int id ( )
        {
            return this.encoder.id ( );
        }

        @Override
        public final void encodeFrame ( final Object object , final VideoFrame frame , final boolean keyFrame , final ICallback callback )
        {
            this.executor.execute ( new Runnable ( )
            {
                private final IVideoEncoder.ICallback listener = callback;
                private final Object                  data = object;
                private final VideoFrame              videoFrame = frame;
                private final boolean                 isKeyFrame = keyFrame;
                private final VideoEncoderWrapper     owner = VideoEncoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getEncoder ( ).encodeFrame ( this.data , this.videoFrame , this.isKeyFrame , this.listener );
                }
            } );
        }

        /**
         * The yuv420 plane arrays are captured by reference along with the width and height, so
         * the caller must not refill them before the task runs.
         */
        @Override
        public final void encodeFrame ( final Object object , final int w , final int h , final byte [ ] [ ] yuv420 , final boolean keyFrame , final ICallback callback )
        {
            this.executor.execute ( new Runnable ( )
            {
                private final IVideoEncoder.ICallback listener = callback;
                private final Object                  data = object;
                private final int                     frameWidth = w;
                private final int                     frameHeight = h;
                private final byte [ ] [ ]            framePlanes = yuv420;
                private final boolean                 isKeyFrame = keyFrame;
                private final VideoEncoderWrapper     owner = VideoEncoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getEncoder ( ).encodeFrame ( this.data , this.frameWidth , this.frameHeight , this.framePlanes , this.isKeyFrame , this.listener );
                }
            } );
        }

        @Override
        public final void release ( )
        {
            this.executor.execute ( new Runnable ( )
            {
                private final VideoEncoderWrapper owner = VideoEncoderWrapper.this;

                @Override
                public final void run ( )
                {
                    owner.getEncoder ( ).release ( );
                }
            } );
            // After this point the executor rejects either encodeFrame overload as well as a
            // second release.
            this.executor.shutdown ( );
        }

        private final IVideoEncoder getEncoder ( )
        {
            return this.encoder;
        }
    }
}
