package codec2;

/**
 * Vorbis floor 1 helpers (Vorbis I specification 7.2.4 and 9.2).
 */
public final class MathTables {

    private MathTables() {
    }

    /** The floor 1 range by multiplier. */
    public static final short[] ranges = {0, 256, 128, 86, 64};

    /** The bits of a floor 1 end-point value by multiplier. */
    public static final byte[] rangeBits = {0, 8, 7, 7, 6};

    /** floor1_inverse_dB_table: 256 steps from 1.0649863e-07 to 1.0. */
    private static final float[] INVERSE_DB = new float[256];

    static {
        final double low = Math.log(1.0649863e-07);
        for (int i = 0; i < 256; i++) {
            INVERSE_DB[i] = (float) Math.exp(low * (255 - i) / 255.0);
        }
    }

    /** The number of bits needed for value (0 for 0). */
    public static int ilog(final int value) {
        return value <= 0 ? 0 : 32 - Integer.numberOfLeadingZeros(value);
    }

    /** The post indices in ascending order of their x. */
    public static int[] sortedOrder(final int[] xs) {
        final Integer[] order = new Integer[xs.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (a, b) -> Integer.compare(xs[a], xs[b]));
        final int[] result = new int[xs.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = order[i];
        }
        return result;
    }

    /**
     * For each post from 2 on, its low neighbour (the earlier post with the greatest smaller x) in
     * the low byte and its high neighbour (the earlier post with the least greater x) above it.
     */
    public static int[] neighbors(final int[] xs) {
        final int[] result = new int[xs.length];
        for (int i = 2; i < xs.length; i++) {
            int low = 0;
            int high = 1;
            for (int j = 0; j < i; j++) {
                if (xs[j] < xs[i] && xs[j] > xs[low]) {
                    low = j;
                }
                if (xs[j] > xs[i] && xs[j] < xs[high]) {
                    high = j;
                }
            }
            result[i] = low | high << 8;
        }
        return result;
    }

    /** render_point: the y on the line from (x0, y0) to (x1, y1) at x. */
    public static int predict(final int x0, final int y0, final int x1, final int y1, final int x) {
        final int dy = y1 - y0;
        final int adx = x1 - x0;
        final int off = Math.abs(dy) * (x - x0) / adx;
        return dy < 0 ? y0 - off : y0 + off;
    }

    /** render_line: sets out[x0, x1) to the dB-table values along the line, within out's length. */
    public static void renderLine(final int x0, final int y0, final int x1, final int y1, final float[] out) {
        final int dy = y1 - y0;
        final int adx = x1 - x0;
        final int base = dy / adx;
        final int sy = dy < 0 ? base - 1 : base + 1;
        final int ady = Math.abs(dy) - Math.abs(base) * adx;
        int y = y0;
        int err = 0;
        final int end = Math.min(x1, out.length);
        if (x0 < end) {
            out[x0] = INVERSE_DB[y & 0xFF];
        }
        for (int x = x0 + 1; x < end; x++) {
            err += ady;
            if (err >= adx) {
                err -= adx;
                y += sy;
            } else {
                y += base;
            }
            out[x] = INVERSE_DB[y & 0xFF];
        }
    }
}
