package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.quanoria.uv.stream.MediaDataFactory.getMediaDataPayload;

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
   /**
    * Per stream (by track id): sample count, first and last timestamp, largest sample and bytes.
    */
   private final long[][] stats;
   /** Per stream: the first four bytes of its first sample (an MP3 track's frame header). */
   private final byte[][] firstHeaders;
   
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
      this.stats = new long[trackWriters.size()][5];
      this.firstHeaders = new byte[trackWriters.size()][];
   }
   
   @Override
   public final ITrackSample writeTrackSample(MediaTrackInfo track, MediaData data) throws IOException {
      return writeTrackSample(track, data.timestamp, getMediaDataPayload(data, null, 0));
   }
   
   @Override
   public final ITrackSample writeTrackSample(MediaTrackInfo track, long timestamp, ByteArray data) throws IOException
   {
      final TypedTrackInfo<MediaSampleFactory> tti = trackWriters.get(track);
      if (tti == null)
         throw new IllegalArgumentException("Wrong 'track' argument");
      
      final int size = data.length;
      // The buffer is flushed before the chunk header, the sample and its pad byte would reach
      // capacity.
      if (bufferedBytes + size + 9 >= buffer.length)
         flush();
      final boolean keyFrame = CodecUtil.isKeyFrame(tti.codec, data);
      // '##dc' for video and '##wb' for audio, ## being the stream number.
      final int chunkId = ('0' + tti.id / 10 % 10) | ('0' + tti.id % 10) << 8 | (tti.type == 0 ? 'w' | 'b' << 8 : 'd' | 'c' << 8) << 16;
      bufferedBytes += BaseMath.writeChunkHeader(buffer, bufferedBytes, chunkId, size);
      
      // The index offset counts from the 'movi' list type, which is 4 bytes before the data, so it
      // is the data position minus 4: the first sample's header gets 4.
      final long index = flushedBytes + bufferedBytes - 4;
      // The absolute file offset, e.g. dataStart 0 with 1000 data bytes already written gives
      // 5096.
      final long offset = dataStart + header.length + flushedBytes + bufferedBytes;
      if (bufferedBytes + size + 1 >= buffer.length) {
         // A sample larger than the buffer is written through.
         flush();
         output.write(data.array, data.offset, size);
         flushedBytes += size;
      } else
         bufferedBytes += ByteArrays.copyInto(buffer, bufferedBytes, data);
      // Chunks are word aligned.
      if ((size & 1) != 0)
         buffer[bufferedBytes++] = 0;
      
      // Flag 16 is set only for key frames.
      indexEntries.add(new OldIndexEntry(chunkId, keyFrame ? 16 : 0, (int) index, size));
      final long[] st = stats[tti.id];
      if (st[0]++ == 0) {
         st[1] = timestamp;
         firstHeaders[tti.id] = BinaryIo.copyRange(data.array, data.offset, Math.min(4, size));
      }
      st[2] = timestamp;
      st[3] = Math.max(st[3], size);
      st[4] += size;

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
      try {
         writeTrailer();
      } finally {
         output.close();
      }
   }

   private void writeTrailer() throws IOException
   {
      // Flushing first makes flushedBytes final before the movi list size is written into the
      // header.
      flush();
      
      int position = 0;
      
      // Close the 'movi' list that holds the sample chunks; its size includes the list type.
      BaseMath.writeList(header, 4084, 1414744396 /* 'LIST' */, flushedBytes + 4, 1769369453 /* 'movi' */);
      
      // Write AVI index.
      byte[] dst = this.buffer;
      int offset = position;
      // The size is entries * 16, e.g. 1000 entries give 16000.
      position += BaseMath.writeChunkHeader(dst, offset, 829973609 /* 'idx1' */, (long) (indexEntries.size() << 4));
      
      for (OldIndexEntry entry : indexEntries) {
         
         if (position + 16 > dst.length) {
            bufferedBytes = position;
            flush();
            position = 0;
         }
         offset = position + BinaryIo.writeIntLE(dst, position, entry.chunkId);
         offset += BinaryIo.writeIntLE(dst, offset, entry.flags);
         offset += BinaryIo.writeIntLE(dst, offset, entry.offset);
         offset += BinaryIo.writeIntLE(dst, offset, entry.size);
         // Advances position by the 16 bytes just written.
         position += offset - position;
      }
      
      // Setting bufferedBytes makes flush() write the index and add it to flushedBytes.
      bufferedBytes = position;
      flush();
      
      // Covers everything from dataStart: header, sample data and index.
      final long dataSize = output.position() - dataStart;
      
      // Write AVI file structure into the header block.
      dst = header;
      position = BaseMath.writeList(header, 0, 1179011410 /* 'RIFF' */, dataSize - 8, 541677121 /* 'AVI ' */);
      offset = position;
      
      // Skips the 12 bytes of the hdrl list header, which is filled in later once its length is
      // known.
      position += 8 /* 'LIST', size */ + 4 /* 'hdrl' */;
      position += BaseMath.writeChunkHeader(dst, position, 1751742049 /* 'avih' */, 56);
      final AviMainHeader mainHeader = createMainHeader();
      position += BinaryIo.writeIntLE(dst, position, mainHeader.microSecPerFrame);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.maxBytesPerSec);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.paddingGranularity);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.flags);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.totalFrames);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.initialFrames);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.streams);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.suggestedBufferSize);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.width);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.height);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.scale);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.rate);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.start);
      position += BinaryIo.writeIntLE(dst, position, mainHeader.length);
      
      for (Map.Entry<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> e : trackWriters.entrySet()) {
         
         final TypedTrackInfo<MediaSampleFactory> tti = e.getValue();
         final int strl = position;
         position += 12;
         position += BaseMath.writeChunkHeader(dst, position, 1752331379 /* 'strh' */, 56);
         final StreamHeader streamHeader = createStreamHeader(tti);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.type);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.handler);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.flags);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.priority);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.initialFrames);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.scale);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.rate);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.start);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.length);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.suggestedBufferSize);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.quality);
         position += BinaryIo.writeIntLE(dst, position, streamHeader.sampleSize);
         position += BinaryIo.writeShortLE(dst, position, streamHeader.frameLeft);
         position += BinaryIo.writeShortLE(dst, position, streamHeader.frameTop);
         position += BinaryIo.writeShortLE(dst, position, streamHeader.frameRight);
         position += BinaryIo.writeShortLE(dst, position, streamHeader.frameBottom);
         final byte[] strf = createStreamFormat(tti);
         position += BaseMath.writeChunkHeader(dst, position, 1718776947 /* 'strf' */, strf.length);
         position += ByteArrays.copyInto(dst, position, strf);
         BaseMath.writeList(header, strl, 1414744396 /* 'LIST' */, position - strl - 8, 1819440243 /* 'strl' */);
      }
      
      // Written last because the list size depends on how many stream headers were written.
      BaseMath.writeList(header, offset, 1414744396 /* 'LIST' */, position - offset - 8, 1819436136 /* 'hdrl' */);
      
      // The JUNK chunk pads the space between the headers and the movi list, so the header stays
      // 4096 bytes.
      BaseMath.writeChunkHeader(header, position, 1263424842 /* 'JUNK' */, 4084 - position - 8);
      
      // Overwrites the placeholder written by the constructor; close() then closes the stream,
      // which makes this writer its owner.
      output.seek(dataStart);
      output.write(header);
      output.flush();
   }

   /** Frame timing of a stream: scale and rate such that rate / scale is its sample rate. */
   private int[] timing(final long[] st) {
      // One sample, or none, is taken to last 40 ms.
      if (st[0] < 2 || st[2] <= st[1])
         return new int[] {40, 1000};
      return new int[] {(int) (st[2] - st[1]), (int) ((st[0] - 1) * 1000)};
   }

   private AviMainHeader createMainHeader() {
      int microSecPerFrame = 0, totalFrames = 0, width = 0, height = 0, bufferSize = 0;
      for (TypedTrackInfo<MediaSampleFactory> tti : trackWriters.values()) {
         final long[] st = stats[tti.id];
         bufferSize = (int) Math.max(bufferSize, st[3]);
         if (tti.type == 1 && totalFrames == 0) {
            final StreamHeader h = createStreamHeader(tti);
            microSecPerFrame = (int) (h.scale * 1000000L / h.rate);
            totalFrames = h.length;
            width = h.frameRight;
            height = h.frameBottom;
         }
      }
      // Flag 0x10: the file has an idx1 index.
      return new AviMainHeader(microSecPerFrame, 0, 0, 0x10, totalFrames, 0, trackWriters.size(), bufferSize,
            width, height, 0, 0, 0, 0);
   }

   private StreamHeader createStreamHeader(final TypedTrackInfo<MediaSampleFactory> tti) {
      final long[] st = stats[tti.id];
      final int[] t = timing(st);
      int width = 0, height = 0;
      final AudioTrackInfo ai = tti.type == 0 ? audioInfo(tti) : null;
      // A known format counts time in its units at the sample rate; PCM's unit is a block of one
      // 16-bit sample per channel, which is also the sample size, and its length is in blocks.
      final int unit = unitSamples(tti.codec, ai);
      final int block = unit == 1 ? ai.channels * 2 : 0;
      if (tti.type == 1 && tti.codecConfig != null) {
         final VideoTrackInfo vi = ArrayOps.toVideoTrackInfo(tti.codec, tti.codecConfig);
         if (vi != null) {
            width = vi.width;
            height = vi.height;
         }
      }
      // Audio streams get handler 1 and are told apart by their wFormatTag.
      return new StreamHeader(tti.type == 0 ? 0x73647561 /* auds */ : 0x73646976 /* vids */,
            tti.type == 0 ? 1 : videoHandler(tti.codec), 0, 0, 0, unit != 0 ? unit : t[0], unit != 0 ? ai.rate : t[1], 0,
            block != 0 ? (int) (st[4] / block) : (int) st[0], (int) st[3], -1, block, 0, 0, width, height);
   }

   /**
    * The samples in a unit of an audio stream's time: 1 for PCM, a frame's for MP3 (576 below
    * 32 kHz), as ffmpeg writes them; 0 for other codecs and an unknown rate.
    */
   private static int unitSamples(final int codec, final AudioTrackInfo ai) {
      return ai == null || ai.rate <= 0 ? 0 : codec == 3941120 ? 1 : codec == 3207552 ? (ai.rate < 32000 ? 576 : 1152) : 0;
   }

   /** Rate and channels from the track's config or, for MP3 without one, from its first frame header. */
   private AudioTrackInfo audioInfo(final TypedTrackInfo<MediaSampleFactory> tti) {
      final byte[] config = tti.codecConfig == null && tti.codec == 3207552 ? firstHeaders[tti.id] : tti.codecConfig;
      return config == null ? null : ArrayOps.toAudioTrackInfo(tti.codec, config);
   }

   private static int videoHandler(final int codec) {
      switch (codec) {
         case 18837176: return 875967048; // 'H264'
         case 19984824: return 1145656920; // 'XVID'
         case 19984816: return 1196444237; // 'MJPG'
         case 22347528: return 808996950; // 'VP80'
         case 22347529: return 809062486; // 'VP90'
         case 21831810: return 1667462004; // 'tscc'
         case 19993284: return 1701605997; // 'mrle'
         default: return 0;
      }
   }

   /** BITMAPINFOHEADER for video, WAVEFORMATEX for audio. */
   private byte[] createStreamFormat(final TypedTrackInfo<MediaSampleFactory> tti) {
      if (tti.type == 0) {
         final byte[] f = new byte[18];
         final AudioTrackInfo ai = audioInfo(tti);
         final int channels = ai == null ? 1 : ai.channels;
         // Without a known format the rate is unknown; the chunk rate keeps the header valid.
         final int[] t = timing(stats[tti.id]);
         final int rate = ai == null ? Math.max(1, t[1] / t[0]) : ai.rate;
         final int pcm = tti.codec == 3941120 ? 1 : 0;
         BinaryIo.writeShortLE(f, 0, tti.codec == 3207552 ? 0x55 : tti.codec == 11712 ? 0x2000 : tti.codec == 3210752 ? 0xFF : 1);
         BinaryIo.writeShortLE(f, 2, channels);
         BinaryIo.writeIntLE(f, 4, rate);
         BinaryIo.writeIntLE(f, 8, pcm * rate * channels * 2);
         // nBlockAlign: a PCM block, or the samples of an MP3 frame as ffmpeg writes it (ffmpeg
         // counts an MP3 chunk of up to nBlockAlign bytes as one frame).
         BinaryIo.writeShortLE(f, 12, pcm == 1 ? channels * 2 : Math.max(1, unitSamples(tti.codec, ai)));
         BinaryIo.writeShortLE(f, 14, pcm * 16);
         return f;
      }
      final byte[] f = new byte[40];
      final StreamHeader h = createStreamHeader(tti);
      BinaryIo.writeIntLE(f, 0, 40);
      BinaryIo.writeIntLE(f, 4, h.frameRight);
      BinaryIo.writeIntLE(f, 8, h.frameBottom);
      BinaryIo.writeShortLE(f, 12, 1);
      BinaryIo.writeShortLE(f, 14, 24);
      BinaryIo.writeIntLE(f, 16, h.handler);
      return f;
   }

}
