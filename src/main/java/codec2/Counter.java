/*
 * Construction fills all 256 values with -2147483647, one above Integer.MIN_VALUE, and sets step
 * to 2.
 */
package codec2;

public final class Counter {
    private int initial = -2147483647;
    public int step;
    public int[] values = new int[256];

    public Counter() {
        this((byte)0);
    }

    public Counter(byte marker) {
        this.reset();
    }

    private void reset() {
        this.step = 2;
        for (int n = 0; n < this.values.length; n++) {
            this.values[n] = this.initial;
        }
    }
}
