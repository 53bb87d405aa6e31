/*
 * Holds a growing sequence of longs in blocks of 1024, so appending never copies earlier values
 * the way resizing an array would. An index splits into a block number (index >> 10) and a slot
 * (index & 1023), and the running count decides where the next value goes.
 */
package com.quanoria.uv.media.core;

import java.util.ArrayList;
import java.util.List;

public final class LongBuffer {
    private final List<long[]> blocks;
    private long count;

    public LongBuffer() {
        this(32);
    }

    public LongBuffer(final int blockCount) {
        this.count = 0;
        this.blocks = new ArrayList<long[]>(blockCount);
    }

    public final boolean add(final long val) {
        int i = (int) (this.count >> 10);
        int j;
        long[] buffer;

        // A slot of 0 means no block exists yet for this index, so a new one is started. For
        // example, at count 1024 block 1 is created and the value lands in its slot 0.
        if ((j = (int) (this.count & (1024 - 1))) == 0) {
            this.blocks.add(buffer = new long[1024]);
        } else {
            buffer = this.blocks.get(i);
        }
        buffer[j] = val;

        this.count++;

        return true;
    }

    public final void clear() {
        this.blocks.clear();
        this.count = 0;
    }

    public final long get(final long index) {
        return this.blocks.get((int) (index >> 10))[(int) (index & (1024 - 1))];
    }

    public final long size() {
        return this.count;
    }
}
