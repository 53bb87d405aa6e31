package com.quanoria.uv.media.util;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.MediaTrackInfo;

import codec2.LinearMap;
import codec2.SeekableInputStream;
import codec2.TypedTrackInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Media utility class.
 */
public final class MediaUtils {

    /** Sorting order of video track first, audio track last. */
    public static final int[] TRACK_TYPE_ORDER_VIDEO_AUDIO = {1, 0};

    /** Internal track sample class. */
    public static class TrackSampleXX
        extends IMedia.AbstractTrackSample
        implements IMedia.ITrackSampleX
    {
        public final int  timestamp;
        public final int  size;
        public final long offset;
        public final boolean key;

        public TrackSampleXX
            (final MediaTrackInfo track,
             final long id,
             final int rtime,
             final long timestamp,
             final long size,
             final boolean key,
             final long offset)
        {
            super(track);
            this.timestamp = (int)timestamp;
            // size is kept in 32 bits and read back unsigned by getSize(), so 3,000,000,000
            // survives the narrowing; timestamp stays signed.
            this.size = (int)size;
            this.key = key;
            this.offset = offset;
        }

        @Override
        public boolean isKey() {
            return this.key;
        }

        @Override
        public long getId() {
            return -1; // NA
        }

        @Override
        public int getRtime() {
            return -1; // NA
        }

        @Override
        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public long getSize() {
            // Masking undoes the sign of the narrowed int, e.g. stored -1 gives 4,294,967,295.
            return this.size & 0xFFFFFFFFL;
        }

        @Override
        public long getOffset() {
            return this.offset;
        }
    }

    /** Internal audio track sample class. */
    public static class AudioTrackSampleX
        extends IMedia.AudioTrackSample
        implements IMedia.ITrackSampleX
    {
        /** @see #getOffset() */
        public final long offset;

        /**
         * Arguments.
         * @param track
         * @param index
         * @param rtime
         * @param timestamp
         * @param duration
         * @param offset
         */
        public AudioTrackSampleX(
            final MediaTrackInfo track,
            final long index,
            final int rtime,
            final long timestamp,
            final long duration,
            final long offset)
        {
            super(track, index, rtime, timestamp, duration);
            this.offset = offset;
        }

        @Override
        public long getOffset() {
            return this.offset;
        }
    }

    /** Internal track sample class. */
    public static class TrackSampleX
        extends IMedia.TrackSample
        implements IMedia.ITrackSampleX
    {
        /** @see #getOffset() */
        public final long offset;

        /**
         * Arguments.
         * @param track
         * @param index
         * @param rtime
         * @param timestamp
         * @param duration
         * @param keyFrame
         * @param offset
         */
        public TrackSampleX(
            final MediaTrackInfo track,
            final long index,
            final int rtime,
            final long timestamp,
            final long duration,
            final boolean keyFrame,
            final long offset)
        {
            super(track, index, rtime, timestamp, duration, keyFrame);
            this.offset = offset;
        }

        @Override
        public long getOffset() {
            return this.offset;
        }
    }

    /** Track sample which represents track sample in multiple pieces. */
    public static final class TrackSampleX2
        extends IMedia.TrackSample
    {
        /** Track sample slices. */
        public final List<Slice> slices;

        /** Track sample slice. */
        public static final class Slice {
            public final long offset;
            public final int  size;

            public Slice(final long offset, final int size) {
                this.offset = offset;
                this.size   = size;
            }
        }

        /**
         * Arguments.
         * @param track
         * @param id
         * @param rtime
         * @param timestamp
         * @param keyFrame
         * @param slices
         */
        public TrackSampleX2(
            final MediaTrackInfo track,
            final int id,
            final int rtime,
            final long timestamp,
            final boolean keyFrame,
            final List<Slice> slices)
        {
            // The sample size is the sum of its slices, e.g. slices of 100 and 50 bytes give 150.
            super(track, id, rtime, timestamp, totalSize(slices), keyFrame);
            this.slices = slices;
        }

        private static long totalSize(final List<Slice> slices) {
            long size = 0;
            int  count = slices.size();

            // Summed in a long so that many int slice sizes cannot overflow.
            for (int i = 0; i < count; i++)
                size += slices.get(i).size;

            return size;
        }
    }

    /**
     * Creates media track info, taking start time, duration and sample count
     * from the specified track samples.
     *
     * @param id
     * @param codec
     * @param codecConfig
     * @param samples
     * @return
     */
    public static MediaTrackInfo createMediaTrackInfo(
        final int id,
        final int codec,
        final byte[] codecConfig,
        final List<IMedia.ITrackSample> samples)
    {
        final int count = samples == null ? 0 : samples.size();

        if (samples != null && count != 0) {
            final long timestamp = samples.get(0).getTimestamp();
            // Duration runs from the first timestamp to the last, plus one average interval, e.g.
            // timestamps 0, 40, 80, 120 give 120 + 120 / 3 = 160.
            final long duration = samples.get(count - 1).getTimestamp() - timestamp;

            // the last sample lasts the average sample interval (40 for a single sample)
            return new MediaTrackInfo(id, codec >>> 24, codec, codecConfig, timestamp,
                duration + (count == 1 ? 40L : duration / (count - 1)), count);
        }

        // With no samples, start time, duration and count are left to the shorter constructor; the
        // high byte of codec is passed as the second argument, e.g. 0x01000007 gives 1.
        return new MediaTrackInfo(id, codec >>> 24, codec, codecConfig);
    }

    /**
     * Creates a map of tracks to typed tracks with sample factories.
     *
     * @param tracks
     * @return
     */
    public static Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> createTracksMap(
        final MediaTrackInfo[] tracks)
    {
        // Typed track ids start at 0.
        return createTracksMap(tracks, 0);
    }

    /**
     * Creates a map of tracks to typed tracks with sample factories.
     *
     * @param tracks
     * @param id first typed track id
     * @return
     */
    public static Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> createTracksMap(
        final MediaTrackInfo[] tracks,
        int id)
    {
        final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracksMap =
            new LinearMap<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>>(8);

        // A null array yields an empty map; a null element in the array throws on track.type.
        if (tracks != null)
            for (final MediaTrackInfo track: tracks) {
                final MediaSampleFactory msf = new MediaSampleFactory();
                // Post-increment: the first track gets the given id and each later track the next
                // one.
                final TypedTrackInfo<MediaSampleFactory> tt =
                    new TypedTrackInfo<MediaSampleFactory>(id++, track.type, track.codec, track.codecConfig, msf);

                // The factory must exist before the typed track that holds it, so it learns its
                // track only after construction.
                msf.setTrack(tt);
                // A track listed twice replaces its earlier entry under the Map contract, but its
                // id is still consumed.
                tracksMap.put(track, tt);
            }

        return tracksMap;
    }

    /**
     * Whether audio track is present in the specified set of tracks or not.
     * @param tracks
     * @return
     */
    public static boolean hasAudioTrack(
        final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks)
    {
        for (final TypedTrackInfo<MediaSampleFactory> tt: tracks.values())
            if (tt.type == 0)
                return true;

        return false;
    }

    /**
     * Returns total media duration.
     * @param tracks
     * @return
     */
    public static long getMediaDuration(
        final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks)
    {
        // An empty map gives 0, and negative factory timestamps never lower the result below 0.
        long maxDuration = 0;

        for (final TypedTrackInfo<MediaSampleFactory> tt: tracks.values()) {
            final MediaSampleFactory msf = tt.track;
            // A track's duration is taken as its factory's current timestamp.
            final long duration = msf.getTimestamp();

            if (duration >= maxDuration) {
                maxDuration =  duration;
            }
        }

        return maxDuration;
    }

    /**
     * Whether two track samples are equal or not. <br/>
     * Only known Media abstraction types are supported.
     *
     * @param sample1
     * @param sample2
     * @return
     *     <code>true</code> if track samples are equal,
     *     <code>false</code> if otherwise.
     */
    public static boolean equals(
        final IMedia.ITrackSample sample1,
        final IMedia.ITrackSample sample2)
    {
        // Which fields are compared depends on sample1 only: offset and size for ITrackSampleX,
        // otherwise size alone.
        if (sample1 instanceof IMedia.ITrackSampleX) {
            if (!(sample2 instanceof IMedia.ITrackSampleX)) {
                return false;
            }
            final IMedia.ITrackSampleX x1 = (IMedia.ITrackSampleX)sample1;
            final IMedia.ITrackSampleX x2 = (IMedia.ITrackSampleX)sample2;

            if (x1.getOffset() != x2.getOffset()) return false;
            if (x1.getSize()   != x2.getSize())   return false;
        }
        else
        if (sample1.getSize() != sample2.getSize()) {
            return false;
        }

        return true;
    }

    /**
     * Finds the last key track sample before the first sample
     * later than the timestamp.
     * @param samples
     * @param timestamp
     * @return
     *     index of sample or <code>-1</code>
     *         if sample is not found.
     */
    public static int findTrackSample(
        List<IMedia.ITrackSample> samples,
        final long timestamp)
    {
        // Only a key sample at or before the timestamp is returned, and only when some later
        // sample exists. For timestamps 0(key), 40, 80(key), 120: 100 gives 2, 150 gives -1, -10
        // gives -1. An empty list gives -1.
        int key = -1;
        int idx = -1;

        // idx starts at -1 so the pre-increment visits index 0 first.
        for (final int count = samples.size(); ++idx < count;) {
            final IMedia.ITrackSample sample = samples.get(idx);
            final long sampleTimestamp = sample.getTimestamp();

            if (sampleTimestamp > timestamp)
                return key;

            if (sample.isKey())
                key = idx;
        }

        return -1;
    }

    /**
     * Sets track for list of samples.
     * @param samples
     * @param track
     * @return
     */
    public static List<IMedia.ITrackSample> setSamplesTrack(
        final List<IMedia.ITrackSample> samples,
        final MediaTrackInfo       track)
    {
        for (int i = 0, count = samples.size(); i < count; i++) {
            ((IMedia.AbstractTrackSample)samples.get(i)).track = track;
        }

        return samples;
    }

    /**
     * Returns iterator over media track samples starting from specified
     * moment of timestamp.
     *
     * @param samples
     * @param timestamp
     * @return
     */
    public static Iterator<IMedia.ITrackSample> getTrackSamples(
        final List<IMedia.ITrackSample> samples,
        final long timestamp)
    {
        // The start index is -1 whenever findTrackSample finds no suitable key sample.
        return new MediaTrackSamplesIterator(samples, findTrackSample(samples, timestamp));
    }

    /**
     * Reads track sample data as media chunk.
     *
     * @param in
     * @param sample
     * @param buf
     * @param off
     * @return
     * @throws IOException
     */
    public static ByteArray readTrackSample(
        final SeekableInputStream  in,
        final IMedia.ITrackSample sample,
        final byte[] buf,
        final int    off)
        throws IOException
    {
        // Sample types other than these two return null.
        if (sample instanceof IMedia.ITrackSampleX) {
            return readTrackSampleX(in, (IMedia.ITrackSampleX)sample, buf, off);
        }

        if (sample instanceof TrackSampleX2) {
            return readTrackSampleX2(in, (TrackSampleX2)sample, buf, off);
        }

        // error: sample type is not supported

        return null;
    }

    /**
     * Reads single-sliced track sample.
     *
     * @param in
     * @param sample
     * @param buf
     * @param off
     * @return track sample data as media chunk
     * @throws IOException
     */
    public static ByteArray readTrackSampleX(
        final SeekableInputStream   in,
        final IMedia.ITrackSampleX sample,
        byte[] buf,
        int    off)
        throws IOException
    {
        in.seek(sample.getOffset());
        final int size = (int)sample.getSize();
        int chunkSize = off + size;

        // When buf cannot hold off + size, a new buffer of size + 4 is used from offset 0. For
        // example, a 100-byte buf with off 20 and size 90 gets a 94-byte buffer, so the result may
        // not share the caller's array.
        if (chunkSize > buf.length) {
            buf = new byte[size + 4];
            off = 0;
        }

        // The length is whatever in.read reports, which can be less than size.
        return new ByteArray(buf, off, in.read(buf, off, size));
    }

    /**
     * Reads multi-sliced track sample.
     *
     * @param in
     * @param sample
     * @param buf
     * @param off
     * @return track sample data as media chunk
     * @throws IOException
     */
    public static ByteArray readTrackSampleX2(
        final SeekableInputStream    in,
        final TrackSampleX2 sample,
        final byte[] buf,
        final int    off)
        throws IOException
    {
        // len is an absolute position in buf. buf must have room for off plus all slice sizes,
        // since no larger buffer is allocated here.
        int len = off;

        for (final TrackSampleX2.Slice slice : sample.slices) {
            in.seek(slice.offset);
            // Each slice lands right after the bytes actually read for the previous one, so a
            // short read shifts later slices forward.
            len += in.read(buf, len, slice.size);
        }

        return new ByteArray(buf, off, len - off);
    }

    /**
     * Checks tracks for supported codecs.
     * @param tracks
     * @param audioCodecs
     * @param videoCodecs
     * @return
     *     <code>true</code> if codecs are supported, <code>false</code> if otherwise
     */
    public static boolean checkTracksCodecs(
        final MediaTrackInfo[] tracks,
        final int[] audioCodecs,
        final int[] videoCodecs)
    {
        // No tracks means unsupported.
        if (tracks == null || tracks.length == 0)
            return false;

        for (MediaTrackInfo track: tracks) {
            // Tracks of types other than 0 and 1 pass unchecked, and a codec array is only read
            // when a track of its type is present.
            switch (track.type) {
                case 0: {
                    if (indexOfCodec(audioCodecs, track.codec) < 0)
                        return false;

                    break;
                }
                case 1: {
                    if (indexOfCodec(videoCodecs, track.codec) < 0)
                        return false;

                    break;
                }
            }
        }

        return true;
    }

    /**
     * Finds index of the codec in the array.
     *
     * @param codecs
     * @param codec
     * @return
     */
    private static int indexOfCodec(final int[] codecs, final int codec) {
        for (int i = 0; i < codecs.length; i++)
            if (codec == codecs[i])
                return i;

        return -1;
    }

    /**
     * Sorts tracks by the specified order of track types.
     * Tracks of types not listed in the order are put to the end.
     *
     * @param tracks
     * @param order
     * @return
     */
    public static MediaTrackInfo[] sort(
        final MediaTrackInfo[] tracks,
        final int[] order)
    {
        if (tracks == null) {
            return null;
        }

        // The same array instance is returned here, while a new array is returned below, so
        // callers cannot count on a copy.
        if (tracks.length < 2 || order == null || order.length == 0) {
            return tracks;
        }

        // Working on a copy leaves the caller's array untouched while taken entries are nulled
        // out.
        final MediaTrackInfo[] unsorted = new MediaTrackInfo[tracks.length];

        for (int i = 0; i < unsorted.length; i++) {
            unsorted[i] = tracks[i];
        }

        int count = 0;
        final MediaTrackInfo[] sorted = new MediaTrackInfo[tracks.length];

        // Tracks of the same type keep their original order. For types [0, 1, 2, 1] with order {1,
        // 0} the result is [1, 1, 0, 2]. A type repeated in order finds nothing the second time.
        for (final int type: order) {
            for (int i = 0; i < unsorted.length; i++) {
                final MediaTrackInfo track = unsorted[i];

                if (track != null && track.type == type) {
                    unsorted[i] = null;
                    sorted[count++] = track;
                }
            }
        }

        // put what is left to the destination array :

        for (int i = 0; i < unsorted.length; i++) {
            final MediaTrackInfo track = unsorted[i];

            // Null entries of the input are skipped, so they end up as trailing nulls.
            if (track != null) {
                unsorted[i] = null;
                sorted[count++] = track;
            }
        }

        return sorted;
    }

    /** Disabled default constructor. */
    private MediaUtils() {}
}
