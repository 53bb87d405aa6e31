/*
 * Reuses six MacroblockInfo records, each with its own entry list of initial capacity 63, so
 * acquire allocates nothing.
 */
package codec2;

import java.util.ArrayList;
import java.util.List;

public final class MacroblockPool {
    public MacroblockInfo[] blocks;
    private List[] pools;

    public MacroblockPool() {
        this.blocks = null;
        this.pools = null;
        this.blocks = new MacroblockInfo[6];
        this.pools = new List[6];

        for (int i = 0; i < this.blocks.length; i++) {
            this.blocks[i] = new MacroblockInfo();
            this.pools[i] = new ArrayList(63);
        }
    }

    /**
     * Returns the same record for a slot every time, overwriting its index and clearing its list.
     * A caller must therefore finish with one result before it acquires that slot again.
     */
    public final MacroblockInfo acquire(int slot, int index, boolean add) {
        MacroblockInfo block = this.blocks[slot];
        block.index = index;

        if (add) {
            block.entries = this.pools[slot];
            block.entries.clear();
        } else {
            block.entries = null;
        }

        return block;
    }
}
