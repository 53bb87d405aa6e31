/*
 * Defines the queue contract that RemoteMediaPlayerModel drives. A queue is a first-in-first-out
 * list of track and data pairs, and each enqueue returns the buffered span and reports it to a
 * MediaSink.Listener. NULL_LISTENER is the no-op listener the queues fall back to.
 */
package codec2;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

public interface SampleQueue
{
    static final class QueuedSample
    {
        public QueuedSample(MediaTrackInfo track, MediaData data)
        {
            this.track  = track;
            this.data   = data;
        }
        public final MediaTrackInfo track;
        public final MediaData      data;
    }
    public void setListener(MediaSink.Listener listener);
    public boolean isEmpty();
    /**
     * Both implementations return -1 when the queue is empty.
     */
    public long headTimestamp();
    public long enqueue(MediaTrackInfo track, MediaData data, boolean isKeyFrame);
    public QueuedSample dequeue();
    
    static final class NullListener implements MediaSink.Listener
    {
        public final void seekTrack(int trackIndex, long duration)
        {
        }
        public final void seekTo(long duration)
        {
        }
    }
    static final MediaSink.Listener NULL_LISTENER = new NullListener();

}
