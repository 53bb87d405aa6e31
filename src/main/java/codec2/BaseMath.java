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

    // MP3, Opus, Speex: 16-bit little-endian interleaved PCM to one float channel each, in [-1, 1].
    public static com.quanoria.io.FloatArray[] toPcm(final byte[] pcm, final int offset, final int length, final int channels) {
        final int frames = length / (2 * channels);
        final com.quanoria.io.FloatArray[] out = new com.quanoria.io.FloatArray[channels];
        for (int c = 0; c < channels; c++) {
            final float[] samples = new float[frames];
            for (int i = 0, p = offset + 2 * c; i < frames; i++, p += 2 * channels) {
                samples[i] = (short) ((pcm[p] & 255) | (pcm[p + 1] << 8)) / 32768f;
            }
            out[c] = new com.quanoria.io.FloatArray(samples);
        }
        return out;
    }

    // YuvConverter and raw YCbCr: a colour channel limited to 0..255, and Y, U and V planes of a
    // picture of n pixels whose chroma planes hold n / chromaDivisor samples.
    public static int clamp(final int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public static byte[][] newPlanes(final int n, final int chromaDivisor) {
        return new byte[][]{new byte[n], new byte[n / chromaDivisor], new byte[n / chromaDivisor]};
    }

}
