/*
 * Indexes a video stream in which every reported range is taken as a key frame starting three
 * bytes before it, then builds the track in writeFrom. Frame lengths are the gap to the next
 * frame, and the last frame runs to the end of the file. Timestamps follow from the frame index
 * and the fixed rate.
 */
package codec2;

import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.util.List;

/**
 * Collects frame offsets of a fixed frame rate video stream in which every frame is a key frame,
 * and builds its track index.
 */
public final class FixedRateVideoTrackB implements MediaSink.Listener {

    private final float frameRate;
    private List<Long> frameOffsets = new ChunkedList<>();
    private List<Boolean> keyFlags = new ChunkedList<>();

    public IndexedMediaReader.TrackIndex result;

    public FixedRateVideoTrackB(float frameRate) {
        this.frameRate = frameRate;
    }

    public void writeRange(SeekableInputStream stream, long offset, long size) throws IOException {
        stream.seek(offset);

        // Nothing is read from the stream here; only the frame position is stored.
        frameOffsets.add(offset - 3);
        keyFlags.add(true);
    }

    public void writeFrom(SeekableInputStream stream, long fileLength) throws IOException {
        // seek to first
        stream.seek(frameOffsets.get(0));

        MediaSampleFactory factory = new MediaSampleFactory();
        List<IMedia.ITrackSample> samples = new ChunkedList<>();

        // The codec config is the first 64 bytes from the start of the first frame, so it overlaps
        // that frame's sample data. At least one frame must have been reported, or the get above
        // fails.
        byte[] codecConfig = BinaryIo.readBytes(stream, 64);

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
        // The last frame has no successor, so its length runs to fileLength; e.g. a last frame at
        // 9000 in a 9500-byte file is 500 bytes.
        long frameLength = (fileLength - frameOffset);

        long timestamp = IndexedMediaReader.timestampMillis(numFrames -1, frameRate);

        samples.add(factory.createMediaSample(
                timestamp,
                keyFlags.get(numFrames - 1),
                frameOffset,
                frameLength
        ));

        MediaTrackInfo ti = MediaUtils.createMediaTrackInfo(0, 18837175, codecConfig, samples);

        result = new IndexedMediaReader.TrackIndex(ti, samples);

        result = new IndexedMediaReader.TrackIndex(ti, samples);
    }
}
