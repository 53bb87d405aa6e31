package codec2;

/**
 * Constant tables shared across codecs.
 */
public final class TableConstants {

    private TableConstants() {
    }


    // AAC
    /** Sampling frequencies by sampling frequency index (ISO/IEC 14496-3 Table 1.18). */
    public static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Output channels by channel configuration; channelLayouts is the same table. */
    public static final int[] CHANNEL_COUNTS = {0, 1, 2, 3, 4, 5, 6, 8};
    public static final int[] channelLayouts = CHANNEL_COUNTS;

    /** The sampling frequency index of a rate: the entry whose range holds it (Table 4.82). */
    public static int sampleRateIndex(final int rate) {
        final int[] lower = {92017, 75132, 55426, 46009, 37566, 27713, 23004, 18783, 13856, 11502, 9391};
        for (int i = 0; i < lower.length; i++) {
            if (rate >= lower[i]) {
                return i;
            }
        }
        return 11;
    }

    private static final int[] SWB_LONG_96 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 64, 72, 80, 88, 96, 108, 120, 132, 144, 156, 172, 188, 212, 240, 276, 320, 384, 448, 512, 576, 640, 704, 768, 832, 896, 960, 1024};
    private static final int[] SWB_LONG_64 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 64, 72, 80, 88, 100, 112, 124, 140, 156, 172, 192, 216, 240, 268, 304, 344, 384, 424, 464, 504, 544, 584, 624, 664, 704, 744, 784, 824, 864, 904, 944, 984, 1024};
    private static final int[] SWB_LONG_48 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80, 88, 96, 108, 120, 132, 144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384, 416, 448, 480, 512, 544, 576, 608, 640, 672, 704, 736, 768, 800, 832, 864, 896, 928, 1024};
    private static final int[] SWB_LONG_32 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80, 88, 96, 108, 120, 132, 144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384, 416, 448, 480, 512, 544, 576, 608, 640, 672, 704, 736, 768, 800, 832, 864, 896, 928, 960, 992, 1024};
    private static final int[] SWB_LONG_24 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 52, 60, 68, 76, 84, 92, 100, 108, 116, 124, 136, 148, 160, 172, 188, 204, 220, 240, 260, 284, 308, 336, 364, 396, 432, 468, 508, 552, 600, 652, 704, 768, 832, 896, 960, 1024};
    private static final int[] SWB_LONG_16 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 100, 112, 124, 136, 148, 160, 172, 184, 196, 212, 228, 244, 260, 280, 300, 320, 344, 368, 396, 424, 456, 492, 532, 572, 616, 664, 716, 772, 832, 896, 960, 1024};
    private static final int[] SWB_LONG_8 = {0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 172, 188, 204, 220, 236, 252, 268, 288, 308, 328, 348, 372, 396, 420, 448, 476, 508, 544, 580, 620, 664, 712, 764, 820, 880, 944, 1024};
    private static final int[] SWB_SHORT_96 = {0, 4, 8, 12, 16, 20, 24, 32, 40, 48, 64, 92, 128};
    private static final int[] SWB_SHORT_48 = {0, 4, 8, 12, 16, 20, 28, 36, 44, 56, 68, 80, 96, 112, 128};
    private static final int[] SWB_SHORT_24 = {0, 4, 8, 12, 16, 20, 24, 28, 36, 44, 52, 64, 76, 92, 108, 128};
    private static final int[] SWB_SHORT_16 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 40, 48, 60, 72, 88, 108, 128};
    private static final int[] SWB_SHORT_8 = {0, 4, 8, 12, 16, 20, 24, 28, 36, 44, 52, 60, 72, 88, 108, 128};

    /** Scalefactor band offsets of a long window by sampling frequency index, ending at 1024. */
    public static final int[][] SWB_OFFSETS_LONG = {SWB_LONG_96, SWB_LONG_96, SWB_LONG_64, SWB_LONG_48, SWB_LONG_48, SWB_LONG_32,
            SWB_LONG_24, SWB_LONG_24, SWB_LONG_16, SWB_LONG_16, SWB_LONG_16, SWB_LONG_8, SWB_LONG_8};

    /** Scalefactor band offsets of a short window by sampling frequency index, ending at 128. */
    public static final int[][] SWB_OFFSETS_SHORT = {SWB_SHORT_96, SWB_SHORT_96, SWB_SHORT_96, SWB_SHORT_48, SWB_SHORT_48, SWB_SHORT_48,
            SWB_SHORT_24, SWB_SHORT_24, SWB_SHORT_16, SWB_SHORT_16, SWB_SHORT_16, SWB_SHORT_8, SWB_SHORT_8};

    /** The highest band with a Main-profile predictor, by sampling frequency index. */
    public static final int[] PREDICTOR_BANDS = {33, 33, 38, 40, 40, 40, 41, 41, 37, 37, 37, 34, 34};

    /** The number of predicted spectral lines by sampling frequency index. */
    public static final int[] PREDICTOR_COUNTS = new int[13];

    /**
     * The TNS band limit (Table 4.156 and its SSR counterpart) by sampling frequency index,
     * profile (Main, LC, SSR) and window sequence (only long, long start, eight short, long stop).
     */
    public static final byte[][][] MAX_TNS_BANDS = new byte[13][3][];

    /** Rising halves of the long and short Kaiser-Bessel-derived and sine windows. */
    public static final float[] KAISER_LONG = kaiserBesselDerived(2048, 4.0);
    public static final float[] KAISER_SHORT = kaiserBesselDerived(256, 6.0);
    public static final float[] SINE_LONG = Windows.sineWindow(2048);
    public static final float[] SINE_SHORT = Windows.sineWindow(256);

    static {
        final int[] longMain = {31, 31, 34, 40, 42, 51, 46, 46, 42, 42, 42, 39, 39};
        final int[] shortMain = {9, 9, 10, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
        final int[] longSsr = {28, 28, 27, 26, 26, 26, 29, 29, 23, 23, 23, 19, 19};
        final int[] shortSsr = {7, 7, 7, 6, 6, 6, 7, 7, 8, 8, 8, 7, 7};
        for (int i = 0; i < 13; i++) {
            PREDICTOR_COUNTS[i] = SWB_OFFSETS_LONG[i][Math.min(PREDICTOR_BANDS[i], SWB_OFFSETS_LONG[i].length - 1)];
            final byte[] lc = {(byte) longMain[i], (byte) longMain[i], (byte) shortMain[i], (byte) longMain[i]};
            MAX_TNS_BANDS[i][0] = lc;
            MAX_TNS_BANDS[i][1] = lc;
            MAX_TNS_BANDS[i][2] = new byte[] {(byte) longSsr[i], (byte) longSsr[i], (byte) shortSsr[i], (byte) longSsr[i]};
        }
    }

    /** The rising half of a Kaiser-Bessel-derived window of the given length. */
    private static float[] kaiserBesselDerived(final int length, final double alpha) {
        final int half = length >> 1;
        final double[] sums = new double[half + 1];
        for (int i = 0; i <= half; i++) {
            final double x = 2.0 * i / half - 1.0;
            sums[i] = besselI0(Math.PI * alpha * Math.sqrt(Math.max(0.0, 1.0 - x * x)));
        }
        double total = 0.0;
        for (final double v : sums) {
            total += v;
        }
        final float[] window = new float[half];
        double running = 0.0;
        for (int i = 0; i < half; i++) {
            running += sums[i];
            window[i] = (float) Math.sqrt(running / total);
        }
        return window;
    }

    private static double besselI0(final double x) {
        double sum = 1.0;
        double term = 1.0;
        for (int k = 1; k < 100 && term > sum * 1e-17; k++) {
            term *= (x * x / 4.0) / (k * k);
            sum += term;
        }
        return sum;
    }
}
