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

    /** Output channels by channel configuration. */
    public static final int[] CHANNEL_COUNTS = {0, 1, 2, 3, 4, 5, 6, 8};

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

    // H.264: slice types, default scaling lists, CAVLC neighbour slots, chroma sampling and
    // deblocking tables

    /** slice_type % 5. */
    public static final int[] KIND_TABLE = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4};

    /** By slice_type: P and SP give 0, B gives 1, I and SI give 2. */
    public static final int[] modeTable = {0, 1, 2, 0, 2, 0, 1, 2, 0, 2};

    /** Default_4x4_Intra, Default_4x4_Inter, Default_8x8_Intra and Default_8x8_Inter (Tables 7-3, 7-4), in scan order. */
    public static final int[] ROWS_A = {6, 13, 13, 20, 20, 20, 28, 28, 28, 28, 32, 32, 32, 37, 37, 42};
    public static final int[] ROWS_B = {10, 14, 14, 20, 20, 20, 24, 24, 24, 24, 27, 27, 27, 30, 30, 34};
    public static final int[] ROWS_C = {
            6, 10, 10, 13, 11, 13, 16, 16, 16, 16, 18, 18, 18, 18, 18, 23,
            23, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 25, 27, 27, 27, 27,
            27, 27, 27, 27, 29, 29, 29, 29, 29, 29, 29, 31, 31, 31, 31, 31,
            31, 33, 33, 33, 33, 33, 36, 36, 36, 36, 38, 38, 38, 40, 40, 42};
    public static final int[] ROWS_D = {
            9, 13, 13, 15, 13, 15, 17, 17, 17, 17, 19, 19, 19, 19, 19, 21,
            21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 24, 24, 24, 24,
            24, 24, 24, 24, 25, 25, 25, 25, 25, 25, 25, 27, 27, 27, 27, 27,
            27, 28, 28, 28, 28, 28, 30, 30, 30, 30, 32, 32, 32, 33, 33, 35};

    /**
     * I macroblock types (Table 7-11): Intra16x16PredMode, CodedBlockPatternChroma and
     * CodedBlockPatternLuma; I_NxN and I_PCM rows hold zeros.
     */
    public static final byte[][] byteTables = new byte[26][3];

    static {
        for (int t = 1; t <= 24; t++) {
            byteTables[t][0] = (byte) ((t - 1) % 4);
            byteTables[t][1] = (byte) ((t - 1) / 4 % 3);
            byteTables[t][2] = (byte) (t >= 13 ? 15 : 0);
        }
    }

    /**
     * Neighbour slots of the 16 luma blocks (blocks 16-19 are the left macroblock's 5, 7, 13, 15,
     * blocks 20-23 the top macroblock's 10, 11, 14, 15): CTX_A left, CTX_B above; CTX_C and CTX_D
     * the same for the four chroma DC/AC blocks.
     */
    public static final byte[] CTX_A = {16, 0, 17, 2, 1, 4, 3, 6, 18, 8, 19, 10, 9, 12, 11, 14};
    public static final byte[] CTX_B = {20, 21, 0, 1, 22, 23, 4, 5, 2, 3, 8, 9, 6, 7, 12, 13};
    public static final byte[] CTX_C = {4, 0, 5, 2};
    public static final byte[] CTX_D = {6, 7, 0, 1};

    /** ChromaArrayType. */
    public static int codeSize(final FrameHeader sps) {
        return sps.separateColor == 1 ? 0 : sps.chromaFormat;
    }

    /** Whether a NAL unit type is an IDR slice. */
    public static boolean isSplit(final int nalType) {
        return nalType == 5;
    }

    /** MbaffFrameFlag. */
    public static boolean hasResidual(final MacroblockHeader slice) {
        return slice.frame.mbaffFlag == 1 && slice.hasSub == 0;
    }

    /** BitDepthY. */
    public static int histogramSize(final FrameHeader sps) {
        return 8 + sps.bitDepthLuma;
    }

    /** BitDepthC. */
    public static int rowCount(final FrameHeader sps) {
        return 8 + sps.bitDepthChroma;
    }

    /** MbWidthC for a chroma_format_idc. */
    public static int span(final int chromaFormat) {
        return chromaFormat == 0 ? 0 : chromaFormat == 3 ? 16 : 8;
    }

    /** MbHeightC for a chroma_format_idc. */
    public static int step(final int chromaFormat) {
        return chromaFormat == 0 ? 0 : chromaFormat == 1 ? 8 : 16;
    }

    /** alpha' and beta' by indexA and indexB (Table 8-16). */
    public static final short[] alphaTable = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 17, 20, 22, 25, 28,
            32, 36, 40, 45, 50, 56, 63, 71, 80, 90, 101, 113, 127, 144, 162, 182,
            203, 226, 255, 255};
    public static final byte[] betaTable = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16,
            17, 17, 18, 18};

    /** tC0' by indexA for bS 1, 2 and 3 (Table 8-17). */
    public static final byte[][] tcTable = {
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 1, 1}, {0, 1, 1}, {1, 1, 1},
            {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1, 2, 3},
            {1, 2, 3}, {2, 2, 3}, {2, 2, 4}, {2, 3, 4}, {2, 3, 4}, {3, 3, 5}, {3, 4, 6}, {3, 4, 6},
            {4, 5, 7}, {4, 5, 8}, {4, 6, 9}, {5, 7, 10}, {6, 8, 11}, {6, 8, 13}, {7, 10, 14}, {8, 11, 16},
            {9, 12, 18}, {10, 13, 20}, {11, 15, 23}, {13, 17, 25}};

    /** QPc by qPI (Table 8-15); qPI is clipped to 0..51. */
    public static int chromaQp(final int qpi) {
        final int q = qpi < 0 ? 0 : qpi > 51 ? 51 : qpi;
        return q < 30 ? q : CHROMA_QP[q - 30];
    }

    private static final int[] CHROMA_QP = {29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39};

}
