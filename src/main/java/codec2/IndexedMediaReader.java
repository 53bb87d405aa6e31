/*
 * Reads one track whose samples are listed up front in a TrackIndex. Track info and sample
 * iteration come from the index, and sample bytes are read from sampleSource. close closes only
 * source. The static helpers turn sample numbers into millisecond timestamps and durations at a
 * given timescale.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A single-track media reader over a prepared sample index.
 */
public class IndexedMediaReader extends AbstractMediaFileReader {

   public static final int deltaMillis(int sampleNumber, float timescale) {
      if (sampleNumber == 0)
         return 0;
      // Truncates the float gap between the timestamps of samples n-1 and n-2, e.g. n=3 at
      // timescale 30 gives 66.67 - 33.33, which is 33.
      return (int) (((sampleNumber - 1) * 1000 / timescale) - ((sampleNumber - 2) * 1000 / timescale));
   }
   
   public static final long timestampMillis(int sampleNumber, float timescale) {
     // For example, sample 90 at timescale 30 gives 3000 ms.
     return (long) (sampleNumber * 1000 / timescale);
  }

   private final SeekableInputStream source;
   private SeekableInputStream sampleSource;
   private final TrackIndex info;
   
   public IndexedMediaReader(String readerId, MediaContainer container,
         SeekableInputStream source, SeekableInputStream sampleSource,
         TrackIndex info)
   {
      super(readerId, container);
      this.source = source;
      this.sampleSource = sampleSource;
      this.info = info;
   }
   
   public final static class TrackIndex {
      
      public final MediaTrackInfo[] tracks;
      public final List<ITrackSample> samples;
      
      public TrackIndex(MediaTrackInfo track, List<ITrackSample> samples) {
         this(track, samples, (byte) 0);
      }
      
      public TrackIndex(MediaTrackInfo track, List<ITrackSample> samples, byte deltaMillis) {
         this.tracks = new MediaTrackInfo[] { track };
         this.samples = assignSamplesTrack(samples, track);
      }
   }
   
   @Override
   public MediaTrackInfo[] getTracksInfo() {
      return info.tracks;
   }

   @Override
   public Iterator<ITrackSample> getTrackSamples(MediaTrackInfo arg0, long arg1) {
      // The track argument is not consulted because the index holds a single track; arg1 is the
      // timecode to start from.
      return MediaUtils.getTrackSamples(info.samples, arg1);
   }

   @Override
   public ByteArray readTrackSample(ITrackSample sample, byte[] scratch, int flags) throws IOException {
      // Sample bytes come from sampleSource, not source, and the flags are passed through
      // unchanged.
      return MediaUtils.readTrackSample(sampleSource, sample, scratch, flags);
   }

   @Override
   public void close() throws IOException {
      source.close();
   }

}
