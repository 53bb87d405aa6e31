/*
 * Holds queued samples in arrival order, with every access guarded by the object's monitor. Each
 * enqueue and dequeue recomputes the timestamp span between head and tail and reports it to the
 * listener. Enqueue reports through seekTrack under track index 1, and dequeue reports through
 * seekTo. RemoteMediaPlayerModel's BufferListener uses these reports to decide when playback may
 * leave or re-enter buffering.
 */
package codec2;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.util.LinkedList;

/**
 * A queue of video samples. Reports the buffered duration to its listener.
 */
public final class PlainSampleQueue implements SampleQueue
{
//-------------------------------------------------------------------------
    public PlainSampleQueue()
    {
        samples   = new LinkedList<QueuedSample>();
    }
//-------------------------------------------------------------------------
    public final void setListener(MediaSink.Listener listener)
    {
        // A null listener is replaced by NULL_LISTENER, so enqueue and dequeue can call it without
        // checking.
        this.listener = listener == null ? NULL_LISTENER : listener;
    }
//-------------------------------------------------------------------------
    public final synchronized boolean isEmpty()
    {
        return samples.isEmpty();
    }
//-------------------------------------------------------------------------
    public final synchronized long headTimestamp()
    {
        // Returns -1 for an empty queue. RemoteMediaPlayerModel relies on this so its loop over
        // equal-timestamp samples ends.
        return samples.size() == 0 ? -1 : samples.getFirst().data.timestamp;
    }
//-------------------------------------------------------------------------
    public final synchronized long enqueue(MediaTrackInfo track, MediaData data, boolean isKeyFrame)
    {
        if(isKeyFrame && !samples.isEmpty())
        {
            QueuedSample head = samples.getFirst();
        }
        samples.add(new QueuedSample(track, data));
        // The span is reported under track index 1, which BufferListener stores in its video slot.
        listener.seekTrack(1, computeDuration());
        // The caller gets the same span that was just reported. RemoteMediaPlayerModel keeps it as
        // the playback buffer length.
        return computeDuration();
        
    }
//-------------------------------------------------------------------------
    public final synchronized QueuedSample dequeue()
    {
        // On an empty queue, poll gives null, and the listener is then told -1.
        QueuedSample head = samples.poll();
        listener.seekTo(computeDuration());
        return head;
    }
//-------------------------------------------------------------------------
    private long computeDuration()
    {
        // Returns -1 for an empty queue, 0 for one sample, and otherwise the timestamp span, at
        // least 0: samples with B-frames queue in decode order and carry presentation times.
        switch(samples.size())
        {
            case 0 :    return -1;
            case 1 :    return 0;
        }
        // For example, a head at 1000 and a tail at 3000 give 2000. A tail at 960 behind a head at
        // 1000 gives 0.
        return Math.max(0, samples.getLast().data.timestamp - samples.getFirst().data.timestamp);
    }
   //-------------------------------------------------------------------------
    private final LinkedList<QueuedSample>  samples;
    private MediaSink.Listener              listener = NULL_LISTENER; 
}
