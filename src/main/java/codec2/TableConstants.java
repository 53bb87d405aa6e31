package codec2;

/**
 * Constant tables shared across codecs.
 */
public final class TableConstants {

    private TableConstants() {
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
