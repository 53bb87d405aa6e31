/*
 * Merges several track sample iterators into one stream ordered by sample timestamp. Each source
 * is wrapped in a cursor that reads one sample ahead. next returns the earliest pending sample
 * across all cursors and then refills that cursor from its source. The merged output is in
 * timestamp order when each source is itself in order.
 */
package com.quanoria.uv.media.util;

import com.quanoria.uv.media.core.IMedia.ITrackSample;

import java.util.Iterator;

public final class InterleavedTrackSamplesIterator
implements
    Iterator<ITrackSample>
{
    private final TrackCursor [ ] streams;

    public InterleavedTrackSamplesIterator ( final Iterator<ITrackSample> [ ] samples )
    {
        super ( );

        this.streams = new TrackCursor [ samples.length ];

        for ( int i = 0 ; i < samples.length ; i++ )
        {
            // Each cursor reads its first sample here, so every non-empty source is advanced once
            // during construction.
            this.streams [ i ] = new TrackCursor ( samples [ i ] );
        }
    }

    /* --------------------------
	 * Iterator<ITrackSample>
	 * --------------------------
	 */

    @Override
    public boolean hasNext ( )
    {
        for ( final TrackCursor tc : this.streams )
        {
            if ( tc.hasPending )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public ITrackSample next ( )
    {
        TrackCursor solTrCur = null;

        for ( final TrackCursor tc : this.streams )
        {
            if ( tc.hasPending )
            {
                if ( solTrCur == null )
                {
                    solTrCur = tc;
                } else
                {
                    // Strict comparison keeps the earlier cursor on ties, so equal timestamps come
                    // out in source array order. With A at 0 and 40 and B at 0, the order is A0,
                    // B0, A40.
                    if ( tc.pending.getTimestamp ( ) < solTrCur.pending.getTimestamp ( ) )
                    {
                        solTrCur = tc;
                    }
                }
            }
        }

        final ITrackSample r = solTrCur.pending;

        solTrCur.hasPending = solTrCur.source.hasNext ( );
        solTrCur.pending = solTrCur.hasPending ? solTrCur.source.next ( ) : null;

        return r;
    }

    @Override
    public void remove ( )
    {
        throw new UnsupportedOperationException ( );
    }

    final class TrackCursor
    {
        public final Iterator<ITrackSample> source;
        public boolean                         hasPending;
        public ITrackSample                    pending;

        public TrackCursor ( final Iterator<ITrackSample> source )
        {
            this.source = source;
            if ( this.hasPending = source.hasNext ( ) )
            {
                this.pending = source.next ( );
            }
        }
    }
}
