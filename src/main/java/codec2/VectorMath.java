package codec2;

import org.xiph.speex.Filters;

/**
 * Speex LPC filters: jspeex's Filters.
 */
public final class VectorMath {

    private VectorMath() {
    }

    /** out[i] = lpc[i] * gamma^i. */
    public static void bandwidthExpand(final float gamma, final float[] lpc, final float[] out, final int order) {
        Filters.bw_lpc(gamma, lpc, out, order);
    }

    /** All-pole filter 1/A(z) of n samples, with the memory in mem. */
    public static void allPoleFilter(final float[] x, final int xs, final float[] den, final float[] y, final int ys, final int n, final int order, final float[] mem) {
        Filters.iir_mem2(x, xs, den, y, ys, n, order, mem);
    }

    /** Pole-zero filter num/den in place over n samples from xs, with the memory in mem from ms. */
    public static void filterSegment(final float[] x, final int xs, final float[] num, final float[] den, final int n, final int order, final float[] mem, final int ms) {
        Filters.filter_mem2(x, xs, num, den, n, order, mem, ms);
    }

    /** Pole-zero filter num/den of the first n samples of x into y. */
    public static void filterFrame(final float[] x, final float[] num, final float[] den, final float[] y, final int n, final int order, final float[] mem, final int ms) {
        Filters.filter_mem2(x, 0, num, den, y, 0, n, order, mem, ms);
    }
}
