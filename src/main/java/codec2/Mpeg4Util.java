/*
 * Holds MPEG-4 Part 2 constant tables for coefficient escape handling and default quantizer
 * weighting, and derives macroblock counts from a layer's or VOP's pixel size. The four escape
 * offset tables pass through pad, so every table has 64 two-column rows and any 6-bit run or level
 * index stays in bounds. Rows past the supplied ones read as {0, 0}. The count methods round each
 * dimension up to whole 16-pixel macroblocks.
 */
package codec2;

/**
 * MPEG-4 Part 2 (14496-2) constants and macroblock counts.
 */
public final class Mpeg4Util {
    /** The escape entry of the coefficient tables (0000011). */
    public static final Code escapeCode = new Code("0000011");
    /** The mcbpc stuffing entry (000000001). */
    public static final IntArrayCode stuffingCode = new IntArrayCode(-1, new int[2], "000000001");
    /** The flags of every table entry that codes no luma block / no chroma block. */
    public static final int[] emptyLumaPattern = new int[4];
    /**
     * Both patterns are all-zero arrays, four flags for the luma blocks and two for the chroma
     * blocks.
     */
    public static final int[] emptyChromaPattern = new int[2];

    /** LMAX (Tables B-19, B-20), indexed [run][last]; runs past the end have none. */
    public static final int[][] intraEscapeOffsets1 = pad(new int[][] {
        {27, 8}, {10, 3}, {5, 2}, {4, 2}, {3, 2}, {3, 2}, {3, 2}, {3, 1},
        {2, 1}, {2, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {0, 1},
        {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}
    });
    /**
     * Forty-one rows are supplied; pad fills rows 41 to 63 with zeros.
     */
    public static final int[][] interEscapeOffsets1 = pad(new int[][] {
        {12, 3}, {6, 2}, {4, 1}, {3, 1}, {3, 1}, {3, 1}, {3, 1}, {2, 1},
        {2, 1}, {2, 1}, {2, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1},
        {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1},
        {1, 1}, {1, 1}, {1, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
        {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
        {0, 1}
    });
    /** RMAX (Tables B-21, B-22), indexed [level][last]. */
    public static final int[][] intraEscapeOffsets2 = pad(new int[][] {
        {0, 0}, {14, 20}, {9, 6}, {7, 1}, {3, 0}, {2, 0}, {1, 0}, {1, 0},
        {1, 0}, {1, 0}, {1, 0}
    });
    /**
     * Only levels 0 to 6 are given; any higher level reads {0, 0} after padding.
     */
    public static final int[][] interEscapeOffsets2 = pad(new int[][] {
        {0, 0}, {26, 40}, {10, 1}, {6, 0}, {2, 0}, {1, 0}, {1, 0}
    });

    /** Default weighting matrices, in raster order. */
    public static final int[] defaultIntraMatrix = {
        8, 17, 18, 19, 21, 23, 25, 27, 17, 18, 19, 21, 23, 25, 27, 28,
        20, 21, 22, 23, 24, 26, 28, 30, 21, 22, 23, 24, 26, 28, 30, 32,
        22, 23, 24, 26, 28, 30, 32, 35, 23, 24, 26, 28, 30, 32, 35, 38,
        25, 26, 28, 30, 32, 35, 38, 41, 27, 28, 30, 32, 35, 38, 41, 45
    };
    /**
     * Holds 64 entries, one 8x8 block in raster order like defaultIntraMatrix.
     */
    public static final int[] defaultInterMatrix = {
        16, 17, 18, 19, 20, 21, 22, 23, 17, 18, 19, 20, 21, 22, 23, 24,
        18, 19, 20, 21, 22, 23, 24, 25, 19, 20, 21, 22, 23, 24, 26, 27,
        20, 21, 22, 23, 25, 26, 27, 28, 21, 22, 23, 24, 26, 27, 28, 30,
        22, 23, 24, 26, 27, 28, 30, 31, 23, 24, 25, 27, 28, 30, 31, 33
    };

    private Mpeg4Util() {
    }

    /**
     * Widens a short [index][2] table to exactly 64 rows; more than 64 input rows would make
     * arraycopy throw.
     */
    private static int[][] pad(int[][] rows) {
        int[][] table = new int[64][2];
        // Copies the row references, so the padded table shares the supplied row arrays.
        System.arraycopy(rows, 0, table, 0, rows.length);
        // Each remaining row gets its own zeroed pair instead of sharing one array.
        for (int i = rows.length; i < 64; i++) {
            table[i] = new int[2];
        }
        return table;
    }

    public static int layerMacroblockCount(VideoObjectLayer layer) {
        // Rounds each side up to 16 pixels, e.g. 176x144 gives 11 * 9 = 99 macroblocks, and
        // 180x144 gives 12 * 9 = 108.
        return ((layer.width + 15) >> 4) * ((layer.height + 15) >> 4);
    }

    public static int macroblockLimit(VideoObjectLayer layer) {
        // The highest macroblock index, e.g. 98 for 99 macroblocks; a zero-sized layer yields -1.
        return layerMacroblockCount(layer) - 1;
    }

    public static int vopMacroblockCount(Vop vop) {
        // Uses the same rounding as layerMacroblockCount but with the VOP's own size.
        return ((vop.width + 15) >> 4) * ((vop.height + 15) >> 4);
    }
}
