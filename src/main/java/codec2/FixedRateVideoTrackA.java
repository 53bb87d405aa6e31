/*
 * Indexes a fixed frame rate video stream from ranges reported by writeRange, then builds the
 * track in writeFrom. Each range whose first byte is zero becomes a frame starting three bytes
 * before the range, with a key-frame flag taken from its third byte. Frame lengths are the gap to
 * the next frame, and the last frame runs to the end of the file.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.List;

/**
 * Collects frame offsets of a fixed frame rate video stream and builds its track index.
 */
public final class FixedRateVideoTrackA implements MediaSink.Listener {

    private final float frameRate;

    /**
     * File position three bytes before the first range seen, accepted or not; the bytes from here
     * to the first accepted frame become the codec config.
     */
    private long firstOffset = -1;
    private List<Long> frameOffsets = new ChunkedList<>();

    private List<Boolean> keyFlags = new ChunkedList<>();

    public IndexedMediaReader.TrackIndex result;

    public FixedRateVideoTrackA(float frameRate) {
        this.frameRate = frameRate;
    }

    public void writeRange(SeekableInputStream stream, long offset, long size) throws IOException {
        stream.seek(offset);

        if (firstOffset < 0) {
            // data before the first frame is read as the codec config
            firstOffset = offset - 3;
        }

        int trackId = stream.read();
        if (trackId != 0) {
            return;
        }

        stream.read();

        frameOffsets.add(offset - 3);

        int header = stream.read();
        // Bits 3 to 5 of the third byte equal to 1 mark a key frame; e.g. 0x08 is a key frame and
        // 0x10 is not.
        boolean keyFrame = ((header >> 3) & 7) == 1;

        keyFlags.add(keyFrame);
    }

    /**
     * Needs at least one accepted frame, or reading the first frame offset fails. Example: a first
     * range at 103 and a first accepted range at 203 give a config of 200 - 100 = 100 bytes. If
     * the first range is itself accepted, the config is empty.
     */
    public void writeFrom(SeekableInputStream stream, long fileLength) throws IOException {
        stream.seek(firstOffset);

        MediaSampleFactory factory = new MediaSampleFactory();
        List<IMedia.ITrackSample> samples = new ChunkedList<>();

        byte[] codecConfig = BinaryIo.readBytes(stream, (int) (frameOffsets.get(0) - firstOffset));

        int numFrames = frameOffsets.size();

        int lastFrame = numFrames - 1;

        for (int i = 0; i < lastFrame; i++) {
            long frameOffset = frameOffsets.get(i);
            long frameLength = frameOffsets.get(i + 1) - frameOffset;

            long timestamp = IndexedMediaReader.timestampMillis(i, frameRate);

            samples.add(factory.createMediaSample(
                timestamp,
                keyFlags.get(i),
                frameOffset,
                frameLength
            ));
        }

        long frameOffset = frameOffsets.get(lastFrame);
        long frameLength = (fileLength - frameOffset);

        long timestamp = IndexedMediaReader.timestampMillis(numFrames - 1, frameRate);

        samples.add(factory.createMediaSample(
            timestamp,
            keyFlags.get(numFrames - 1),
            frameOffset,
            frameLength
        ));

        MediaTrackInfo ti = MediaUtils.createMediaTrackInfo(0, 18837174, codecConfig, samples);

        result  = new IndexedMediaReader.TrackIndex(ti, samples);
    }
}
