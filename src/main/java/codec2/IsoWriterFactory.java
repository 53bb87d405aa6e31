/*
 * Writes fragmented ISO base media output. The constructor writes the ftyp box and a moov holding
 * an mvex with one trex per track plus a track box per track. Each writeTrackSample call appends a
 * payload to its track's TrackState buffer and first decides, from elapsed time and key frames,
 * whether to close the current chunk. TrackState.flushSamples writes a track's buffer into the
 * open mdat and records one trun for it. flushChunk gathers every track's runs into trafs, writes
 * the moof after the mdat, and seeks back to patch the mdat size. The writer fields mdatStart,
 * writtenChunks and chunkStartTime tie all tracks' runs to the current chunk's byte layout.
 */
package codec2;

import codec2.IsoBoxes.Box;
import codec2.IsoBoxes.Ftyp;
import codec2.IsoBoxes.Mfhd;
import codec2.IsoBoxes.Mvhd;
import codec2.IsoBoxes.Tfhd;
import codec2.IsoBoxes.Trex;
import codec2.IsoBoxes.Trun;
import codec2.IsoBoxes.Trun.TrunSample;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMedia.ITrackSampleX;
import com.quanoria.uv.media.core.IMedia.TrackSampleXWithOffset;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;
import com.quanoria.uv.stream.MediaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.quanoria.uv.stream.MediaDataFactory.getMediaDataPayload;

public final class IsoWriterFactory
{
    /**
     * The ftyp box has major brand mp42, minor version 1 and compatible brands isom and mp42; the
     * constructor writes it as the first box of the output.
     */
    public static final Box fileTypeBox = new Box( 0x66747970 /* ftyp */, new Ftyp(
        0x6D703432 /* mp42 */, 0x00000001,
        new int[] { 0x69736F6D /* isom */, 0x6D703432 /* mp42 */ } ) );

    public static IMediaWriter createWriter( final String instanceId, final File file, final Map<String, Object> options, final MediaTrackInfo[] tracks )
        throws IOException
    {
        // Opens the file through RandomAccessFileOutput and delegates; the options map is not
        // passed on.
        return createWriter( instanceId, new RandomAccessFileOutput( file, (byte) 0 ), tracks );
    }

    public static IMediaWriter createWriter( final String instanceId, final SeekableOutputStream output, final MediaTrackInfo[] tracks )
        throws IOException
    {
        // Maps each MediaTrackInfo to the TypedTrackInfo whose tag later holds that track's
        // TrackState.
        final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> map = MediaUtils.createTracksMap( tracks, 1 );
        return new IsoMediaWriter( instanceId, map, output );
    }

    static final class IsoMediaWriter extends AbstractMediaWriter implements IMediaWriter
    {
        /**
         * Holds one track's pending output: payload bytes not yet written, the samples they belong
         * to, and the finished runs of the current chunk waiting for buildTraf.
         */
        final class TrackState
        {
            final TypedTrackInfo<MediaSampleFactory> track;
            /**
             * The default of 1000 units per second matches the millisecond timestamps; type 0
             * tracks replace it with the rate from their codec config.
             */
            int timescale = 1000;
            /** The sum of the sample durations written, in the track timescale. */
            long decodeTime = 0;
            final List<ITrackSampleX> samples = new ArrayList<ITrackSampleX>();
            private final List<Trun> runs = new ArrayList<Trun>();
            /**
             * A single payload larger than this replaces the buffer with one of exactly its size,
             * and the buffer never shrinks back.
             */
            byte[] buffer = new byte[0x40000];
            int bufferPos = 0;

            public TrackState( final TypedTrackInfo<MediaSampleFactory> track )
            {
                this.track = track;
                if ( track.type == 0 )
                {
                    this.timescale = ArrayOps.toAudioTrackInfo( track.codec, track.codecConfig ).rate;
                }
            }

            /**
             * flushSamples runs first so samples still buffered become the last run of this traf.
             * Clearing runs afterwards leaves the next chunk starting empty.
             */
            public final Box buildTraf()
                throws IOException
            {
                flushSamples();
                final List<Box> traf = new ArrayList<Box>();
                // The tfhd base offset is the first data byte of the current mdat, which is where
                // each trun data offset is counted from.
                traf.add( new Box( 0x74666864 /* tfhd */, new Tfhd( this.track.id, mdatStart ) ) );
                for ( final Trun run : runs )
                {
                    traf.add( new Box( 0x7472756E /* trun */, run ) );
                }
                this.runs.clear();
                return IsoBoxes.newContainerBox( 0x74726166 /* traf */, traf );
            }

            final void flushSamples()
                throws IOException
            {
                final List<ITrackSampleX> samples = this.samples;
                if ( samples.isEmpty() )
                {
                    return;
                }
                final TrackState state = this;
                // The first flush of a chunk opens the mdat with an 8-byte header whose size stays
                // zero until flushChunk patches it.
                if ( writtenChunks == 0 )
                {
                    state.outer().output.write( mdatHeader );
                }
                state.outer().output.write( buffer, 0, bufferPos );
                state.outer().output.flush();
                final TrunSample[] data = new TrunSample[samples.size()];
                // The decode times are the presentation times in order (with B-frames the samples
                // come in decode order, their presentation times out of order).
                final long[] times = new long[data.length];
                for ( int i = 0; i < times.length; i++ )
                {
                    times[i] = samples.get( i ).getTimestamp();
                }
                Arrays.sort( times );
                // For timestamps 0, 40 and 20 ms at timescale 1000, the sorted times are 0, 20 and
                // 40, so each sample lasts 20. decodeTime runs 0, 20, 40, and the composition
                // offsets come out as 0, 20 and -20.
                for ( int i = 0, n = data.length; i < n; i++ )
                {
                    final ITrackSampleX sample = samples.get( i );
                    final TrackSampleXWithOffset s2 = ( (TrackSampleXWithOffset) sample );
                    // Every sample of the run gets the run's byte offset inside the mdat data.
                    s2.setOffset( writtenChunks );
                    // A sample lasts until the next decode time; the last of the run is given the
                    // gap before it (a run of one sample, its gap to the sample written before).
                    // Converts milliseconds to the track timescale; for example, 20 ms at 48000
                    // gives 960.
                    final long gap = i + 1 < n ? times[i + 1] - times[i] : n > 1 ? times[i] - times[i - 1] : sample.getRtime();
                    final int duration = (int) ( gap * state.timescale / 1000 );
                    // The composition offset is the presentation time less the decode time.
                    final int compositionOffset = (int) ( sample.getTimestamp() * state.timescale / 1000 - state.decodeTime );
                    state.decodeTime += duration;
                    // Key samples depend on no other (0x02000000); the others depend on one and are
                    // non-sync (0x01010000).
                    final int flags = sample.isKey() ? 0x02000000 : 0x01010000;
                    data[i] = new TrunSample( duration, (int) sample.getSize(), flags, compositionOffset );
                }
                // The first run of a chunk starts at the tfhd base offset, so only later runs set
                // the data-offset flag (0x1) and carry writtenChunks as their offset. 0x100, 0x200,
                // 0x400 and 0x800 mark per-sample duration, size, flags and composition offset as
                // present.
                final int dataOffsetFlag = state.outer().writtenChunks == 0 ? 0x0 : 0x1;
                int trunFlags = dataOffsetFlag + 0x100 + 0x200 + 0x400 + 0x800;
                state.runs.add( new Trun( trunFlags, state.outer().writtenChunks, 0, data ) );
                // Advancing writtenChunks by the bytes just written makes the next run's data
                // offset point past this one. Resetting bufferPos lets the same buffer collect the
                // next run.
                state.outer().writtenChunks += bufferPos;
                bufferPos = 0;
                samples.clear();
            }

            private IsoMediaWriter outer()
            {
                return IsoMediaWriter.this;
            }
        };

        private final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks;
        private final SeekableOutputStream output;
        /**
         * Chunk length limit in milliseconds, compared against the relative time from
         * toRelativeTime.
         */
        private int chunkDuration = 10000;
        private int sequenceNumber = 1;
        /**
         * A value of -1 means the next timestamp seen becomes the chunk start.
         */
        private long chunkStartTime = -1L;
        /**
         * File position of the first data byte of the current chunk's mdat, just past its 8-byte
         * header.
         */
        private long mdatStart = 0L;
        /**
         * Bytes of sample data already written into the current mdat. A value of 0 means the mdat
         * header is not written yet.
         */
        private int writtenChunks = 0;
        /**
         * Counts key samples of type 1 tracks in the current chunk.
         */
        private int videoSamples = 0;

        public IsoMediaWriter( final String instanceId, final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks, final SeekableOutputStream output )
            throws IOException
        {
            super( instanceId, MediaContainer.ISO );
            this.tracks = tracks;
            this.output = output;
            // Each track's TrackState is stored in its tag, and the code below reads it back by
            // cast.
            for ( final TypedTrackInfo<MediaSampleFactory> t : tracks.values() )
            {
                t.tag = new TrackState( t );
            }
            final long duration = 0L;

            writeBox( fileTypeBox );
            final boolean audio = MediaUtils.hasAudioTrack( this.tracks );
            final List<Box> moov = new ArrayList<Box>();
            moov.add( new Box( 0x6D766864 /* mvhd */, new Mvhd( 0l, duration, 1000, duration, audio ? 0x00010000 : 0x0, audio ? 0x100 : 0, 1 + this.tracks.size() ) ) );
            final List<Box> mvex = new ArrayList<Box>();
            for ( final TypedTrackInfo<MediaSampleFactory> t : this.tracks.values() )
            {
                final TrackState state = (TrackState) t.tag;
                mvex.add( new Box( 0x74726578 /* trex */, new Trex( state.track.id, 1, IsoBoxes.getSamplesPerFrame( state.track ), 0, IsoBoxes.getDefaultSampleFlags( state.track ) ) ) );
            }
            moov.add( IsoBoxes.newContainerBox( 0x6D766578 /* mvex */, mvex ) );
            for ( final TypedTrackInfo<MediaSampleFactory> t : this.tracks.values() )
            {
                final TrackState state = (TrackState) t.tag;
                moov.add( IsoBoxes.createTrackBox( state.track, state.timescale ) );
            }
            writeBox( IsoBoxes.newContainerBox( 0x6D6F6F76 /* moov */, moov ) );
            this.output.flush();
            // The first mdat header goes at the current position, so its data begins 8 bytes
            // later.
            this.mdatStart = this.output.position() + 8;
        }

        @Override
        public final ITrackSample writeTrackSample( final MediaTrackInfo mti, final MediaData md )
            throws IOException
        {
            final int rtime = toRelativeTime( md.timestamp );
            boolean newChunk = false;
            // Only the first 0x20 payload bytes are fetched for the key test. With chunkDuration
            // 10000, a second key frame 4000 ms into the chunk starts a new one because 4000 >
            // 3333. A first key frame and all other samples wait until 10000 ms.
            if ( mti.type == 1 && CodecUtil.isKeyFrame( mti.codec, getMediaDataPayload( md, 0, 0x20, null, 0 ) ) )
            {
                ++this.videoSamples;
                if ( this.videoSamples > 1 && rtime > this.chunkDuration / 3 )
                {
                    newChunk = true;
                }
                else
                {
                    if ( rtime >= this.chunkDuration )
                    {
                        newChunk = true;
                    }
                }
            }
            else if ( rtime >= this.chunkDuration )
            {
                newChunk = true;
            }
            if ( newChunk )
            {
                flushChunk();
            }
            final TrackState state = (TrackState) this.trackFor( mti ).tag;
            // A payload that does not fit sends the pending samples to the file as a run first,
            // then grows the buffer if the payload alone is too big.
            if ( md.size() + state.bufferPos > state.buffer.length )
            {
                state.flushSamples();
                if ( md.size() > state.buffer.length )
                {
                    state.buffer = new byte[(int) md.size()];
                }
            }
            // The payload is read into the track buffer at bufferPos; a payload that ends exactly
            // at the buffer end comes back in a new array and is copied in.
            final ByteArray data = getMediaDataPayload( md, 0, md.size(), state.buffer, state.bufferPos );
            if ( data.array != state.buffer )
            {
                ByteArrays.copyInto( state.buffer, state.bufferPos, data );
            }
            final int size = data.length;
            final boolean isKey = CodecUtil.isKeyFrame( state.track.codec, data );
            state.bufferPos += size;
            // The recorded position is mdatStart plus the payload's start within the buffer.
            final TrackSampleXWithOffset result = new TrackSampleXWithOffset( state.track.track.createMediaSample( md.timestamp, isKey, state.outer().mdatStart + ( state.bufferPos - size ), size ) );
            state.samples.add( result );
            return result;
        }

        @Override
        public final ITrackSample writeTrackSample( final MediaTrackInfo mti, final long timestamp, final ByteArray data )
            throws IOException
        {
            final int rtime = toRelativeTime( timestamp );
            boolean newChunk = false;
            // Same chunk rule as the other overload, but the key test sees the whole payload
            // already in memory.
            if ( mti.type == 1 && CodecUtil.isKeyFrame( mti.codec, data ) )
            {
                ++this.videoSamples;
                if ( this.videoSamples > 1 && rtime > this.chunkDuration / 3 )
                {
                    newChunk = true;
                }
                else
                {
                    if ( rtime >= this.chunkDuration )
                    {
                        newChunk = true;
                    }
                }
            }
            else if ( rtime >= this.chunkDuration )
            {
                newChunk = true;
            }
            if ( newChunk )
            {
                flushChunk();
            }
            final TrackState state = (TrackState) trackFor( mti ).tag;
            if ( data.length + state.bufferPos > state.buffer.length )
            {
                state.flushSamples();
                if ( data.length > state.buffer.length )
                {
                    state.buffer = new byte[data.length];
                }
            }
            final int size = data.length;
            final boolean isKey = CodecUtil.isKeyFrame( state.track.codec, data );
            // copyInto returns the number of bytes copied, which is added to bufferPos.
            state.bufferPos += ByteArrays.copyInto( state.buffer, state.bufferPos, data );
            final TrackSampleXWithOffset result = new TrackSampleXWithOffset( state.track.track.createMediaSample( timestamp, isKey, state.outer().mdatStart + ( state.bufferPos - size ), size ) );
            state.samples.add( result );
            return result;
        }

        @Override
        public final void flush()
            throws IOException
        {
            // Closes the current chunk, so the data written so far is described by a moof.
            flushChunk();
            this.output.flush();
        }

        @Override
        public final void close()
            throws IOException
        {
            // The finally block closes the output even when flushing throws.
            try
            {
                this.flush();
                this.output.flush();
            }
            finally
            {
                this.output.close();
            }
        }

        private TypedTrackInfo<MediaSampleFactory> trackFor( final MediaTrackInfo mti )
        {
            final TypedTrackInfo<MediaSampleFactory> c = this.tracks.get( mti );
            if ( c == null )
            {
                // Only tracks given when the writer was created are accepted.
                throw new IllegalArgumentException( "Wrong 'track' argument" );
            }
            return c;
        }

        /**
         * The first timestamp after a reset becomes the chunk start and yields 0. Later ones yield
         * their millisecond distance from it, truncated to int.
         */
        private int toRelativeTime( final long timestamp )
        {
            if ( this.chunkStartTime < 0 )
            {
                this.chunkStartTime = timestamp;
            }
            return (int) ( timestamp - this.chunkStartTime );
        }

        /**
         * Returns the bytes the chunk took, mdat plus moof, or 0 when no sample data was written
         * and no moof is output.
         */
        private int flushChunk()
            throws IOException
        {
            final List<Box> moof = new ArrayList<Box>();
            moof.add( new Box( 0x6D666864 /* mfhd */, new Mfhd( this.sequenceNumber ) ) );
            for ( final TypedTrackInfo<MediaSampleFactory> t : this.tracks.values() )
            {
                final TrackState state = (TrackState) t.tag;
                // buildTraf flushes each track's pending samples into the mdat before its traf is
                // built, so the mdat is complete before the moof is written.
                moof.add( state.buildTraf() );
            }
            if ( this.writtenChunks == 0 )
            {
                return 0;
            }
            // The value named moofSize counts from the mdat header at mdatStart - 8 to the current
            // end, which is the size of the whole mdat box.
            final int moofSize = (int) ( this.output.position() - ( this.mdatStart - 8L ) );
            final int n = writeBox( IsoBoxes.newContainerBox( 0x6D6F6F66 /* moof */, moof ) );
            this.output.flush();
            long currentPosition = this.output.position();
            // Seeks back to patch the mdat size as 4 big-endian bytes, then returns to the end so
            // writing continues after the moof.
            this.output.seek( this.mdatStart - 8L );
            BinaryIo.writeIntBE( this.output, moofSize );
            this.output.flush();
            this.output.seek( currentPosition );
            int totalBytesWritten = moofSize + n;
            ++this.sequenceNumber;
            this.chunkStartTime = -1L;
            // The next mdat header starts right after this moof. Moving mdatStart by mdat plus
            // moof length keeps it 8 bytes past that header.
            this.mdatStart += totalBytesWritten;
            this.writtenChunks = 0;
            this.videoSamples = 0;
            return totalBytesWritten;
        }

        private int writeBox( final Box b )
            throws IOException
        {
            // Each box is encoded into a fresh 16384-byte array before being written, and n is its
            // encoded length.
            final byte[] buffer = new byte[16384];
            final int n = IsoBoxes.writeBox( buffer, b );
            this.output.write( buffer, 0, n );
            return n;
        }
    }

    /**
     * The mdat header is written with a zero size field that flushChunk later overwrites.
     */
    private static final byte[] mdatHeader = { 0, 0, 0, 0, 'm', 'd', 'a', 't' };
}
