/*
 * Static scan and offset tables, plus builders for grid neighbour indexes and packed grid
 * coordinates.
 */
package codec2;

public final class Tables2 {
    public static final int[] SCRATCH = new int[64];

    public static final int[][] BLOCK_OFFSETS = new int[][]{
	new int[]{0,0}, 
	new int[]{8,0}, 
	new int[]{0,8},
	new int[]{8,8}
	};

    public static final byte[] SHIFTS = new byte[]{0, -128, 8, -120};
    public static final byte[] ZIGZAG_4X4 = new byte[]{
	0, 1, 4, 8, 
	5, 2, 3, 6, 
	9, 12, 13, 10, 
	7, 11, 14, 15
	};

    public static final byte[] ZIGZAG_8X8 = new byte[]{
	0, 1, 8, 16, 9, 2, 3, 10, 
	17, 24, 32, 25, 18, 11, 4, 5, 
	12, 19, 26, 33, 40, 48, 41, 34, 
	27, 20, 13, 6, 7, 14, 21, 28, 
	35, 42, 49, 56, 57, 50, 43, 36, 
	29, 22, 15, 23, 30, 37, 44, 51, 
	58, 59, 52, 45, 38, 31, 39, 46, 
	53, 60, 61, 54, 47, 55, 62, 63
	};

    /**
     * Each cell gets the indexes [left, above, above-right, above-left], with -1 where the
     * neighbour lies outside the grid. In a 4-wide grid, cell 5 gets 4, 1, 2 and 0.
     */
    public static int[][] buildNeighbours(int width, int height) {
        int[][] result = new int[width * height][];
        for (int i = 0; i < result.length; ++i) {
            int[] neighbours = new int[4];
            if (i % width == 0) {
                neighbours[0] = -1;
                neighbours[3] = -1;
            } else {
                neighbours[0] = i - 1;
                neighbours[3] = Math.max(i - width - 1, -1);
            }
            neighbours[1] = Math.max(i - width, -1);
            neighbours[2] = i % width == width - 1 ? -1 : Math.max(i - width + 1, -1);
            result[i] = neighbours;
        }
        return result;
    }

    public static int[] buildZigzag(int[] to, int width, int height) {
        int j = -1;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Packs x × 16 into the high 16 bits and y × 16 into the low 16 bits, row by row,
                // so x 1 and y 2 give 0x00100020. The array must hold width × height entries.
                to[++j] = ((x << 4 & 65535) << 16) + (y << 4 & 65535);
            }
        }
        return to;
    }
}
