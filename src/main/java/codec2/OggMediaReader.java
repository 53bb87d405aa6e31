/*
 * Reads an Ogg container. The constructor has IvfFormat.readFrames fill a list of OggStream
 * objects from the codec stream, then calls initTrack on each so it builds its TypedTrackInfo, and
 * keeps those infos in order as the track list. Sample iteration goes back to the OggStream held
 * by each track info. Sample bytes are read from the codec stream through MediaUtils.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.InterleavedTrackSamplesIterator;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OggMediaReader extends AbstractMediaFileReader implements IMediaFileReader {

    private final SeekableInputStream input;
    private final SeekableInputStream stream;
    private final AbstractMediaFileReader.TrackInfoHolder<OggStream[]> tracks;

    public OggMediaReader(String data, SeekableInputStream container, SeekableInputStream codec) throws IOException {
        super(data, MediaContainer.OGG);
        input = container;
        stream = codec;
        List streams = new ArrayList<>();
        IvfFormat.readFrames(streams, codec);
        int count = streams.size();
        // initTrack must run before openSamples or getTracksInfo, since each stream's trackInfo is
        // null until then.
        for (int i = 0; i < count; i++) {
            ((OggStream) streams.get(i)).initTrack();
        }
        OggStream[] tracks = (OggStream[]) streams.toArray(new OggStream[streams.size()]);
        MediaTrackInfo[] trackList = new MediaTrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            trackList[i] = tracks[i].trackInfo;
        }
        this.tracks = new AbstractMediaFileReader.TrackInfoHolder<>(trackList);
    }

    @Override
    public final MediaTrackInfo[] getTracksInfo() {
        return this.tracks.tracks;
    }

    @Override
    public final Iterator<IMedia.ITrackSample> getTrackSamples(MediaTrackInfo track, long offset) {
        // A null track asks for every track, merged through InterleavedTrackSamplesIterator. Each
        // info is cast to TypedTrackInfo because initTrack built it as one.
        if (track == null) {
            Iterator<IMedia.ITrackSample>[] iterators = new Iterator[this.tracks.tracks.length];
            for (int i = 0; i < iterators.length; i++) {
                iterators[i] = ((OggStream) ((TypedTrackInfo<OggStream>) this.tracks.tracks[i]).track).openSamples();
            }
            return new InterleavedTrackSamplesIterator(iterators);
        }
        return ((OggStream) ((TypedTrackInfo<OggStream>) track).track).openSamples();
    }

    @Override
    public final ByteArray readTrackSample(IMedia.ITrackSample sample, byte[] buffer, int read) throws IOException {
        // Sample bytes come from the codec stream given to the constructor, not from the container
        // stream.
        return MediaUtils.readTrackSample(this.stream, sample, buffer, read);
    }

    @Override
    public final void close() throws IOException {
        this.input.close();
    }
}
