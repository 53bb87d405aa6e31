/*
 * Writes Matroska or WebM files. createWriter writes the EBML header, and MatroskaWriter then
 * reserves a fixed-size header region at startOffset. Samples are packed as SimpleBlocks into the
 * in-memory ClusterBuffer. A cluster is written out when a key frame, its duration or its buffer
 * fill calls for a new one. Each cluster write also rewrites the header region in place with the
 * Segment size, SeekHead, Info, Tracks and a Cues element built from the recorded ClusterRefs.
 * ClusterBuffer opens each cluster lazily on the first timestamp it sees and tracks its file
 * position, so returned samples carry file offsets.
 */
package codec2;

import codec2.MatroskaEbml.ElementValue;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMedia.ITrackSample;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;
import com.quanoria.uv.stream.MediaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static codec2.MatroskaEbml.buildTracks;
import static codec2.MatroskaEbml.valueSize;
import static codec2.MatroskaEbml.vintLength;
import static codec2.MatroskaEbml.writeElement;
import static codec2.MatroskaEbml.writeHeaderWithLong;
import static codec2.MatroskaEbml.writeHeaderWithSize;
import static codec2.MatroskaEbml.writeUnsignedValue;
import static codec2.MatroskaEbml.writeVint;
import static codec2.MatroskaEbml.writeVoid;
import static codec2.MatroskaIds.Cluster;
import static codec2.MatroskaIds.Cues;
import static codec2.MatroskaIds.Info;
import static codec2.MatroskaIds.PrevSize;
import static codec2.MatroskaIds.SeekHead;
import static codec2.MatroskaIds.Segment;
import static codec2.MatroskaIds.SimpleBlock;
import static codec2.MatroskaIds.Timecode;
import static codec2.MatroskaIds.Tracks;
import static codec2.MatroskaIds.createCuePoint;
import static codec2.MatroskaIds.createEBML;
import static codec2.MatroskaIds.createInfo;
import static codec2.MatroskaIds.createSeek;
import static com.quanoria.uv.stream.MediaDataFactory.getMediaDataPayload;

public final class MatroskaWriterFactory
{
    public static IMediaWriter createWriter( final String instanceId, final File file, final Map<String, Object> options, final MediaTrackInfo[] tracks )
        throws IOException
    {
        // Wraps the file in a seekable output through BaseMath.wrapFile and delegates.
        return createWriter( instanceId, BaseMath.wrapFile( file ), options, tracks );
    }

    public static IMediaWriter createWriter( final String instanceId, final SeekableOutputStream output, final Map<String, Object> options, final MediaTrackInfo[] tracks )
        throws IOException
    {
        // WebM is chosen when checkTracksCodecs accepts the tracks against the webm id tables;
        // otherwise the output is Matroska.
        final MediaContainer container = MediaUtils.checkTracksCodecs( tracks, MatroskaWriterFactory.webmCodecIds, MatroskaWriterFactory.webmTypeIds ) ? MediaContainer.WEBM : MediaContainer.MKV;
        // This array later becomes the reserved header region, so its size bounds how much
        // Segment, SeekHead, Info, Tracks and Cues data fits.
        final int headerSize = ( (Number) BaseMath.getOption( options, "matroska.headerSize", Number.class, 16384 ) ).intValue();
        final byte[] eblHeader = new byte[headerSize];
        int pos = 0;
        final String docType = container == MediaContainer.MKV ? "matroska" : "webm";
        final ElementValue ebl = createEBML( docType );
        pos += writeElement( eblHeader, pos, ebl );
        // Only the EBML element bytes are written now. The rest of the array travels on as the
        // header buffer.
        output.write( eblHeader, 0, pos );
        // Tracks are sorted video before audio before the writer builds its track map.
        return new MatroskaWriter( instanceId, container, options, MediaUtils.sort( tracks, MediaUtils.TRACK_TYPE_ORDER_VIDEO_AUDIO ), output, eblHeader );
    }

    /**
     * Records a cluster's timecode and its byte offset counted from the writer's startOffset.
     */
    static final class ClusterRef
    {
        public final long timecode;
        public final long position;

        public ClusterRef( final long timecode, final long position )
        {
            super();
            this.timecode = timecode;
            this.position = position;
        }
    }

    /**
     * Builds one cluster at a time in a byte array and writes it to the shared output when
     * MatroskaWriter flushes it.
     */
    static final class ClusterBuffer
    {
        private Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks = null;
        int maxClusterDuration = 10000;
        byte[] buffer = null;
        int bufferPos = 0;
        SeekableOutputStream output;
        /**
         * File position of buffer byte 0, which is used to turn buffer positions into file
         * offsets.
         */
        long outputStartOffset = 0L;
        /**
         * A value of -1 means no cluster has been written yet, so the PrevSize element is omitted.
         */
        int previousSize = -1;
        /**
         * A value of -1 means no cluster is open. The next relativeTime call opens one.
         */
        long clusterTimecode = -1L;
        /**
         * Counts key blocks of type 1 tracks in the open cluster.
         */
        int blockCount = 0;

        public ClusterBuffer( final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks, final SeekableOutputStream output, final byte[] buffer, final int maxDuration )
            throws IOException
        {
            super();
            this.tracks = tracks;
            this.output = output;
            this.buffer = buffer;
            this.maxClusterDuration = maxDuration;
            this.outputStartOffset = output.position();
        }

        final TypedTrackInfo<MediaSampleFactory> getOrCreateTrack( final MediaTrackInfo info )
        {
            TypedTrackInfo<MediaSampleFactory> track = this.tracks.get( info );
            if ( track == null )
            {
                final MediaSampleFactory factory = new MediaSampleFactory();
                // Unknown tracks get the next id after those in the map. The map is the writer's
                // own, so the next header rewrite lists them in Tracks.
                track = new TypedTrackInfo<MediaSampleFactory>( this.tracks.size() + 1, info.type, info.codec, info.codecConfig, factory );
                factory.setTrack( track );
                this.tracks.put( info, track );
            }
            return track;
        }

        final int relativeTime( final long timestamp )
        {
            if ( this.clusterTimecode < 0 )
            {
                this.clusterTimecode = timestamp;
                // The Cluster size is a placeholder here; flushCluster patches it as a 3-byte vint
                // after the Cluster id.
                this.bufferPos += writeHeaderWithSize( this.buffer, this.bufferPos, Cluster );
                this.bufferPos += writeUnsignedValue( this.buffer, this.bufferPos, Timecode, this.clusterTimecode );
                if ( this.previousSize >= 0 )
                {
                    this.bufferPos += writeUnsignedValue( this.buffer, this.bufferPos, PrevSize, this.previousSize );
                }
            }
            // The first call after a reset yields 0; later calls yield the millisecond distance
            // from the cluster timecode, truncated to int.
            return (int) ( timestamp - this.clusterTimecode );
        }
    }

    static final class MatroskaWriter extends AbstractMediaWriter implements IMediaWriter
    {
        private final Map<String, Object> options;
        private final Map<MediaTrackInfo, TypedTrackInfo<MediaSampleFactory>> tracks;
        private final SeekableOutputStream output;
        private final long startOffset;
        private final byte[] header;
        private final ClusterBuffer cluster;
        private final List<ClusterRef> clusterRefs;
        private long clusterOffset = -1L;

        public MatroskaWriter( final String instanceId, final MediaContainer type, final Map<String, Object> options, final MediaTrackInfo[] tracks, final SeekableOutputStream output, final byte[] header )
            throws IOException
        {
            super( instanceId, type );
            this.output = output;
            this.tracks = MediaUtils.createTracksMap( tracks, 1 );
            // startOffset is the position right after the EBML header. The whole header region is
            // written there now as a placeholder.
            this.startOffset = output.position();
            this.header = header;
            this.output.write( this.header );
            this.clusterRefs = new ArrayList<ClusterRef>();
            // The first cluster follows the header region, so its offset counted from startOffset
            // is header.length.
            this.clusterOffset = this.header.length;
            this.options = options;
            final int maxDuration = ( (Number) BaseMath.getOption( options, "matroska.maxClusterDuration", Number.class, 10000 ) ).intValue();
            final byte[] clusterBuffer = new byte[ ( (Number) BaseMath.getOption( options, "matroska.maxClusterSize", Number.class, 262144 ) ).intValue() ];
            this.cluster = new ClusterBuffer( this.tracks, output, clusterBuffer, maxDuration );
        }

        @Override
        public final ITrackSample writeTrackSample( final MediaTrackInfo mti, final MediaData md )
            throws IOException
        {
            final ClusterBuffer cluster = this.cluster;
            // This call also opens a cluster if none is open, so bufferPos already includes that
            // cluster's header in the size check below.
            final long relativeTime = cluster.relativeTime( md.timestamp );
            boolean newCluster = false;
            if ( mti.type == 1 && CodecUtil.isKeyFrame( mti.codec, getMediaDataPayload( md, 0, 0x20, null, 0 ) ) )
            {
                ++cluster.blockCount;
                if ( cluster.blockCount > 1 && relativeTime > cluster.maxClusterDuration / 3 )
                {
                    newCluster = true;
                }
            }
            if ( !newCluster )
            {
                // The 16 bytes of headroom leave space for the block header ahead of the payload.
                if ( relativeTime >= cluster.maxClusterDuration || cluster.bufferPos + md.size() + 16 >= cluster.buffer.length )
                {
                    newCluster = true;
                }
            }
            if ( newCluster )
            {
                this.flushCluster();
            }
            final ClusterBuffer target = this.cluster;
            final TypedTrackInfo<MediaSampleFactory> track = target.getOrCreateTrack( mti );
            final int size = md.size();
            // After a flush this reopens a cluster at this timestamp, so the block's time is 0.
            final int blockTime = target.relativeTime( md.timestamp );
            final int trackIdSize = vintLength( track.id );
            // The block header is the SimpleBlock id and size, then the track number as a vint,
            // then a 16-bit big-endian time relative to the cluster.
            target.bufferPos += writeHeaderWithLong( target.buffer, target.bufferPos, SimpleBlock, trackIdSize + 4 + size );
            target.bufferPos += writeVint( target.buffer, target.bufferPos, track.id, trackIdSize );
            target.bufferPos += BinaryIo.writeShortBE( target.buffer, target.bufferPos, blockTime );
            // The payload is read one byte past bufferPos, leaving the flags byte to be filled
            // after the key test on the payload.
            final ByteArray data = getMediaDataPayload( md, 0, size, target.buffer, target.bufferPos + 1 );
            final boolean isKey = CodecUtil.isKeyFrame( track.codec, data );
            // 0x80 is the SimpleBlock key-frame flag.
            target.buffer[target.bufferPos] = (byte) ( isKey ? 0x80 : 0x0 );
            target.bufferPos += size + 1;
            // The position handed out is where the payload starts in the file.
            return ( (MediaSampleFactory) track.track ).createMediaSample( md.timestamp, isKey, target.outputStartOffset + ( target.bufferPos - size ), size );
        }

        @Override
        public final ITrackSample writeTrackSample( final MediaTrackInfo mti, final long timestamp, final ByteArray data )
            throws IOException
        {
            final ClusterBuffer cluster = this.cluster;
            final long relativeTime = cluster.relativeTime( timestamp  );
            boolean newCluster = false;
            if ( mti.type == 1 && CodecUtil.isKeyFrame( mti.codec, data ) )
            {
                ++cluster.blockCount;
                if ( cluster.blockCount > 1 && relativeTime > cluster.maxClusterDuration / 3 )
                {
                    newCluster = true;
                }
            }
            if ( !newCluster )
            {
                if ( relativeTime >= cluster.maxClusterDuration || cluster.bufferPos + data.length + 16 >= cluster.buffer.length )
                {
                    newCluster = true;
                }
            }
            if ( newCluster )
            {
                this.flushCluster();
            }
            final ClusterBuffer target = this.cluster;
            final TypedTrackInfo<MediaSampleFactory> track = target.getOrCreateTrack( mti );
            final int size = data.length;
            final int blockTime = target.relativeTime( timestamp );
            final boolean isKey = CodecUtil.isKeyFrame( track.codec, data );
            final int trackIdSize = vintLength( track.id );
            target.bufferPos += writeHeaderWithLong( target.buffer, target.bufferPos, SimpleBlock, trackIdSize + 4 + data.length );
            target.bufferPos += writeVint( target.buffer, target.bufferPos, track.id, trackIdSize );
            target.bufferPos += BinaryIo.writeShortBE( target.buffer, target.bufferPos, blockTime );
            // The payload is already in memory, so the flags byte is written before copying it in.
            target.buffer[target.bufferPos++] = (byte) ( isKey ? 0x80 : 0x0 );
            target.bufferPos += ByteArrays.copyInto( target.buffer, target.bufferPos, data );
            return ( (MediaSampleFactory) track.track ).createMediaSample( timestamp, isKey, target.outputStartOffset + ( target.bufferPos - size ), size );
        }

        @Override
        public final void flush()
            throws IOException
        {
            // Writes the open cluster and rewrites the header region. The underlying output is
            // only closed by close.
            flushCluster();
        }

        @Override
        public final void close()
            throws IOException
        {
            try
            {
                flush();
            }
            finally
            {
                output.close();
            }
        }

        private void flushCluster()
            throws IOException
        {
            // The timecode is captured before the cluster fields are reset, so the ClusterRef gets
            // the written cluster's time.
            final long clusterTimecode = this.cluster.clusterTimecode;
            final ClusterBuffer target = this.cluster;
            final int bufferPos = target.bufferPos;
            // An empty cluster after the first one is not written, so it adds no cue.
            if ( bufferPos == 0 && !this.clusterRefs.isEmpty() )
            {
                return;
            }
            // Fills in the Cluster size as a 3-byte vint (length 2 counts the bytes after the first)
            // right after the Cluster ID.
            writeVint( target.buffer, Cluster.idBytes.length, target.bufferPos - Cluster.idBytes.length - 3, 2 );
            target.output.write( target.buffer, 0, target.bufferPos );
            // The written size feeds the PrevSize element of the next cluster.
            target.previousSize = target.bufferPos;
            target.clusterTimecode = -1L;
            target.blockCount = 0;
            target.outputStartOffset += target.bufferPos;
            target.bufferPos = 0;
            // The ref takes the offset before it advances, which is the start of the cluster just
            // written.
            this.clusterRefs.add( new ClusterRef( clusterTimecode, this.clusterOffset ) );
            this.clusterOffset += bufferPos;
            this.output.flush();
            final long offset = this.output.position();
            // Seeks back to rewrite the header region from its first byte, starting with the
            // Segment element.
            this.output.seek( this.startOffset );
            int p = 0;
            // The Segment size counts the bytes after its own id and size fields.
            long segmentSize = offset - this.startOffset - Segment.idBytes.length - 1 - vintLength( offset - this.startOffset );
            // The width of the size field depends on the size itself, so the second pass
            // recomputes using the width needed for the first estimate.
            segmentSize = offset - this.startOffset - Segment.idBytes.length - 1 - vintLength( segmentSize );
            p += writeHeaderWithLong( this.header, p, Segment, segmentSize );
            // seek positions and cue positions are relative to the start of the segment data
            final int segmentStart = p;
            // Info always starts at byte 256 of the region, so its seek position is known before
            // anything after it is written.
            final ElementValue seekInfo = createSeek( Info, 256 - segmentStart );
            // the SeekHead and its padding fill the header up to byte 256; Info, Tracks and Cues follow
            p = 256;
            final String app = (String) BaseMath.getOption( this.options, "app", String.class, JuvMediaSdk.sdkName() );
            final String title = (String) BaseMath.getOption( this.options, "title", String.class, null );
            final Date time = (Date) BaseMath.getOption( this.options, "creationTime", Date.class, null );
            p += writeElement( this.header, p, createInfo( app, title, MediaUtils.getMediaDuration( this.tracks ), time ) );
            final ElementValue seekTracks = createSeek( Tracks, p - segmentStart );
            p += writeElement( this.header, p, buildTracks( this.tracks.values() ) );
            final ElementValue seekCues = createSeek( Cues, p - segmentStart );
            // Cues get the space left minus 16 bytes, so the Void element below still fits.
            p += writeElement( this.header, p, new ElementValue( Cues, buildCuePoints( segmentStart, this.header.length - p - 16 ) ) );
            // The Void fills the rest of the region so the rewrite keeps exactly header.length
            // bytes and clusters stay in place.
            writeVoid( this.header, p, this.header.length - p );
            final ElementValue seekHead = new ElementValue( SeekHead, new ElementValue[] { seekInfo, seekTracks, seekCues } );
            // SeekHead is written last, into the gap between segmentStart and byte 256 left open
            // above.
            final int seekHeadEnd = segmentStart + writeElement( this.header, segmentStart, seekHead );
            writeVoid( this.header, seekHeadEnd, 256 - seekHeadEnd );
            this.output.write( this.header );
            this.output.flush();
            // Returns to the end of the output so the next cluster is appended after the last one.
            this.output.seek( offset );
        }

        /**
         * Builds cue points within maxBytes, making each cluster offset relative to the segment
         * data by subtracting bytesWritten. Skipped and unfitted entries stay null in the returned
         * array, whose length always equals the number of cluster refs.
         */
        private ElementValue[] buildCuePoints( final int bytesWritten, final int maxBytes )
        {
            final ElementValue[] results = new ElementValue[this.clusterRefs.size()];
            int bytesLeft = maxBytes;
            for ( int i = 0; i < results.length; ++i )
            {
                final ClusterRef ref = this.clusterRefs.get( i );
                final ElementValue cuePoint = createCuePoint( ref.timecode, 0x01, ref.position - bytesWritten );
                final int pointSize = (int) valueSize( cuePoint );
                if ( bytesLeft < pointSize )
                {
                    break;
                }
                results[i] = cuePoint;
                // For example, with 100 refs and 150 bytes left after the first cue, (150 + 1) /
                // 15 is 10 and 99 / 10 is 9. i jumps to 9 and then 10 after the loop step, so
                // every tenth cluster gets a cue.
                bytesLeft -= pointSize;
                // skip cue points so that the remaining ones spread over the space that is left
                i += Math.max( 0, ( results.length - i - 1 ) / Math.max( 1, ( bytesLeft + 1 ) / 15 ) );
            }
            return results;
        }
    }

    /**
     * Codec and track-type id tables that checkTracksCodecs checks to decide between WebM and
     * Matroska.
     */
    private static final int[] webmCodecIds;
    private static final int[] webmTypeIds;
    static
    {
        webmCodecIds = new int[] { 3940899, 4780312 };
        webmTypeIds = new int[] { 22347528, 22347529 };
    }
}
