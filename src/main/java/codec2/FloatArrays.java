package codec2;

/**
 * Static helpers on float arrays.
 */
public final class FloatArrays {

    private FloatArrays() {
    }

    /** Sets every entry to zero. */
    public static void reset(final float[] data) {
        java.util.Arrays.fill(data, 0.0f);
    }

    /** Sets every entry of every row to zero. */
    public static void reset(final float[][] data) {
        for (final float[] row : data) {
            reset(row);
        }
    }

    /** Multiplies every entry by factor. */
    public static void multiply(final float[] data, final float factor) {
        for (int i = 0; i < data.length; i++) {
            data[i] *= factor;
        }
    }

    /** The entrywise product of a and b, as long as the shorter. */
    public static float[] multiply(final float[] a, final float[] b) {
        final float[] product = new float[Math.min(a.length, b.length)];
        for (int i = 0; i < product.length; i++) {
            product[i] = a[i] * b[i];
        }
        return product;
    }

    /** Sets length entries from offset to one. */
    public static void fillOne(final float[] data, final int offset, final int length) {
        if (length > 0) {
            java.util.Arrays.fill(data, offset, offset + length, 1.0f);
        }
    }

    /** Copies src, last entry first, into dst from dstOffset on. */
    public static void reverseCopy(final float[] src, final float[] dst, final int dstOffset, final int length) {
        for (int i = 0; i < length; i++) {
            dst[dstOffset + i] = src[src.length - 1 - i];
        }
    }
}
