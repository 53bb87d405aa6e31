/*
 * Serves as the base for media file readers. It keeps a reader id and a container, and rejects
 * every invoke call through IMedia.Method.throwMethodIsNotSupported. Turning a sample into
 * MediaData takes two steps: this class allocates a buffer sized to the sample, and the subclass's
 * three-argument readTrackSample fills it. A static helper binds a track to a sample list, and a
 * small holder carries an array of track infos.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaUtils;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.util.List;

public abstract class AbstractMediaFileReader implements IMediaFileReader 
{
//-------------------------------------------------------------------------
    public AbstractMediaFileReader(String id, MediaContainer container)
    {
        this.id         = id;
        this.container  = container;
    }
//-------------------------------------------------------------------------
    @Override
    public Object invoke(String method, Object...params) throws Exception 
    {
        // Every method name is rejected here; subclasses that support calls must override invoke.
        return IMedia.Method.throwMethodIsNotSupported(method);
    }
//-------------------------------------------------------------------------
    @Override
    public String id() 
    {
        return id;
    }
//-------------------------------------------------------------------------
    @Override
    public MediaContainer getContainer() 
    {
        return container;
    }
//-------------------------------------------------------------------------
    @Override
    public MediaData readTrackSample(IMedia.ITrackSample sample) throws IOException
    {
        // A fresh array is allocated on each call, exactly as long as the sample, and the subclass
        // fills it from offset 0.
        byte[] data = new byte[(int)(long)(sample.getSize())];
        // The sample's rtime and timestamp are copied into the result, and the ByteArray the
        // subclass returns becomes its payload.
        return MediaDataFactory.create(sample.getRtime(), sample.getTimestamp(), readTrackSample(sample, data, 0));
    }
//-------------------------------------------------------------------------
    public static List<IMedia.ITrackSample>  assignSamplesTrack(List<IMedia.ITrackSample> samples, MediaTrackInfo track)
    {
        // Returns whatever MediaUtils.setSamplesTrack gives for this list and track. ReaderSource
        // uses it to tag its samples.
        return MediaUtils.setSamplesTrack(samples, track);
    }
//-------------------------------------------------------------------------
    public static final class TrackInfoHolder<Info>
    {
        public TrackInfoHolder(MediaTrackInfo[] tracks)
        {
            
            this.tracks = tracks;
        }
        public final MediaTrackInfo[]         tracks;
    }
//-------------------------------------------------------------------------
    private final String            id;
    /**
     * No method shown here reassigns it after construction.
     */
    private MediaContainer          container;
}
