package codec2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each writer copies a fixture's samples, to a file and to an OutputStream; reading the output back
 * gives the same samples.
 */
class OtherContainerWritersTest {

    @TempDir
    File dir;

    interface Factory {
        IMediaWriter create(String id, OutputStream out) throws IOException;
    }

    interface Reader {
        IMediaFileReader open(SeekableInputStream in) throws IOException;
    }

    static List<byte[]> samples(final IMediaFileReader reader) throws IOException {
        final List<byte[]> list = new ArrayList<>();
        final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(reader.getTracksInfo()[0], 0);
        while (it.hasNext()) {
            list.add(ByteArrays.toBytes(reader.readTrackSample(it.next(), new byte[1 << 16], 0)));
        }
        return list;
    }

    static void copy(final IMediaFileReader reader, final IMediaWriter writer) throws IOException {
        final MediaTrackInfo track = reader.getTracksInfo()[0];
        final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
        while (it.hasNext()) {
            final IMedia.ITrackSample sample = it.next();
            writer.writeTrackSample(track, sample.getTimestamp(), reader.readTrackSample(sample, new byte[1 << 16], 0));
        }
        writer.close();
    }

    /** Copies name through the writer, to a file and to a stream, and reads both back. */
    void roundTrip(final String name, final Reader reader, final Factory factory) throws IOException {
        final File source = OtherContainerReadersTest.fixture(name);
        final List<byte[]> expected;
        final File file = new File(dir, "out-" + name);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (SeekableInputStream in = new FileSeekableInputStream(source, (byte) 0)) {
            final IMediaFileReader r = reader.open(in);
            expected = samples(r);
            copy(r, factory.create(file.getAbsolutePath(), new RandomAccessFileOutput(file, (byte) 0)));
            copy(r, factory.create(null, stream));
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), stream.toByteArray(), name + ": file and stream");
        try (SeekableInputStream in = new FileSeekableInputStream(file, (byte) 0)) {
            final List<byte[]> actual = samples(reader.open(in));
            assertEquals(expected.size(), actual.size(), name + " sample count");
            for (int i = 0; i < expected.size(); i++) {
                assertArrayEquals(expected.get(i), actual.get(i), name + " sample " + i);
            }
        }
    }

    @Test
    void adtsFromAdts() throws IOException {
        roundTrip("es.aac", in -> new ContainerMediaFileReader("aac", MediaContainer.AAC, in, in, OtherContainerReaders.readAdtsTrack(in)),
                BaseMath::createWriter);
    }

    /** Raw AAC frames (as MP4 holds them) get a header built from the AudioSpecificConfig. */
    @Test
    void adtsHeaderFromAudioSpecificConfig() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final IMediaWriter writer = BaseMath.createWriter("aac", out);
        // AAC LC, 44100 Hz, stereo
        final MediaTrackInfo track = new MediaTrackInfo(0, 0, 3210752, new byte[] {0x12, 0x10});
        writer.writeTrackSample(track, 0, new ByteArray(new byte[] {1, 2, 3}));
        writer.close();
        assertEquals("fff15080015ffc010203", ByteArrays.toHex(out.toByteArray()));
    }

    @Test
    void y4mFromY4m() throws IOException {
        roundTrip("y4m.y4m", in -> new ContainerMediaFileReader("y4m", MediaContainer.Y4M, in, in, OtherContainerReaders.readY4mTrack(in)),
                Y4mIo::createWriter);
    }

    @Test
    void elementaryVideoFromElementaryVideo() throws IOException {
        roundTrip("es.h263", in -> {
            final FixedRateVideoTrackB b = new FixedRateVideoTrackB(10);
            OtherContainerReaders.scanStartCodes(in, b, true);
            return new IndexedMediaReader("h263", MediaContainer.H263, in, in, b.result);
        }, H263Writer::createWriter);
        roundTrip("es.m4v", in -> {
            final Mpeg4VideoTrackBuilder b = new Mpeg4VideoTrackBuilder(10);
            OtherContainerReaders.scanStartCodes(in, b, false);
            return new IndexedMediaReader("m4v", MediaContainer.MPEG4, in, in, b.result);
        }, Mpeg4Writer::createWriter);
    }

    /** QCIF is raw I420 frames without headers: the Y4M frames back to back. */
    @Test
    void qcifFromY4m() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<byte[]> frames;
        try (SeekableInputStream in = new FileSeekableInputStream(OtherContainerReadersTest.fixture("y4m.y4m"), (byte) 0)) {
            final IMediaFileReader r = new ContainerMediaFileReader("y4m", MediaContainer.Y4M, in, in, OtherContainerReaders.readY4mTrack(in));
            frames = samples(r);
            copy(r, Y4mIo.createQcifWriter(null, out));
        }
        final ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (final byte[] f : frames) {
            expected.write(f);
        }
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }
}
