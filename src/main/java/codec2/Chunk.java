package codec2;

/**
 * A RIFF chunk. chunkId is the little-endian fourcc, or the list type for LIST and RIFF. data holds
 * the children (List of Chunk) of a list, or the parsed leaf: AviMainHeader for avih, StreamHeader
 * for strh, byte[] for strf, OldIndexEntry[] for idx1 and a StreamChunk for anything else,
 * including the 'movi' list, which is not entered.
 */
public final class Chunk {
    public final int chunkId;
    public final Object data;

    public Chunk(final int chunkId, final Object data) {
        this.chunkId = chunkId;
        this.data = data;
    }

    @Override
    public final String toString() {
        return "Chunk [" + BaseMath.toFourCc(chunkId) + ", " + data + "]";
    }
}
