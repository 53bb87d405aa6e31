/*
 * Filters a source iterator down to its key samples only. hasNext pulls from the source until it
 * meets a key sample and holds it in pendingSample, with hasPending set so that repeated hasNext
 * calls consume nothing more. next hands out the held sample and clears the flag, and falls back
 * to the superclass next once the source has no key sample left.
 */
package com.quanoria.uv.media.util;

import com.quanoria.uv.media.core.IMedia;

import java.util.Iterator;

/**
 * Media track key frame samples iterator.
 */
public final class TrackKeySamplesIterator
    extends AbstractTrackSampleIterator
{
    /** Source track samples iterator. */
    private Iterator<IMedia.ITrackSample> source;

    /** Whether a key track sample is pending or not. */
    private boolean hasPending = false;

    /** Pending track sample. */
    private IMedia.ITrackSample pendingSample = null;

    /**
     * Argument.
     * @param source
     */
    public TrackKeySamplesIterator(
        final Iterator<IMedia.ITrackSample> source)
    {
        this.source = source;
    }

    /*
     * Iterator
     */

    @Override
    public final boolean hasNext() {
        if (this.hasPending) {
            return true;
        }

        // Non-key samples are consumed and dropped here, so the source moves past them even if
        // next is never called.
        while (this.source.hasNext()) {
            final IMedia.ITrackSample sample = this.source.next();

            if (sample.isKey()) {
                this.pendingSample = sample;
                this.hasPending    = true;
                return true;
            }
        }

        this.hasPending = false;
        return false;
    }

    @Override
    public final IMedia.ITrackSample next() {
        if (!this.hasPending)
            this.hasPending = this.hasNext();

        if (this.hasPending) {
            this.hasPending = false;
            return this.pendingSample;
        }

        // Reached only when the source holds no further key sample.
        return super.next();
    }
}
