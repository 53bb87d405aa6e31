/*
 * Zeroes short arrays in place, either one flat array or row by row.
 */
package codec2;

/**
 * Static helpers on short arrays.
 */
public final class ShortArrays {

    private ShortArrays() {
    }

    public static void reset(final short[] data) {
        java.util.Arrays.fill(data, (short) 0);
    }

    /**
     * A null row makes Arrays.fill throw a NullPointerException.
     */
    public static void reset(final short[][] data) {
        for (final short[] row : data) {
            reset(row);
        }
    }
}
