/*
 * Holds one block's index and its list of VLC entries. MacroblockPool sets the list to null when a
 * record is acquired without add.
 */
package codec2;

import java.util.List;

public final class MacroblockInfo {
    public int index;
    public List<VlcEntry> entries;

    public MacroblockInfo() {
        this.index = 0;
        this.entries = null;
    }
}
