/*
 * Lets a single iterator be used in a for-each loop; every call to iterator returns that same
 * object, so it can be looped over only once.
 */
package com.quanoria.uv.media.util;

import java.util.Iterator;

public final class IterableIterator<T>
implements
    Iterable<T>
{
    private final Iterator<T> iterator;

    public IterableIterator(final Iterator<T> iterator)
    {
        super();

        this.iterator = iterator;
    }

    @Override
    public final Iterator<T> iterator()
    {
        return this.iterator;
    }
}
