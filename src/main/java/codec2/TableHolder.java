/*
 * Static lookup data and small formulas for an H.264 CAVLC decoder. Version arrays hold
 * coeff_token; string arrays hold total_zeros and run_before, indexed first by row and then by
 * value; a wrap table handles QP; and picture geometry is derived from a FrameHeader.
 * compareVersions yields the nC that chooses among the coeff_token tables, while TotalCoeff or
 * zerosLeft picks the row of the string tables. prepare must run on a FrameHeader before its
 * chromaModes and lumaModes maps are read, since it fills them together with blocksPerRow. The
 * geometry helpers build on widthInMbs and heightInMbs, and createLayout turns cropping offsets
 * into a visible rectangle in luma samples.
 */
package codec2;

/**
 * H.264 CAVLC code tables (Tables 9-5, 9-7 to 9-10), the coded_block_pattern mapping (Table 9-4),
 * QP helpers and the picture geometry a sequence parameter set gives.
 */
public final class TableHolder {

    /**
     * Only static members exist, so no instance is ever made.
     */
    private TableHolder() {
    }

    // coeff_token (Table 9-5) as Version(TotalCoeff, TrailingOnes, code): MB_TYPE_A for nC == -2,
    // MB_TYPE_B for nC == -1, BLOCK_A/B/C for 0 <= nC < 2, 2 <= nC < 4 and 4 <= nC < 8, ESCAPE for
    // 8 <= nC.
    public static final Version[] MB_TYPE_A = {
        new Version(0, 0, "1"), new Version(1, 0, "0001111"), new Version(1, 1, "01"),
        new Version(2, 0, "0001110"), new Version(2, 1, "0001101"), new Version(2, 2, "001"),
        new Version(3, 0, "000000111"), new Version(3, 1, "0001100"), new Version(3, 2, "0001011"),
        new Version(3, 3, "00001"), new Version(4, 0, "000000110"), new Version(4, 1, "000000101"),
        new Version(4, 2, "0001010"), new Version(4, 3, "000001"), new Version(5, 0, "0000000111"),
        new Version(5, 1, "0000000110"), new Version(5, 2, "000000100"), new Version(5, 3, "0001001"),
        new Version(6, 0, "00000000111"), new Version(6, 1, "00000000110"), new Version(6, 2, "0000000101"),
        new Version(6, 3, "0001000"), new Version(7, 0, "000000000111"), new Version(7, 1, "000000000110"),
        new Version(7, 2, "00000000101"), new Version(7, 3, "0000000100"), new Version(8, 0, "0000000000111"),
        new Version(8, 1, "000000000101"), new Version(8, 2, "000000000100"), new Version(8, 3, "00000000100"),
    };
    /**
     * Fourteen entries cover TotalCoeff 0 to 4, with TrailingOnes never above the smaller of
     * TotalCoeff and 3; MB_TYPE_A runs to TotalCoeff 8 in its 30 entries.
     */
    public static final Version[] MB_TYPE_B = {
        new Version(0, 0, "01"), new Version(1, 0, "000111"), new Version(1, 1, "1"),
        new Version(2, 0, "000100"), new Version(2, 1, "000110"), new Version(2, 2, "001"),
        new Version(3, 0, "000011"), new Version(3, 1, "0000011"), new Version(3, 2, "0000010"),
        new Version(3, 3, "000101"), new Version(4, 0, "000010"), new Version(4, 1, "00000011"),
        new Version(4, 2, "00000010"), new Version(4, 3, "0000000"),
    };
    /**
     * Each BLOCK table and ESCAPE has 62 entries. There is one for TotalCoeff 0, then two, three
     * and four TrailingOnes choices for TotalCoeff 1, 2 and each of 3 to 16, since TrailingOnes
     * can exceed neither TotalCoeff nor 3: 1 + 2 + 3 + 14 * 4 = 62.
     */
    public static final Version[] BLOCK_A = {
        new Version(0, 0, "1"), new Version(1, 0, "000101"), new Version(1, 1, "01"),
        new Version(2, 0, "00000111"), new Version(2, 1, "000100"), new Version(2, 2, "001"),
        new Version(3, 0, "000000111"), new Version(3, 1, "00000110"), new Version(3, 2, "0000101"),
        new Version(3, 3, "00011"), new Version(4, 0, "0000000111"), new Version(4, 1, "000000110"),
        new Version(4, 2, "00000101"), new Version(4, 3, "000011"), new Version(5, 0, "00000000111"),
        new Version(5, 1, "0000000110"), new Version(5, 2, "000000101"), new Version(5, 3, "0000100"),
        new Version(6, 0, "0000000001111"), new Version(6, 1, "00000000110"), new Version(6, 2, "0000000101"),
        new Version(6, 3, "00000100"), new Version(7, 0, "0000000001011"), new Version(7, 1, "0000000001110"),
        new Version(7, 2, "00000000101"), new Version(7, 3, "000000100"), new Version(8, 0, "0000000001000"),
        new Version(8, 1, "0000000001010"), new Version(8, 2, "0000000001101"), new Version(8, 3, "0000000100"),
        new Version(9, 0, "00000000001111"), new Version(9, 1, "00000000001110"), new Version(9, 2, "0000000001001"),
        new Version(9, 3, "00000000100"), new Version(10, 0, "00000000001011"), new Version(10, 1, "00000000001010"),
        new Version(10, 2, "00000000001101"), new Version(10, 3, "0000000001100"), new Version(11, 0, "000000000001111"),
        new Version(11, 1, "000000000001110"), new Version(11, 2, "00000000001001"), new Version(11, 3, "00000000001100"),
        new Version(12, 0, "000000000001011"), new Version(12, 1, "000000000001010"), new Version(12, 2, "000000000001101"),
        new Version(12, 3, "00000000001000"), new Version(13, 0, "0000000000001111"), new Version(13, 1, "000000000000001"),
        new Version(13, 2, "000000000001001"), new Version(13, 3, "000000000001100"), new Version(14, 0, "0000000000001011"),
        new Version(14, 1, "0000000000001110"), new Version(14, 2, "0000000000001101"), new Version(14, 3, "000000000001000"),
        new Version(15, 0, "0000000000000111"), new Version(15, 1, "0000000000001010"), new Version(15, 2, "0000000000001001"),
        new Version(15, 3, "0000000000001100"), new Version(16, 0, "0000000000000100"), new Version(16, 1, "0000000000000110"),
        new Version(16, 2, "0000000000000101"), new Version(16, 3, "0000000000001000"),
    };
    /**
     * Entries follow the same (TotalCoeff, TrailingOnes) order as the other coeff_token tables, so
     * an entry's position does not give its code length; here (5,0) has an 8-bit code while the
     * later (6,3) has a 6-bit one.
     */
    public static final Version[] BLOCK_B = {
        new Version(0, 0, "11"), new Version(1, 0, "001011"), new Version(1, 1, "10"),
        new Version(2, 0, "000111"), new Version(2, 1, "00111"), new Version(2, 2, "011"),
        new Version(3, 0, "0000111"), new Version(3, 1, "001010"), new Version(3, 2, "001001"),
        new Version(3, 3, "0101"), new Version(4, 0, "00000111"), new Version(4, 1, "000110"),
        new Version(4, 2, "000101"), new Version(4, 3, "0100"), new Version(5, 0, "00000100"),
        new Version(5, 1, "0000110"), new Version(5, 2, "0000101"), new Version(5, 3, "00110"),
        new Version(6, 0, "000000111"), new Version(6, 1, "00000110"), new Version(6, 2, "00000101"),
        new Version(6, 3, "001000"), new Version(7, 0, "00000001111"), new Version(7, 1, "000000110"),
        new Version(7, 2, "000000101"), new Version(7, 3, "000100"), new Version(8, 0, "00000001011"),
        new Version(8, 1, "00000001110"), new Version(8, 2, "00000001101"), new Version(8, 3, "0000100"),
        new Version(9, 0, "000000001111"), new Version(9, 1, "00000001010"), new Version(9, 2, "00000001001"),
        new Version(9, 3, "000000100"), new Version(10, 0, "000000001011"), new Version(10, 1, "000000001110"),
        new Version(10, 2, "000000001101"), new Version(10, 3, "00000001100"), new Version(11, 0, "000000001000"),
        new Version(11, 1, "000000001010"), new Version(11, 2, "000000001001"), new Version(11, 3, "00000001000"),
        new Version(12, 0, "0000000001111"), new Version(12, 1, "0000000001110"), new Version(12, 2, "0000000001101"),
        new Version(12, 3, "000000001100"), new Version(13, 0, "0000000001011"), new Version(13, 1, "0000000001010"),
        new Version(13, 2, "0000000001001"), new Version(13, 3, "0000000001100"), new Version(14, 0, "0000000000111"),
        new Version(14, 1, "00000000001011"), new Version(14, 2, "0000000000110"), new Version(14, 3, "0000000001000"),
        new Version(15, 0, "00000000001001"), new Version(15, 1, "00000000001000"), new Version(15, 2, "00000000001010"),
        new Version(15, 3, "0000000000001"), new Version(16, 0, "00000000000111"), new Version(16, 1, "00000000000110"),
        new Version(16, 2, "00000000000101"), new Version(16, 3, "00000000000100"),
    };
    /**
     * Its shortest codes are 4 bits, such as "1111" for (0,0), and its longest 10 bits, against 1
     * and 16 bits in BLOCK_A.
     */
    public static final Version[] BLOCK_C = {
        new Version(0, 0, "1111"), new Version(1, 0, "001111"), new Version(1, 1, "1110"),
        new Version(2, 0, "001011"), new Version(2, 1, "01111"), new Version(2, 2, "1101"),
        new Version(3, 0, "001000"), new Version(3, 1, "01100"), new Version(3, 2, "01110"),
        new Version(3, 3, "1100"), new Version(4, 0, "0001111"), new Version(4, 1, "01010"),
        new Version(4, 2, "01011"), new Version(4, 3, "1011"), new Version(5, 0, "0001011"),
        new Version(5, 1, "01000"), new Version(5, 2, "01001"), new Version(5, 3, "1010"),
        new Version(6, 0, "0001001"), new Version(6, 1, "001110"), new Version(6, 2, "001101"),
        new Version(6, 3, "1001"), new Version(7, 0, "0001000"), new Version(7, 1, "001010"),
        new Version(7, 2, "001001"), new Version(7, 3, "1000"), new Version(8, 0, "00001111"),
        new Version(8, 1, "0001110"), new Version(8, 2, "0001101"), new Version(8, 3, "01101"),
        new Version(9, 0, "00001011"), new Version(9, 1, "00001110"), new Version(9, 2, "0001010"),
        new Version(9, 3, "001100"), new Version(10, 0, "000001111"), new Version(10, 1, "00001010"),
        new Version(10, 2, "00001101"), new Version(10, 3, "0001100"), new Version(11, 0, "000001011"),
        new Version(11, 1, "000001110"), new Version(11, 2, "00001001"), new Version(11, 3, "00001100"),
        new Version(12, 0, "000001000"), new Version(12, 1, "000001010"), new Version(12, 2, "000001101"),
        new Version(12, 3, "00001000"), new Version(13, 0, "0000001101"), new Version(13, 1, "000000111"),
        new Version(13, 2, "000001001"), new Version(13, 3, "000001100"), new Version(14, 0, "0000001001"),
        new Version(14, 1, "0000001100"), new Version(14, 2, "0000001011"), new Version(14, 3, "0000001010"),
        new Version(15, 0, "0000000101"), new Version(15, 1, "0000001000"), new Version(15, 2, "0000000111"),
        new Version(15, 3, "0000000110"), new Version(16, 0, "0000000001"), new Version(16, 1, "0000000100"),
        new Version(16, 2, "0000000011"), new Version(16, 3, "0000000010"),
    };
    /**
     * Every code is 6 bits: the first four give TotalCoeff - 1 and the last two TrailingOnes, so
     * (5,2) is 0100 then 10. TotalCoeff 0 takes "000011", a pattern no other pair can use, because
     * it would mean TotalCoeff 1 with 3 trailing ones.
     */
    public static final Version[] ESCAPE = {
        new Version(0, 0, "000011"), new Version(1, 0, "000000"), new Version(1, 1, "000001"),
        new Version(2, 0, "000100"), new Version(2, 1, "000101"), new Version(2, 2, "000110"),
        new Version(3, 0, "001000"), new Version(3, 1, "001001"), new Version(3, 2, "001010"),
        new Version(3, 3, "001011"), new Version(4, 0, "001100"), new Version(4, 1, "001101"),
        new Version(4, 2, "001110"), new Version(4, 3, "001111"), new Version(5, 0, "010000"),
        new Version(5, 1, "010001"), new Version(5, 2, "010010"), new Version(5, 3, "010011"),
        new Version(6, 0, "010100"), new Version(6, 1, "010101"), new Version(6, 2, "010110"),
        new Version(6, 3, "010111"), new Version(7, 0, "011000"), new Version(7, 1, "011001"),
        new Version(7, 2, "011010"), new Version(7, 3, "011011"), new Version(8, 0, "011100"),
        new Version(8, 1, "011101"), new Version(8, 2, "011110"), new Version(8, 3, "011111"),
        new Version(9, 0, "100000"), new Version(9, 1, "100001"), new Version(9, 2, "100010"),
        new Version(9, 3, "100011"), new Version(10, 0, "100100"), new Version(10, 1, "100101"),
        new Version(10, 2, "100110"), new Version(10, 3, "100111"), new Version(11, 0, "101000"),
        new Version(11, 1, "101001"), new Version(11, 2, "101010"), new Version(11, 3, "101011"),
        new Version(12, 0, "101100"), new Version(12, 1, "101101"), new Version(12, 2, "101110"),
        new Version(12, 3, "101111"), new Version(13, 0, "110000"), new Version(13, 1, "110001"),
        new Version(13, 2, "110010"), new Version(13, 3, "110011"), new Version(14, 0, "110100"),
        new Version(14, 1, "110101"), new Version(14, 2, "110110"), new Version(14, 3, "110111"),
        new Version(15, 0, "111000"), new Version(15, 1, "111001"), new Version(15, 2, "111010"),
        new Version(15, 3, "111011"), new Version(16, 0, "111100"), new Version(16, 1, "111101"),
        new Version(16, 2, "111110"), new Version(16, 3, "111111"),
    };

    // Row i holds the code of each value k: total_zeros by TotalCoeff - 1 for 4x4 blocks (INTER,
    // Tables 9-7 and 9-8), 4:2:0 chroma DC (DC, Table 9-9a) and 4:2:2 chroma DC (ESCAPE_SOURCE,
    // Table 9-9b); run_before by zerosLeft - 1, the last row for more than 6 (INTRA, Table 9-10).
    public static final String[][] INTER = {
        {"1", "011", "010", "0011", "0010", "00011", "00010", "000011", "000010", "0000011", "0000010", "00000011", "00000010", "000000011", "000000010", "000000001"},
        {"111", "110", "101", "100", "011", "0101", "0100", "0011", "0010", "00011", "00010", "000011", "000010", "000001", "000000"},
        {"0101", "111", "110", "101", "0100", "0011", "100", "011", "0010", "00011", "00010", "000001", "00001", "000000"},
        {"00011", "111", "0101", "0100", "110", "101", "100", "0011", "011", "0010", "00010", "00001", "00000"},
        {"0101", "0100", "0011", "111", "110", "101", "100", "011", "0010", "00001", "0001", "00000"},
        {"000001", "00001", "111", "110", "101", "100", "011", "010", "0001", "001", "000000"},
        {"000001", "00001", "101", "100", "011", "11", "010", "0001", "001", "000000"},
        {"000001", "0001", "00001", "011", "11", "10", "010", "001", "000000"},
        {"000001", "000000", "0001", "11", "10", "001", "01", "00001"},
        {"00001", "00000", "001", "11", "10", "01", "0001"},
        {"0000", "0001", "001", "010", "1", "011"},
        {"0000", "0001", "01", "1", "001"},
        {"000", "001", "1", "01"},
        {"00", "01", "1"},
        {"0", "1"},
    };
    /**
     * Row i serves TotalCoeff i + 1 and holds 4 - i codes, since total_zeros cannot exceed 4 minus
     * TotalCoeff; with TotalCoeff 2, a total_zeros of 2 reads DC[1][2] = "00".
     */
    public static final String[][] DC = {
        {"1", "01", "001", "000"},
        {"1", "01", "00"},
        {"1", "0"},
    };
    /**
     * Seven rows serve TotalCoeff 1 to 7 over 8 coefficients, and row i holds 8 - i codes;
     * TotalCoeff 4 with total_zeros 0 reads row 3, column 0, which is "110".
     */
    public static final String[][] ESCAPE_SOURCE = {
        {"1", "010", "011", "0010", "0011", "0001", "00001", "00000"},
        {"000", "01", "001", "100", "101", "110", "111"},
        {"000", "001", "01", "10", "110", "111"},
        {"110", "00", "01", "10", "111"},
        {"00", "01", "10", "11"},
        {"00", "01", "1"},
        {"0", "1"},
    };
    /**
     * Rows 0 to 5 hold run_before 0 up to zerosLeft for zerosLeft 1 to 6, so row i has i + 2
     * codes; row 6 serves every zerosLeft above 6 and runs to run_before 14. With zerosLeft 3, a
     * run of 2 reads INTRA[2][2] = "01".
     */
    public static final String[][] INTRA = {
        {"1", "0"},
        {"1", "01", "00"},
        {"11", "10", "01", "00"},
        {"11", "10", "01", "001", "000"},
        {"11", "10", "011", "010", "001", "000"},
        {"11", "000", "001", "011", "010", "101", "100"},
        {"111", "110", "101", "100", "011", "010", "001", "0001", "00001", "000001", "0000001", "00000001", "000000001", "0000000001", "00000000001"},
    };

    /** nC from the left and upper blocks' Versions; null means unavailable. */
    public static int compareVersions(final Version left, final Version above) {
        // With both neighbours present, their major values are averaged and rounded up as (a + b +
        // 1) >> 1, since + binds tighter than >>; 3 and 4 give 8 >> 1 = 4.
        if (left != null && above != null) {
            return left.major + above.major + 1 >> 1;
        }
        // With one neighbour its value is taken as is; with neither the result is 0, which falls
        // in the BLOCK_A range above.
        return left != null ? left.major : above != null ? above.major : 0;
    }

    /** QP wrapped into 0..51 for QP sums offset by 52. */
    public static final byte[] qpTable = new byte[52 * 3];

    static {
        // There are 156 entries, three copies of 0 to 51, so any index from 0 to 155 wraps by
        // lookup; a sum of -3 offset by 52 is index 49 and gives 49, while index 104 gives 0.
        for (int i = 0; i < qpTable.length; i++) {
            // The byte cast keeps every value intact, since i % 52 is at most 51.
            qpTable[i] = (byte) (i % 52);
        }
    }

    /** SliceQPY. */
    public static byte sliceQp(final MacroblockHeader slice) {
        // Adds params.offsetR and the slice delta to 26 with no clamping before the byte cast;
        // offsetR -2 and delta 4 give 28.
        return (byte) (26 + slice.params.offsetR + slice.delta);
    }

    /** PicWidthInMbs. */
    public static int widthInMbs(final FrameHeader sps) {
        // The stored field is one less than the width in macroblocks, hence the + 1; 119 gives
        // 120.
        return sps.picWidthMbs + 1;
    }

    /**
     * Gives the same value as widthInMbs, computed the same way.
     */
    public static int mapWidth(final FrameHeader sps) {
        return sps.picWidthMbs + 1;
    }

    /** FrameHeightInMbs. */
    public static int heightInMbs(final FrameHeader sps) {
        // The count is doubled when frameMbsOnly is 0: picHeightMbs 33 gives 34 rows with
        // frameMbsOnly 1 and 68 with 0.
        return (sps.picHeightMbs + 1) * (2 - sps.frameMbsOnly);
    }

    /**
     * Macroblocks in a whole frame; 120 by 68 gives 8160.
     */
    public static int mbCount(final FrameHeader sps) {
        return widthInMbs(sps) * heightInMbs(sps);
    }

    /** Luma and chroma row widths in samples. */
    public static int lumaStride(final FrameHeader sps) {
        // Each macroblock is 16 luma samples wide, so 120 macroblocks give 1920.
        return widthInMbs(sps) << 4;
    }

    /**
     * Width in macroblocks times the per-macroblock chroma width that span returns for the chroma
     * format.
     */
    public static int chromaStride(final FrameHeader sps) {
        return widthInMbs(sps) * TableConstants.span(sps.chromaFormat);
    }

    /** MaxFrameNum. */
    public static int refCapacity(final FrameHeader sps) {
        // The stored exponent is 4 below log2 of the result: 0 gives 16 and 12 gives 65536.
        return 1 << (sps.log2MaxFrameNum + 4);
    }

    /** The visible rectangle: left, top, width and height in luma samples after cropping. */
    public static int[] createLayout(final FrameHeader sps) {
        // Starts from the full coded size, 16 samples per macroblock in each direction.
        final int width = lumaStride(sps), height = heightInMbs(sps) << 4;
        final FrameHeader.LoopFilterDelta crop = sps.cropping;
        // Without cropping data the whole coded picture is visible.
        if (crop == null) {
            return new int[] {0, 0, width, height};
        }
        final int arrayType = TableConstants.codeSize(sps);
        // Crop offsets count in units of 2 horizontally when codeSize gives 1 or 2, and 1
        // otherwise.
        final int unitX = arrayType == 1 || arrayType == 2 ? 2 : 1;
        // Vertically the unit is 2 only for codeSize 1 and is doubled again when frameMbsOnly is
        // 0, so it comes out as 1, 2 or 4.
        final int unitY = (arrayType == 1 ? 2 : 1) * (2 - sps.frameMbsOnly);
        // For example, 1920x1088 coded with codeSize 1, frameMbsOnly 1 and a bottom offset of 4
        // gives unitY 2 and {0, 0, 1920, 1080}.
        return new int[] {crop.left * unitX, crop.top * unitY,
                width - (crop.left + crop.right) * unitX, height - (crop.top + crop.bottom) * unitY};
    }

    /**
     * Reads index 2 of an array laid out as createLayout returns it.
     */
    public static int layoutWidth(final int[] layout) {
        return layout[2];
    }

    /**
     * Reads index 3 of an array laid out as createLayout returns it.
     */
    public static int layoutHeight(final int[] layout) {
        return layout[3];
    }

    /** Sets ChromaArrayType and the coded_block_pattern maps for it. */
    public static void prepare(final FrameHeader sps) {
        // Stores the codeSize result in blocksPerRow; the maps chosen below depend on the same
        // value, so the three fields stay consistent.
        sps.blocksPerRow = TableConstants.codeSize(sps);
        // Values 1 and 2 select the 48-entry maps, and any other value the 16-entry ones.
        final boolean color = sps.blocksPerRow == 1 || sps.blocksPerRow == 2;
        // chromaModes receives CBP_INTRA and lumaModes receives CBP_INTER, each as the array
        // reference itself, so every prepared header shares one instance.
        sps.chromaModes = color ? CBP_INTRA : CBP_INTRA_MONO;
        sps.lumaModes = color ? CBP_INTER : CBP_INTER_MONO;
    }

    /**
     * Indexed by codeNum, each value is a coded_block_pattern whose low 4 bits mark the luma 8x8
     * blocks and whose upper bits hold 0 to 2 for chroma; codeNum 0 maps to 47, with all blocks
     * coded.
     */
    private static final int[] CBP_INTRA = {
            47, 31, 15, 0, 23, 27, 29, 30, 7, 11, 13, 14, 39, 43, 45, 46,
            16, 3, 5, 10, 12, 19, 21, 26, 28, 35, 37, 42, 44, 1, 2, 4,
            8, 17, 18, 20, 24, 6, 9, 22, 25, 32, 33, 34, 36, 40, 38, 41};
    /**
     * Maps the same range of codeNum differently: 0 gives 0 with no block coded, and 1 gives 16,
     * chroma only.
     */
    private static final int[] CBP_INTER = {
            0, 16, 1, 2, 4, 8, 32, 3, 5, 10, 12, 15, 47, 7, 11, 13,
            14, 6, 9, 31, 35, 37, 42, 44, 33, 34, 36, 40, 39, 43, 45, 46,
            17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41};
    /**
     * Used when codeSize is neither 1 nor 2, so values carry luma bits only; it has 16 entries and
     * codeNum 0 gives 15.
     */
    private static final int[] CBP_INTRA_MONO = {15, 0, 7, 11, 13, 14, 3, 5, 10, 12, 1, 2, 4, 8, 6, 9};
    /**
     * The counterpart map, in which codeNum 0 gives 0 and 1 gives 1.
     */
    private static final int[] CBP_INTER_MONO = {0, 1, 2, 4, 8, 3, 5, 10, 12, 15, 7, 11, 13, 14, 6, 9};
}
