/*
 * Groups H.264 NAL units reported through writeRange into pictures and turns each picture into an
 * indexed sample timed by its position at a fixed frame rate. Slice units (types 1 and 5) gather
 * in a pending list until one that starts a new picture flushes the list into samples. The first
 * SPS and PPS (types 7 and 8) are kept as raw bytes. writeFrom must follow the last range so the
 * final pending picture is flushed.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tool for extracting avc1 infos.
 */
public final class AvcSampleTrack implements MediaSink.Listener {

    private final float frameRate;

    public final List<IMedia.ITrackSample> samples;
    public byte[] sps = null, pps = null;

    private int firstSliceType = -1;
    private List<MediaUtils.TrackSampleX2.Slice> slices = null;

    private boolean started = false;

    public AvcSampleTrack(float frameRate) {

        this.frameRate = frameRate;

        samples = new ChunkedList<>();

        slices = new ArrayList<>(16);
    }

    public void writeRange(SeekableInputStream stream, long offset, long size) throws IOException {
        stream.seek(offset);

        int header = stream.read();

        // The low five bits of the header byte are the nal_unit_type.
        int unitType = header & 0x1F;

        switch (unitType) {
            case 1:
            case 5:
                byte[] sliceId = BinaryIo.readBytes(stream, 4);

                int frameNum = CodecUtil.getFrameSizeFromBytes(new ByteArray(sliceId));
                // A zero value decoded from the four bytes after the header starts a new picture,
                // so the pending slices are emitted first and this slice opens the next list.
                if (frameNum == 0) {
                    flushSlices();
                    firstSliceType = unitType;
                }

                // The range starts four bytes before the unit header and grows by four; e.g. a
                // unit at 1004 of size 200 is stored as offset 1000, size 204.
                slices.add(new MediaUtils.TrackSampleX2.Slice(offset - 4, (int) size + 4));

                break;
            case 7: {

                if (sps == null) {
                    // Sized to the whole unit: the already-read header byte plus size - 1 further
                    // bytes.
                    byte[] tmp = new byte[(int) size];
                    sps = readParamSet(stream, tmp, header);
                }
                break;
            }
            case 8: {

                if (pps == null) {
                    byte[] tmp = new byte[(int) size];
                    pps = readParamSet(stream, tmp, header);
                }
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
        // Type 5 (IDR) as the opening slice makes the picture a key frame.
        boolean keyFrame = firstSliceType == 5;

        // samples are collected only from the first key frame on
        if (!started) started = keyFrame;

        // Pictures before the first key frame are dropped, though their slices are still cleared
        // below.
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
                // A copy of the slices is stored because the shared list is cleared right after.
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
     * writeRange has already consumed the header byte, so it is put back at index 0 before the
     * rest of the unit is read after it.
     */
    private static byte[] readParamSet(SeekableInputStream stream, byte[] paramSet, int firstByte) throws IOException {
        paramSet[0] = (byte) firstByte;
        stream.read(paramSet, 1, paramSet.length - 1);

        return paramSet;
    }
}
