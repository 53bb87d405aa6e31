/*
 * Packs one track's samples into Ogg pages on an OutputStream. Samples accumulate in data with
 * their sizes recorded in sampleSizes, and a page is written once the pending data passes 4096
 * bytes or the last slot of sampleSizes passes 200. OggUtil builds each page header from the
 * header-type state, a granule position, the sequence number and the recorded sizes, then the
 * header and data are checksummed together. The first page carries 0x2 (beginning of stream), and
 * setFinal writes the pending page with 0x4 (end of stream) or 0x0.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.OutputStream;

public class TrackChunkWriter
{
    public final MediaTrackInfo track;
    public final int timescale;
    /**
     * Ogg header-type flags. writeChunk resets this to 0x0 after each page, so only the first page
     * carries 0x2.
     */
    private int state = 0x2;
    private int sequence = 0;
    private long timestamp = 0;
    private byte[] header = new byte[512];
    /**
     * The last slot is read as the number of pending samples. A value of 0 there means there is
     * nothing to write.
     */
    private int[] sampleSizes = new int[256];
    private byte[] data = new byte[10240];
    private int dataLength = 0;

    public TrackChunkWriter( final MediaTrackInfo track, final int timescale )
    {
        this.track = track;
        this.timescale = timescale;
        ByteArrays.copyInto( this.header, 0, OggUtil.oggMagic );
    }

    public boolean canFlush( final OutputStream stream )
        throws IOException
    {
        // True only until the first page has been written.
        return this.state == 0x2;
    }

    public final void writeSample( final OutputStream stream, final MediaData md )
        throws IOException
    {
        // The timestamp is set before flushing, so a page closed here gets the incoming sample's
        // time as its granule position.
        this.timestamp = md.timestamp;
        if ( this.shouldFlush() )
        {
            this.flushChunk( stream );
        }
        this.dataLength += md.read().read( this.data, this.dataLength, md.size() );
        BaseMath.recordSample( this.sampleSizes, md.size() );
    }

    public final void writeSample( final OutputStream stream, final long timestamp, final ByteArray data )
        throws IOException
    {
        // A timestamp of Long.MIN_VALUE appends the data and at once writes everything pending as
        // one page with granule position 0.
        if ( timestamp == Long.MIN_VALUE )
        {
            this.dataLength += ByteArrays.copyInto( this.data, this.dataLength, data );
            BaseMath.recordSample( this.sampleSizes, data.length );
            this.writeChunk( stream, 0 );
            return;
        }
        this.timestamp = timestamp;
        if ( this.shouldFlush() )
        {
            this.flushChunk( stream );
        }
        this.dataLength += ByteArrays.copyInto( this.data, this.dataLength, data );
        BaseMath.recordSample( this.sampleSizes, data.length );
    }

    public final void setFinal( final OutputStream stream, final boolean isFinal )
        throws IOException
    {
        this.state = ( isFinal ? 0x4 : 0x0 );
        this.flushChunk( stream );
    }

    protected long toTimeUnits( final long timestamp )
    {
        // Milliseconds times 48; for example, 20 ms gives 960.
        return timestamp * 48L;
    }

    private boolean shouldFlush()
    {
        // flush by data size or if there is no more room for samples sizes
        return this.dataLength > 4096
            || this.sampleSizes[this.sampleSizes.length - 1] > 200;
    }

    private int flushChunk( final OutputStream stream )
        throws IOException
    {
        return writeChunk( stream, toTimeUnits( this.timestamp ) );
    }

    private int writeChunk( final OutputStream stream, final long gsPos )
        throws IOException
    {
        if ( this.sampleSizes[this.sampleSizes.length - 1] == 0 )
        {
            return 0;
        }
        // The checksum covers the header and then the data, and is stored into the header before
        // either is written.
        final int headerLength = 4 + OggUtil.buildPageHeader( this.header, this.state, gsPos, this.timescale, this.sequence, this.sampleSizes, this.sampleSizes[this.sampleSizes.length - 1] );
        int crc = 0;
        crc = OggUtil.updateCrc( crc, this.header, headerLength );
        crc = OggUtil.updateCrc( crc, this.data, this.dataLength );
        OggUtil.setPageChecksum( this.header, crc );
        stream.write( this.header, 0, headerLength );
        stream.write( this.data, 0, this.dataLength );
        stream.flush();
        // The finally block resets the state, sequence and buffers only after the return value has
        // been computed from dataLength.
        try
        {
            return headerLength + this.dataLength;
        }
        finally
        {
            this.state = 0x0;
            ++this.sequence;
            this.dataLength = 0;
            BaseMath.clearSizes( this.sampleSizes );
        }
    }
}
