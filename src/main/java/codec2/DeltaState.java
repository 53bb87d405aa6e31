/*
 * Three two-element short arrays, prev, cur and next, which reset zeroes together.
 */
package codec2;

public final class DeltaState {

    public final short[] prev = new short[2];

    public final short[] cur = new short[2];

    public final short[] next = new short[2];

    DeltaState() {
    }

    public final void reset() {
        ArrayOps.clearShorts(prev, 2);
        ArrayOps.clearShorts(cur, 2);
        ArrayOps.clearShorts(next, 2);
    }
}
