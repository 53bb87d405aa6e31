package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/**
 * The single-track readers on tiny ffmpeg files; the expected packets (size, key flag, CRC32) are
 * ffprobe's, committed next to each file as NAME.csv.
 */
class OtherContainerReadersTest {

    static File fixture(final String name) {
        return new File("src/test/resources/containers/" + name);
    }

    /** ffprobe's packets: stream index, size, key flag and CRC32 for each packet. */
    static List<String[]> packets(final String name) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        for (final String line : Files.readAllLines(fixture(name + ".csv").toPath(), StandardCharsets.US_ASCII)) {
            if (!line.isEmpty()) {
                rows.add(line.split(","));
            }
        }
        return rows;
    }

    static List<String[]> read(final IMediaFileReader reader, final MediaTrackInfo track) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
        while (it.hasNext()) {
            final IMedia.ITrackSample sample = it.next();
            final ByteArray data = reader.readTrackSample(sample, new byte[1 << 16], 0);
            final CRC32 crc = new CRC32();
            crc.update(data.array, data.offset, data.length);
            rows.add(new String[] {"0", Integer.toString(data.length), sample.isKey() ? "K_" : "__",
                String.format("CRC32:%08x", crc.getValue())});
        }
        return rows;
    }

    /** Size and CRC of every sample equal ffprobe's packets, in order. */
    static void assertSamples(final String name, final IMediaFileReader reader, final boolean keyFlags) throws IOException {
        final List<String[]> expected = packets(name);
        final List<String[]> actual = read(reader, reader.getTracksInfo()[0]);
        assertEquals(expected.size(), actual.size(), name + " sample count");
        assertEquals(expected.size(), reader.getTracksInfo()[0].frames, name + " track frames");
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i)[1], actual.get(i)[1], name + " size of sample " + i);
            assertEquals(expected.get(i)[3], actual.get(i)[3], name + " CRC of sample " + i);
            if (keyFlags) {
                assertEquals(expected.get(i)[2], actual.get(i)[2], name + " key flag of sample " + i);
            }
        }
    }

    static ContainerMediaFileReader open(final String name, final MediaContainer container,
            final ContainerMediaFileReader.ReaderSource source, final SeekableInputStream in) {
        return new ContainerMediaFileReader(name, container, in, in, source);
    }

    @Test
    void ivfFramesWithTheirHeaderAndTimes() throws IOException {
        try (SeekableInputStream in = new FileSeekableInputStream(fixture("vp8.ivf"), (byte) 0)) {
            final ContainerMediaFileReader reader = open("vp8", MediaContainer.IVF, OtherContainerReaders.readIvfTrack(in), in);
            final MediaTrackInfo track = reader.getTracksInfo()[0];
            assertEquals(22347528, track.codec);
            assertSamples("vp8.ivf", reader, true);
            // pts 0..4 at 10 fps
            final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
            it.next();
            assertEquals(100, it.next().getTimestamp());
        }
    }

    @Test
    void y4mFramesAndSize() throws IOException {
        try (SeekableInputStream in = new FileSeekableInputStream(fixture("y4m.y4m"), (byte) 0)) {
            final ContainerMediaFileReader reader = open("y4m", MediaContainer.Y4M, OtherContainerReaders.readY4mTrack(in), in);
            final MediaTrackInfo track = reader.getTracksInfo()[0];
            assertEquals(26843545, track.codec);
            assertEquals((64 << 16) | 48, BinaryIo.readIntBE(track.codecConfig, 0));
            assertSamples("y4m.y4m", reader, true);
        }
    }

    @Test
    void mp3FramesWithAndWithoutId3AndXing() throws IOException {
        for (final String name : new String[] {"id3.mp3", "raw.mp3"}) {
            try (SeekableInputStream in = new FileSeekableInputStream(fixture(name), (byte) 0)) {
                final ContainerMediaFileReader reader = open(name, MediaContainer.MP3, OtherContainerReaders.readMp3Track(in), in);
                assertEquals(3207552, reader.getTracksInfo()[0].codec);
                assertSamples(name, reader, true);
            }
        }
    }

    @Test
    void adtsFramesAndAudioSpecificConfig() throws IOException {
        try (SeekableInputStream in = new FileSeekableInputStream(fixture("es.aac"), (byte) 0)) {
            final ContainerMediaFileReader reader = open("aac", MediaContainer.AAC, OtherContainerReaders.readAdtsTrack(in), in);
            final MediaTrackInfo track = reader.getTracksInfo()[0];
            assertEquals(3210752, track.codec);
            // AAC LC, 44100 Hz (index 4), mono
            assertEquals("1208", ByteArrays.toHex(track.codecConfig));
            assertSamples("es.aac", reader, true);
        }
    }

    /** Elementary video: sample count and key flags; the bytes before the first picture are the config. */
    @Test
    void elementaryVideoStreams() throws IOException {
        final Object[][] cases = {
            {"es.m2v", new FixedRateVideoTrackA(10), false, 18837174},
            {"es.h263", new FixedRateVideoTrackB(10), true, 18837175},
            {"es.m4v", new Mpeg4VideoTrackBuilder(10), false, 19984824},
        };
        for (final Object[] c : cases) {
            final String name = (String) c[0];
            try (SeekableInputStream in = new FileSeekableInputStream(fixture(name), (byte) 0)) {
                final MediaSink.Listener builder = (MediaSink.Listener) c[1];
                OtherContainerReaders.scanStartCodes(in, builder, (Boolean) c[2]);
                final IndexedMediaReader.TrackIndex index = builder instanceof FixedRateVideoTrackA ? ((FixedRateVideoTrackA) builder).result
                        : builder instanceof FixedRateVideoTrackB ? ((FixedRateVideoTrackB) builder).result
                        : ((Mpeg4VideoTrackBuilder) builder).result;
                final IndexedMediaReader reader = new IndexedMediaReader(name, MediaContainer.H262, in, in, index);
                final MediaTrackInfo track = reader.getTracksInfo()[0];
                assertEquals(c[3], track.codec, name);
                final List<String[]> expected = packets(name);
                final List<String[]> actual = read(reader, track);
                assertEquals(expected.size(), actual.size(), name + " sample count");
                long total = c[3].equals(18837175) ? 0 : track.codecConfig.length;
                for (int i = 0; i < actual.size(); i++) {
                    total += Long.parseLong(actual.get(i)[1]);
                    if (!c[3].equals(18837175)) {
                        assertEquals(expected.get(i)[2], actual.get(i)[2], name + " key flag of sample " + i);
                    }
                }
                assertEquals(fixture(name).length(), total, name + " bytes");
                // 10 fps: sample n at n * 100 ms
                final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
                it.next();
                it.next();
                assertEquals(200, it.next().getTimestamp(), name);
            }
        }
    }
}
