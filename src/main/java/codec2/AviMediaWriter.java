package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Minimal AVI writer
 */
public final class AviMediaWriter extends AbstractMediaWriter implements IMediaWriter {

   /**
    * Layout: a 4096-byte header placeholder, sample data collected in a 256 KiB buffer, and an
    * idx1 index appended on close. The header is then rewritten in place.
    */
   private final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> trackWriters;
   private final SeekableOutputStream output;
   private final long dataStart;
   
   private final byte[] header;
   
   private final List<OldIndexEntry> indexEntries = new ChunkedList<OldIndexEntry>();
   private final byte[] buffer;
   private int bufferedBytes;
   private long flushedBytes;
   
   public AviMediaWriter(String id, MediaTrackInfo[] tracks, final SeekableOutputStream output) throws IOException
   {
      super(id, MediaContainer.AVI);
      this.output = output;
      this.trackWriters = MediaUtils.createTracksMap(tracks);
      // Recording the start position lets the file begin partway into the stream; sample data
      // begins at dataStart + 4096.
      this.dataStart = output.position();
      this.output.write(header = new byte[4096]);
      this.buffer = new byte[256 * 1024];
      this.bufferedBytes = 0;
      this.flushedBytes = 0;
   }
   
   @Override
   public final ITrackSample writeTrackSample(MediaTrackInfo track, MediaData data) throws IOException {
      // TODO: implement
      return null;
   }
   
   @Override
   public final ITrackSample writeTrackSample(MediaTrackInfo track, long timestamp, ByteArray data) throws IOException
   {
      final TypedTrackInfo<MediaSampleFactory> tti = trackWriters.get(track);
      if (tti == null)
         throw new IllegalArgumentException("Wrong 'track' argument");
      
      final int size = data.length;
      // The buffer is flushed before it would reach capacity.
      if (bufferedBytes + size >= buffer.length)
         flush();
      final boolean keyFrame = CodecUtil.isKeyFrame(tti.codec, data);
      
      // The index offset is the data position minus 8, e.g. the first sample gets -8 and a sample
      // after 100 data bytes gets 92.
      final long index = flushedBytes + bufferedBytes - 8;
      // The absolute file offset, e.g. dataStart 0 with 1000 data bytes already written gives
      // 5096.
      final long offset = dataStart + header.length + flushedBytes + bufferedBytes;
      bufferedBytes += ByteArrays.copyInto(buffer, bufferedBytes, data);
      
      // Flag 16 is set only for key frames.
      indexEntries.add(new OldIndexEntry(0, keyFrame ? 16 : 0, (int) index, size));

      return tti.track.createMediaSample(timestamp, keyFrame, offset, size);
   }

   @Override
   public final void flush() throws IOException
   {
      if (bufferedBytes > 0) {
         output.write(buffer, 0, bufferedBytes);
         // flushedBytes counts all sample data written so far; it feeds later offsets and the movi
         // list size.
         flushedBytes += bufferedBytes;
         bufferedBytes = 0;
      }
      output.flush();
   }
   
   @Override
   public final void close() throws IOException
   {
      // Flushing first makes flushedBytes final before the movi list size is written into the
      // header.
      flush();
      
      int position = 0;
      
      // Close the 'movi' list that holds the sample chunks.
      BaseMath.writeList(header, 4084, 1414744396 /* 'LIST' */, flushedBytes, 1769369453 /* 'movi' */);
      
      // Write AVI index.
      byte[] dst = this.buffer;
      int offset = position;
      // The size is entries * 16, e.g. 1000 entries give 16000.
      position += BaseMath.writeChunkHeader(dst, offset, 829973609 /* 'idx1' */, (long) (indexEntries.size() << 4));
      
      for (OldIndexEntry entry : indexEntries) {
         
         offset = position + ByteWriter.writeInt(dst, position, entry.chunkId);
         offset += ByteWriter.writeInt(dst, offset, entry.flags);
         offset += ByteWriter.writeInt(dst, offset, entry.offset);
         offset += ByteWriter.writeInt(dst, offset, entry.size);
         // Advances position by the 16 bytes just written.
         position += offset - position;
      }
      
      // Setting bufferedBytes makes flush() write the index and add it to flushedBytes.
      bufferedBytes = position;
      flush();
      
      // Covers everything from dataStart: header, sample data and index.
      final long dataSize = output.position() - dataStart;
      
      // Write AVI file structure.
      position = BaseMath.writeList(header, 0, 1179011410 /* 'RIFF' */, dataSize - 4, 541677121 /* 'AVI ' */);
      offset = position;
      
      // Skips the 12 bytes of the hdrl list header, which is filled in later once its length is
      // known.
      position += 8 /* 'LIST', size */ + 4 /* 'hdrl' */;
      final AviMainHeader mainHeader = null;
      position += ByteWriter.writeInt(dst, position, mainHeader.microSecPerFrame);
      position += ByteWriter.writeInt(dst, position, mainHeader.maxBytesPerSec);
      position += ByteWriter.writeInt(dst, position, mainHeader.paddingGranularity);
      position += ByteWriter.writeInt(dst, position, mainHeader.flags);
      position += ByteWriter.writeInt(dst, position, mainHeader.totalFrames);
      position += ByteWriter.writeInt(dst, position, mainHeader.initialFrames);
      position += ByteWriter.writeInt(dst, position, mainHeader.streams);
      position += ByteWriter.writeInt(dst, position, mainHeader.suggestedBufferSize);
      position += ByteWriter.writeInt(dst, position, mainHeader.width);
      position += ByteWriter.writeInt(dst, position, mainHeader.height);
      position += ByteWriter.writeInt(dst, position, mainHeader.reserved0);
      position += ByteWriter.writeInt(dst, position, mainHeader.reserved1);
      position += ByteWriter.writeInt(dst, position, mainHeader.reserved2);
      position += ByteWriter.writeInt(dst, position, mainHeader.reserved3);
      
      for (Map.Entry<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> e : trackWriters.entrySet()) {
         
         e.getValue();
         final StreamHeader streamHeader = null;
         position += ByteWriter.writeInt(dst, position, streamHeader.type);
         position += ByteWriter.writeInt(dst, position, streamHeader.handler);
         position += ByteWriter.writeInt(dst, position, streamHeader.flags);
         position += ByteWriter.writeInt(dst, position, streamHeader.priority);
         position += ByteWriter.writeInt(dst, position, streamHeader.initialFrames);
         position += ByteWriter.writeInt(dst, position, streamHeader.scale);
         position += ByteWriter.writeInt(dst, position, streamHeader.rate);
         position += ByteWriter.writeInt(dst, position, streamHeader.start);
         position += ByteWriter.writeInt(dst, position, streamHeader.length);
         position += ByteWriter.writeInt(dst, position, streamHeader.suggestedBufferSize);
         position += ByteWriter.writeInt(dst, position, streamHeader.quality);
         position += ByteWriter.writeInt(dst, position, streamHeader.sampleSize);
         position += ByteWriter.writeShort(dst, position, streamHeader.frameLeft);
         position += ByteWriter.writeShort(dst, position, streamHeader.frameTop);
         position += ByteWriter.writeShort(dst, position, streamHeader.frameRight);
         position += ByteWriter.writeShort(dst, position, streamHeader.frameBottom);
      }
      
      // Written last because the list size depends on how many stream headers were written.
      BaseMath.writeList(header, offset, 1414744396 /* 'LIST' */, position - offset - 4, 1819436136 /* 'hdrl' */);
      
      // The JUNK chunk pads the space between the headers and the movi list, so the header stays
      // 4096 bytes.
      BaseMath.writeChunkHeader(header, position, 1263424842 /* 'JUNK' */, 4084 - position - 4);
      
      // Overwrites the placeholder written by the constructor; closing here makes this writer the
      // owner of the stream.
      output.seek(dataStart);
      output.write(header);
      output.flush();
      output.close();
   }

}
