package codec2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * openFileWriter and openOutputStreamWriter for the containers other than MP4, MKV and AVI: a
 * fixture's samples copied through the writer read back with openFileReader as the same tracks and
 * the same sample bytes.
 */
class ContainerSdkOtherWritersTest {

    @TempDir
    File dir;

    /** Per track, the bytes of every sample. */
    static List<List<byte[]>> samples(final IMediaFileReader reader) throws IOException {
        final List<List<byte[]>> tracks = new ArrayList<>();
        for (final MediaTrackInfo track : reader.getTracksInfo()) {
            final List<byte[]> list = new ArrayList<>();
            final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
            while (it.hasNext()) {
                list.add(ByteArrays.toBytes(reader.readTrackSample(it.next(), new byte[1 << 16], 0)));
            }
            tracks.add(list);
        }
        return tracks;
    }

    static void copy(final IMediaFileReader reader, final IMediaWriter writer) throws IOException {
        for (final MediaTrackInfo track : reader.getTracksInfo()) {
            final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
            while (it.hasNext()) {
                final IMedia.ITrackSample sample = it.next();
                writer.writeTrackSample(track, sample.getTimestamp(), reader.readTrackSample(sample, new byte[1 << 16], 0));
            }
        }
        writer.close();
    }

    static void assertSameSamples(final String what, final List<List<byte[]>> expected, final List<List<byte[]>> actual) {
        assertEquals(expected.size(), actual.size(), what + " tracks");
        for (int t = 0; t < expected.size(); t++) {
            assertEquals(expected.get(t).size(), actual.get(t).size(), what + " samples of track " + t);
            for (int i = 0; i < expected.get(t).size(); i++) {
                assertArrayEquals(expected.get(t).get(i), actual.get(t).get(i), what + " track " + t + " sample " + i);
            }
        }
    }

    /**
     * Copies the fixture to a file and to a stream and reads both back. Ogg picks random stream
     * serials, so only its samples are compared; the other outputs are byte for byte the same.
     */
    void roundTrip(final String name, final MediaContainer container) throws IOException {
        final File source = ContainerSdkOtherReadersTest.fixture(name);
        final IMediaFileReader reader = ContainerSdkOtherReadersTest.SDK.openFileReader(source);
        final List<List<byte[]>> expected = samples(reader);
        final File file = new File(dir, name + "." + container.name());
        copy(reader, ContainerSdkOtherReadersTest.SDK.openFileWriter(file, container, reader.getTracksInfo()));
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        copy(reader, ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(stream, container, reader.getTracksInfo()));
        reader.close();
        final File streamed = new File(dir, "stream-" + file.getName());
        Files.write(streamed.toPath(), stream.toByteArray());
        if (container != MediaContainer.OGG) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), stream.toByteArray(), name + ": file and stream");
        }
        for (final File out : new File[] {file, streamed}) {
            final IMediaFileReader back = ContainerSdkOtherReadersTest.SDK.openFileReader(out);
            assertEquals(container, back.getContainer(), out.getName());
            assertSameSamples(out.getName(), expected, samples(back));
            back.close();
        }
    }

    @Test
    void flvOggAndIvf() throws IOException {
        roundTrip("flv.flv", MediaContainer.FLV);
        roundTrip("vorbis.ogg", MediaContainer.OGG);
        roundTrip("opus.ogg", MediaContainer.OGG);
        roundTrip("speex.ogg", MediaContainer.OGG);
        roundTrip("vp8.ivf", MediaContainer.IVF);
    }

    /**
     * Vorbis copied from WebM, whose config is Xiph-laced: the granules count samples at the
     * identification header's 22050 Hz (ffprobe: 0.417959 s, granule 9216 on the last page).
     * The Ogg writer drops the VP8 track.
     */
    @Test
    void oggVorbisFromWebm() throws IOException {
        final IMediaFileReader reader = ContainerSdkOtherReadersTest.SDK.openFileReader(new File("src/test/resources/player/av.webm"));
        final List<byte[]> expected = samples(reader).get(1);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(reader, ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(out, MediaContainer.OGG));
        reader.close();
        assertSameSamples("ogg", List.of(expected), samples(ContainerSdkOtherReadersTest.SDK.openFileReader(new ByteArray(out.toByteArray()))));
        final java.io.InputStream in = new java.io.ByteArrayInputStream(out.toByteArray());
        long granule = 0;
        while (in.skip(4) == 4) {
            final OggUtil.OggPageHeader page = OggUtil.readPageHeader(in);
            granule = page.granule;
            in.skip(java.util.stream.IntStream.of(page.segmentSizes).sum());
        }
        assertEquals(9216, granule);
    }

    @Test
    void audioStreams() throws IOException {
        roundTrip("raw.mp3", MediaContainer.MP3);
        roundTrip("es.aac", MediaContainer.AAC);
        roundTrip("es.ac3", MediaContainer.AC3);
    }

    @Test
    void videoStreams() throws IOException {
        roundTrip("y4m.y4m", MediaContainer.Y4M);
        roundTrip("es.h264", MediaContainer.H264);
        roundTrip("es.h265", MediaContainer.H265);
        roundTrip("es.m2v", MediaContainer.H262);
        roundTrip("es.h263", MediaContainer.H263);
        roundTrip("es.m4v", MediaContainer.MPEG4);
    }

    /** Raw AAC frames (as MP4 holds them) get an ADTS header built from the AudioSpecificConfig. */
    @Test
    void adtsHeaderFromAudioSpecificConfig() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final IMediaWriter writer = ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(out, MediaContainer.AAC);
        // AAC LC, 44100 Hz, stereo
        writer.writeTrackSample(new MediaTrackInfo(0, 0, 3210752, new byte[] {0x12, 0x10}), 0, new ByteArray(new byte[] {1, 2, 3}));
        writer.close();
        assertEquals("fff15080015ffc010203", ByteArrays.toHex(out.toByteArray()));
    }

    /** QCIF is raw I420 frames one after another. */
    @Test
    void qcifRawFrames() throws IOException {
        final IMediaFileReader reader = ContainerSdkOtherReadersTest.SDK.openFileReader(ContainerSdkOtherReadersTest.fixture("y4m.y4m"));
        final ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (final byte[] frame : samples(reader).get(0)) {
            expected.write(frame);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(reader, ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(out, MediaContainer.QCIF));
        reader.close();
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }

    /** A VP8 track without a codec config (as WebM gives it) takes the picture size from its first frame. */
    @Test
    void ivfHeaderWithoutCodecConfig() throws IOException {
        final IMediaFileReader reader = ContainerSdkOtherReadersTest.SDK.openFileReader(ContainerSdkOtherReadersTest.fixture("vp8.ivf"));
        final MediaTrackInfo track = new MediaTrackInfo(0, 1, 22347528, null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final IMediaWriter writer = ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(out, MediaContainer.IVF);
        final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(reader.getTracksInfo()[0], 0);
        while (it.hasNext()) {
            final IMedia.ITrackSample sample = it.next();
            writer.writeTrackSample(track, sample.getTimestamp(), reader.readTrackSample(sample, new byte[1 << 16], 0));
        }
        writer.close();
        final List<List<byte[]>> expected = samples(reader);
        reader.close();
        final IvfFile.IvfHeader header = IvfFile.read(new java.io.ByteArrayInputStream(out.toByteArray()));
        assertEquals(64, header.width);
        assertEquals(48, header.height);
        final IMediaFileReader back = ContainerSdkOtherReadersTest.SDK.openFileReader(new ByteArray(out.toByteArray()));
        assertSameSamples("ivf", expected, samples(back));
    }

    /** VP8 copied from WebM to IVF: the writer drops the Opus track, frame headers too. */
    @Test
    void ivfFromWebm() throws IOException {
        final IMediaFileReader reader = ContainerSdkOtherReadersTest.SDK.openFileReader(ContainerSdkOtherReadersTest.fixture("webm.webm"));
        final List<byte[]> expected = samples(reader).get(0);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(reader, ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(out, MediaContainer.IVF));
        assertSameSamples("ivf", List.of(expected), samples(ContainerSdkOtherReadersTest.SDK.openFileReader(new ByteArray(out.toByteArray()))));
        // a track without codec config, written as MediaData: the first frame gives the file
        // header, and each written sample is a key frame only where the source's is
        final MediaTrackInfo track = reader.getTracksInfo()[0];
        final MediaTrackInfo bare = new MediaTrackInfo(track.id, track.type, track.codec, null);
        final ByteArrayOutputStream bareOut = new ByteArrayOutputStream();
        final IMediaWriter writer = ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(bareOut, MediaContainer.IVF);
        for (final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) {
            final IMedia.ITrackSample sample = it.next();
            final byte[] data = ByteArrays.toBytes(reader.readTrackSample(sample, new byte[1 << 16], 0));
            assertEquals(sample.isKey(), writer.writeTrackSample(bare, MediaDataFactory.create(0, sample.getTimestamp(), new ByteArray(data))).isKey());
        }
        writer.close();
        reader.close();
        assertSameSamples("ivf without config", List.of(expected), samples(ContainerSdkOtherReadersTest.SDK.openFileReader(new ByteArray(bareOut.toByteArray()))));
    }

    /** The MPEG-TS writer carries tracks of whole transport streams, byte for byte, and drops other tracks. */
    @Test
    void mpegTsPassThrough() throws IOException {
        final byte[] ts = Files.readAllBytes(ContainerSdkOtherReadersTest.fixture("ts.ts").toPath());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final IMediaWriter writer = ContainerSdkOtherReadersTest.SDK.openOutputStreamWriter(out, MediaContainer.MPEG_TS);
        writer.writeTrackSample(new MediaTrackInfo(0, 3, 50335757, null), 0, new ByteArray(ts));
        // an H.264 track is not carried
        writer.writeTrackSample(new MediaTrackInfo(1, 1, 18837176, null), 0, new ByteArray(new byte[] {0, 0, 0, 1}));
        writer.close();
        assertArrayEquals(ts, out.toByteArray());
    }
}
