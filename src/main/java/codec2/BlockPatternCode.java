/*
 * Code that expands a 6-bit index into one flag per block, most significant bit first.
 */
package codec2;

public final class BlockPatternCode extends Code {
    public final int[] blocks = new int[6];

    public BlockPatternCode(final int index, final String bits) {
        super(bits);
        for (int i = 0; i < 6; i++) {
            // Bit (5 - i) of index gives block i, so index 33 (binary 100001) yields {1, 0, 0, 0,
            // 0, 1}.
            this.blocks[i] = ((((1 << (5 - i)) & index) == 0) ? 0 : 1);
        }
    }
}
