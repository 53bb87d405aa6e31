/*
 * Tracks a last index, which starts at -1.
 */
package codec2;

public final class SliceInfo {
    public int lastIndex;

    public SliceInfo() {
        this.lastIndex = -1;
    }
}
