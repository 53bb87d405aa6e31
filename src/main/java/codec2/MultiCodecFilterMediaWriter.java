/*
 * Writes samples through StreamMediaWriter only for tracks whose codec is in the array given at
 * construction. Samples from other tracks are not written and return null, so offsets in the
 * returned samples count only matched bytes.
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

public class MultiCodecFilterMediaWriter extends StreamMediaWriter implements IMediaWriter {

   /**
    * Held by reference, so later changes to the caller's array change which tracks pass.
    */
   private final int[] codecs;
   
   public MultiCodecFilterMediaWriter(String readerId, MediaContainer container, int[] codecs, OutputStream out) {
      this(readerId, container, codecs, out, (byte) 0);
   }

   private MultiCodecFilterMediaWriter(String readerId, MediaContainer container, int[] codecs, OutputStream out, byte reserved) {
      // Offsets of returned samples start at 0.
      super(readerId, container, out, 0);
      this.codecs = codecs;
   }

   @Override
   public ITrackSample writeTrackSample(MediaTrackInfo track, MediaData data) throws IOException {
      return matchesAnyCodec(track) ? super.writeTrackSample(track, data) : null;
   }

   @Override 
   public ITrackSample writeTrackSample(MediaTrackInfo track, long timestamp, ByteArray data) throws IOException {
      return matchesAnyCodec(track) ? super.writeTrackSample(track, timestamp, data) : null;
   }
   
   protected final boolean matchesAnyCodec(MediaTrackInfo track) {
      // Linear scan that stops at the first match; an empty array matches no track.
      for (int codec : codecs)
         if (track.codec == codec)
            return true;
      return false;
   }
   
}
