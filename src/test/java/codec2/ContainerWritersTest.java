package codec2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.sdk.MediaContainerTool;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Round trips: every sample of a fixture is written with the ISO, Matroska/WebM and AVI writers,
 * to a file and to an OutputStream, and the output is read back with the same samples.
 */
class ContainerWritersTest {

    @TempDir
    File dir;

    /** Writes the fixture's samples, in the reader's interleaved order, to out. */
    private static void copy(final IMediaFileReader reader, final IMediaWriter writer, final MediaTrackInfo[] tracks) throws IOException {
        for (final Iterator<ITrackSample> it = reader.getTrackSamples(null, 0); it.hasNext(); ) {
            final ITrackSample s = it.next();
            int index = 0;
            while (reader.getTracksInfo()[index] != s.getTrack() && reader.getTracksInfo()[index].id != s.getTrack().id) index++;
            final ByteArray data = reader.readTrackSample(s, new byte[0], 0);
            writer.writeTrackSample(tracks[index], s.getTimestamp(), data);
        }
        writer.close();
    }

    /** Per track, the key flag and, with times, the timestamp of each sample. */
    private static List<List<String>> flags(final IMediaFileReader reader, final boolean times) {
        final List<List<String>> tracks = new java.util.ArrayList<>();
        for (final MediaTrackInfo track : reader.getTracksInfo()) {
            final List<String> samples = new java.util.ArrayList<>();
            for (final Iterator<ITrackSample> it = reader.getTrackSamples(track, 0); it.hasNext(); ) {
                final ITrackSample s = it.next();
                samples.add((s.isKey() ? "K" : "_") + (times ? "@" + s.getTimestamp() : ""));
            }
            tracks.add(samples);
        }
        return tracks;
    }

    private void roundTrip(final String fixture, final MediaContainer container, final Boolean times) throws IOException {
        roundTrip(fixture, container, times, new java.util.HashMap<String, Object>());
    }

    private void roundTrip(final String fixture, final MediaContainer container, final Boolean times, final java.util.Map<String, Object> options) throws IOException {
        final IMediaFileReader reader = ContainerReadersTest.open(fixture);
        assertNotNull(reader);
        final List<List<String>> expected = ContainerReadersTest.actual(reader);
        final MediaTrackInfo[] tracks = reader.getTracksInfo();

        // to a file
        final File file = new File(dir, "out-" + new File(fixture).getName());
        copy(reader, ContainerReadersTest.SDK.openFileWriter(file, container, options, tracks), tracks);
        IMediaFileReader back = ContainerReadersTest.SDK.openFileReader(file);
        assertNotNull(back, fixture);
        assertEquals(container, back.getContainer());
        assertEquals(expected, ContainerReadersTest.actual(back), fixture);
        // key flags and times (null: neither, as the AVI writer tests H.264 key frames on AVCC)
        if (times != null) assertEquals(flags(reader, times), flags(back, times), fixture);
        for (int i = 0; i < tracks.length; i++) assertEquals(tracks[i].codec, back.getTracksInfo()[i].codec);
        back.close();

        // to an OutputStream: the same bytes
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(reader, ContainerReadersTest.SDK.openOutputStreamWriter(bytes, container, options, tracks), tracks);
        assertEquals(new ByteArray(Files.readAllBytes(file.toPath())), new ByteArray(bytes.toByteArray()), fixture);
        reader.close();
    }

    @Test
    void writesFragmentedMp4() throws IOException {
        roundTrip("iso.mp4", MediaContainer.ISO, true);
    }

    /**
     * H.264 with B-frames (tools/avc_aac.mp4: ffprobe shows pts - dts of 80, 120 and 40 ms): the
     * decode times go up in order and each video sample carries its composition offset, so the
     * file reads back with the source's presentation times.
     */
    @Test
    void writesMp4WithBFrames() throws IOException {
        roundTrip("../tools/avc_aac.mp4", MediaContainer.ISO, false);
        final File file = new File(dir, "out-avc_aac.mp4");
        final List<Integer> offsets = new java.util.ArrayList<>();
        for (final IsoBoxes.Box moof : IsoBoxes.readBoxes(new FileSeekableInputStream(file, (byte) 0), new IsoBoxes.BoxFilter())) {
            if (moof.type != 0x6D6F6F66 /* moof */) continue;
            for (final IsoBoxes.Box traf : (IsoBoxes.Box[]) moof.payload) {
                if (traf.type != 0x74726166 /* traf */ || ((IsoBoxes.Tfhd) IsoBoxes.findBoxValue((IsoBoxes.Box[]) traf.payload, 0x74666864 /* tfhd */)).trackId != 1) continue;
                for (final IsoBoxes.Trun.TrunSample s : ((IsoBoxes.Trun) IsoBoxes.findBoxValue((IsoBoxes.Box[]) traf.payload, 0x7472756E /* trun */)).samples) offsets.add(s.compositionTimeOffset);
            }
        }
        assertEquals(List.of(80, 120, 40), offsets);
        final IMediaFileReader back = ContainerReadersTest.SDK.openFileReader(file);
        assertEquals(List.of("K@80", "_@160", "_@120"), flags(back, true).get(0));
        back.close();
    }

    /**
     * The constant-size stsz and the elst of iso_one.mp4, written back by IsoBoxes.writeBox: stsz
     * keeps its sample count byte for byte, and elst reads back with the same entries.
     */
    @Test
    void writesBackTheBoxesItReads() throws IOException {
        final File file = ContainerReadersTest.fixture("iso_one.mp4");
        final byte[] bytes = Files.readAllBytes(file.toPath());
        final IsoBoxes.Box[] tree = IsoBoxes.readBoxes(new FileSeekableInputStream(file, (byte) 0), new IsoBoxes.BoxFilter());
        final IsoBoxes.Box stsz = find(tree, 0x7374737A /* stsz */), elst = find(tree, 0x656C7374 /* elst */);
        final byte[] buffer = new byte[256];
        int n = IsoBoxes.writeBox(buffer, stsz);
        final int at = new String(bytes, "ISO-8859-1").indexOf("stsz") - 4;
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, at, at + BinaryIo.readIntBE(bytes, at)), java.util.Arrays.copyOf(buffer, n));
        n = IsoBoxes.writeBox(buffer, elst);
        final IsoBoxes.Box back = IsoBoxes.readBoxes(new ByteArrayInput(new ByteArray(buffer, 0, n)), new IsoBoxes.BoxFilter())[0];
        assertEquals(elst.payload.toString(), back.payload.toString());
    }

    private static IsoBoxes.Box find(final IsoBoxes.Box[] boxes, final int type) {
        for (final IsoBoxes.Box box : boxes) {
            final IsoBoxes.Box found = box.type == type ? box : box.payload instanceof IsoBoxes.Box[] ? find((IsoBoxes.Box[]) box.payload, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** A flush() with no sample since the last one writes no fragment, so the later ones stay readable. */
    @Test
    void writesMp4FlushedTwice() throws IOException {
        final IMediaFileReader reader = ContainerReadersTest.open("iso.mp4");
        final File file = new File(dir, "flushed.mp4");
        final IMediaWriter writer = ContainerReadersTest.SDK.openFileWriter(file, MediaContainer.ISO, new java.util.HashMap<String, Object>(), reader.getTracksInfo());
        int i = 0;
        for (final Iterator<ITrackSample> it = reader.getTrackSamples(null, 0); it.hasNext(); ) {
            final ITrackSample s = it.next();
            writer.writeTrackSample(s.getTrack(), s.getTimestamp(), reader.readTrackSample(s, new byte[0], 0));
            if (++i == 7) {
                writer.flush();
                writer.flush();
            }
        }
        writer.close();
        final IMediaFileReader back = ContainerReadersTest.SDK.openFileReader(file);
        assertEquals(ContainerReadersTest.actual(reader), ContainerReadersTest.actual(back));
        back.close();
        reader.close();
    }

    /** A sample larger than the 256 KiB track buffer, given as MediaData, is written whole. */
    @Test
    void writesMp4SampleLargerThanItsBuffer() throws IOException {
        final IMediaFileReader reader = ContainerReadersTest.open("iso.mp4");
        final MediaTrackInfo[] tracks = reader.getTracksInfo();
        reader.close();
        final byte[] big = new byte[300000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7 + 1);
        final File file = new File(dir, "big.mp4");
        final IMediaWriter writer = ContainerReadersTest.SDK.openFileWriter(file, MediaContainer.ISO, new java.util.HashMap<String, Object>(), tracks);
        writer.writeTrackSample(tracks[0], MediaDataFactory.create(0, 0L, new ByteArray(big)));
        writer.close();
        final IMediaFileReader back = ContainerReadersTest.SDK.openFileReader(file);
        assertEquals(new ByteArray(big), back.readTrackSample(back.getTrackSamples(back.getTracksInfo()[0], 0).next(), new byte[0], 0));
        back.close();
    }

    @Test
    void writesMatroska() throws IOException {
        roundTrip("mkv.mkv", MediaContainer.MKV, true);
        // the Segment size counts the bytes after its own header, to the end of the file
        final byte[] b = Files.readAllBytes(new File(dir, "out-mkv.mkv").toPath());
        final int p = ByteArrays.indexOf(new byte[] {0x18, 0x53, (byte) 0x80, 0x67}, b, 0, b.length) + 4;
        final long size = MatroskaEbml.readVint(new java.io.ByteArrayInputStream(b, p, 8));
        assertEquals(b.length - p - 1 - Integer.numberOfLeadingZeros(b[p] & 0xFF) + 24, size);
        // 200 ms clusters: several clusters, each in a buffer of the default cluster size
        roundTrip("mkv.mkv", MediaContainer.MKV, true, java.util.Map.of(IMediaWriter.Property.MATROSKA_MAX_CLUSTER_DURATION, 200));
        // the Void after the cues fills the header block exactly, with a 1-byte and a 3-byte size
        for (final int headerSize : new int[] {512, 32768}) {
            roundTrip("mkv.mkv", MediaContainer.MKV, true, java.util.Map.of(IMediaWriter.Property.MATROSKA_HEADER_SIZE, headerSize));
        }
    }

    /**
     * AC-3 and MP3 tracks without a config, as Matroska gives them (ffprobe: ac3, mp3): written
     * without CodecPrivate, they read back as the same audio track with the same samples.
     */
    @Test
    void writesMatroskaAudioWithoutConfig() throws IOException {
        for (final String fixture : new String[] {"es.ac3", "raw.mp3"}) {
            final IMediaFileReader reader = ContainerReadersTest.open(fixture);
            final MediaTrackInfo[] tracks = {new MediaTrackInfo(1, MediaTrackInfo.AUDIO, reader.getTracksInfo()[0].codec, null)};
            final File file = new File(dir, fixture + ".mkv");
            copy(reader, ContainerReadersTest.SDK.openFileWriter(file, MediaContainer.MKV, new java.util.HashMap<String, Object>(), tracks), tracks);
            final IMediaFileReader back = ContainerReadersTest.SDK.openFileReader(file);
            assertEquals(1, back.getTracksInfo().length, fixture);
            assertEquals(MediaTrackInfo.AUDIO, back.getTracksInfo()[0].type, fixture);
            assertEquals(tracks[0].codec, back.getTracksInfo()[0].codec, fixture);
            assertEquals(ContainerReadersTest.actual(reader), ContainerReadersTest.actual(back), fixture);
            back.close();
            reader.close();
        }
    }

    @Test
    void writesWebm() throws IOException {
        roundTrip("webm.webm", MediaContainer.WEBM, true);
    }

    @Test
    void writesAvi() throws IOException {
        roundTrip("avi_mjpeg.avi", MediaContainer.AVI, true);
        roundTrip("avi_h264.avi", MediaContainer.AVI, null);
    }

    /** The audio stream headers that the SDK's -container printer shows. */
    private static List<String> audioHeaders(final File file) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MediaContainerTool.printStructure(new PrintStream(bytes, true, "UTF-8"), file);
        final List<String> lines = new java.util.ArrayList<>();
        for (final String line : bytes.toString("UTF-8").split("\n")) {
            if (line.contains("strh=StreamHeader [type=auds") || line.contains("strf=WaveFormatEx")) lines.add(line);
        }
        return lines;
    }

    @Test
    void writesAviAudioHeadersAsFfmpeg() throws Exception {
        // PCM: scale 1, the sample rate, and the block align as sample size, with the length in
        // blocks; ffmpeg read the old header at 43 Hz.
        roundTrip("avi_mjpeg.avi", MediaContainer.AVI, true);
        assertEquals(audioHeaders(ContainerReadersTest.fixture("avi_mjpeg.avi")), audioHeaders(new File(dir, "out-avi_mjpeg.avi")));
        // MP3: a frame's samples over the rate from its frames, and those samples as block align
        // (ffmpeg took one frame for 6.4 s with block align 1); ffmpeg also writes the bit rate.
        roundTrip("h264_mp3.avi", MediaContainer.AVI, null);
        final List<String> mp3 = audioHeaders(new File(dir, "out-h264_mp3.avi"));
        assertTrue(mp3.get(0).contains(",scale=576,rate=22050,start=0,length=22,"), mp3.get(0));
        assertTrue(mp3.get(1).contains(",samplesPerSec=22050,") && mp3.get(1).contains(",blockAlign=576,"), mp3.get(1));
        // h264_mp3.avi: ffmpeg -c:v libx264 -c:a libmp3lame -b:a 32k (testsrc 32x24, sine at
        // 22050 Hz, 0.5 s), its JUNK chunks dropped. ffmpeg writes six empty MP3 chunks after the
        // first; ffprobe gives the frames 576 samples at 22050 Hz apart.
        final IMediaFileReader reader = ContainerReadersTest.SDK.openFileReader(ContainerReadersTest.fixture("h264_mp3.avi"));
        int i = 0;
        for (final Iterator<ITrackSample> it = reader.getTrackSamples(reader.getTracksInfo()[1], 0); it.hasNext(); i++) {
            assertEquals(i * 576 * 1000L / 22050, it.next().getTimestamp(), "frame " + i);
        }
        assertEquals(22, i);
        reader.close();
    }
}
