/*
 * Plays a media file synchronously. start picks the first audio and video tracks, creates their
 * decoders through the MediaSink.Listener, and opens sample iterators at position 0. Each call to
 * nextAudioFrame or nextVideoFrame reads samples from the reader into reusable buffers and feeds
 * them to the decoder. The decode listeners leave results in pendingAudioFrame and the videoFrames
 * ring. A seek through invoke replaces the iterators and sets seeking and seekTarget, so earlier
 * frames are dropped. invoke and both frame methods synchronize on the model, so a seek never runs
 * during a read.
 */
package codec2;

import codec2.MediaSink.EmptyListener;
import com.quanoria.io.FloatArray;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.player.AbstractMediaPlayerModel;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays a media file by decoding the samples of its first audio and video
 * tracks on demand.
 */
public final class SyncMediaPlayerModel extends AbstractMediaPlayerModel 
{
//-------------------------------------------------------------------------
    public SyncMediaPlayerModel(IMediaFileReader reader, MediaSink.Listener listener) 
    {
        super(reader.id());
        this.reader    = reader;
        this.listener  = listener;

    }
//-------------------------------------------------------------------------
    @Override
    public final synchronized Object invoke(String method, Object... params) throws Exception 
    {
        // Every method is answered with null; only seek has an effect.
        if("seek".equals(method))
        {
            // params[0] must be a non-null Long. A missing argument, a null or another type throws
            // before any state changes.
            final long  seek    = (Long)params[0];
            
            if(this.audioTrack != null)
            {
                // The track fields are set only when start obtained a decoder, so tracks without a
                // decoder are not repositioned.
                this.audioSamples = reader.getTrackSamples(this.audioTrack, seek);
            }
            if(this.videoTrack != null)
            {
                this.videoSamples = reader.getTrackSamples(this.videoTrack, seek);
                // No frame decoded before the seek shows after it: the ring is emptied, and the
                // frames the decoder still holds are dropped when it hands them on.
                while(this.videoFrames.pop() != null);
                this.seeking      = true;
                // A negative position is clamped to 0. For example, -500 gives a target of 0.
                this.seekTarget   = Math.max(seek, 0);
            }
        }
        return null;
    }
//-------------------------------------------------------------------------
    @Override
    public final void start() 
    {
        MediaTrackInfo[]     tracksInfo = reader.getTracksInfo();
        MediaTrackInfo    track;
        if((track = MediaTrackInfo.findFirstTrack(tracksInfo, 0)) != null)
        {
            this.audioInfo      = ArrayOps.toAudioTrackInfo(track.codec, track.codecConfig);
            // audioInfo, built from the codec configuration, is passed to the decoder factory.
            this.audioDecoder   = listener.createAudioTrack(track.codec, track.codecConfig, this.audioInfo, this.logger);
            if(this.audioDecoder != null)
            {
                this.audioTrack     = track;
                this.audioSamples   = reader.getTrackSamples(this.audioTrack, 0);
                // The output format starts as the declared rate and channels. AudioDecodeListener
                // replaces it if decoded audio differs.
                this.outputAudioInfo= audioDecoder == null ? null : audioInfo == null ? null : new AudioTrackInfo(audioInfo.rate, audioInfo.channels);
                
            }
        }
        if((track = MediaTrackInfo.findFirstTrack(tracksInfo, 1)) != null)
        {
            this.videoDecoder   = listener.createVideoTrack(track.codec, track.codecConfig, BaseMath.getVideoInfo(track), logger);
            if(this.videoDecoder != null)
            {
                this.videoTrack     = track;
                this.videoSamples   = reader.getTrackSamples(this.videoTrack, 0);
            }
        }
        // False marks the duration as known. The tracks that got a decoder are merged, and every
        // track in the file is listed.
        notifyTracks(false, TrackInfos.merge(this.audioTrack, this.videoTrack), tracksInfo);
    }
//-------------------------------------------------------------------------
    @Override
    public final synchronized AudioFrame nextAudioFrame()
    {
        // The iterator is read into a local, so a seek replacing the field cannot switch it during
        // this call.
        Iterator<? extends IMedia.ITrackSample> audioSamples = this.audioSamples;
        if(audioSamples.hasNext())
        {
            IMedia.ITrackSample nextTrackSample = audioSamples.next();
            
            // The buffer is reused across samples and only grows.
            this.audioBuffer = ensureBuffer(this.audioBuffer, nextTrackSample);
            try  {
                // Decode and read errors are swallowed. The result below is then null, or a frame
                // left over from an earlier sample.
                this.audioDecoder.write(nextTrackSample, this.reader.readTrackSample(nextTrackSample, this.audioBuffer, 0), new AudioDecodeListener(nextTrackSample));
            } catch(Exception e)    {
            }
            // Taking and clearing the slot hands out each decoded frame at most once.
            return this.pendingAudioFrame.getAndSet(null);
        }
        return null;
    }
//-------------------------------------------------------------------------
    final class AudioDecodeListener extends EmptyListener implements MediaSink.Listener 
    {
        public AudioDecodeListener(IMedia.ITrackSample sample)
        {
            this.sample = sample;
        }
        @Override
        public final void onSamples(Object userData, int sampleRate, FloatArray[] channels) 
        {
            // For example, a file declared as 44100 Hz stereo that decodes at 48000 Hz gets a new
            // 48000 Hz, two-channel info here.
            if(outputAudioInfo == null)
            {
                outputAudioInfo = new AudioTrackInfo(sampleRate, channels.length);
            }
            else if(outputAudioInfo.rate != sampleRate || outputAudioInfo.channels != channels.length)
            {
                outputAudioInfo = new AudioTrackInfo(sampleRate, channels.length);
            }
            // The frame carries the timestamp of the sample this listener was created for.
            pendingAudioFrame.set(new AudioFrame(sample.getTimestamp(), sampleRate, channels));
        }
        private IMedia.ITrackSample    sample;
        
    }
//-------------------------------------------------------------------------
    private final VideoFrame getPendingVideoFrame(int[] sourceDimensions)
    {
        // Samples are decoded until a frame comes out; a decoder that reorders gives none for some
        // samples and several for others. After a seek, the frames before the target are dropped,
        // so the target's frame is the one returned. For example, with target 5000 and frames
        // 4960 and 5000, it returns 5000.
        Iterator<? extends IMedia.ITrackSample> videoSamples = this.videoSamples;
        VideoFrame frame;
        // A seekTarget of -1 lets any popped frame through. A frame below the target is popped and
        // discarded, and the loop pops again.
        while((frame = this.videoFrames.pop()) == null || frame.timestamp < this.seekTarget)
        {
            if(frame != null)
            {
                continue;
            }
            if(!videoSamples.hasNext())
            {
                // At the end of the samples, with every decoded frame handed out, it returns null.
                return null;
            }
            IMedia.ITrackSample nextTrackSample = videoSamples.next();
            this.videoBuffer = ensureBuffer(this.videoBuffer, nextTrackSample);
            try  {
                // writeAsync may deliver frames later, or deliver frames of earlier samples. The
                // loop keeps feeding samples until the ring yields a frame.
                this.videoDecoder.writeAsync(nextTrackSample, this.reader.readTrackSample(nextTrackSample, this.videoBuffer, 0), new VideoDecodeListener(nextTrackSample));
            } catch(Exception e)    {
            }
        }
        // The target is cleared, so later calls return the frames in turn again.
        this.seekTarget = -1;
        // videoSizes is whatever onProgress last reported, and it is null before the first report.
        copyFourInts(this.videoSizes, sourceDimensions);
        return  frame;
    }
    private static byte[]     ensureBuffer(byte[] buffer, IMedia.ITrackSample sample)
    {
        // The buffer needs 4 bytes beyond the sample size.
        final int     length = (int)(4 + sample.getSize());
        if(buffer == null || buffer.length < length)
        {
            // Rounds up to the next multiple of 4096 strictly above length. For example, 5000
            // gives (1 + 1) << 12 = 8192, and 4096 also gives 8192.
            int idx = (length >> 12) + 1;
            buffer  = new byte[idx << 12];
        }
        return buffer;
    }
    final class VideoDecodeListener extends MpegTsSink
    {
        public VideoDecodeListener(IMedia.ITrackSample sample)
        {
            this.sample  = sample;
        }
        @Override
        public final void onProgress(int droppedFrames, int decodeTimeMillis, int[] dimensions)
        {
            // nextVideoFrame reads these dimensions when it returns a frame.
            videoSizes  = dimensions;
        }
        @Override
        public void onData(VideoFrame3 frame)
        {
            // The frame is stamped with the timestamp of the sample it was decoded from, which it
            // carries as user data (a decoder that reorders hands on frames of earlier samples),
            // and keeps a copy of the pixels, as the decoder reuses its array.
            final long timestamp = frame.userData instanceof IMedia.ITrackSample ? ((IMedia.ITrackSample)frame.userData).getTimestamp() : sample.getTimestamp();
            // After a seek, frames are dropped until one of the sample just written comes out.
            if(seeking && frame.userData instanceof IMedia.ITrackSample && frame.userData != sample)
            {
                return;
            }
            // The first frame that is kept ends seeking, including a frame whose user data is not
            // a sample.
            seeking = false;
            videoFrames.push(new VideoFrame(timestamp, frame.width, frame.height, frame.pixels.clone()));
        }
        private IMedia.ITrackSample    sample;
    }
//-------------------------------------------------------------------------
    @Override
    public final synchronized VideoFrame nextVideoFrame(int[] dimensions)
    {
        // Synchronized with invoke, so a seek never lands in the middle of this decode loop.
        return getPendingVideoFrame(dimensions);
    }
//-------------------------------------------------------------------------
    private IMediaFileReader                    reader                  = null;
    /**
     * Passed to the decoder factories, and null unless it is set from outside.
     */
    public ILogger                              logger                  = null;
    private MediaSink.Listener                  listener                = null;

    private final AtomicReference<AudioFrame>   pendingAudioFrame       = new AtomicReference<AudioFrame>();

    private MediaSink                           audioDecoder            = null;
    private MediaTrackInfo                      audioTrack              = null;
    private AudioTrackInfo                      audioInfo               = null;
    private AudioTrackInfo                      outputAudioInfo         = null;
    private Iterator<? extends IMedia.ITrackSample> audioSamples        = null;
    private byte[]                              audioBuffer             = null;
    
    private final VideoFrameRing                videoFrames             = new VideoFrameRing();    
    private MediaSink                           videoDecoder            = null;
    private int[]                               videoSizes              = null;
    private MediaTrackInfo                      videoTrack              = null;
    private Iterator<? extends IMedia.ITrackSample> videoSamples        = null;
    private byte[]                              videoBuffer             = null;
    
    /**
     * -1 means there is no target, and every frame is returned.
     */
    private long                                seekTarget              = -1;
    /**
     * Set by a seek, and cleared by the first frame onData keeps.
     */
    private boolean                             seeking                 = false;
}
