package codec2;

/**
 * Callbacks of BaseMath.parseChunks. The defaults enter every list and parse every leaf.
 */
public class ChunkListener {

    /** Called with the list type before a LIST or RIFF is entered; false skips it. */
    public boolean acceptChunk(final int fourCc) {
        return true;
    }

    /** Called when a LIST or RIFF has been read with all its children. */
    public void onChunk(final Chunk chunk) {
    }

    /** Called with the fourcc before a leaf (or the 'movi' list) is read; false skips it. */
    public boolean acceptList(final int listId) {
        return true;
    }

    /** Called when a leaf has been read. */
    public void onList(final Chunk chunk) {
    }
}
