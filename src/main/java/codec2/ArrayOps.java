package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    // H.263, Sorenson Spark and MPEG-2: picture planes and half-pel block prediction
    public static byte[][][] allocPlanes(int count, int width, int height) {
        byte[][][] frames = new byte[count][][];
        for (int i = 0; i < count; i++) {
            frames[i] = new byte[][]{new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
        }
        return frames;
    }

    public static void copyPlanes(byte[][] src, byte[][] dst) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    public static void copyBlock(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int size) {
        for (int row = 0; row < size; row++) {
            System.arraycopy(src, srcOff + row * srcStride, dst, dstOff + row * dstStride, size);
        }
    }

    // One half-pel step: fx or fy (0 or 1) picks the neighbour averaged with each sample.
    public static void interpolateBlock(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int fx, int fy, int size) {
        int step = fx + fy * srcStride;
        for (int row = 0; row < size; row++) {
            int s = srcOff + row * srcStride;
            int d = dstOff + row * dstStride;
            for (int col = 0; col < size; col++) {
                dst[d + col] = (byte) (((src[s + col] & 255) + (src[s + col + step] & 255) + 1) >> 1);
            }
        }
    }

    public static void copyBlock16(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride) {
        averageFour(src, srcOff, srcStride, dst, dstOff, dstStride, 16);
    }

    public static void interpolateDiagonal(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride) {
        averageFour(src, srcOff, srcStride, dst, dstOff, dstStride, 8);
    }

    private static void averageFour(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int size) {
        for (int row = 0; row < size; row++) {
            int s = srcOff + row * srcStride;
            int d = dstOff + row * dstStride;
            for (int col = 0; col < size; col++) {
                dst[d + col] = (byte) (((src[s + col] & 255) + (src[s + col + 1] & 255) + (src[s + col + srcStride] & 255) + (src[s + col + srcStride + 1] & 255) + 2) >> 2);
            }
        }
    }

    // Copies a size x size area at (x, y), clamping coordinates to the plane (width = stride).
    public static void fetchEdgeBlock(int x, int y, byte[] src, int stride, int height, byte[] scratch, int size) {
        for (int row = 0; row < size; row++) {
            int sy = Math.min(Math.max(y + row, 0), height - 1);
            for (int col = 0; col < size; col++) {
                int sx = Math.min(Math.max(x + col, 0), stride - 1);
                scratch[row * size + col] = src[sy * stride + sx];
            }
        }
    }

    public static int clampCoefficient(int value) {
        return value < -2048 ? -2048 : (value > 2047 ? 2047 : value);
    }
}
