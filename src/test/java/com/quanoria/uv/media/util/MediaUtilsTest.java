/*
 * Builds four video samples with a MediaSampleFactory and checks MediaUtils against answers that
 * can be worked out by hand. It checks finding the last key sample at or before a time, iterating
 * from it, and iterating key samples only. It checks merging a video and an audio track by
 * timestamp, and reading a sample's bytes from its offset. It also checks sorting tracks by type
 * order, and joining MediaData from chunks, including a slice that crosses chunk edges.
 */
package com.quanoria.uv.media.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMedia.ITrackSampleX;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import codec2.ByteArrayInput;

/** Sample search, iteration, reads, track order and media data building on samples with known answers. */
class MediaUtilsTest {

    /**
     * A video track with id 1, shared by the tests that build samples.
     */
    private static final MediaTrackInfo VIDEO = new MediaTrackInfo(1, MediaTrackInfo.VIDEO, 0, null);

    /** Video samples at 0 (key), 40, 80 (key), 120, each 5 bytes, 10 bytes apart from offset 10. */
    private static List<ITrackSample> samples(final MediaSampleFactory factory) {
        final List<ITrackSample> samples = new ArrayList<>();
        // Samples with even i are keys. Their offsets are 10, 20, 30 and 40, each 5 bytes long.
        for (int i = 0; i < 4; ++i) samples.add(factory.createMediaSample(40L * i, i % 2 == 0, 10 + 10 * i, 5));
        return samples;
    }

    private static List<Long> timestamps(final Iterator<ITrackSample> it) {
        final List<Long> list = new ArrayList<>();
        while (it.hasNext()) list.add(it.next().getTimestamp());
        return list;
    }

    @Test
    void findsKeySamplesAndIteratesFromThem() {
        final MediaSampleFactory factory = new MediaSampleFactory(VIDEO);
        final List<ITrackSample> samples = samples(factory);
        assertEquals(4, factory.getSamples());
        // The factory reports its count and the timestamp of the last sample it made.
        assertEquals(120, factory.getTimestamp());
        assertEquals(40, samples.get(1).getRtime());
        // Expects the index of the latest key sample at or before the time. For 100 that is the
        // key at 80, index 2. For 79 the sample at 40 is not a key, so index 0. For −10 no sample
        // qualifies, giving −1.
        assertEquals(2, MediaUtils.findTrackSample(samples, 100));
        assertEquals(0, MediaUtils.findTrackSample(samples, 79));
        assertEquals(-1, MediaUtils.findTrackSample(samples, -10));
        // Iteration starts from the key found for 100, which is the sample at 80.
        assertEquals(List.of(80L, 120L), timestamps(MediaUtils.getTrackSamples(samples, 100)));
        // Yields only the key samples.
        assertEquals(List.of(0L, 80L), timestamps(new TrackKeySamplesIterator(samples.iterator())));
    }

    @Test
    void interleavesTracksInTimeOrder() {
        final MediaSampleFactory audio = new MediaSampleFactory(new MediaTrackInfo(0, MediaTrackInfo.AUDIO, 0, null));
        final List<ITrackSample> audioSamples = new ArrayList<>();
        // Audio samples at 0, 30, 60 and 90.
        for (int i = 0; i < 4; ++i) audioSamples.add(audio.createAudioSample(30L * i, 0, 4));
        @SuppressWarnings("unchecked")
        final Iterator<ITrackSample>[] tracks = new Iterator[] { samples(new MediaSampleFactory(VIDEO)).iterator(), audioSamples.iterator() };
        final List<ITrackSample> merged = new ArrayList<>();
        new InterleavedTrackSamplesIterator(tracks).forEachRemaining(merged::add);
        final List<Long> times = new ArrayList<>();
        for (ITrackSample s : merged) times.add(s.getTimestamp());
        // Both tracks are merged in timestamp order.
        assertEquals(List.of(0L, 0L, 30L, 40L, 60L, 80L, 90L, 120L), times);
        // on a tie the earlier track comes first
        assertEquals(MediaTrackInfo.VIDEO, merged.get(0).getTrack().type);
    }

    @Test
    void readsASampleFromItsOffset() throws Exception {
        final byte[] file = new byte[64];
        // Each byte holds its own index, so the values read are the file offsets.
        for (int i = 0; i < file.length; ++i) file[i] = (byte) i;
        final ITrackSample third = samples(new MediaSampleFactory(VIDEO)).get(2);
        // The third sample sits at offset 30 with 5 bytes, so the read must return bytes 30 to 34.
        final ByteArray data = MediaUtils.readTrackSample(new ByteArrayInput(new ByteArray(file)), third, new byte[16], 2);
        assertEquals(5, data.length);
        assertEquals(30, ((ITrackSampleX) third).getOffset());
        assertEquals(30, data.array[data.offset]);
        assertEquals(34, data.array[data.offset + 4]);
    }

    @Test
    void sortsTracksVideoFirst() {
        // Tracks of types 0, 1 and 2, given in the order a, v1, d, v2.
        final MediaTrackInfo a = new MediaTrackInfo(0, 0, 0, null), v1 = new MediaTrackInfo(1, 1, 0, null),
                d = new MediaTrackInfo(2, 2, 0, null), v2 = new MediaTrackInfo(3, 1, 0, null);
        // The type-1 tracks must come first in their given order (v1, v2), then type 0, then type
        // 2.
        assertArrayEquals(new MediaTrackInfo[] { v1, v2, a, d },
                MediaUtils.sort(new MediaTrackInfo[] { a, v1, d, v2 }, MediaUtils.TRACK_TYPE_ORDER_VIDEO_AUDIO));
    }

    @Test
    void buildsMediaDataFromChunksInOrder() {
        // Three chunks of 2, 1 and 2 bytes give a size of 5. The timestamp is 1000.
        final MediaData data = MediaDataFactory.create(7, 1000, 9,
                new ByteArray[] { new ByteArray(new byte[] { 1, 2 }), new ByteArray(new byte[] { 3 }), new ByteArray(new byte[] { (byte) 0xAB, 5 }) });
        assertEquals(5, data.size());
        assertEquals(1000, data.timestamp);
        final ByteArray payload = MediaDataFactory.getMediaDataPayload(data);
        assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xAB, 5 }, java.util.Arrays.copyOfRange(payload.array, payload.offset, payload.offset + payload.length));
        // Offset 1 and length 3 span all three chunks, giving 2, 3 and 0xAB.
        final ByteArray middle = MediaDataFactory.getMediaDataPayload(data, 1, 3, null, 0);
        assertArrayEquals(new byte[] { 2, 3, (byte) 0xAB }, java.util.Arrays.copyOfRange(middle.array, middle.offset, middle.offset + middle.length));
        final MediaData copy = MediaDataFactory.copy(data);
        // The copy must match the original in its hex dump and its timestamp.
        assertEquals(MediaDataFactory.toHexString(data), MediaDataFactory.toHexString(copy));
        assertEquals(1000, copy.timestamp);
    }
}
