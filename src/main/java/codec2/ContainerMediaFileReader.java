/*
 * Reads one track's samples from a seekable stream. The track and its sample list are fixed at
 * construction, bundled in a ReaderSource. Sample bytes come from the data stream. The other
 * stream, source, is the only one that close releases. Each call to getTrackSamples gives a fresh
 * iterator over the same list, starting at the seek position.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the tracks from the container and the tracks samples.
 */
public final class ContainerMediaFileReader extends AbstractMediaFileReader 
{
    public static final class ReaderSource
    {
        public ReaderSource(MediaTrackInfo track, List<IMedia.ITrackSample> samples)
        {
            // The byte argument only selects the three-argument constructor.
            this(track, samples, (byte) 0);
        }
        public ReaderSource(MediaTrackInfo track, List<IMedia.ITrackSample> samples, byte unused)
        {
            // The samples are tagged with the track before they are stored, so each sample reports
            // this track.
            this.samples    = assignSamplesTrack(samples, track);
            // The info array always has exactly one entry, so getTracksInfo reports a single
            // track.
            this.tracksInfo = new MediaTrackInfo[] { track };
        }
        public final MediaTrackInfo[]   tracksInfo;
        public final List<IMedia.ITrackSample> samples;
    }
//-------------------------------------------------------------------------
    public ContainerMediaFileReader(String id, MediaContainer container, SeekableInputStream source,
            SeekableInputStream dataStream,ReaderSource tracksAndSamples)
    {
        super(id, container);
        this.source             = source;
        this.sampleSource       = dataStream;
        this.tracksAndSamples   = tracksAndSamples;
    }
//-------------------------------------------------------------------------
    public final MediaTrackInfo[] getTracksInfo() 
    {
        return tracksAndSamples.tracksInfo;
    }
//-------------------------------------------------------------------------
    @Override
    public final Iterator<IMedia.ITrackSample> getTrackSamples(MediaTrackInfo track, long seek) 
    {
        // A ReaderSource holds a single track, so the track argument is not consulted. Each call
        // walks the same list from seek, through MediaUtils.getTrackSamples.
        return MediaUtils.getTrackSamples(tracksAndSamples.samples, seek);
    }
//-------------------------------------------------------------------------
    @Override
    public final ByteArray readTrackSample(IMedia.ITrackSample sample, byte[] buffer, int offset) throws IOException
    {
        // Sample bytes come from dataStream, not from source. The caller's buffer and offset are
        // passed straight through.
        return MediaUtils.readTrackSample(sampleSource, sample, buffer, offset);
    }
//-------------------------------------------------------------------------
    @Override
    public final void close() throws IOException 
    {
        // Only source is closed here. If dataStream is a separate stream, closing it is up to
        // whoever passed it in.
        source.close();
    }
//-------------------------------------------------------------------------
    private final SeekableInputStream  source;
    /**
     * The stream the sample bytes are read from.
     */
    private final SeekableInputStream  sampleSource;
    
    private final ReaderSource               tracksAndSamples;
}
