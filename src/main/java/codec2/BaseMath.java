package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public class BaseMath {

    // Ogg page lacing: the last element of sizes counts the sizes held before it.
    public static void recordSample(final int[] sizes, final int size) {
        sizes[sizes[sizes.length - 1]++] = size;
    }

    public static void clearSizes(final int[] sizes) {
        sizes[sizes.length - 1] = 0;
    }

}
