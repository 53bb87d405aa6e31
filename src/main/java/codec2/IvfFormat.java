/*
 * Reads and writes framed media. readFrames walks Ogg pages from a seekable stream, grouping them
 * into OggStream tracks by serial number. The first page of a new serial picks the track class
 * from the page payload, and later pages either add header data or register their payload offset.
 * createWriter returns a writer that, for tracks of the two given codec ids, writes one file
 * header and then a 12-byte header before each sample.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.IntStream;

public final class IvfFormat
{

public static void readFrames(List<OggStream> mux, SeekableInputStream from) throws IOException
{
// Needs at least 27 bytes, the size of the fixed part of an Ogg page header, before trying another
// page.
while (from.available() > 26)
      {final byte buf[] = new byte[4];
       from.read(buf);

       if (ByteArrays.indexOf(OggUtil.oggMagic, buf, 0, 4) < 0)
          break;

       final OggUtil.OggPageHeader ph = OggUtil.readPageHeader(from);
       // Position just past the page header, where the payload starts. It is passed to addPage so
       // the payload can be found again by seeking.
       final long                  po = from.position();

       int  pl = IntStream.of(ph.segmentSizes).sum();
       int  ts = ph.serial;

       // Stops instead of reading a payload larger than what remains in the stream.
       if (pl < 0 || pl > from.available())
          break;

       OggStream td;

       if ((td = mux.stream().filter(t -> t != null && t.trackId == ts).findFirst().orElse(null)) == null)
          {final int ti = mux.size();
           final byte[] hd = BinaryIo.readBytes(from, pl);

           switch (OggUtil.detectFormat(hd))
           {case  3940899: mux.add( new FixedRecordTrack     (ti, ts, hd));  break;
            case  4780311: mux.add( new ConfigBlobTrack      (ti, ts, hd));  break;
            case  4780312: mux.add( new TimescaleTrack       (ti, ts, hd));  break;
            case 16777216: mux.add( new Fixed25FpsTrack      (ti, ts, hd));  break;
            case 21786894: mux.add( new RationalTimebaseTrack(ti, ts, hd));  break;
            default:       mux.add( new OggStream            (ti, ts, hd));
           }
          }
        else
        if (ph.granule == 0)
           td.appendHeader( BinaryIo.readBytes(from, pl));
         else
         if (pl > 0)
           {td.addPage(ph, po); from.skip(pl);}
      }
}

public static IMediaWriter createWriter(String fileName, OutputStream to) throws IOException
{
return new MultiCodecFilterMediaWriter(fileName, MediaContainer.IVF, new int[] {22347528, 22347529}, to)
       {private final byte hd[] = new byte[12];

        public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo ti, MediaData md) throws IOException
        {
        // Written as its payload, which also gives the file header of a track without codec config.
        return writeTrackSample(ti, md.timestamp, MediaDataFactory.getMediaDataPayload(md));
        }

        public final IMedia.ITrackSample writeTrackSample(MediaTrackInfo ti, long timestamp, ByteArray data) throws IOException
        {
        // Runs before the frame header so the file header precedes the first frame in the output.
        writeHeaderOnce(ti, data);
        // Samples from other codecs get no frame header and go straight to the parent writer.
        if (matchesAnyCodec(ti))
           writeFrameHeader(timestamp, data.length);

        return super.writeTrackSample(ti, timestamp, data);
        }

        private void writeFrameHeader(long time, int frameSize) throws IOException
        {
        BinaryIo.writeIntLE (hd, 0, frameSize);
        // Converts at 30 ticks per 1000 time units, matching the 30/1 rate in the file header. For
        // example, 1000 gives 30 and 50 gives round(1.5) = 2.
        BinaryIo.writeLongLE(hd, 4, Math.round(((double) time) * 30 / 1000));

        output.write(hd);
        }

        // A non-null value also marks that the file header has been written, so later samples skip
        // it.
        private byte[] codecConfig = null;

        private void writeHeaderOnce(MediaTrackInfo ti, ByteArray frame) throws IOException
        {
        if (!matchesAnyCodec(ti))
        	return;

        // The file header is written once, at the first matching sample whose track has a codec
        // config; without one (VP8/VP9 from WebM) the picture size comes from the first frame.
        if (codecConfig == null && (ti.codecConfig != null || frame != null))
           {codecConfig = ti.codecConfig != null ? ti.codecConfig : ByteArrays.toBytes(frame);

            // Width and height come from whichever bytes were chosen as config, either the track's
            // codec config or the first frame.
            final VideoTrackInfo    vi = ArrayOps.toVideoTrackInfo(ti.codec, codecConfig);
            final IvfFile.IvfHeader ph = new IvfFile.IvfHeader(
                                      (ti.codec == 22347529) ? 809062486 : 808996950, // FourCC "VP90" : "VP80"
                                       vi.width,
                                       vi.height,
                                       30,
                                       1,
                                       (int) ti.frames
                                       );

            IvfFile.write(output, ph);
           }
        }
       };
}

}
