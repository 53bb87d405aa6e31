/*
 * Builds the Vorbis decoding resources from a parsed setup header: time and spectral buffers for
 * each block size, two MDCTs and eight overlap windows. It also supplies the steps run on each
 * packet: mapping floor 0 lines to bark bins and rendering the curve, widening the set of decoded
 * channels across coupled pairs, and undoing square-polar coupling in place. The allocators read
 * blockCount as the channel count and blockSize0 and blockSize1 as the short and long sizes.
 * buildFloor0Cache produces the map that renderFloor0 consumes.
 */
package codec2;

/**
 * Vorbis buffers, transforms, windows, floor 0 curves and channel coupling.
 */
public final class Synthesis {

    private Synthesis() {
    }

    /** Time-domain buffers: [blockflag][channel][block size]. */
    public static float[][][] allocChannelBuffers(final SetupHeader setup, final int extra) {
        // Outer index 0 is the short block size and index 1 the long one, each padded by extra
        // samples.
        final int channels = setup.info.blockCount;
        return new float[][][] {new float[channels][setup.info.blockSize0 + extra], new float[channels][setup.info.blockSize1 + extra]};
    }

    /** Spectral buffers: [blockflag][channel][half block size]. */
    public static float[][][] allocFloorBuffers(final SetupHeader setup) {
        final int channels = setup.info.blockCount;
        // The sizes are halved because an MDCT of n samples has n / 2 spectral lines: a blockSize1
        // of 2048 gives 1024 lines per channel.
        return new float[][][] {new float[channels][setup.info.blockSize0 >> 1], new float[channels][setup.info.blockSize1 >> 1]};
    }

    public static Mdct[] createMdcts(final SetupHeader setup) {
        return new Mdct[] {new Mdct(setup.info.blockSize0), new Mdct(setup.info.blockSize1)};
    }

    /** The eight windows, indexed blockflag << 2 | previous long | next long << 1. */
    public static float[][] createWindowBuffers(final SetupHeader setup) {
        final int n0 = setup.info.blockSize0;
        final int n1 = setup.info.blockSize1;
        final float[] short0 = Windows.vorbisWindow(n0);
        final float[] long1 = Windows.vorbisWindow(n1);
        final float[][] windows = new float[8][];
        // Short windows 0 to 3 ignore the neighbour bits. For long windows, index 6 (4 | 2) pairs
        // a short previous slope with a long next slope, which gives padAndMix(n1, short0, long1).
        for (int i = 0; i < 4; i++) {
            windows[i] = Windows.applyWindow(n0, short0);
            windows[4 | i] = Windows.padAndMix(n1, (i & 1) != 0 ? long1 : short0, (i & 2) != 0 ? long1 : short0);
        }
        return windows;
    }

    /** The bark map of a floor 0 for n spectral lines (Vorbis I 6.2.3). */
    public static int[] buildFloor0Cache(final SetupHeader.SetupTables.Floor0 floor, final int n) {
        final int[] map = new int[n + 1];
        final double top = bark(0.5 * floor.halfSize);
        for (int i = 0; i < n; i++) {
            map[i] = Math.min(floor.entries - 1, (int) Math.floor(bark((double) floor.halfSize * i / (2.0 * n)) * floor.entries / top));
        }
        // This -1 sentinel follows the last line; renderFloor0 stops at map.length - 1, so it
        // never reads it.
        map[n] = -1;
        return map;
    }

    private static double bark(final double x) {
        return 13.1 * Math.atan(0.00074 * x) + 2.24 * Math.atan(0.0000000185 * x * x) + 0.0001 * x;
    }

    /** Renders a floor 0 curve from its LSP coefficients into out (Vorbis I 6.2.3). */
    public static void renderFloor0(final float[] out, final int[] map, final float[] coefficients, final int order,
            final int barkMapSize, final float amplitude, final int offset) {
        int i = 0;
        // n is bounded by both out and the map without its sentinel, so a shorter out just cuts
        // the curve short.
        final int n = Math.min(out.length, map.length - 1);
        while (i < n) {
            final double omega = Math.PI * map[i] / barkMapSize;
            final double cosw = Math.cos(omega);
            double p;
            double q;
            // Odd and even orders pair the coefficients differently. With order 3, the odd branch
            // multiplies p once (coefficient 1) and q twice (coefficients 0 and 2).
            if ((order & 1) != 0) {
                p = 1.0 - cosw * cosw;
                q = 0.25;
                for (int j = 0; j <= (order - 3) / 2; j++) {
                    final double d = Math.cos(coefficients[2 * j + 1]) - cosw;
                    p *= 4.0 * d * d;
                }
                for (int j = 0; j <= (order - 1) / 2; j++) {
                    final double d = Math.cos(coefficients[2 * j]) - cosw;
                    q *= 4.0 * d * d;
                }
            } else {
                p = (1.0 - cosw) / 2.0;
                q = (1.0 + cosw) / 2.0;
                // With order 4, p uses coefficients 1 and 3 and q uses coefficients 0 and 2.
                for (int j = 0; j < order / 2; j++) {
                    final double dp = Math.cos(coefficients[2 * j + 1]) - cosw;
                    final double dq = Math.cos(coefficients[2 * j]) - cosw;
                    p *= 4.0 * dp * dp;
                    q *= 4.0 * dq * dq;
                }
            }
            // 0.11512925 is ln(10) / 20, so this computes 10 to the power of (amplitude / sqrt(p +
            // q) - offset) / 20, which turns decibels into a linear amplitude.
            final float value = (float) Math.exp(0.11512925 * (amplitude / Math.sqrt(p + q) - offset));
            final int current = map[i];
            // Consecutive lines with the same bark bin get the value without recomputing it; this
            // loop also advances i, so each outer pass covers one run.
            while (i < n && map[i] == current) {
                out[i++] = value;
            }
        }
    }

    /** Nonzero vector propagation: a coupled pair is decoded when either channel has a floor. */
    public static void markCoupled(final SetupHeader.SetupTables.Mapping mapping, final boolean[] unused) {
        // angles holds (magnitude, angle) channel pairs in a flat array, and an odd trailing entry
        // is ignored. unused[c] true means channel c has no floor; if either channel of a pair is
        // used, both are marked used, so {true, false} with the pair (0, 1) becomes {false,
        // false}.
        for (int i = 0; i + 1 < mapping.angles.length; i += 2) {
            final int magnitude = mapping.angles[i];
            final int angle = mapping.angles[i + 1];
            if (!unused[magnitude] || !unused[angle]) {
                unused[magnitude] = false;
                unused[angle] = false;
            }
        }
    }

    /** Inverse square-polar coupling, last step first. */
    public static void couple(final SetupHeader.SetupTables.Mapping mapping, final float[][] vectors) {
        // Pairs are undone from last to first, the reverse of the order in which they are listed.
        for (int i = mapping.angles.length - 2; i >= 0; i -= 2) {
            final float[] mags = vectors[mapping.angles[i]];
            final float[] angs = vectors[mapping.angles[i + 1]];
            for (int k = 0; k < mags.length; k++) {
                final float m = mags[k];
                final float a = angs[k];
                // With m 3 and a 1, the angle becomes 2 and the magnitude stays 3. With m 3 and a
                // -1, the magnitude becomes 2 and the angle 3. An a of exactly 0 takes the else
                // branches.
                if (m > 0) {
                    if (a > 0) {
                        angs[k] = m - a;
                    } else {
                        angs[k] = m;
                        mags[k] = m + a;
                    }
                } else {
                    if (a > 0) {
                        angs[k] = m + a;
                    } else {
                        angs[k] = m;
                        mags[k] = m - a;
                    }
                }
            }
        }
    }
}
