/*
 * Writes each sample's bytes straight to an output stream, one after another. For each sample it
 * returns a MediaSampleFactory descriptor holding the timestamp, key-frame flag, size and starting
 * byte offset. The offset comes from bytesWritten, which starts at the given initial offset. The
 * inner CountingOutputStream advances it on every write, so a descriptor must be created before
 * its bytes are written.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMedia.ITrackSampleX;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.io.OutputStream;

public class StreamMediaWriter extends AbstractMediaWriter implements IMediaWriter {

   private final MediaSampleFactory sampleFactory;
   protected final OutputStream output;
   private long bytesWritten;
   
   public StreamMediaWriter(String readerId, MediaContainer container, OutputStream out, long initialOffset) {
      super(readerId, container);
      this.sampleFactory = new MediaSampleFactory();
      this.output = new CountingOutputStream(out);
      // Offsets count from this value, e.g. the length of bytes already in the stream ahead of the
      // first sample.
      this.bytesWritten = initialOffset;
   }

   @Override
   public ITrackSample writeTrackSample(MediaTrackInfo track, MediaData data) throws IOException {
      final int size = data.size();
      // The descriptor is made before the write so bytesWritten is still this sample's start, e.g.
      // initial offset 100 plus a 50-byte earlier sample gives offset 150.
      ITrackSampleX sample = sampleFactory.createMediaSample(
         data.timestamp, CodecUtil.isKeyFrame(track.codec, MediaDataFactory.getMediaDataPayload(data)), bytesWritten, size);
      // Writing through output, not the raw stream, is what advances bytesWritten by size.
      data.write(output, 0, size);
      return sample;
   }

   @Override 
   public ITrackSample writeTrackSample(MediaTrackInfo track, long timestamp, ByteArray data) throws IOException {
      final int size = data.length;
      ITrackSampleX sample = sampleFactory.createMediaSample(
         timestamp, CodecUtil.isKeyFrame(track.codec, data), bytesWritten, size);
      output.write(data.array, data.offset, size);
      return sample;
   }
   
   @Override
   public void flush() throws IOException {
      output.flush();
   }
   
   @Override
   public void close() throws IOException {
      output.close();
   }

   /**
    * Not static, so each write adds its byte count to the enclosing writer's bytesWritten.
    */
   final class CountingOutputStream extends OutputStream {
      
      private final OutputStream delegate;
      
      public CountingOutputStream(OutputStream out) {
         delegate = out;
      }

      @Override
      public final void write(int b) throws IOException {
         delegate.write(b);
         ++bytesWritten;
      }

      @Override
      public final void write(byte[] b, int o, int c) throws IOException {
         delegate.write(b, o, c);
         bytesWritten += c;
      }

      @Override
      public final void flush() throws IOException {
         delegate.flush();
      }

      @Override
      public final void close() throws IOException {
         // Closes the wrapped stream, so closing this writer closes the stream it was given.
         delegate.close();
      }
      
   }
       
   
}
