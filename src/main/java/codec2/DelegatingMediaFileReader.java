/*
 * Wraps another IMediaFileReader and forwards every call to it unchanged. Only the two
 * readTrackSample methods and close are synchronized, so reads of sample data and closing through
 * one wrapper run one at a time. Track info and sample iterators are fetched without the lock.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Iterator;

/**
 * An IMediaFileReader implementation
 */
public final class DelegatingMediaFileReader implements IMediaFileReader {

   private final IMediaFileReader reader;
   
   public DelegatingMediaFileReader(IMediaFileReader reader) {
      this.reader = reader;
   }

   @Override
   public final Object invoke(String methodName, Object... params) throws Exception {
      return reader.invoke(methodName, params);
   }

   @Override
   public final String id() {
      return reader.id();
   }

   @Override
   public final MediaContainer getContainer() {
      return reader.getContainer();
   }

   @Override
   public final MediaTrackInfo[] getTracksInfo() {
      return reader.getTracksInfo();
   }

   @Override
   public final Iterator<ITrackSample> getTrackSamples(MediaTrackInfo track, long fromTimecode) {
      // Not synchronized: the wrapped reader's iterator is returned as is and is used outside this
      // wrapper's lock.
      return reader.getTrackSamples(track, fromTimecode);
   }

   /**
    * All callers sharing this wrapper lock on it, so two reads never run at once, and neither do a
    * read and close.
    */
   @Override
   public synchronized final MediaData readTrackSample(ITrackSample sample) throws IOException {
      return reader.readTrackSample(sample);
   }

   @Override
   public synchronized final ByteArray readTrackSample(ITrackSample sample, byte[] array, int offset) throws IOException {
      return reader.readTrackSample(sample, array, offset);
   }

   @Override
   public synchronized final void close() throws IOException {
      reader.close();
   }
   
}
