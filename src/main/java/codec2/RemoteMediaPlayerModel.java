/*
 * Plays media pushed by a stream reader. start opens the reader with a ReaderListener, whose
 * onMediaSample reads each sample and appends it to a lazily created audio or video queue. Player
 * threads call nextAudioFrame and nextVideoFrame. These block while buffering, dequeue samples,
 * and feed them to decoders that the MediaSink.Listener creates whenever the track changes. Decode
 * callbacks leave their results in pendingAudioFrame or in the videoFrames ring. BufferListener is
 * shared by both queues: it ends buffering once a queue's span exceeds initialBufferLength, and
 * starts buffering again when a dequeue empties a queue.
 */
package codec2;

import codec2.MediaSink.EmptyListener;
import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaStreamReader;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.player.AbstractRemoteMediaPlayerModel;
import com.quanoria.uv.media.player.IMediaPlayerModel;
import com.quanoria.uv.media.player.IRemoteMediaPlayerModel;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

//-------------------------------------------------------------------------
public final class RemoteMediaPlayerModel extends AbstractRemoteMediaPlayerModel implements IRemoteMediaPlayerModel
{
//-------------------------------------------------------------------------
    public RemoteMediaPlayerModel(IMediaStreamReader reader, MediaSink.Listener listener)
    {
        super(reader.id());
        this.reader         = reader;
        this.listener       = listener;
    }
//-------------------------------------------------------------------------
    @Override
    public final void start()
    {
        // From here on, samples arrive through ReaderListener callbacks; no queue exists until the
        // first sample of its type.
        reader.open(new ReaderListener());
    }
//-------------------------------------------------------------------------
    @Override
    public final Object invoke(String method, Object... params) throws Exception
    {
        // Two method names are answered here. Any other name, or setPlaybackInitialBufferLength
        // without a numeric first argument, falls through to reader.invoke.
        if("setPlaybackInitialBufferLength".equals(method))
        {
            if(params.length > 0 && (params[0] instanceof Number))
            {
                // Returns the new value. It applies to later buffering checks, and it picks the
                // video queue type only if that queue has not been created yet.
                return this.initialBufferLength = ((Number)params[0]).longValue();
            }
         }
        else if("getPlaybackBufferLength".equals(method))
        {
            // This is the span the video queue's last enqueue reported: -1 until a video sample
            // arrives.
            return this.playbackBufferLength;
        }
        return reader.invoke(method, params);
    }
//-------------------------------------------------------------------------
    @Override
    public final AudioFrame nextAudioFrame() 
    {
        waitWhileBuffering();
        // Returns true whenever a sample was dequeued, even if decoding produced no frame. In that
        // case the result below may be null.
        if(pumpAudio())
        {
            AudioFrame frame;
            // The lastVideoTimestamp > 0 test skips this step until a video frame with a positive
            // timestamp has been handed out. For example, with the last video at 4000 and pending
            // audio at 3980, one more audio sample is decoded. The frame from that sample replaces
            // the pending one.
            if(lastVideoTimestamp > 0 && (frame = pendingAudioFrame.get()) != null && frame.timestamp <= lastVideoTimestamp)
            {
                // Audio is behind the last video frame: decode one more sample.
                pumpAudio();
            }
            // Clearing the slot makes each decoded audio frame go out at most once.
            return pendingAudioFrame.getAndSet(null);
        }
        // Returns null when there is no audio queue yet or it is empty.
        return null;
    }
//-------------------------------------------------------------------------
    @Override
    public final VideoFrame nextVideoFrame(int[] dimensions)
    {
        VideoFrame frame;
        
        for(;;) {
            // Frames decoded by earlier calls are handed out first, one per call, also while
            // buffering.
            if((frame = videoFrames.pop()) != null)
            {
                break;
            }
            // The caller waits only when no decoded frame is ready.
            waitWhileBuffering();
            // Video is decoded through writeAsync, so a frame may not be ready right after a pump.
            // The loop pumps further samples until one turns up in the ring or the queue runs dry.
            if(pumpVideo() == false)
            {
                return null;
            }
        }
        // Decode further queued samples that carry the timestamp of this frame.
        for(;;)
        {
            // headTimestamp is -1 on an empty queue, so this loop always ends once the queue
            // drains. For example, a frame at 4000 with the head sample at 4000 pumps again; a
            // head at 4040 stops.
            if(frame.timestamp != this.videoQueue.headTimestamp())
            {
                break;
            }
            // A frame these produce is left in videoFrames for a later call.
            pumpVideo();
        }
        // videoSizes stays null until VideoDecodeListener.onProgress first reports dimensions.
        copyFourInts(this.videoSizes, dimensions);
        // nextAudioFrame compares against this to decide whether audio has fallen behind.
        this.lastVideoTimestamp = frame.timestamp;
        return frame;
    }
//-------------------------------------------------------------------------
    @Override
    public final void release() 
    {
        // Playback is ended by closing the reader, passing null.
        reader.close(null);
        // Player threads waiting for the buffer to refill are let go, so they see playback end.
        synchronized(lock)
        {
            buffering   = false;
            lock.notifyAll();
        }
    }
//-------------------------------------------------------------------------
    private boolean     waitWhileBuffering()
    {
        // The volatile flag is read first without the lock, so calls that are not buffering never
        // take the monitor. Returns true only if the caller had to wait.
        if(this.buffering == false)
        {
            return false;
        }
        synchronized(lock)
        {
            // The loop re-checks the flag after every wakeup. Exceptions from wait, including
            // interruption, are swallowed, so the thread keeps waiting until buffering is cleared.
            while(this.buffering == true)
            {
                try {
                    this.lock.wait();
                } catch(Exception e){
                }
            }
        }
        return true;
    }
//-------------------------------------------------------------------------
    private boolean     pumpAudio()
    {
        if(isQueueEmpty(audioQueue))
        {
            return false;
        }
        try  {
            SampleQueue.QueuedSample queued = audioQueue.dequeue();

            final MediaTrackInfo track  = queued.track;
            // Track identity is compared, not equality. A new decoder is created whenever a sample
            // belongs to a different MediaTrackInfo object.
            if(this.audioTrack != track)
            {
                this.audioDecoder   = this.listener.createAudioTrack(track.codec, track.codecConfig, (AudioTrackInfo)null, this.logger);
                this.audioTrack     = track;
            }
            // When the listener gives no decoder, the dequeued sample is dropped without decoding.
            if(this.audioDecoder != null)
            {
                final MediaData  data = queued.data;
                // The listener carries the sample's timestamp, so the decoded frame is stamped
                // with it.
                this.audioDecoder.write(data, MediaDataFactory.getMediaDataPayload(data), new AudioDecodeListener(data.timestamp));
            }
        } catch(Exception e)    {
            // A decoder failure is logged at level 2 and the sample is lost. The method still
            // returns true, so playback goes on.
            logger.log(2, "Audio decoder error", e);
        }
        return true;
    }
//-------------------------------------------------------------------------
    private boolean     pumpVideo()
    {
        if(isQueueEmpty(this.videoQueue))
        {
            return false;
        }
        try  {
            final SampleQueue.QueuedSample queued = this.videoQueue.dequeue();
            final MediaTrackInfo track  = queued.track;
            if(this.videoTrack != track)
            {
                this.videoDecoder   = this.listener.createVideoTrack(track.codec, track.codecConfig, (VideoTrackInfo)null, this.logger);
                this.videoTrack     = track;
            }
            if(this.videoDecoder != null)
            {
                final MediaData  data = queued.data;
                // Decoded frames arrive through VideoDecodeListener.onData, possibly after this
                // call has returned.
                this.videoDecoder.writeAsync(data, MediaDataFactory.getMediaDataPayload(data), new VideoDecodeListener(data.timestamp));
            }
        } catch(Exception e)    {
            logger.log(2, "Video decoder error", e);
        }
        return true;
    }
//-------------------------------------------------------------------------
    private static boolean  isQueueEmpty(SampleQueue queue)
    {
        // A null queue means no sample of that type has arrived yet; it is treated as empty.
        if(queue == null)
        {
            return true;
        }
        return queue.isEmpty();
    }
//-------------------------------------------------------------------------
    private static boolean  isKeyFrame(MediaSink decoder, MediaData data)
    {
        // Before a video decoder exists, every sample counts as a key frame.
        if(decoder == null)
        {
            return true;
        }
        // Up to 32 leading bytes go to the decoder's getFrameType. Bytes the read does not fill
        // stay zero.
        byte[]      block   = new byte[32];
        InputStream source;
        try {
            source  = data.read();
            source.read(block);
            switch(((Number)decoder.invoke("getFrameType", new ByteArray(block))).intValue())
            {
                // Frame type codes 1 and 16 count as key frames; any other code does not.
                case 1:
                case 16:
                    return true;
                default:
                    break;
            }
            return false;
        } catch(Exception e)    {
        }
        // Any failure, such as a read error or a result that is not a Number, counts the sample as
        // a key frame.
        return true;
    }
    public final class AudioDecodeListener extends EmptyListener implements MediaSink.Listener
    {
        public AudioDecodeListener(long timestamp)
        {
            this.timestamp = timestamp;
        }
        @Override
        public final void onSamples(Object userData, int sampleRate, FloatArray[] channels)
        {
            // A frame that has not been taken yet is overwritten by the newer one.
            pendingAudioFrame.set(new AudioFrame(this.timestamp, sampleRate, channels));
        }
        private final long timestamp;
    }
//-------------------------------------------------------------------------
    final class BufferListener implements MediaSink.Listener
    {
//-------------------------------------------------------------------------
        public void seekTrack(int trackIndex, long duration)
        {
            // Index 0 holds the audio span and index 1 the video span, as the queues report them.
            this.durations[trackIndex] = duration;
            // The span must strictly exceed initialBufferLength. With the default of 2000, a span
            // of 2040 ends buffering, but 2000 does not.
            if(buffering && duration > initialBufferLength)
            {
                synchronized(lock)
                {
                    buffering   = false;
                    try  {
                        lock.notifyAll();
                    } catch(Exception e)    {
                    }
                }
            }
        }
//-------------------------------------------------------------------------
        public void seekTo(long duration)
        {
            // A span of -1 reaches here only when a dequeue has emptied a queue. Draining either
            // queue therefore starts buffering again, and it lasts until a queue's span again
            // exceeds initialBufferLength.
            if(!buffering && duration < 0)
            {
                /** No more data... */
                synchronized(lock)
                {
                    buffering   = true;
                }
            }
        }
//-------------------------------------------------------------------------
        private final long[]    durations   = new long[2];
    };
//-------------------------------------------------------------------------
    public final class VideoDecodeListener extends MpegTsSink
    {
        public VideoDecodeListener(long timestamp)
        {
            this.timestamp = timestamp;
        }
        @Override
        public final void onProgress(int droppedFrames, int decodeTimeMillis, int[] dimensions)
        {
            // The player model keeps these dimensions for the frames that nextVideoFrame hands
            // out.
            videoSizes  = dimensions;
        }
        @Override
        public void onData(VideoFrame3 frame)
        {
            // Every frame is kept, with the timestamp of the sample it was decoded from, which it
            // carries as user data, and a copy of the pixels, as the decoder reuses its array.
            final long timestamp = frame.userData instanceof MediaData ? ((MediaData)frame.userData).timestamp : this.timestamp;
            // The ring holds 16 frames; if it is full, this frame is discarded.
            videoFrames.push(new VideoFrame(timestamp, frame.width, frame.height, frame.pixels.clone()));
        }
        private final long timestamp;
    }
    final class ReaderListener implements IMediaStreamReader.IListener 
    {
        /**
         * Forward events to listeners.
         */
        @Override
        public final void onEvent(String name, Object details)
        {
            for(IMediaPlayerModel.IListener listener : listeners)
            {
                listener.onEvent(name, details);
            }
        }
//-------------------------------------------------------------------------
        @Override
        public final void onOpenSuccess(Object details) 
        {
            for(IMediaPlayerModel.IListener listener : listeners)
            {
                if(listener instanceof IRemoteMediaPlayerModel.IListener)
                {
                    ((IRemoteMediaPlayerModel.IListener)listener).onOpenSuccess(details);
                }
            }
        }
//-------------------------------------------------------------------------
        @Override
        public final void onOpenFailure(Object details) 
        {
            for(IMediaPlayerModel.IListener listener : listeners)
            {
                if(listener instanceof IRemoteMediaPlayerModel.IListener)
                {
                    ((IRemoteMediaPlayerModel.IListener)listener).onOpenFailure(details);
                }
            }
        }
//-------------------------------------------------------------------------
        @Override
        public final void onMediaTracks(MediaTrackInfo[] tracks)
        {
            // Type 0 is audio and type 1 is video, matching the switch in onMediaSample.
            MediaTrackInfo audio = MediaTrackInfo.findFirstTrack(tracks, 0);
            MediaTrackInfo video = MediaTrackInfo.findFirstTrack(tracks, 1);
            
            // The MediaSink.Listener decides, per codec, whether the audio track is played.
            if(audio != null && !listener.isTrackEnabled(audio.codec))
            {
                audio = null;
            }
            if(video != null && !listener.isAudioActive(video.codec))
            {
                video = null;
            }
            // Reports whether any track has an unknown duration, the merged selected tracks, and
            // all tracks.
            RemoteMediaPlayerModel.this.notifyTracks(TrackInfos.hasUnknownDuration(tracks), TrackInfos.merge(audio, video), tracks);
        }
//-------------------------------------------------------------------------
        @Override
        public final void onMediaTimeout(MediaTrackInfo track, int trackId)
        {
        }
//-------------------------------------------------------------------------
        @Override
        public final void onMediaSample(IMedia.ITrackSample sample)
        {
            final MediaTrackInfo    info    = sample.getTrack();
            MediaData               data    = null;
            
            try{
                // On IOException, the sample is dropped.
                data = reader.readTrackSample(sample);
            } catch(IOException e)  {
                e.printStackTrace();
                return;
            }
            // Samples of any type other than 0 or 1 are dropped after being read.
            switch(info.type)
            {
                case 0: // audio
                {
                    if(audioQueue == null)
                    {
                        // The audio queue is always a TrackSampleQueue reporting as index 0.
                        audioQueue  = new TrackSampleQueue(0);
                        audioQueue.setListener(bufferListener);
                    }
                    bufferedDuration = audioQueue.enqueue(info, data, true);    // audio samples are always passed as key frames
                    break;
                }
                case 1:
                {
                    if(videoQueue == null)
                    {
                        // For example, with initialBufferLength set to 0 before the first video
                        // sample, the video queue is a PlainSampleQueue.
                        videoQueue = initialBufferLength == 0 ? new PlainSampleQueue() : new TrackSampleQueue(1);
                        videoQueue.setListener(bufferListener);
                    }
                    // Until pumpVideo has created a decoder, videoDecoder is null, so isKeyFrame
                    // reports a key frame.
                    playbackBufferLength = videoQueue.enqueue(info, data, isKeyFrame(videoDecoder, data));
                    break;
                }
            }
        }
//-------------------------------------------------------------------------
        @Override
        public final void onMediaSamples(Iterator<IMedia.ITrackSample> samples) 
        {
        }
//-------------------------------------------------------------------------
        @Override
        public final void onClose(boolean success, Object details)
        {
            for(IMediaPlayerModel.IListener listener : listeners)
            {
                if(listener instanceof IRemoteMediaPlayerModel.IListener)
                {
                    ((IRemoteMediaPlayerModel.IListener)listener).onClose(details);
                }
            }
        }
    }
//-------------------------------------------------------------------------
    private final AtomicReference<AudioFrame>       pendingAudioFrame       = new AtomicReference<AudioFrame>();
    private final VideoFrameRing                    videoFrames             = new VideoFrameRing();
    
    private IMediaStreamReader                      reader                  = null;
    public  ILogger                                 logger       = Loggers.createNullLogger();
    private MediaSink.Listener                      listener                = null;

    /**
     * Compared against queue spans, so it is in the units of the sample timestamps.
     */
    private long                                    initialBufferLength     = 2000;
    
    /**
     * These are assigned in onMediaSample and read by the frame methods, so both fields are
     * volatile.
     */
    private volatile SampleQueue                    audioQueue              = null;
    private volatile SampleQueue                    videoQueue              = null;

    private BufferListener                          bufferListener          = new BufferListener();
    
    private MediaSink                               audioDecoder            = null;
    private MediaTrackInfo                          audioTrack              = null;
    private volatile long                           bufferedDuration        = -1;
    
    private MediaSink                               videoDecoder            = null;
    private int[]                                   videoSizes              = null;
    private MediaTrackInfo                          videoTrack              = null;
    
    /**
     * Stays -1 until nextVideoFrame hands out its first frame. At -1, nextAudioFrame never decodes
     * an extra sample.
     */
    private long                                    lastVideoTimestamp      = -1;
    
    private volatile long                           playbackBufferLength    = -1;
    
    /**
     * Starts true, so the first frame calls block until a queue's span exceeds initialBufferLength
     * or release runs.
     */
    private volatile boolean                        buffering               = true;
    private final Object                            lock                    = new Object();
    
}
