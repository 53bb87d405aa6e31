package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    // RIFF (AVI) chunk tree

    /** The children of a LIST or RIFF chunk; empty for a leaf. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Chunk> children(final Chunk chunk) {
        return chunk.data instanceof java.util.List ? (java.util.List<Chunk>) chunk.data : new java.util.ArrayList<Chunk>();
    }

    /** The first direct child with the given id (list type for lists), or null. */
    public static Chunk findChild(final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            if (child.chunkId == chunkId) return child;
        }
        return null;
    }

    /** Adds the direct children with the given id to out and returns out. */
    public static java.util.List<Chunk> findChildren(final java.util.List<Chunk> out, final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            if (child.chunkId == chunkId) out.add(child);
        }
        return out;
    }

}
