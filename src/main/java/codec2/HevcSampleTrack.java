/*
 * Groups HEVC NAL units reported through writeRange into pictures and turns each into an indexed
 * sample timed by its position at a fixed frame rate. The first VPS, SPS and PPS are kept, a few
 * non-slice types are ignored, and every other unit is treated as a slice that joins the pending
 * picture. A slice flagged as the first of its picture flushes the pending one. writeFrom flushes
 * the last picture and must follow the final range.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class HevcSampleTrack implements MediaSink.Listener {

    private final float frameRate;

    public final List<IMedia.ITrackSample> samples;
    public byte[] vps = null, sps = null, pps = null;

    private int firstSliceType = -1;
    private List<MediaUtils.TrackSampleX2.Slice> slices = null;

    private boolean started = false;

    public HevcSampleTrack(float frameRate) {

        this.frameRate = frameRate;

        samples = new ChunkedList<>();

        slices = new ArrayList<>(16);
    }

    public void writeRange(SeekableInputStream stream, long offset, long size) throws IOException {
        stream.seek(offset);
        int header = BinaryIo.readShortBE(stream);
        // The two-byte header holds the nal_unit_type in bits 9 to 14; e.g. 0x4001 >> 9 = 32, a
        // VPS.
        int unitType = (header >> 9) & 0x3F;

        switch (unitType) {

            // VPS
            case 32:
                if (vps == null) {
                    byte[] tmp = new byte[(int) size];
                    vps = readParamSet(stream, tmp, header);
                }
                break;
            case 33: {

                if (sps == null) {
                    byte[] tmp = new byte[(int) size];
                    sps = readParamSet(stream, tmp, header);
                }
                break;
            }
            case 34: {

                if (pps == null) {
                    byte[] tmp = new byte[(int) size];
                    pps = readParamSet(stream, tmp, header);
                }
                break;
            }

            // units that are ignored
            case 35:
            case 36:
            case 37:
            case 39: {
                break;
            }

            default: {

                int sliceHeader = stream.read();
                // The top bit of the first slice-header byte is first_slice_segment_in_pic_flag.
                // When it is set, the pending picture is emitted before this slice starts a new
                // one.
                boolean firstSlice = (sliceHeader >> 7 & 1) == 1;
                if (firstSlice) {
                    flushSlices();
                    firstSliceType = unitType;
                }

                // As in the AVC track, the range includes the four bytes before the unit; e.g. a
                // unit at 2004 of size 300 is stored as offset 2000, size 304.
                slices.add(new MediaUtils.TrackSampleX2.Slice(offset - 4, (int) size + 4));

                break;
            }
        }
	}

    public void writeFrom(SeekableInputStream stream, long fileLength) throws IOException {
        flushSlices();
    }

    public void flushSlices() {
        if (slices.isEmpty()) {
            return;
        }

        MediaUtils.TrackSampleX2.Slice slice = slices.get(0);
        // Pictures whose first slice has type 19 or above, which covers the IDR and CRA types,
        // count as key frames.
        boolean keyFrame = firstSliceType >= 16 + 3;

        // samples are collected only from the first key frame on
        if (!started) started = keyFrame;

        if (started) {

            if (slices.size() == 1) {
                samples.add(new MediaUtils.TrackSampleX(null,
                    samples.size(),
                    IndexedMediaReader.deltaMillis(samples.size(), frameRate),
                    IndexedMediaReader.timestampMillis(samples.size(), frameRate),
                    slice.size,
                    keyFrame,
                    slice.offset
                ));

            } else {
                // A copy of the slices is stored because the shared list is cleared below.
                samples.add(new MediaUtils.TrackSampleX2(null,
                    samples.size(),
                    IndexedMediaReader.deltaMillis(samples.size(), frameRate),
                    IndexedMediaReader.timestampMillis(samples.size(), frameRate),
                    keyFrame,
                    new ArrayList<>(slices)
                ));
            }
        }

        slices.clear();
    }

    /**
     * The two header bytes were already read, so they are written back big-endian at the start,
     * and the rest of the unit is read from index 2.
     */
    private static byte[] readParamSet(SeekableInputStream stream, byte[] paramSet, int firstByte) throws IOException {
        BinaryIo.writeShortBE(paramSet, 0, firstByte);
        stream.read(paramSet, 2, paramSet.length - 2);

        return paramSet;
    }
}
