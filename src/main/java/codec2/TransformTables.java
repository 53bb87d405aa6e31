/*
 * Holds static helpers that fill int arrays standing for small square blocks stored row by row,
 * plus precomputed index tables. The expand and tile methods spread 4, 8 or 16 values over a 16,
 * 64 or 256-entry block, either repeating each value along its own row or repeating the whole row
 * down the block. buildSubBlockTable builds lists of raster indices for square sub-blocks, and
 * selectByIndex reorders such lists; their rows have the shape addToIndices takes. copyBlockBytes,
 * computeDcPrediction and gatherChroma fill a block from byte samples or from two one-dimensional
 * inputs. Each fill method writes into the caller's array and returns it.
 */
package codec2;

public final class TransformTables {
    /**
     * Entries out[8i] to out[8i+7] all receive values[i], so row i of an 8 by 8 block is constant.
     * out needs at least 64 entries.
     */
    public static final int[] expandEach8(int[] out, int[] values) {
        int value0 = values[0];
        int value0Copy = value0;
        int value1 = values[1];
        int value1Copy = value1;
        int value2 = values[2];
        int value2Copy = value2;
        int value3 = values[3];
        int value3Copy = value3;
        int value4 = values[4];
        int value4Copy = value4;
        int value5 = values[5];
        int value5Copy = value5;
        int value6 = values[6];
        int value6Copy = value6;
        int value7 = values[7];
        int value7Copy = value7;
        out[0] = value0;
        out[1] = value0Copy;
        out[2] = value0Copy;
        out[3] = value0Copy;
        out[4] = value0Copy;
        out[5] = value0Copy;
        out[6] = value0Copy;
        out[7] = value0Copy;
        out[8] = value1;
        out[9] = value1Copy;
        out[10] = value1Copy;
        out[11] = value1Copy;
        out[12] = value1Copy;
        out[13] = value1Copy;
        out[14] = value1Copy;
        out[15] = value1Copy;
        out[16] = value2;
        out[17] = value2Copy;
        out[18] = value2Copy;
        out[19] = value2Copy;
        out[20] = value2Copy;
        out[21] = value2Copy;
        out[22] = value2Copy;
        out[23] = value2Copy;
        out[24] = value3;
        out[25] = value3Copy;
        out[26] = value3Copy;
        out[27] = value3Copy;
        out[28] = value3Copy;
        out[29] = value3Copy;
        out[30] = value3Copy;
        out[31] = value3Copy;
        out[32] = value4;
        out[33] = value4Copy;
        out[34] = value4Copy;
        out[35] = value4Copy;
        out[36] = value4Copy;
        out[37] = value4Copy;
        out[38] = value4Copy;
        out[39] = value4Copy;
        out[40] = value5;
        out[41] = value5Copy;
        out[42] = value5Copy;
        out[43] = value5Copy;
        out[44] = value5Copy;
        out[45] = value5Copy;
        out[46] = value5Copy;
        out[47] = value5Copy;
        out[48] = value6;
        out[49] = value6Copy;
        out[50] = value6Copy;
        out[51] = value6Copy;
        out[52] = value6Copy;
        out[53] = value6Copy;
        out[54] = value6Copy;
        out[55] = value6Copy;
        out[56] = value7;
        out[57] = value7Copy;
        out[58] = value7Copy;
        out[59] = value7Copy;
        out[60] = value7Copy;
        out[61] = value7Copy;
        out[62] = value7Copy;
        out[63] = value7Copy;
        return out;
    }

    /**
     * out[8r + c] gets values[c] for every row r, so each row copies the 8 inputs and each column
     * is constant. For values 1 to 8, both out[0..7] and out[56..63] read 1 to 8.
     */
    public static final int[] expandColumns8(int[] out, int[] values) {
        int value0 = values[0];
        int value0Copy = value0;
        out[0] = value0;
        out[8] = value0Copy;
        out[16] = value0Copy;
        out[24] = value0Copy;
        out[32] = value0Copy;
        out[40] = value0Copy;
        out[48] = value0Copy;
        out[56] = value0Copy;
        int value1 = values[1];
        int value1Copy = value1;
        out[1] = value1;
        out[9] = value1Copy;
        out[17] = value1Copy;
        out[25] = value1Copy;
        out[33] = value1Copy;
        out[41] = value1Copy;
        out[49] = value1Copy;
        out[57] = value1Copy;
        int value2 = values[2];
        int value2Copy = value2;
        out[2] = value2;
        out[10] = value2Copy;
        out[18] = value2Copy;
        out[26] = value2Copy;
        out[34] = value2Copy;
        out[42] = value2Copy;
        out[50] = value2Copy;
        out[58] = value2Copy;
        int value3 = values[3];
        int value3Copy = value3;
        out[3] = value3;
        out[11] = value3Copy;
        out[19] = value3Copy;
        out[27] = value3Copy;
        out[35] = value3Copy;
        out[43] = value3Copy;
        out[51] = value3Copy;
        out[59] = value3Copy;
        int value4 = values[4];
        int value4Copy = value4;
        out[4] = value4;
        out[12] = value4Copy;
        out[20] = value4Copy;
        out[28] = value4Copy;
        out[36] = value4Copy;
        out[44] = value4Copy;
        out[52] = value4Copy;
        out[60] = value4Copy;
        int value5 = values[5];
        int value5Copy = value5;
        out[5] = value5;
        out[13] = value5Copy;
        out[21] = value5Copy;
        out[29] = value5Copy;
        out[37] = value5Copy;
        out[45] = value5Copy;
        out[53] = value5Copy;
        out[61] = value5Copy;
        int value6 = values[6];
        int value6Copy = value6;
        out[6] = value6;
        out[14] = value6Copy;
        out[22] = value6Copy;
        out[30] = value6Copy;
        out[38] = value6Copy;
        out[46] = value6Copy;
        out[54] = value6Copy;
        out[62] = value6Copy;
        int value7 = values[7];
        int value7Copy = value7;
        out[7] = value7;
        out[15] = value7Copy;
        out[23] = value7Copy;
        out[31] = value7Copy;
        out[39] = value7Copy;
        out[47] = value7Copy;
        out[55] = value7Copy;
        out[63] = value7Copy;
        return out;
    }

    /**
     * Writes values[0..15] sixteen times over 256 entries, so every row of a 16 by 16 block is the
     * same. outIdx starts at -1 because each store pre-increments it, and it ends at 255.
     */
    public static final int[] tile16Rows(int[] out, int[] values) {
        int value0 = values[0];
        int value0Copy = value0;
        int value1 = values[1];
        int value1Copy = value1;
        int value2 = values[2];
        int value2Copy = value2;
        int value3 = values[3];
        int value3Copy = value3;
        int value4 = values[4];
        int value4Copy = value4;
        int value5 = values[5];
        int value5Copy = value5;
        int value6 = values[6];
        int value6Copy = value6;
        int value7 = values[7];
        int value7Copy = value7;
        int value8 = values[8];
        int value8Copy = value8;
        int value9 = values[9];
        int value9Copy = value9;
        int value10 = values[10];
        int value10Copy = value10;
        int value11 = values[11];
        int value11Copy = value11;
        int value12 = values[12];
        int value12Copy = value12;
        int value13 = values[13];
        int value13Copy = value13;
        int value14 = values[14];
        int value14Copy = value14;
        int value15 = values[15];
        int outIdx = -1;
        for (int i = 0; i < 16; i++) {
            int outIdx2 = outIdx + 1;
            out[outIdx2] = value0Copy;
            int outIdx3 = outIdx2 + 1;
            out[outIdx3] = value1Copy;
            int outIdx4 = outIdx3 + 1;
            out[outIdx4] = value2Copy;
            int outIdx5 = outIdx4 + 1;
            out[outIdx5] = value3Copy;
            int outIdx6 = outIdx5 + 1;
            out[outIdx6] = value4Copy;
            int outIdx7 = outIdx6 + 1;
            out[outIdx7] = value5Copy;
            int outIdx8 = outIdx7 + 1;
            out[outIdx8] = value6Copy;
            int outIdx9 = outIdx8 + 1;
            out[outIdx9] = value7Copy;
            int outIdx10 = outIdx9 + 1;
            out[outIdx10] = value8Copy;
            int outIdx11 = outIdx10 + 1;
            out[outIdx11] = value9Copy;
            int outIdx12 = outIdx11 + 1;
            out[outIdx12] = value10Copy;
            int outIdx13 = outIdx12 + 1;
            out[outIdx13] = value11Copy;
            int outIdx14 = outIdx13 + 1;
            out[outIdx14] = value12Copy;
            int outIdx15 = outIdx14 + 1;
            out[outIdx15] = value13Copy;
            int outIdx16 = outIdx15 + 1;
            out[outIdx16] = value14Copy;
            outIdx = outIdx16 + 1;
            out[outIdx] = value15;
        }
        return out;
    }

    /**
     * pattern[i] fills out[16i] to out[16i+15], so pattern[3] lands at 48 to 63. It uses the same
     * pre-increment scheme as tile16Rows.
     */
    public static final int[] expandEach16(int[] out, int[] pattern) {
        int outIdx = -1;
        for (int i = 0; i < 16; i++) {
            int val = pattern[i];
            int outIdx2 = outIdx + 1;
            out[outIdx2] = val;
            int outIdx3 = outIdx2 + 1;
            out[outIdx3] = val;
            int outIdx4 = outIdx3 + 1;
            out[outIdx4] = val;
            int outIdx5 = outIdx4 + 1;
            out[outIdx5] = val;
            int outIdx6 = outIdx5 + 1;
            out[outIdx6] = val;
            int outIdx7 = outIdx6 + 1;
            out[outIdx7] = val;
            int outIdx8 = outIdx7 + 1;
            out[outIdx8] = val;
            int outIdx9 = outIdx8 + 1;
            out[outIdx9] = val;
            int outIdx10 = outIdx9 + 1;
            out[outIdx10] = val;
            int outIdx11 = outIdx10 + 1;
            out[outIdx11] = val;
            int outIdx12 = outIdx11 + 1;
            out[outIdx12] = val;
            int outIdx13 = outIdx12 + 1;
            out[outIdx13] = val;
            int outIdx14 = outIdx13 + 1;
            out[outIdx14] = val;
            int outIdx15 = outIdx14 + 1;
            out[outIdx15] = val;
            int outIdx16 = outIdx15 + 1;
            out[outIdx16] = val;
            outIdx = outIdx16 + 1;
            out[outIdx] = val;
        }
        return out;
    }

    public static final int[] identity16 = identityIndices(16);
    public static final int[] identity64 = identityIndices(64);

    /**
     * Splits a size by size raster into square groups and lists, for each group, the raster
     * indices it covers in row order. Group block*count + i is at block row block, block column i.
     * If size is not a multiple of blockSize, count rounds down and the leftover edge is not
     * covered.
     */
    private static final int[][] buildSubBlockTable(int blockSize, int size) {
        int count = size / blockSize;
        int[][] groups = new int[(count * count)][];
        for (int group = 0; group < groups.length; group++) {
            groups[group] = new int[(blockSize * blockSize)];
        }
        for (int block = 0; block < count; block++) {
            for (int i = 0; i < count; i++) {
                int[] values = groups[(block * count) + i];
                // When blockSize divides size, the first term equals block*blockSize*size, the
                // start of block row block, and blockSize*i steps to column i. For blockSize 4 and
                // size 8, group 1 holds 4 to 7, 12 to 15, 20 to 23 and 28 to 31, and group 2
                // starts at 32.
                int srcOffset = (((block * count) * blockSize) * blockSize) + (blockSize * i);
                int destIdx = 0;
                for (int r = 0; r < blockSize; r++) {
                    for (int c = 0; c < blockSize; c++) {
                        values[destIdx] = srcOffset + (r * size) + c;
                        destIdx++;
                    }
                }
            }
        }
        return groups;
    }

    /**
     * These hold four 16-entry groups of an 8 by 8 raster, sixteen 16-entry groups of a 16 by 16
     * raster, and four 64-entry groups of a 16 by 16 raster.
     */
    public static final int[][] subBlock4x8 = buildSubBlockTable(4, 8);
    public static final int[][] subBlock4x16 = buildSubBlockTable(4, 16);
    public static final int[][] subBlock8x16 = buildSubBlockTable(8, 16);
    /**
     * out[i] is the same array object as src[idx[i]], so writes through one table show in the
     * other. idx needs at least src.length entries. Bytes are signed, so a negative entry throws
     * instead of reaching a high index.
     */
    public static final int[][] selectByIndex(int[][] src, byte[] idx) {
        int[][] out = new int[src.length][];
        for (int i = 0; i < out.length; i++) {
            out[i] = src[idx[i]];
        }
        return out;
    }

    /**
     * Four rows, each a copy of values[0..3], so out[4r + c] gets values[c].
     */
    public static final int[] repeatRows(int[] out, int[] values) {
        int outIdx = 0;
        int value1 = values[0];
        int value1Copy = value1;
        int value2 = values[1];
        int value2Copy = value2;
        int value3 = values[2];
        int value3Copy = value3;
        int value4 = values[3];
        int value4Copy = value4;
        for (int i = 0; i < 4; i++) {
            out[outIdx] = value1;
            int outIdx2 = outIdx + 1;
            out[outIdx2] = value2Copy;
            int outIdx3 = outIdx2 + 1;
            out[outIdx3] = value3Copy;
            outIdx = outIdx3 + 1;
            out[outIdx] = value4Copy;
            outIdx++;
        }
        return out;
    }

    /**
     * values[i] fills out[4i] to out[4i+3], so each row of a 4 by 4 block is constant.
     */
    public static final int[] expandEach4(int[] out, int[] values) {
        int value0 = values[0];
        int value1 = values[1];
        int value2 = values[2];
        int value3 = values[3];
        out[0] = value0;
        out[1] = value0;
        out[2] = value0;
        out[3] = value0;
        out[4] = value1;
        out[5] = value1;
        out[6] = value1;
        out[7] = value1;
        out[8] = value2;
        out[9] = value2;
        out[10] = value2;
        out[11] = value2;
        out[12] = value3;
        out[13] = value3;
        out[14] = value3;
        out[15] = value3;
        return out;
    }

    /**
     * Copies a width by height window of bytes into out as unsigned ints. The destination row
     * stride is 1 << dstShift, while the source uses srcStride. The -1 in each row base cancels
     * the +1 in the loop. With dstShift 4, dstX 2 and dstY 1, row y starts at out[16*(1+y)+2], and
     * a source byte of -1 is stored as 255.
     */
    public static final int[] copyBlockBytes(int[] out, int width, int height, int dstX, int dstY, byte[] values, int srcStride, int srcX, int srcY, int dstShift) {
        for (int y = 0; y < height; y++) {
            int dstIdx = ((dstY + y) << dstShift) + dstX - 1;
            int srcIdx = (((srcY + y) * srcStride) + srcX) - 1;
            for (int x = 0; x < width; x++) {
                out[dstIdx + 1 + x] = values[srcIdx + 1 + x] & 255;
            }
        }
        return out;
    }

    /**
     * Entries from length onward keep their contents.
     */
    public static final int[] fillValue(int[] dst, int length, int value) {
        for (int i = 0; i < length; i++) {
            dst[i] = value;
        }
        return dst;
    }

    /**
     * Fills blockSize*blockSize entries with one rounded average. hasLeft adds BaseMath.sumAbove
     * and hasRight adds BaseMath.sumLeft; both together are shifted by shift, and one alone by
     * shift-1, after half the divisor is added. With shift 3, sums 400 and 408 give (808 + 4) >> 3
     * = 101, and 400 alone gives (400 + 2) >> 2 = 100. With neither, every entry is 128. The
     * one-sided cases need shift of at least 2.
     */
    public static final int[] computeDcPrediction(int[] out, byte[] values, int x, int y, int size, boolean hasLeft, boolean hasRight, int blockSize, int shift) {
        int dc;
        if (hasLeft) {
            int sum = BaseMath.sumAbove(values, x, y, size, blockSize);
            if (hasRight) {
                dc = (sum + BaseMath.sumLeft(values, x, y, size, blockSize) + (1 << (shift - 1))) >> shift;
            } else {
                dc = (sum + (1 << (shift - 2))) >> (shift - 1);
            }
        } else if (hasRight) {
            dc = (BaseMath.sumLeft(values, x, y, size, blockSize) + (1 << (shift - 2))) >> (shift - 1);
        } else {
            dc = 128;
        }
        return fillValue(out, blockSize * blockSize, dc);
    }

    /**
     * out[i*size + j] is BaseMath.clampByte(src1[i] - baseIndex + src2[j]), so src1 varies down
     * the rows and src2 across the columns. With src1[1] of 130, baseIndex 128 and src2[2] of 10,
     * out[size + 2] gets clampByte(12).
     */
    public static final int[] gatherChroma(int[] out, int[] src1, int[] src2, int baseIndex, int size) {
        int dstIdx = -1;
        for (int i = 0; i < size; i++) {
            int row = src1[i] - baseIndex;
            for (int j = 0; j < size; j++) {
                dstIdx++;
                out[dstIdx] = BaseMath.clampByte(row + src2[j]);
            }
        }
        return out;
    }

    /**
     * An index listed twice receives value twice.
     */
    public static final int[] addToIndices(int[] out, int[] indices, int value) {
        for (int i = 0; i < indices.length; i++) {
            out[indices[i]] += value;
        }
        return out;
    }

    /**
     * Returns 0 to size-1 and backs identity16 and identity64.
     */
    private static final int[] identityIndices(int size) {
        int[] indices = new int[size];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
