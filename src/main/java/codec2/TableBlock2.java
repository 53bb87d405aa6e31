/*
 * Split prediction with one vector per sub-block. The constructor tags each entry with the
 * reference in place, writing into the caller's array.
 */
package codec2;

public final class TableBlock2 extends Prediction {
    private final int[] table;

    public TableBlock2(final int segment, final int ref, final int[] table) {
        // The block's own value comes from entry 15.
        super(segment, 9, ref, table[15]);
        this.table = table;
        for (int i = 0; i < this.table.length; ++i)
            this.table[i] = MotionVector.withRef(ref, table[i]);
    }

    @Override
    public final int valueAt(final int index) {
        return table[index];
    }
}
