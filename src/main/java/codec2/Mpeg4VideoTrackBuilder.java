/*
 * Builds a sample index for an MPEG-4 Part 2 video elementary stream. A caller feeds writeRange
 * once per start code, with offset just past the 00 00 01 prefix; it records the offset of each
 * VOP start code and whether that VOP is a key frame. The caller then calls writeFrom once. It
 * reads the bytes before the first VOP as header data and turns consecutive VOP offsets into
 * samples timed by frameRate. The finished index is left in the public result field.
 */
package codec2;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.List;

public final class Mpeg4VideoTrackBuilder implements MediaSink.Listener {

    private final float frameRate;
    /**
     * Offset of the first start code seen, or -1 until writeRange first runs. writeFrom seeks to
     * it, so writeRange must have run, and must have found at least one VOP, before writeFrom is
     * called.
     */
    private long firstOffset = -1;
    private List<Long> frameOffsets = new ChunkedList<>();
    private List<Boolean> keyFrameFlags = new ChunkedList<>();
    public IndexedMediaReader.TrackIndex result = null;

    public Mpeg4VideoTrackBuilder(float frameRate) {
        this.frameRate = frameRate;
    }

    public final void writeRange(SeekableInputStream stream, long offset, long size) throws IOException {
        stream.seek(offset);
        if (firstOffset < 0) {
            // offset is just past the three-byte prefix, so subtracting 3 points at the start code
            // itself. This is set for whichever code comes first, whether it is a VOP or not.
            firstOffset = offset - 3;
        }
        if (stream.read() != 0xb6) {
            // not a VOP start code
            return;
        }
        frameOffsets.add(offset - 3);
        // The top two bits of the byte after 0xb6 are the VOP coding type; a value of zero is
        // recorded as a key frame.
        keyFrameFlags.add(((stream.read() >> 6) & 3) == 0);
    }

    public final void writeFrom(SeekableInputStream stream, long lastFrameSize) throws IOException {
        stream.seek(firstOffset);
        MediaSampleFactory sampleFactory = new MediaSampleFactory();
        List samples = new ChunkedList<>();
        // Everything between the first start code and the first VOP becomes the track's header
        // data. It is empty when the stream opens with a VOP.
        byte[] header = BinaryIo.readBytes(stream, (int) (frameOffsets.get(0) - firstOffset));
        int size = frameOffsets.size();
        int edge = size - 1;
        for (int i = 0; i < edge; i++) {
            long address = frameOffsets.get(i);
            // Each frame runs up to the next VOP start code. For example, VOPs at 100 and 1300
            // give a 1200-byte frame at 100.
            long frameSize = frameOffsets.get(i + 1) - address;
            samples.add(sampleFactory.createMediaSample(IndexedMediaReader.timestampMillis(i, frameRate), keyFrameFlags.get(i).booleanValue(), address, frameSize));
        }
        long addressLast = frameOffsets.get(edge);
        // The last frame has no following VOP, so lastFrameSize acts as an end position: the
        // frame's size is lastFrameSize minus its start.
        samples.add(sampleFactory.createMediaSample(IndexedMediaReader.timestampMillis(size - 1, frameRate), keyFrameFlags.get(size - 1).booleanValue(), addressLast, lastFrameSize - addressLast));
        MediaTrackInfo track = MediaUtils.createMediaTrackInfo(0, 19984824, header, samples);
        result = new IndexedMediaReader.TrackIndex(track, samples);
    }
}
