/*
 * Walks a list of track samples by index, from a starting offset up to but not including an end
 * index.
 */
package com.quanoria.uv.media.util;

import com.quanoria.uv.media.core.IMedia.ITrackSample;

import java.util.List;

public final class MediaTrackSamplesIterator
extends
    AbstractTrackSampleIterator
{
    private final List<ITrackSample> samples;
    private final int                   end;
    private int                         position;

    public MediaTrackSamplesIterator(final List<ITrackSample> samples, final int offset)
    {
        this(samples, offset, samples.size());
    }

    public MediaTrackSamplesIterator(final List<ITrackSample> samples, final int offset, final int count)
    {
        super();

        this.samples  = samples;
        this.end      = count;
        // A negative offset is clamped to 0. count is compared with the list index, so offset 2
        // with count 5 yields indices 2, 3 and 4.
        this.position = Math.max(0, offset);
    }

    /* --------------------------
	 * Iterator<ITrackSample>
	 * --------------------------
	 */

    @Override
    public final boolean hasNext()
    {
        return this.position < this.end;
    }

    @Override
    public final ITrackSample next()
    {
        if (this.hasNext())
        {
            return this.samples.get(this.position++);
        }

        // Past the end, the superclass throws NoSuchElementException.
        return super.next();
    }
}
