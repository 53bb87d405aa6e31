package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.sdk.IMediaContainerSdk;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads the ffmpeg fixtures under containers/ through the SDK and compares every track's samples
 * (size, CRC32 and key flag) with the ffprobe packet list committed next to each fixture.
 */
class ContainerReadersTest {

    static final IMediaContainerSdk SDK = MediaSdkFactory.getMediaSdk().getMediaContainerSdk();

    @TempDir
    File dir;

    static File fixture(final String name) {
        return new File("src/test/resources/containers/" + name);
    }

    /** Per stream, the "size,crc" lines of the ffprobe packet list. */
    static List<List<String>> expected(final String name) throws IOException {
        final List<List<String>> streams = new ArrayList<>();
        for (final String line : Files.readAllLines(fixture(name + ".packets.csv").toPath(), StandardCharsets.UTF_8)) {
            final String[] f = line.split(",");
            final int stream = Integer.parseInt(f[0]);
            while (streams.size() <= stream) streams.add(new ArrayList<>());
            streams.get(stream).add(f[1] + "," + f[3]);
        }
        return streams;
    }

    /** Per stream, ffprobe's key flags. */
    static List<List<Boolean>> expectedKeys(final String name) throws IOException {
        final List<List<Boolean>> streams = new ArrayList<>();
        for (final String line : Files.readAllLines(fixture(name + ".packets.csv").toPath(), StandardCharsets.UTF_8)) {
            final String[] f = line.split(",");
            final int stream = Integer.parseInt(f[0]);
            while (streams.size() <= stream) streams.add(new ArrayList<>());
            streams.get(stream).add(f[2].startsWith("K"));
        }
        return streams;
    }

    static List<List<Boolean>> keys(final IMediaFileReader reader) {
        final List<List<Boolean>> tracks = new ArrayList<>();
        for (final MediaTrackInfo track : reader.getTracksInfo()) {
            final List<Boolean> flags = new ArrayList<>();
            for (final Iterator<ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) flags.add(it.next().isKey());
            tracks.add(flags);
        }
        return tracks;
    }

    /** Per track, the "size,crc" of each sample the reader gives. */
    static List<List<String>> actual(final IMediaFileReader reader) throws IOException {
        final List<List<String>> tracks = new ArrayList<>();
        for (final MediaTrackInfo track : reader.getTracksInfo()) {
            final List<String> samples = new ArrayList<>();
            for (final Iterator<ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) {
                final ByteArray data = reader.readTrackSample(it.next(), new byte[0], 0);
                final CRC32 crc = new CRC32();
                crc.update(data.array, data.offset, data.length);
                samples.add(data.length + "," + String.format("%08x", crc.getValue()));
            }
            tracks.add(samples);
        }
        return tracks;
    }

    static IMediaFileReader open(final String name) throws IOException {
        return SDK.openFileReader(fixture(name));
    }

    private static void check(final String name, final MediaContainer container, final int[] codecs) throws IOException {
        final IMediaFileReader reader = open(name);
        assertNotNull(reader, name);
        try {
            assertEquals(container, reader.getContainer());
            final MediaTrackInfo[] tracks = reader.getTracksInfo();
            assertEquals(codecs.length, tracks.length);
            for (int i = 0; i < codecs.length; i++) {
                assertEquals(codecs[i], tracks[i].codec, name + " track " + i);
                assertEquals(codecs[i] >>> 24, tracks[i].type, name + " track " + i);
            }
            assertEquals(expected(name), actual(reader), name);
            assertEquals(expectedKeys(name), keys(reader), name + " key flags");
        } finally {
            reader.close();
        }
    }

    @Test
    void readsMp4() throws IOException {
        check("iso.mp4", MediaContainer.ISO, new int[] {18837176, 3210752});
        final IMediaFileReader reader = open("iso.mp4");
        final MediaTrackInfo video = reader.getTracksInfo()[0];
        // avcC of the sample entry
        assertEquals(1, video.codecConfig[0]);
        // the DecoderSpecificInfo of the esds: AAC LC, 8000 Hz, mono, with the SBR sync extension
        assertEquals("158856e500", ByteArrays.toHex(reader.getTracksInfo()[1].codecConfig).toLowerCase());
        reader.close();
    }

    @Test
    void readsMp4WithHevc() throws IOException {
        check("iso_hevc.mp4", MediaContainer.ISO, new int[] {18837177});
    }

    /** One frame, so stsz gives a constant size instead of a table (ffmpeg -f lavfi -i
     * testsrc=size=16x16:rate=10:duration=0.1 -c:v libx264 -pix_fmt yuv420p iso_one.mp4). */
    @Test
    void readsMp4WithConstantSampleSize() throws IOException {
        check("iso_one.mp4", MediaContainer.ISO, new int[] {18837176});
    }

    @Test
    void readsFragmentedMp4() throws IOException {
        check("iso_frag.mp4", MediaContainer.ISO, new int[] {18837176, 3210752});
    }

    @Test
    void readsMatroska() throws IOException {
        check("mkv.mkv", MediaContainer.MKV, new int[] {18837176, 3210752});
        // the same from memory
        final IMediaFileReader reader = SDK.openFileReader(new ByteArray(Files.readAllBytes(fixture("mkv.mkv").toPath())));
        assertEquals(MediaContainer.MKV, reader.getContainer());
        assertEquals(expected("mkv.mkv"), actual(reader));
    }

    @Test
    void readsWebm() throws IOException {
        check("webm.webm", MediaContainer.WEBM, new int[] {22347528, 3940899});
    }

    @Test
    void readsAviWithPcm() throws IOException {
        check("avi_mjpeg.avi", MediaContainer.AVI, new int[] {19984816, 3941120});
        // PCM times come from byte counts: 2048 bytes of 16-bit mono at 8000 Hz last 128 ms.
        final IMediaFileReader reader = open("avi_mjpeg.avi");
        final List<Long> times = new ArrayList<>();
        for (final Iterator<ITrackSample> it = reader.getTrackSamples(reader.getTracksInfo()[1], 0); it.hasNext(); ) times.add(it.next().getTimestamp());
        assertEquals(List.of(0L, 128L, 256L, 384L), times);
        // avih in the header; data chunks but not the samples of 'movi' in the properties
        try {
            assertEquals(64, ((java.util.Map<?, ?>) reader.invoke("getHeader")).get("avi.header.width"));
            final java.util.Map<?, ?> properties = (java.util.Map<?, ?>) reader.invoke("getProperties");
            assertEquals(java.util.Set.of("avi.chunk.JUNK"), properties.keySet());
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
        reader.close();
    }

    @Test
    void readsAviWithMp3() throws IOException {
        check("avi_h264.avi", MediaContainer.AVI, new int[] {18837176, 3207552});
    }

    /** Written to a pipe, so no idx1: the chunks of 'movi' are walked, two of them of odd size (ffmpeg -f
     * lavfi -i testsrc=size=16x16:rate=10:duration=0.3 -c:v mjpeg -q:v 31 -f avi pipe:1 > avi_noidx.avi). */
    @Test
    void readsAviWithoutIndex() throws IOException {
        check("avi_noidx.avi", MediaContainer.AVI, new int[] {19984816});
    }

    @Test
    void unknownFileGivesNoReader() throws IOException {
        final File f = new File(dir, "text.bin");
        Files.write(f.toPath(), "just some text, no media".getBytes(StandardCharsets.US_ASCII));
        assertNull(SDK.openFileReader(f));
    }

    @Test
    void detectsFixtures() throws IOException {
        final String[] names = {"iso.mp4", "iso_frag.mp4", "mkv.mkv", "webm.webm", "avi_mjpeg.avi", "avi_h264.avi"};
        final MediaContainer[] expected = {MediaContainer.ISO, MediaContainer.ISO, MediaContainer.MKV, MediaContainer.MKV,
                MediaContainer.AVI, MediaContainer.AVI};
        for (int i = 0; i < names.length; i++) {
            assertEquals(expected[i], SDK.getMediaContainer(fixture(names[i])), names[i]);
            assertEquals(expected[i], SDK.getMediaContainer(Files.readAllBytes(fixture(names[i]).toPath())), names[i]);
        }
        // 0x1A without the rest of the EBML magic is not MPEG-TS (the missing break)
        assertNull(SDK.getMediaContainer(new byte[] {0x1A, 0x45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
    }
}
