/*
 * Serves media whose samples are already indexed. create collects each listener's track info and
 * samples into an IndexedTrackSource keyed by track id. A ParsedMediaReader built on that state
 * answers track and sample queries from it, while reading sample bytes from sampleStream. invoke
 * also exposes the state's header and a copy of its properties by method name.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParsedMediaReader extends AbstractMediaFileReader implements IMediaFileReader {

    private final SeekableInputStream input;
    private final SeekableInputStream sampleStream;
    private final ReaderState state;

    public static <T extends MediaSink.Listener> ReaderState create(Object data, Map<String, Object> info, T[] sinkListeners) {
        MediaTrackInfo[] tracks = new MediaTrackInfo[sinkListeners.length];
        // Keyed by track id. Under the Map put contract, a second listener with the same id
        // replaces the earlier list.
        Map source = new LinearMap();
        for (int i = 0; i < tracks.length; i++) {
            MediaSink.Listener listener = sinkListeners[i];
            // Tracks keep the listeners' order.
            MediaTrackInfo track = tracks[i] = listener.getTrackInfo();
            java.util.List<IMedia.ITrackSample> samples = listener.getSamples();
            // The list returned by MediaUtils.setSamplesTrack is what gets stored for the track.
            source.put(track.id, MediaUtils.setSamplesTrack(samples, track));
        }
        return new IndexedTrackSource(data, info, tracks, source);
    }

    public static <T extends MediaSink.Listener> ReaderState create(T[] sinkListeners) {
        // Leaves header and properties null, so invoke answers getHeader with null and
        // getProperties with an empty map.
        return create(null, null, sinkListeners);
    }

    public ParsedMediaReader(String filename, MediaContainer container, SeekableInputStream input, SeekableInputStream sampleStream, ReaderState state) {
        super(filename, container);
        this.input = input;
        this.sampleStream = sampleStream;
        this.state = state;
    }

    @Override
    public Object invoke(String methodName, Object... params) throws Exception {
        if ("getMethods".equals(methodName)) {
            return new String[]{"getHeader", "getProperties"};
        } else if ("getHeader".equals(methodName)) {
            return state.header;
        } else if ("getProperties".equals(methodName)) {
            // Returns a new map on each call, so changes made by callers never reach
            // state.properties; null becomes an empty map.
            return state.properties == null ? new HashMap<String, Object>() : new HashMap<String, Object>(state.properties);
        }
        // Any other method name is passed to the base class.
        return super.invoke(methodName, params);
    }

    @Override
    public MediaTrackInfo[] getTracksInfo() {
        return state.tracks;
    }

    @Override
    public Iterator<IMedia.ITrackSample> getTrackSamples(MediaTrackInfo track, long offset) {
        // A null track asks for all tracks, interleaved, with each iterator starting at offset.
        if (track == null) {
            Iterator<IMedia.ITrackSample>[] iterators = new Iterator[state.tracks.length];
            for (int i = 0; i < iterators.length; i++) {
                iterators[i] = state.openTrackSamples(state.tracks[i], offset);
            }
            return new InterleavedTrackSamplesIterator(iterators);
        }
        return state.openTrackSamples(track, offset);
    }

    @Override
    public ByteArray readTrackSample(IMedia.ITrackSample sample, byte[] buf, int offset) throws IOException {
        // Sample bytes come from sampleStream, not from input.
        return MediaUtils.readTrackSample(sampleStream, sample, buf, offset);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /**
     * Holds the tracks with an optional header and properties. Subclasses decide how a track's
     * samples are found.
     */
    public static abstract class ReaderState {

        public final Object header;
        public final Map<String, Object> properties;
        public final MediaTrackInfo[] tracks;

        public ReaderState(Object header, Map<String, Object> props, MediaTrackInfo[] tracks) {
            this.tracks = tracks;
            this.header = header;
            this.properties = props;
        }

        public abstract java.util.Iterator<IMedia.ITrackSample> openTrackSamples(MediaTrackInfo track, long pos);
    }

    public static final class IndexedTrackSource extends ReaderState {

        private final Map<Integer, List<IMedia.ITrackSample>> samplesByTrack;

        public IndexedTrackSource(Object header, Map<String, Object> properties, MediaTrackInfo[] tracks, Map<Integer, List<IMedia.ITrackSample>> samplesByTrack) {
            super(header, properties, tracks);
            this.samplesByTrack = samplesByTrack;
        }

        @Override
        public final java.util.Iterator<IMedia.ITrackSample> openTrackSamples(com.quanoria.uv.media.core.MediaTrackInfo info, long offset) {
            List track = samplesByTrack.get(info.id);
            if (track == null) {
                // A track whose id has no sample list yields null, not an empty iterator.
                return null;
            }
            return MediaUtils.getTrackSamples(track, offset);
        }
    }
}
