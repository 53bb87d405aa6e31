/*
 * Keeps twelve ParseState blocks, each with its own preallocated list. obtainBlock returns the
 * same instance for an index after setting count and clearing entries, so earlier contents are
 * lost on reuse; indexes outside 0 to 11 throw.
 */
package codec2;

import java.util.ArrayList;
import java.util.List;

public final class BlockPool {

    private ParseState[] blocks    = new ParseState[12];
    private List[]       blockLists = new List[12];

    public BlockPool() {
        super();

        for (int i = 0; i < this.blocks.length; ++i) {
            this.blocks[i] = new ParseState();
            this.blockLists[i] = new ArrayList(63);
        }
    }

    public final ParseState obtainBlock(int index, int type) {
        ParseState block = this.blocks[index];
        block.count = type;
        block.entries = this.blockLists[index];
        block.entries.clear();
        return block;
    }

}
