/*
 * Stores the four int fields of one idx1 entry as immutable values, and prints them with the chunk
 * id as a FourCC and the flags in hex.
 */
package codec2;

/**
 * One 16-byte entry of an 'idx1' chunk.
 */
public final class OldIndexEntry {
    public final int chunkId;
    public final int flags;
    public final int offset;
    public final int size;

    public OldIndexEntry(final int chunkId, final int flags, final int offset, final int size) {
        this.chunkId = chunkId;
        this.flags = flags;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public final String toString() {
        return "OldIndexEntry [" + BaseMath.toFourCc(chunkId) + ",flags=0x" + Integer.toHexString(flags)
                + ",offset=" + offset + ",size=" + size + "]";
    }
}
