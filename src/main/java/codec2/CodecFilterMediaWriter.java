/*
 * Writes samples through StreamMediaWriter only for tracks whose codec equals the one given at
 * construction. A sample from any other track is not written and returns null instead of a sample
 * descriptor. Offsets in the returned samples therefore count only the bytes of matched samples.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.OutputStream;

public class CodecFilterMediaWriter extends StreamMediaWriter implements IMediaWriter {

   private final int codec;
   
   public CodecFilterMediaWriter(String readerId, MediaContainer container, int codec, OutputStream out) {
      // The extra byte is not stored; this constructor passes 0 for it.
      this(readerId, container, codec, out, (byte) 0);
   }

   public CodecFilterMediaWriter(String readerId, MediaContainer container, int codec, OutputStream out, byte reserved) {
      // Offsets of returned samples start at 0, so the first matched sample starts at byte 0.
      super(readerId, container, out, 0);
      this.codec = codec;
   }

   @Override
   public ITrackSample writeTrackSample(MediaTrackInfo track, MediaData data) throws IOException {
      return matchesCodec(track) ? super.writeTrackSample(track, data) : null;
   }

   @Override 
   public ITrackSample writeTrackSample(MediaTrackInfo track, long timestamp, ByteArray data) throws IOException {
      return matchesCodec(track) ? super.writeTrackSample(track, timestamp, data) : null;
   }
   
   protected final boolean matchesCodec(MediaTrackInfo track) {
      return track.codec == codec;
   }
   
}
