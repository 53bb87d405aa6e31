package codec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.sdk.IMediaContainerSdk;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/**
 * openFileReader on tiny ffmpeg files of the containers other than MP4, MKV and AVI: the tracks'
 * codecs and, per track, the samples' sizes and CRC32s equal ffprobe's packets (NAME.csv).
 */
class ContainerSdkOtherReadersTest {

    static final IMediaContainerSdk SDK = MediaSdkFactory.getMediaSdk().getMediaContainerSdk();

    static File fixture(final String name) {
        return new File("src/test/resources/containers/" + name);
    }

    /** ffprobe's packets (NAME.csv): stream index, size, key flag and CRC32 for each packet. */
    static List<String[]> packets(final String name) throws IOException {
        final List<String[]> rows = new java.util.ArrayList<>();
        for (final String line : Files.readAllLines(fixture(name + ".csv").toPath(), StandardCharsets.US_ASCII)) {
            if (!line.isEmpty()) {
                rows.add(line.split(","));
            }
        }
        return rows;
    }

    /** ffprobe packets of stream s: {size, key flag, CRC}. */
    static List<String[]> packets(final String name, final int stream) throws IOException {
        final List<String[]> rows = new java.util.ArrayList<>();
        for (final String[] row : packets(name)) {
            if (Integer.parseInt(row[0]) == stream) {
                rows.add(new String[] {row[1], row[2], row[3]});
            }
        }
        return rows;
    }

    static List<String[]> samples(final IMediaFileReader reader, final MediaTrackInfo track) throws IOException {
        final List<String[]> rows = new java.util.ArrayList<>();
        final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
        while (it.hasNext()) {
            final IMedia.ITrackSample sample = it.next();
            final ByteArray data = reader.readTrackSample(sample, new byte[1 << 16], 0);
            final CRC32 crc = new CRC32();
            crc.update(data.array, data.offset, data.length);
            rows.add(new String[] {Integer.toString(data.length), sample.isKey() ? "K_" : "__", String.format("CRC32:%08x", crc.getValue())});
        }
        return rows;
    }

    static IMediaFileReader open(final String name, final MediaContainer container, final int... codecs) throws IOException {
        final IMediaFileReader reader = SDK.openFileReader(fixture(name));
        assertNotNull(reader, name);
        assertEquals(container, reader.getContainer(), name);
        final MediaTrackInfo[] tracks = reader.getTracksInfo();
        assertEquals(codecs.length, tracks.length, name + " tracks");
        for (int i = 0; i < codecs.length; i++) {
            assertEquals(codecs[i], tracks[i].codec, name + " codec of track " + i);
        }
        return reader;
    }

    /** Sizes, CRCs and (when asked) key flags of a track equal ffprobe's packets of a stream. */
    static void assertTrack(final String name, final IMediaFileReader reader, final int track, final int stream, final boolean keys) throws IOException {
        final List<String[]> expected = packets(name, stream);
        final List<String[]> actual = samples(reader, reader.getTracksInfo()[track]);
        assertEquals(expected.size(), actual.size(), name + " samples of track " + track);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i)[0], actual.get(i)[0], name + " size of sample " + i);
            assertEquals(expected.get(i)[2], actual.get(i)[2], name + " CRC of sample " + i);
            if (keys) {
                assertEquals(expected.get(i)[1], actual.get(i)[1], name + " key flag of sample " + i);
            }
        }
    }

    @Test
    void flvScriptDataVideoAndAudio() throws Exception {
        final IMediaFileReader reader = open("flv.flv", MediaContainer.FLV, 0x2000001, 18837176, 3210752);
        assertTrack("flv.flv", reader, 1, 0, true);
        assertTrack("flv.flv", reader, 2, 1, true);
        assertNotNull(reader.invoke("getProperties"));
        reader.close();
    }

    /** TS: H.264 access units as AVCC (count and key flags), AAC as one sample per ADTS frame, as ffprobe's packets. */
    @Test
    void mpegTsVideoAndAudio() throws IOException {
        final IMediaFileReader reader = open("ts.ts", MediaContainer.MPEG_TS, 18837176, 3210752);
        final List<String[]> video = samples(reader, reader.getTracksInfo()[0]);
        final List<String[]> expected = packets("ts.ts", 0);
        assertEquals(expected.size(), video.size());
        for (int i = 0; i < video.size(); i++) {
            assertEquals(expected.get(i)[1], video.get(i)[1], "key flag of sample " + i);
        }
        // AAC LC, 44100 Hz, mono
        assertEquals("1208", ByteArrays.toHex(reader.getTracksInfo()[1].codecConfig));
        assertTrack("ts.ts", reader, 1, 1, true);
        // each ADTS frame of a PES packet has its own time: 1024 samples apart after the PTS of 1.4 s
        final Iterator<IMedia.ITrackSample> audio = reader.getTrackSamples(reader.getTracksInfo()[1], 0);
        for (int i = 0; audio.hasNext(); i++) {
            assertEquals(1400 + i * 1024000L / 44100, audio.next().getTimestamp(), "time of sample " + i);
        }
        reader.close();
    }

    @Test
    void oggAudioAndVideoStreams() throws IOException {
        final Object[][] cases = {
            {"vorbis.ogg", new int[] {4780312}},
            {"opus.ogg", new int[] {3940899}},
            {"speex.ogg", new int[] {4780311}},
            {"theora.ogg", new int[] {21786894, 4780312}},
            // the last packet starts on a full page (255 segments) and its tail is the next page:
            // ffmpeg -f lavfi -i anullsrc=r=48000:cl=mono:d=5.06 -f lavfi -i anoisesrc=r=48000:d=0.005:a=0.5:seed=1
            //   -filter_complex concat=n=2:v=0:a=1 -c:a libopus -b:a 256k -page_duration 100000000 opus_page_tail.ogg
            {"opus_page_tail.ogg", new int[] {3940899}},
        };
        for (final Object[] c : cases) {
            final String name = (String) c[0];
            final int[] codecs = (int[]) c[1];
            {
            final IMediaFileReader reader = open(name, MediaContainer.OGG, codecs);
                for (int t = 0; t < codecs.length; t++) {
                    assertTrack(name, reader, t, t, false);
                }
            reader.close();
            }
        }
    }

    @Test
    void singleTrackFiles() throws IOException {
        final Object[][] cases = {
            {"vp8.ivf", MediaContainer.IVF, 22347528},
            {"y4m.y4m", MediaContainer.Y4M, 26843545},
            {"id3.mp3", MediaContainer.MP3, 3207552},
            {"raw.mp3", MediaContainer.MP3, 3207552},
            // raw frames: es.aac.csv lists the packets of es.aac copied to Matroska
            {"es.aac", MediaContainer.AAC, 3210752},
            {"es.ac3", MediaContainer.AC3, 11712},
        };
        for (final Object[] c : cases) {
            {
            final IMediaFileReader reader = open((String) c[0], (MediaContainer) c[1], (Integer) c[2]);
            if (c[1] == MediaContainer.Y4M) {
                // the YCbCr decoder takes width and height from the config
                final MediaTrackInfo track = reader.getTracksInfo()[0];
                assertEquals(64, ArrayOps.toVideoTrackInfo(track.codec, track.codecConfig).width);
                assertEquals(48, ArrayOps.toVideoTrackInfo(track.codec, track.codecConfig).height);
            }
                assertTrack((String) c[0], reader, 0, 0, true);
            reader.close();
            }
        }
    }

    /** The ByteArray form reads the same as the File form. */
    @Test
    void byteArrayInput() throws IOException {
        final byte[] data = Files.readAllBytes(fixture("es.ac3").toPath());
        final IMediaFileReader reader = SDK.openFileReader(new ByteArray(data));
        assertEquals(MediaContainer.AC3, reader.getContainer());
        assertTrack("es.ac3", reader, 0, 0, true);
        reader.close();
    }

    /** H.264/H.265 ES: samples are access units in AVCC form, with an avcC/hvcC config. */
    @Test
    void elementaryVideo() throws IOException {
        final Object[][] cases = {
            {"es.h264", MediaContainer.H264, 18837176},
            {"es.h265", MediaContainer.H265, 18837177},
            {"es.m2v", MediaContainer.H262, 18837174},
            {"es.h263", MediaContainer.H263, 18837175},
            {"es.m4v", MediaContainer.MPEG4, 19984824},
        };
        for (final Object[] c : cases) {
            final String name = (String) c[0];
            {
            final IMediaFileReader reader = open(name, (MediaContainer) c[1], (Integer) c[2]);
                final MediaTrackInfo track = reader.getTracksInfo()[0];
                final List<String[]> actual = samples(reader, track);
                final List<String[]> expected = packets(name, 0);
                assertEquals(expected.size(), actual.size(), name);
                for (int i = 0; i < actual.size(); i++) {
                    assertEquals(expected.get(i)[1], actual.get(i)[1], name + " key flag of sample " + i);
                }
                // at the default 25 fps, sample n is at n * 40 ms
                final Iterator<IMedia.ITrackSample> times = reader.getTrackSamples(track, 0);
                times.next();
                times.next();
                assertEquals(80, times.next().getTimestamp(), name);
                if (track.codec == 18837176 || track.codec == 18837177) {
                    assertEquals(1, track.codecConfig[0], name + " config version");
                    // every NAL unit's length field runs to the end of the sample
                    final Iterator<IMedia.ITrackSample> it = reader.getTrackSamples(track, 0);
                    while (it.hasNext()) {
                        final ByteArray data = reader.readTrackSample(it.next(), new byte[1 << 16], 0);
                        int pos = 0;
                        while (pos < data.length) {
                            pos += 4 + BinaryIo.readIntBE(data.array, data.offset + pos);
                        }
                        assertEquals(data.length, pos, name);
                    }
                }
            reader.close();
            }
        }
    }
}
