package com.quanoria.uv.media.util;

import com.quanoria.uv.media.core.IMedia.ITrackSample;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link Iterator}&lt;{@link ITrackSample}&gt; adapter that throws
 * {@link NoSuchElementException} when {@link #next()} is called
 * and {@link #hasNext()} returns false and throws
 * {@link UnsupportedOperationException} when {@link #remove()}
 * method is called.
 *
 */

public abstract class AbstractTrackSampleIterator
implements
    Iterator<ITrackSample>
{
    /**
     * {@inheritDoc}
     * 
     * @throws NoSuchElementException
     *         if {@link #hasNext()} returns false.
     */
    @Override
    public ITrackSample next ( )
    {
        // Subclasses reach this through super.next() only after their own hasNext() is false, so
        // getting here always means the iterator is exhausted.
        throw new NoSuchElementException ( );
    }

    /**
     * {@inheritDoc}
     * 
     * @throws UnsupportedOperationException
     *         always.
     */
    @Override
    public void remove ( )
    {
        throw new UnsupportedOperationException ( );
    }
}
