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

    // VP8
    public static com.quanoria.io.ByteArray toByteArray(final Object[] args) {
        return args.length == 0 ? null : (com.quanoria.io.ByteArray) args[0];
    }

    public static void checkParam(final String name, final Object value) {
        if (value == null)
            throw new IllegalArgumentException(name);
    }

    // 1 for a key frame, 2 for an inter frame
    public static int frameTypeOf(final com.quanoria.io.ByteArray frame) {
        return (frame.array[frame.offset] & 1) == 0 ? 1 : 2;
    }

    public static boolean boolArg(final Object[] args, final boolean value) {
        return args.length == 0 ? value : (Boolean) args[0];
    }

    // a flag, then the magnitude and its sign when the flag is set
    public static int readSignedValue(final BoolDecoder bd, final int bits) {
        if (bd.readBit() == 0)
            return 0;
        final int value = bd.readLiteral(bits);
        return bd.readBit() != 0 ? -value : value;
    }

    public static int clampIndex(final int index) {
        return index < 0 ? 0 : index > 127 ? 127 : index;
    }

    public static int clamp(final int min, final int max, final int value) {
        return value < min ? min : value > max ? max : value;
    }

    public static int clamp(final int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    public static int clampByte(final int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    // n sets of 4:2:0 planes of exactly width x height
    public static byte[][][] allocPlanes(final int n, final int width, final int height) {
        final byte[][][] sets = new byte[n][][];
        for (int i = 0; i < n; ++i)
            sets[i] = new byte[][]{new byte[width * height], new byte[(width >> 1) * (height >> 1)], new byte[(width >> 1) * (height >> 1)]};
        return sets;
    }

    public static void copyRefPlanes(final byte[][] src, final byte[][] dst) {
        for (int p = 0; p < 3; ++p)
            System.arraycopy(src[p], 0, dst[p], 0, dst[p].length);
    }

    // the four pixels of the row above (x, y)
    public static int[] gatherEdge(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        for (int i = 0, p = (y - 1) * stride + x; i < 4; ++i)
            out[i] = plane[p + i] & 255;
        return out;
    }

    // Vp8Predictor names its edges the other way round: its "above" helpers return the column
    // left of (x, y), its "left" helpers the row above it.
    public static int[] aboveRow4(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return column(out, plane, x, y, stride, 4);
    }

    public static int[] aboveRow8(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return column(out, plane, x, y, stride, 8);
    }

    public static int[] aboveRow16(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return column(out, plane, x, y, stride, 16);
    }

    public static int[] leftColumn4(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 4);
    }

    public static int[] leftColumn8(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 8);
    }

    public static int[] leftColumn16(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 16);
    }

    // the row above a sub-block and the four pixels above and right of it
    public static int[] leftColumnExtended(final int[] out, final byte[] plane, final int x, final int y, final int stride) {
        return row(out, plane, x, y, stride, 8);
    }

    public static int sumAbove(final byte[] plane, final int x, final int y, final int stride, final int n) {
        int sum = 0;
        for (int i = 0, p = y * stride + x - 1; i < n; ++i, p += stride)
            sum += plane[p] & 255;
        return sum;
    }

    public static int sumLeft(final byte[] plane, final int x, final int y, final int stride, final int n) {
        int sum = 0;
        for (int i = 0, p = (y - 1) * stride + x; i < n; ++i)
            sum += plane[p + i] & 255;
        return sum;
    }

    // the row above a block
    public static int sumBlockA(final byte[] plane, final int x, final int y, final int stride, final int n) {
        return sumLeft(plane, x, y, stride, n);
    }

    // the column left of a block
    public static int sumBlockB(final byte[] plane, final int x, final int y, final int stride, final int n) {
        return sumAbove(plane, x, y, stride, n);
    }

    private static int[] column(final int[] out, final byte[] plane, final int x, final int y, final int stride, final int n) {
        for (int i = 0, p = y * stride + x - 1; i < n; ++i, p += stride)
            out[i] = plane[p] & 255;
        return out;
    }

    private static int[] row(final int[] out, final byte[] plane, final int x, final int y, final int stride, final int n) {
        for (int i = 0, p = (y - 1) * stride + x; i < n; ++i)
            out[i] = plane[p + i] & 255;
        return out;
    }

    public static void writeLumaPlane(final byte[] plane, final int x, final int y, final int stride, final int[] block) {
        writeBlock(plane, x, y, stride, block, 16, 16);
    }

    public static void writeChromaPlane(final byte[] plane, final int x, final int y, final int stride, final int[] block) {
        writeBlock(plane, x, y, stride, block, 8, 8);
    }

    private static void writeBlock(final byte[] plane, final int x, final int y, final int stride, final int[] block, final int size, final int blockStride) {
        for (int r = 0; r < size; ++r)
            for (int c = 0, p = (y + r) * stride + x, b = r * blockStride; c < size; ++c)
                plane[p + c] = (byte) clamp(block[b + c]);
    }

    /**
     * Reads the tokens of a macroblock (RFC 6386 section 13) into state.modeProbs: blocks 0-15 luma,
     * 16-19 U, 20-23 V, 24 the second-order block. The left and above masks are those returned for
     * the neighbours. Returns a mask with a bit set for each block whose first token is not EOB.
     */
    public static int readResiduals(final BoolDecoder bd, final DecodeState state, final int hasY2, final int leftMask, final int aboveMask, final int y2Ctx) {
        final int[][] coeffs = state.modeProbs;
        final int[][][][] probs = state.coeffProbs;
        int mask = 0;
        int type = 3, first = 0;
        if (hasY2 != 0) {
            if (readTokens(bd, probs[1], y2Ctx, 0, coeffs[24]))
                mask |= 1 << 24;
            type = 0;
            first = 1;
        }
        for (int i = 0; i < 16; ++i) {
            final int above = (i > 3 ? mask >> (i - 4) : aboveMask >> (i + 12)) & 1;
            final int left = ((i & 3) != 0 ? mask >> (i - 1) : leftMask >> (i + 3)) & 1;
            if (readTokens(bd, probs[type], above + left, first, coeffs[i]))
                mask |= 1 << i;
        }
        for (int i = 16; i < 24; ++i) {
            final int above = ((i & 2) != 0 ? mask >> (i - 2) : aboveMask >> (i + 2)) & 1;
            final int left = ((i & 1) != 0 ? mask >> (i - 1) : leftMask >> (i + 1)) & 1;
            if (readTokens(bd, probs[2], above + left, 0, coeffs[i]))
                mask |= 1 << i;
        }
        return mask;
    }

    // one block's tokens into out in raster order; false when the first token is EOB
    private static boolean readTokens(final BoolDecoder bd, final int[][][] probs, final int ctx, final int first, final int[] out) {
        java.util.Arrays.fill(out, 0);
        int i = first;
        int[] p = probs[Constants.coeffBands[i]][ctx];
        if (bd.readBoolProb(p[0]) == 0)
            return false;
        while (true) {
            while (bd.readBoolProb(p[1]) == 0) {
                if (++i == 16)
                    return true;
                p = probs[Constants.coeffBands[i]][0];
            }
            int value;
            int next = 2;
            if (bd.readBoolProb(p[2]) == 0) {
                value = 1;
                next = 1;
            } else if (bd.readBoolProb(p[3]) == 0) {
                value = bd.readBoolProb(p[4]) == 0 ? 2 : 3 + bd.readBoolProb(p[5]);
            } else {
                final int cat;
                if (bd.readBoolProb(p[6]) == 0) {
                    cat = bd.readBoolProb(p[7]);
                } else {
                    final int high = bd.readBoolProb(p[8]);
                    cat = 2 + (high << 1) + bd.readBoolProb(p[9 + high]);
                }
                value = 0;
                for (final int prob : Constants.categoryProbs[cat])
                    value = (value << 1) + bd.readBoolProb(prob);
                value += Constants.categoryBase[cat];
            }
            out[Constants.zigzag[i]] = bd.readBit() != 0 ? -value : value;
            if (++i == 16)
                return true;
            p = probs[Constants.coeffBands[i]][next];
            if (bd.readBoolProb(p[0]) == 0)
                return true;
        }
    }

    /**
     * Dequantises a block and adds its inverse transform (RFC 6386 section 14.3) to the pixels of
     * block at offsets.
     */
    public static void addResidual(final int[] block, final int[] offsets, final int[] coeffs, final int dcQ, final int acQ) {
        final int[] t = new int[16];
        for (int i = 0; i < 4; ++i) {
            final int i0 = (short) (coeffs[i] * (i == 0 ? dcQ : acQ)), i1 = (short) (coeffs[4 + i] * acQ);
            final int i2 = (short) (coeffs[8 + i] * acQ), i3 = (short) (coeffs[12 + i] * acQ);
            final int a1 = i0 + i2, b1 = i0 - i2;
            final int c1 = ((i1 * 35468) >> 16) - (i3 + ((i3 * 20091) >> 16));
            final int d1 = (i1 + ((i1 * 20091) >> 16)) + ((i3 * 35468) >> 16);
            t[i] = (short) (a1 + d1);
            t[12 + i] = (short) (a1 - d1);
            t[4 + i] = (short) (b1 + c1);
            t[8 + i] = (short) (b1 - c1);
        }
        for (int r = 0; r < 16; r += 4) {
            final int i0 = t[r], i1 = t[r + 1], i2 = t[r + 2], i3 = t[r + 3];
            final int a1 = i0 + i2, b1 = i0 - i2;
            final int c1 = ((i1 * 35468) >> 16) - (i3 + ((i3 * 20091) >> 16));
            final int d1 = (i1 + ((i1 * 20091) >> 16)) + ((i3 * 35468) >> 16);
            block[offsets[r]] += (a1 + d1 + 4) >> 3;
            block[offsets[r + 3]] += (a1 - d1 + 4) >> 3;
            block[offsets[r + 1]] += (b1 + c1 + 4) >> 3;
            block[offsets[r + 2]] += (b1 - c1 + 4) >> 3;
        }
    }

    // the dequantised inverse Walsh-Hadamard transform of the second-order block: the 16 luma DCs
    public static int[] transformDc(final int[] coeffs, final int dcQ, final int acQ) {
        final int[] t = new int[16];
        for (int i = 0; i < 4; ++i) {
            final int i0 = coeffs[i] * (i == 0 ? dcQ : acQ), i1 = coeffs[4 + i] * acQ;
            final int i2 = coeffs[8 + i] * acQ, i3 = coeffs[12 + i] * acQ;
            final int a1 = i0 + i3, b1 = i1 + i2, c1 = i1 - i2, d1 = i0 - i3;
            t[i] = a1 + b1;
            t[4 + i] = c1 + d1;
            t[8 + i] = a1 - b1;
            t[12 + i] = d1 - c1;
        }
        final int[] dc = new int[16];
        for (int r = 0; r < 16; r += 4) {
            final int a1 = t[r] + t[r + 3], b1 = t[r + 1] + t[r + 2];
            final int c1 = t[r + 1] - t[r + 2], d1 = t[r] - t[r + 3];
            dc[r] = (a1 + b1 + 3) >> 3;
            dc[r + 1] = (c1 + d1 + 3) >> 3;
            dc[r + 2] = (a1 - b1 + 3) >> 3;
            dc[r + 3] = (d1 - c1 + 3) >> 3;
        }
        return dc;
    }

    /**
     * Intra macroblock with a whole-block luma mode: prediction plus residual, written to the
     * image.
     */
    public static void predictMacroblock(final byte[][] image, final DecodeState state, final FrameContext4 ctx, final int mode, final int uvMode, final int coeffs, final int x, final int y, final boolean hasLeft, final boolean hasAbove) {
        final int[] luma = Vp8Predictor.predictLuma16(ctx.mvContext.luma, ctx, image[0], mode, x, y, hasLeft, hasAbove);
        final int[][] blocks = state.modeProbs;
        if ((coeffs & 0x100ffff) != 0) {
            final int[] dc = (coeffs & 0x1000000) == 0 ? blocks[24] : transformDc(blocks[24], ctx.predZ, ctx.limitA);
            for (int i = 0; i < 16; ++i) {
                blocks[i][0] = dc[i];
                addResidual(luma, Vp8Predictor.subblockOffsets[i], blocks[i], 1, ctx.predY);
            }
        }
        writeLumaPlane(image[0], x, y, ctx.width, luma);
        predictChroma(image, state, ctx, uvMode, coeffs, x, y, hasLeft, hasAbove);
    }

    /**
     * Intra macroblock of sixteen 4x4 luma sub-blocks, modes four bits each in raster order, each
     * predicted from the pixels written before it. aboveRight holds the four pixels above and
     * right of the macroblock, which the right column of sub-blocks uses.
     */
    public static void predictSubblocks(final byte[][] image, final DecodeState state, final FrameContext4 ctx, final int uvMode, final long modes, final int coeffs, final int x, final int y, final boolean hasLeft, final boolean hasAbove, final int[] aboveRight) {
        final int[] block = ctx.mvContext.luma;
        final byte[] plane = image[0];
        for (int i = 0; i < 16; ++i) {
            final int bx = x + ((i & 3) << 2), by = y + ((i >> 2) << 2);
            Vp8Predictor.predictLuma4(block, ctx, plane, (int) (modes >>> (i << 2)) & 15, bx, by, hasLeft || (i & 3) != 0, hasAbove || i > 3, (i & 3) == 3 ? aboveRight : null);
            if ((coeffs >> i & 1) != 0)
                addResidual(block, Vp8Predictor.defaultOffsets, state.modeProbs[i], ctx.predX, ctx.predY);
            writeBlock(plane, bx, by, ctx.width, block, 4, 4);
        }
        predictChroma(image, state, ctx, uvMode, coeffs, x, y, hasLeft, hasAbove);
    }

    private static void predictChroma(final byte[][] image, final DecodeState state, final FrameContext4 ctx, final int uvMode, final int coeffs, final int x, final int y, final boolean hasLeft, final boolean hasAbove) {
        final int[][] blocks = state.modeProbs;
        for (int p = 1; p < 3; ++p) {
            final int[] chroma = Vp8Predictor.predictChroma8(p == 1 ? ctx.mvContext.cb : ctx.mvContext.cr, ctx, image[p], uvMode, x >> 1, y >> 1, hasLeft, hasAbove);
            for (int i = 0, b = 12 + (p << 2); i < 4; ++i)
                if ((coeffs >> (b + i) & 1) != 0)
                    addResidual(chroma, Vp8Predictor.chromaOffsets[i], blocks[b + i], ctx.limitB, ctx.limitC);
            writeChromaPlane(image[p], x >> 1, y >> 1, ctx.stride, chroma);
        }
    }

    // a motion vector (RFC 6386 section 17), row then column, in eighth pixels, added to base
    public static int readMv(final BoolDecoder bd, final DecodeState state, final int base) {
        final int row = readMvComponent(bd, state.mvProbs[0]) << 1;
        final int col = readMvComponent(bd, state.mvProbs[1]) << 1;
        return MotionVector.packVector(MotionVector.signedXOf(base) + col, MotionVector.signedYOf(base) + row);
    }

    private static int readMvComponent(final BoolDecoder bd, final int[] p) {
        int x = 0;
        if (bd.readBoolProb(p[0]) != 0) {
            for (int i = 0; i < 3; ++i)
                x += bd.readBoolProb(p[9 + i]) << i;
            for (int i = 9; i > 3; --i)
                x += bd.readBoolProb(p[9 + i]) << i;
            if ((x & 0xfff0) == 0 || bd.readBoolProb(p[12]) != 0)
                x += 8;
        } else {
            int index = 0;
            while ((index = Constants.shortMvTree[index + bd.readBoolProb(p[2 + (index >> 1)])]) > 0)
                ;
            x = -index;
        }
        return x != 0 && bd.readBoolProb(p[1]) != 0 ? -x : x;
    }

    // a split motion vector: the left or above one, zero, or a new one relative to best
    public static int readSubMv(final BoolDecoder bd, final DecodeState state, final int leftMv, final int aboveMv, final int best) {
        final boolean leftZero = MotionVector.isEmptyPacked(leftMv), aboveZero = MotionVector.isEmptyPacked(aboveMv);
        final boolean same = MotionVector.samePacked(leftMv, aboveMv);
        final int context = same ? (leftZero ? 4 : 3) : aboveZero ? 2 : leftZero ? 1 : 0;
        switch (bd.readTree(Constants.subMvTree, Constants.subMvProbs[context])) {
        case 0:
            return leftMv;
        case 1:
            return aboveMv;
        case 2:
            return 0;
        default:
            return readMv(bd, state, best);
        }
    }

}
