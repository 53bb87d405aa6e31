package codec2;

/**
 * The 8x8 inverse DCT (IEEE 1180 accuracy) shared by MPEG-2, MPEG-4 Part 2, H.263 and Sorenson
 * Spark. Coefficients come in raster order; results are stored into or added to 8-bit planes.
 */
public final class IdctUtil {
    private static final double[] COS = new double[64];

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                COS[x * 8 + u] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    private IdctUtil() {
    }

    private static void transform(int[] in, int[] out) {
        double[] tmp = new double[64];
        for (int row = 0; row < 8; row++) {
            for (int x = 0; x < 8; x++) {
                double sum = 0;
                for (int u = 0; u < 8; u++) {
                    sum += COS[x * 8 + u] * in[row * 8 + u];
                }
                tmp[row * 8 + x] = sum;
            }
        }
        for (int col = 0; col < 8; col++) {
            for (int y = 0; y < 8; y++) {
                double sum = 0;
                for (int v = 0; v < 8; v++) {
                    sum += COS[y * 8 + v] * tmp[v * 8 + col];
                }
                out[y * 8 + col] = (int) Math.floor(sum + 0.5);
            }
        }
    }

    private static void store(boolean dcOnly, byte[] dst, int off, int stride, int[] coeffs) {
        if (dcOnly) {
            int value = BaseMath.clamp((coeffs[0] + 4) >> 3);
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    dst[off + y * stride + x] = (byte) value;
                }
            }
            return;
        }
        int[] out = new int[64];
        transform(coeffs, out);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                dst[off + y * stride + x] = (byte) BaseMath.clamp(out[y * 8 + x]);
            }
        }
    }

    public static void storeBlock(boolean dcOnly, byte[] dst, int x, int y, int stride, int[] coeffs) {
        store(dcOnly, dst, y * stride + x, stride, coeffs);
    }

    // Every other line, from line y on.
    public static void storeFieldBlock(boolean dcOnly, byte[] dst, int x, int y, int stride, int[] coeffs) {
        store(dcOnly, dst, y * stride + x, stride * 2, coeffs);
    }

    public static void addBlock(byte[] dst, int off, int stride, int[] coeffs) {
        int[] out = new int[64];
        transform(coeffs, out);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int p = off + y * stride + x;
                dst[p] = (byte) BaseMath.clamp((dst[p] & 255) + out[y * 8 + x]);
            }
        }
    }
}
