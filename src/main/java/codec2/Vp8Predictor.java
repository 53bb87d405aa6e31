/*
 * Builds prediction blocks for a macroblock decoder. The intra predictors fill an int array from
 * samples of a byte plane that sit above and to the left of the block. The inter predictors read
 * motion-shifted samples from the planes in dstPlanes and write them into ctx.mvContext.luma, cb
 * and cr. Each vector component is split into a whole-sample step (value >> 3) and a fraction
 * (value & 7); the fraction picks a tap set from ctx.filterLevels, and a null set means a plain
 * copy. A horizontal pass fills the shared scratch array ctx.mvProbs, then a vertical pass reads
 * it, so each block's vertical pass must finish before the next block's horizontal pass starts.
 * Row and column reads outside the plane are clamped to its edge, and the intra paths mostly use
 * 127 for missing left samples and 129 for missing above samples.
 */
package codec2;

/**
 * VP8 intra/inter prediction and 6-tap sub-pel motion interpolation.
 */
public final class Vp8Predictor {
    // --- luma 4x4 sub-block placement maps ---
    public static final int[][] subblockOffsets = TransformTables.subBlock4x16;
    // --- chroma 4x4 sub-block placement maps ---
    public static final int[][] chromaOffsets = TransformTables.subBlock4x8;
    // --- 16x16 default placement ---
    public static final int[] defaultOffsets = TransformTables.identity16;
    // --- sub-pel filter banks ---
    private static int[][] sixTapFilters = {null, {0, -6, 123, 12, -1, 0}, {2, -11, 108, 36, -8, 1}, {0, -9, 93, 50, -6, 0}, {3, -16, 77, 77, -16, 3}, {0, -6, 50, 93, -9, 0}, {1, -8, 36, 108, -11, 2}, {0, -1, 12, 123, -6, 0}};
    /**
     * Like the six-tap rows above, each non-null row sums to 128 (here 112 + 16, 96 + 32 and so
     * on), so the filter loops' "+ 64 >> 7" rounds the weighted sum back to sample scale. The two
     * weights sit in tap positions 2 and 3, which the loops apply to the sample at the target
     * column and the one to its right. Their first tap is zero, so the 4-tap branches handle them.
     */
    private static int[][] bilinearFilters = {null, {0, 0, 112, 16, 0, 0}, {0, 0, 96, 32, 0, 0}, {0, 0, 80, 48, 0, 0}, {0, 0, 64, 64, 0, 0}, {0, 0, 48, 80, 0, 0}, {0, 0, 32, 96, 0, 0}, {0, 0, 16, 112, 0, 0}};
    /**
     * All eight entries are null, so every fraction drawn from this bank takes the whole-sample
     * copy paths.
     */
    private static int[][] emptyFilters = {null, null, null, null, null, null, null, null};
    /**
     * Entry 0 of every bank is null, so fraction 0 always means a plain copy with no filtering.
     * Banks 1 and 2 are the same array object, so a change to one shows in both.
     */
    public static final int[][][] filterBanks = {sixTapFilters, bilinearFilters, bilinearFilters, emptyFilters};

    // --- frame-edge defaults ---
    private static int[] aboveDefault = TransformTables.fillValue(new int[16], 16, 129);
    /**
     * Both default edges hold sixteen entries, enough for the 16-wide predictors; the 4- and
     * 8-wide callees receive the same arrays. They are shared statics handed straight to
     * TransformTables helpers, so any write into them would change every later prediction that
     * falls back to them.
     */
    private static int[] leftDefault = TransformTables.fillValue(new int[16], 16, 127);

    /**
     * Handles modes 0 to 3 for a 16x16 luma block and addresses the plane with ctx.width as its
     * row pitch, where the chroma predictor uses ctx.stride. Any other mode value returns dst
     * without writing to it.
     */
    public static int[] predictLuma16(int[] dst, FrameContext4 ctx, byte[] plane, int mode, int x, int y, boolean hasAbove, boolean hasLeft) {
        switch (mode) {
            case 0: {
                // The DC helper receives the neighbour flags itself; the trailing arguments 16 and
                // 5 differ from the chroma call's 8 and 4.
                return TransformTables.computeDcPrediction(dst, plane, x, y, ctx.width, hasAbove, hasLeft, 16, 5);
            }
            case 1: {
                // With a left neighbour, the column is read by leftColumn16, which is given
                // ctx.uvModes as its target array. Without one, the shared table of 127s is used
                // and the plane is not touched.
                int[] left = hasLeft ? BaseMath.leftColumn16(ctx.uvModes, plane, x, y, ctx.width) : leftDefault;
                return TransformTables.tile16Rows(dst, left);
            }
            case 2: {
                // ctx.yModes serves as the target array for the above row; a missing above
                // neighbour gives the shared table of 129s instead.
                int[] above = hasAbove ? BaseMath.aboveRow16(ctx.yModes, plane, x, y, ctx.width) : aboveDefault;
                return TransformTables.expandEach16(dst, above);
            }
            case 3: {
                int[] above = hasAbove ? BaseMath.aboveRow16(ctx.yModes, plane, x, y, ctx.width) : aboveDefault;
                int[] left = hasLeft ? BaseMath.leftColumn16(ctx.uvModes, plane, x, y, ctx.width) : leftDefault;
                // The corner sample follows the same rule in every mode that needs both edges.
                int corner;
                // If either neighbour is missing, the corner is 129 when only the left one exists,
                // and 127 when the left one is missing, including the case where both are missing.
                if (!hasAbove || !hasLeft) {
                    corner = hasLeft ? 129 : 127;
                } else {
                    // With both neighbours present, the corner is the sample diagonally up-left of
                    // the block, read unsigned through & 0xFF. Example: x = 16, y = 32, width 320
                    // gives index 31 * 320 + 15 = 9935.
                    corner = plane[(y - 1) * ctx.width + (x - 1)] & 0xFF;
                }
                return TransformTables.gatherChroma(dst, above, left, corner, 16);
            }
        }
        // Reached only for an unhandled mode, so the caller gets back its own array unchanged.
        return dst;
    }

    /**
     * Fills a 4x4 block (16 entries of dst) for modes 0 to 9 and leaves dst as it was for any
     * other value. sub, when not null, replaces entries 4 to 7 of the 8-entry left column used by
     * modes 2, 4 and 7. ctx.yModes and ctx.uvModes are written as scratch edges in several modes,
     * so their previous contents do not survive a call.
     */
    public static int[] predictLuma4(int[] dst, FrameContext4 ctx, byte[] plane, int mode, int x, int y, boolean hasAbove, boolean hasLeft, int[] sub) {
        int[] left;
        int[] above;
        int corner;
        switch (mode) {
            case 0: {
                // With neither neighbour the block is a flat 128.
                int avg = 128;
                if (hasAbove) {
                    int top = BaseMath.sumAbove(plane, x, y, ctx.width, 4);
                    int lft = hasLeft ? BaseMath.sumLeft(plane, x, y, ctx.width, 4) : 508;
                    // Sum of the available edges plus 4, shifted right by 3, is a rounded mean of
                    // eight samples. Example: four above samples of 100 (sum 400) and four left of
                    // 120 (sum 480) give (400 + 480 + 4) >> 3 = 110; without the left ones the
                    // constant 508 stands in, giving (400 + 508 + 4) >> 3 = 114.
                    avg = top + lft + 4 >> 3;
                } else if (hasLeft) {
                    // Only the left edge exists here. Example: left sum 480 gives (480 + 516 + 4)
                    // >> 3 = 125.
                    avg = BaseMath.sumLeft(plane, x, y, ctx.width, 4) + 516 + 4 >> 3;
                }
                // Every one of the 16 entries receives the same average.
                return TransformTables.fillValue(dst, 16, avg);
            }
            case 1: {
                // Edge reads use the 4-sample helpers, with the same shared default tables as the
                // 16x16 path when a neighbour is missing.
                int[] above2 = hasAbove ? BaseMath.aboveRow4(ctx.yModes, plane, x, y, ctx.width) : aboveDefault;
                int[] left2 = hasLeft ? BaseMath.leftColumn4(ctx.uvModes, plane, x, y, ctx.width) : leftDefault;
                int corner2;
                // Same corner rule as the other modes: 129 with only a left neighbour, 127 without
                // a left neighbour.
                if (!hasAbove || !hasLeft) {
                    corner2 = hasLeft ? 129 : 127;
                } else {
                    corner2 = plane[(y - 1) * ctx.width + (x - 1)] & 0xFF;
                }
                return TransformTables.gatherChroma(dst, above2, left2, corner2, 4);
            }
            case 2: {
                // Without a left edge there is nothing to smooth, so the whole block is 127 and
                // the plane is not read.
                if (!hasLeft) {
                    return TransformTables.fillValue(dst, 16, 127);
                }
                // hasLeft is known true here, so the corner depends on hasAbove alone and falls
                // back to 129.
                corner = hasAbove ? plane[(y - 1) * ctx.width + (x - 1)] & 0xFF : 129;
                // The 8-entry left column comes back in ctx.uvModes, and applyEdgeExtension may
                // then overwrite entries 4 to 7. This mode reads only left[0] to left[4], so of
                // the extension only sub[0] matters.
                left = applyEdgeExtension(BaseMath.leftColumn8(ctx.uvModes, plane, x, y, ctx.width), sub);
                // Each p value fills four indices spaced 4 apart: p0 goes to 0, 4, 8 and 12, p1 to
                // 1, 5, 9 and 13, and so on. The three-sample window slides down the left edge by
                // one per value. Example: corner 50 and left 60, 70 give (50 + 120 + 70 + 2) >> 2
                // = 60.
                int p0 = smoothEdge(corner, left[0], left[1]);
                dst[12] = p0;
                dst[8] = p0;
                dst[4] = p0;
                dst[0] = p0;
                int p1 = smoothEdge(left[0], left[1], left[2]);
                dst[13] = p1;
                dst[9] = p1;
                dst[5] = p1;
                dst[1] = p1;
                int p2 = smoothEdge(left[1], left[2], left[3]);
                dst[14] = p2;
                dst[10] = p2;
                dst[6] = p2;
                dst[2] = p2;
                int p3 = smoothEdge(left[2], left[3], left[4]);
                dst[15] = p3;
                dst[11] = p3;
                dst[7] = p3;
                dst[3] = p3;
                return dst;
            }
            case 3: {
                // Without an above edge the block is a flat 129 and the plane is not read.
                if (!hasAbove) {
                    return TransformTables.fillValue(dst, 16, 129);
                }
                // hasAbove is known true, so only hasLeft decides the corner; a missing left
                // neighbour gives 127.
                corner = hasLeft ? plane[(y - 1) * ctx.width + (x - 1)] & 0xFF : 127;
                above = BaseMath.aboveRow4(ctx.yModes, plane, x, y, ctx.width);
                // Each value fills four consecutive indices: p00 goes to 0 to 3, p01 to 4 to 7,
                // p02 to 8 to 11 and p03 to 12 to 15. The windows walk from the corner along the
                // above row.
                int p00 = smoothEdge(corner, above[0], above[1]);
                dst[3] = p00;
                dst[2] = p00;
                dst[1] = p00;
                dst[0] = p00;
                int p01 = smoothEdge(above[0], above[1], above[2]);
                dst[7] = p01;
                dst[6] = p01;
                dst[5] = p01;
                dst[4] = p01;
                int p02 = smoothEdge(above[1], above[2], above[3]);
                dst[11] = p02;
                dst[10] = p02;
                dst[9] = p02;
                dst[8] = p02;
                // Only four above samples are read, so the last window repeats above[3] as its
                // third input.
                int p03 = smoothEdge(above[2], above[3], above[3]);
                dst[15] = p03;
                dst[14] = p03;
                dst[13] = p03;
                dst[12] = p03;
                return dst;
            }
            case 4: {
                // Missing left edge again gives a flat 127 block.
                if (!hasLeft) {
                    return TransformTables.fillValue(dst, 16, 127);
                }
                // This mode uses all eight left entries, so a non-null sub directly sets the
                // inputs of the lower windows.
                left = applyEdgeExtension(BaseMath.leftColumn8(ctx.uvModes, plane, x, y, ctx.width), sub);
                // With r = i >> 2 and c = i & 3, every index i receives the value for r + c.
                // Example: indices 8, 5 and 2 all have r + c = 2 and get q2, smoothed over
                // left[2], left[3] and left[4].
                dst[0] = smoothEdge(left[0], left[1], left[2]);
                int q1 = smoothEdge(left[1], left[2], left[3]);
                dst[4] = q1;
                dst[1] = q1;
                int q2 = smoothEdge(left[2], left[3], left[4]);
                dst[8] = q2;
                dst[5] = q2;
                dst[2] = q2;
                int q3 = smoothEdge(left[3], left[4], left[5]);
                dst[12] = q3;
                dst[9] = q3;
                dst[6] = q3;
                dst[3] = q3;
                int q4 = smoothEdge(left[4], left[5], left[6]);
                dst[13] = q4;
                dst[10] = q4;
                dst[7] = q4;
                int q5 = smoothEdge(left[5], left[6], left[7]);
                dst[14] = q5;
                dst[11] = q5;
                // Index 15 has r + c = 6, past the last full window, so left[7] is repeated as the
                // third input.
                dst[15] = smoothEdge(left[6], left[7], left[7]);
                return dst;
            }
            case 5: {
                // Modes 5, 6 and 8 share this setup: the corner rule, then 4-sample above and left
                // edges.
                if (!hasAbove || !hasLeft) {
                    corner = hasLeft ? 129 : 127;
                } else {
                    corner = plane[(y - 1) * ctx.width + (x - 1)] & 0xFF;
                }
                // The shared context arrays serve directly as edge buffers. When a neighbour is
                // missing, its first four entries are overwritten with 129 (above) or 127 (left),
                // so whatever the arrays held before is lost.
                above = ctx.yModes;
                left = ctx.uvModes;
                if (hasAbove) {
                    above = BaseMath.aboveRow4(above, plane, x, y, ctx.width);
                } else {
                    above[0] = 129;
                    above[1] = 129;
                    above[2] = 129;
                    above[3] = 129;
                }
                if (hasLeft) {
                    left = BaseMath.leftColumn4(left, plane, x, y, ctx.width);
                } else {
                    left[0] = 127;
                    left[1] = 127;
                    left[2] = 127;
                    left[3] = 127;
                }
                // With r = i >> 2 and c = i & 3, indices with equal c - r share one value. Going
                // from c - r = -3 (index 12) to 3 (index 3), the window walks from above[3]
                // through the corner to left[3]. Example: indices 0, 5, 10 and 15 all have c - r =
                // 0 and get the window centred on the corner.
                dst[12] = smoothEdge(above[3], above[2], above[1]);
                int ad0 = smoothEdge(above[2], above[1], above[0]);
                dst[8] = ad0;
                dst[13] = ad0;
                int ad1 = smoothEdge(above[1], above[0], corner);
                dst[4] = ad1;
                dst[9] = ad1;
                dst[14] = ad1;
                int ad2 = smoothEdge(above[0], corner, left[0]);
                dst[0] = ad2;
                dst[5] = ad2;
                dst[10] = ad2;
                dst[15] = ad2;
                int ad3 = smoothEdge(corner, left[0], left[1]);
                dst[1] = ad3;
                dst[6] = ad3;
                dst[11] = ad3;
                int ad4 = smoothEdge(left[0], left[1], left[2]);
                dst[2] = ad4;
                dst[7] = ad4;
                dst[3] = smoothEdge(left[1], left[2], left[3]);
                return dst;
            }
            case 6: {
                if (!hasAbove || !hasLeft) {
                    corner = hasLeft ? 129 : 127;
                } else {
                    corner = plane[(y - 1) * ctx.width + (x - 1)] & 0xFF;
                }
                above = ctx.yModes;
                left = ctx.uvModes;
                if (hasAbove) {
                    above = BaseMath.aboveRow4(above, plane, x, y, ctx.width);
                } else {
                    above[0] = 129;
                    above[1] = 129;
                    above[2] = 129;
                    above[3] = 129;
                }
                if (hasLeft) {
                    left = BaseMath.leftColumn4(left, plane, x, y, ctx.width);
                } else {
                    left[0] = 127;
                    left[1] = 127;
                    left[2] = 127;
                    left[3] = 127;
                }
                // Mixes three-sample smoothEdge windows with two-sample rounded averages (a + b +
                // 1) >> 1 along the corner and left edge.
                dst[12] = smoothEdge(above[2], above[1], above[0]);
                int as0 = smoothEdge(above[1], above[0], corner);
                dst[8] = as0;
                int as1 = smoothEdge(above[0], corner, left[0]);
                dst[13] = as1;
                dst[4] = as1;
                // Example of the two-sample form: corner 50 and left[0] 61 give (50 + 61 + 1) >> 1
                // = 56, shared by indices 0 and 9.
                int as2 = corner + left[0] + 1 >> 1;
                dst[9] = as2;
                dst[0] = as2;
                int as3 = smoothEdge(corner, left[0], left[1]);
                dst[14] = as3;
                dst[5] = as3;
                int as4 = left[0] + left[1] + 1 >> 1;
                dst[10] = as4;
                dst[1] = as4;
                int as5 = smoothEdge(left[0], left[1], left[2]);
                dst[15] = as5;
                dst[6] = as5;
                int as6 = left[1] + left[2] + 1 >> 1;
                dst[11] = as6;
                dst[2] = as6;
                dst[7] = smoothEdge(left[1], left[2], left[3]);
                // Index 3 is a plain pair average of the last two left samples; left[3] is not
                // smoothed with anything beyond it.
                dst[3] = left[2] + left[3] + 1 >> 1;
                return dst;
            }
            case 7: {
                if (!hasLeft) {
                    return TransformTables.fillValue(dst, 16, 127);
                }
                left = applyEdgeExtension(BaseMath.leftColumn8(ctx.uvModes, plane, x, y, ctx.width), sub);
                dst[0] = left[0] + left[1] + 1 >> 1;
                dst[4] = smoothEdge(left[0], left[1], left[2]);
                int b7 = left[1] + left[2] + 1 >> 1;
                dst[8] = b7;
                dst[1] = b7;
                int b8 = smoothEdge(left[1], left[2], left[3]);
                dst[5] = b8;
                dst[12] = b8;
                int b9 = left[2] + left[3] + 1 >> 1;
                dst[9] = b9;
                dst[2] = b9;
                int b10 = smoothEdge(left[2], left[3], left[4]);
                dst[13] = b10;
                dst[6] = b10;
                int b11 = left[3] + left[4] + 1 >> 1;
                dst[10] = b11;
                dst[3] = b11;
                int b12 = smoothEdge(left[3], left[4], left[5]);
                dst[14] = b12;
                dst[7] = b12;
                dst[11] = smoothEdge(left[4], left[5], left[6]);
                dst[15] = smoothEdge(left[5], left[6], left[7]);
                return dst;
            }
            case 8: {
                if (!hasAbove || !hasLeft) {
                    corner = hasLeft ? 129 : 127;
                } else {
                    corner = plane[(y - 1) * ctx.width + (x - 1)] & 0xFF;
                }
                above = ctx.yModes;
                left = ctx.uvModes;
                if (hasAbove) {
                    above = BaseMath.aboveRow4(above, plane, x, y, ctx.width);
                } else {
                    above[0] = 129;
                    above[1] = 129;
                    above[2] = 129;
                    above[3] = 129;
                }
                if (hasLeft) {
                    left = BaseMath.leftColumn4(left, plane, x, y, ctx.width);
                } else {
                    left[0] = 127;
                    left[1] = 127;
                    left[2] = 127;
                    left[3] = 127;
                }
                // Same mixture as mode 6 but spread along the above row. Pair averages and
                // three-sample windows alternate from above[3] towards the corner, and only the
                // last two indices use left samples.
                dst[12] = above[3] + above[2] + 1 >> 1;
                dst[13] = smoothEdge(above[3], above[2], above[1]);
                int hs0 = above[2] + above[1] + 1 >> 1;
                dst[8] = hs0;
                dst[14] = hs0;
                int hs1 = smoothEdge(above[2], above[1], above[0]);
                dst[9] = hs1;
                dst[15] = hs1;
                int hs2 = above[1] + above[0] + 1 >> 1;
                dst[10] = hs2;
                dst[4] = hs2;
                int hs3 = smoothEdge(above[1], above[0], corner);
                dst[11] = hs3;
                dst[5] = hs3;
                int hs4 = above[0] + corner + 1 >> 1;
                dst[6] = hs4;
                dst[0] = hs4;
                int hs5 = smoothEdge(above[0], corner, left[0]);
                dst[7] = hs5;
                dst[1] = hs5;
                // Indices 2 and 3 are the only outputs here that read left[1] and left[2].
                dst[2] = smoothEdge(corner, left[0], left[1]);
                dst[3] = smoothEdge(left[0], left[1], left[2]);
                return dst;
            }
            case 9: {
                // Without an above edge the block is a flat 129.
                if (!hasAbove) {
                    return TransformTables.fillValue(dst, 16, 129);
                }
                above = BaseMath.aboveRow4(ctx.yModes, plane, x, y, ctx.width);
                // Each bs sum already holds a pair sum plus 1, so bs >> 1 is the rounded pair
                // average. (bsA + bsB) >> 2 equals (a + 2b + c + 2) >> 2, the smoothEdge result.
                // Example: above 10, 20, 30, 40 give bs0 = 31 and bs1 = 51, so dst[0] = 15 and
                // dst[1] = 82 >> 2 = 20.
                int bs0 = above[0] + above[1] + 1;
                int bs1 = above[1] + above[2] + 1;
                int bs2 = above[2] + above[3] + 1;
                int bs3 = above[3];
                dst[0] = bs0 >> 1;
                dst[1] = bs0 + bs1 >> 2;
                int bse = bs1 >> 1;
                dst[2] = bse;
                dst[4] = bse;
                int bso = bs1 + bs2 >> 2;
                dst[3] = bso;
                dst[5] = bso;
                int bs8 = bs2 >> 1;
                dst[6] = bs8;
                dst[8] = bs8;
                // Expands to (above[2] + 3 * above[3] + 2) >> 2. With the example above, bs2 = 71
                // and (71 + 80 + 1) >> 2 = 38.
                int bs9 = bs2 + (bs3 << 1) + 1 >> 2;
                dst[7] = bs9;
                dst[9] = bs9;
                // Indices 10 to 15 lie past the reach of the four above samples and all take
                // above[3] unchanged.
                dst[15] = bs3;
                dst[14] = bs3;
                dst[13] = bs3;
                dst[12] = bs3;
                dst[11] = bs3;
                dst[10] = bs3;
                return dst;
            }
        }
        // An unhandled mode leaves dst as it was.
        return dst;
    }

    // overwrites entries 4..7 of the edge with the supplied extension, when there is one
    private static int[] applyEdgeExtension(int[] edge, int[] extension) {
        // A null extension keeps all eight entries as read from the plane.
        if (extension == null) {
            return edge;
        }
        // The write is in place into the array leftColumn8 returned, so the extension values stay
        // in that array after the call. Entries 0 to 3 are never touched.
        edge[4] = extension[0];
        edge[5] = extension[1];
        edge[6] = extension[2];
        edge[7] = extension[3];
        return edge;
    }

    /**
     * Handles modes 0 to 3 for an 8x8 chroma block, using ctx.stride as the row pitch. Any other
     * mode returns dst unchanged.
     */
    public static int[] predictChroma8(int[] dst, FrameContext4 ctx, byte[] plane, int mode, int x, int y, boolean hasAbove, boolean hasLeft) {
        switch (mode) {
            case 0: {
                // The block size 8 and trailing 4 are passed to the same DC helper the luma path
                // calls with 16 and 5.
                return TransformTables.computeDcPrediction(dst, plane, x, y, ctx.stride, hasAbove, hasLeft, 8, 4);
            }
            case 1: {
                // Reads up to eight left samples into ctx.uvModes, or hands over the 16-entry
                // default table of 127s.
                int[] left = hasLeft ? BaseMath.leftColumn8(ctx.uvModes, plane, x, y, ctx.stride) : leftDefault;
                return TransformTables.expandColumns8(dst, left);
            }
            case 2: {
                int[] above = hasAbove ? BaseMath.aboveRow8(ctx.yModes, plane, x, y, ctx.stride) : aboveDefault;
                return TransformTables.expandEach8(dst, above);
            }
            case 3: {
                // Both edges are fetched with the 8-sample helpers and the shared defaults, as in
                // the luma plane mode.
                int[] above = hasAbove ? BaseMath.aboveRow8(ctx.yModes, plane, x, y, ctx.stride) : aboveDefault;
                int[] left = hasLeft ? BaseMath.leftColumn8(ctx.uvModes, plane, x, y, ctx.stride) : leftDefault;
                int corner;
                // Same corner rule as the luma modes; when both neighbours exist, the corner index
                // uses ctx.stride rather than ctx.width.
                if (!hasAbove || !hasLeft) {
                    corner = hasLeft ? 129 : 127;
                } else {
                    corner = plane[(y - 1) * ctx.stride + (x - 1)] & 0xFF;
                }
                return TransformTables.gatherChroma(dst, above, left, corner, 8);
            }
        }
        return dst;
    }

    /**
     * Calls copyBlockBytes three times: the 16x16 luma array with plane 0 at (x, y), then cb and
     * cr with planes 1 and 2 at half the coordinates. No sub-sample filtering is involved.
     */
    public static void copyPredictedMacroblock(int x, int y, byte[][] dstPlanes, FrameContext4 ctx) {
        // Chroma coordinates are the luma ones halved. Example: x = 48, y = 32 give 24 and 16.
        int cw = x >> 1;
        int ch = y >> 1;
        // Luma rows are pitched by ctx.width and chroma rows by ctx.stride, matching the intra
        // predictors.
        TransformTables.copyBlockBytes(ctx.mvContext.luma, 16, 16, 0, 0, dstPlanes[0], ctx.width, x, y, 4);
        TransformTables.copyBlockBytes(ctx.mvContext.cb, 8, 8, 0, 0, dstPlanes[1], ctx.stride, cw, ch, 3);
        TransformTables.copyBlockBytes(ctx.mvContext.cr, 8, 8, 0, 0, dstPlanes[2], ctx.stride, cw, ch, 3);
    }

    /**
     * Predicts the 16x16 luma block and both 8x8 chroma blocks from one packed vector. It reads
     * dstPlanes and writes into ctx.mvContext.luma, cb and cr. Luma is filtered separably,
     * horizontal into scratch and then vertical.
     */
    public static void reconstructMacroblock(FrameContext4 ctx, byte[][] dstPlanes, int x, int y, int mv) {
        // An empty packed vector skips both filter passes and returns before ctx.mvProbs is
        // touched.
        if (MotionVector.isEmptyPacked(mv)) {
            copyPredictedMacroblock(x, y, dstPlanes, ctx);
            return;
        }
        // The arithmetic shift rounds toward negative infinity, and the & 7 fraction is always 0
        // to 7, so (value >> 3) * 8 + (value & 7) equals the value. Example: mvx = -5 gives px = x
        // - 1 and fraction 3.
        int mvx = MotionVector.signedXOf(mv);
        int mvy = MotionVector.signedYOf(mv);
        int px = x + (mvx >> 3);
        int py = y + (mvy >> 3);
        // A null tap set selects the copy loops in that direction; otherwise the six values are
        // applied as t0 to t5.
        int[] hTaps = ctx.filterLevels[mvx & 7];
        int[] vTaps = ctx.filterLevels[mvy & 7];
        int[] out = ctx.mvContext.luma;
        byte[] src = dstPlanes[0];
        int stride = ctx.width;
        // Scratch shared with the chroma and sub-block paths; this pass writes 21 rows of 16, so
        // it needs at least 336 entries.
        int[] buf = ctx.mvProbs;
        // Plane height in rows, derived from the array length. Every source row index is clamped
        // into 0 .. rows - 1. Example: py = -3 reads rows -5 to 15, and rows -5 to -1 all repeat
        // row 0.
        int rows = src.length / stride;
        // horizontal pass: 21 rows (two above, three below the block) of 16 samples each into buf
        if (hTaps == null) {
            // Unclamped copy when columns px to px + 15 all lie inside the row. The test also
            // sends px + 16 == stride to the clamped loop, which yields the same values there
            // since no column is clamped.
            if (px >= 0 && px + 16 < stride) {
                int k = -1;
                for (int r = -2; r < 19; r++) {
                    // p starts one sample before px because each read pre-increments it.
                    int p = BaseMath.clamp(0, rows - 1, py + r) * stride + px - 1;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                }
            } else {
                // Near the left or right edge each column is clamped separately, so columns
                // outside the plane repeat its first or last sample.
                int k = -1;
                int maxX = stride - 1;
                for (int r = -2; r < 19; r++) {
                    int p = BaseMath.clamp(0, rows - 1, py + r) * stride;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 1)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 2)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 3)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 4)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 5)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 6)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 7)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 8)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 9)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 10)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 11)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 12)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 13)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 14)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, px + 15)] & 0xFF;
                }
            }
        } else {
            int t0 = hTaps[0];
            int t1 = hTaps[1];
            int t2 = hTaps[2];
            int t3 = hTaps[3];
            int t4 = hTaps[4];
            int t5 = hTaps[5];
            // Interior fast path: the windows read px - 2 to px + 18 of each row, all inside the
            // plane.
            if (px - 2 >= 0 && px + 18 < stride) {
                int k = -1;
                for (int r = -2; r < 19; r++) {
                    // p is the left end of the first window; output j weights samples p + j to p +
                    // j + 5, so the target column sits at tap 2.
                    int p = BaseMath.clamp(0, rows - 1, py + r) * stride + px - 2;
                    int s1 = src[p + 1] & 0xFF;
                    int s2 = src[p + 2] & 0xFF;
                    int s3 = src[p + 3] & 0xFF;
                    int s4 = src[p + 4] & 0xFF;
                    int s5 = src[p + 5] & 0xFF;
                    int s6 = src[p + 6] & 0xFF;
                    int s7 = src[p + 7] & 0xFF;
                    int s8 = src[p + 8] & 0xFF;
                    int s9 = src[p + 9] & 0xFF;
                    int s10 = src[p + 10] & 0xFF;
                    int s11 = src[p + 11] & 0xFF;
                    int s12 = src[p + 12] & 0xFF;
                    int s13 = src[p + 13] & 0xFF;
                    int s14 = src[p + 14] & 0xFF;
                    int s15 = src[p + 15] & 0xFF;
                    int s16 = src[p + 16] & 0xFF;
                    int s17 = src[p + 17] & 0xFF;
                    int s18 = src[p + 18] & 0xFF;
                    int s19 = src[p + 19] & 0xFF;
                    // Negative taps can carry the sum outside the sample range, hence
                    // BaseMath.clampByte. Example: samples 0, 0, 255, 255, 0, 0 with taps 3, -16,
                    // 77, 77, -16, 3 give (255 * 154 + 64) >> 7 = 307. A flat row of 100 gives
                    // back 100, because the taps sum to 128.
                    buf[++k] = BaseMath.clampByte(((src[p] & 0xFF) * t0 + s1 * t1 + s2 * t2 + s3 * t3 + s4 * t4 + s5 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s1 * t0 + s2 * t1 + s3 * t2 + s4 * t3 + s5 * t4 + s6 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s2 * t0 + s3 * t1 + s4 * t2 + s5 * t3 + s6 * t4 + s7 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s3 * t0 + s4 * t1 + s5 * t2 + s6 * t3 + s7 * t4 + s8 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s4 * t0 + s5 * t1 + s6 * t2 + s7 * t3 + s8 * t4 + s9 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s5 * t0 + s6 * t1 + s7 * t2 + s8 * t3 + s9 * t4 + s10 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s6 * t0 + s7 * t1 + s8 * t2 + s9 * t3 + s10 * t4 + s11 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s7 * t0 + s8 * t1 + s9 * t2 + s10 * t3 + s11 * t4 + s12 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s8 * t0 + s9 * t1 + s10 * t2 + s11 * t3 + s12 * t4 + s13 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s9 * t0 + s10 * t1 + s11 * t2 + s12 * t3 + s13 * t4 + s14 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s10 * t0 + s11 * t1 + s12 * t2 + s13 * t3 + s14 * t4 + s15 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s11 * t0 + s12 * t1 + s13 * t2 + s14 * t3 + s15 * t4 + s16 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s12 * t0 + s13 * t1 + s14 * t2 + s15 * t3 + s16 * t4 + s17 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s13 * t0 + s14 * t1 + s15 * t2 + s16 * t3 + s17 * t4 + s18 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s14 * t0 + s15 * t1 + s16 * t2 + s17 * t3 + s18 * t4 + s19 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s15 * t0 + s16 * t1 + s17 * t2 + s18 * t3 + s19 * t4 + (src[p + 20] & 0xFF) * t5 + 64) >> 7);
                }
            } else {
                // Edge path: all 21 columns px - 2 to px + 18 are clamped separately before the
                // same arithmetic as the fast path.
                int k = -1;
                int maxX = stride - 1;
                for (int r = -2; r < 19; r++) {
                    int p = BaseMath.clamp(0, rows - 1, py + r) * stride;
                    int s0 = src[p + BaseMath.clamp(0, maxX, px - 2)] & 0xFF;
                    int s1 = src[p + BaseMath.clamp(0, maxX, px - 1)] & 0xFF;
                    int s2 = src[p + BaseMath.clamp(0, maxX, px)] & 0xFF;
                    int s3 = src[p + BaseMath.clamp(0, maxX, px + 1)] & 0xFF;
                    int s4 = src[p + BaseMath.clamp(0, maxX, px + 2)] & 0xFF;
                    int s5 = src[p + BaseMath.clamp(0, maxX, px + 3)] & 0xFF;
                    int s6 = src[p + BaseMath.clamp(0, maxX, px + 4)] & 0xFF;
                    int s7 = src[p + BaseMath.clamp(0, maxX, px + 5)] & 0xFF;
                    int s8 = src[p + BaseMath.clamp(0, maxX, px + 6)] & 0xFF;
                    int s9 = src[p + BaseMath.clamp(0, maxX, px + 7)] & 0xFF;
                    int s10 = src[p + BaseMath.clamp(0, maxX, px + 8)] & 0xFF;
                    int s11 = src[p + BaseMath.clamp(0, maxX, px + 9)] & 0xFF;
                    int s12 = src[p + BaseMath.clamp(0, maxX, px + 10)] & 0xFF;
                    int s13 = src[p + BaseMath.clamp(0, maxX, px + 11)] & 0xFF;
                    int s14 = src[p + BaseMath.clamp(0, maxX, px + 12)] & 0xFF;
                    int s15 = src[p + BaseMath.clamp(0, maxX, px + 13)] & 0xFF;
                    int s16 = src[p + BaseMath.clamp(0, maxX, px + 14)] & 0xFF;
                    int s17 = src[p + BaseMath.clamp(0, maxX, px + 15)] & 0xFF;
                    int s18 = src[p + BaseMath.clamp(0, maxX, px + 16)] & 0xFF;
                    int s19 = src[p + BaseMath.clamp(0, maxX, px + 17)] & 0xFF;
                    int s20 = src[p + BaseMath.clamp(0, maxX, px + 18)] & 0xFF;
                    buf[++k] = BaseMath.clampByte((s0 * t0 + s1 * t1 + s2 * t2 + s3 * t3 + s4 * t4 + s5 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s1 * t0 + s2 * t1 + s3 * t2 + s4 * t3 + s5 * t4 + s6 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s2 * t0 + s3 * t1 + s4 * t2 + s5 * t3 + s6 * t4 + s7 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s3 * t0 + s4 * t1 + s5 * t2 + s6 * t3 + s7 * t4 + s8 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s4 * t0 + s5 * t1 + s6 * t2 + s7 * t3 + s8 * t4 + s9 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s5 * t0 + s6 * t1 + s7 * t2 + s8 * t3 + s9 * t4 + s10 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s6 * t0 + s7 * t1 + s8 * t2 + s9 * t3 + s10 * t4 + s11 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s7 * t0 + s8 * t1 + s9 * t2 + s10 * t3 + s11 * t4 + s12 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s8 * t0 + s9 * t1 + s10 * t2 + s11 * t3 + s12 * t4 + s13 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s9 * t0 + s10 * t1 + s11 * t2 + s12 * t3 + s13 * t4 + s14 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s10 * t0 + s11 * t1 + s12 * t2 + s13 * t3 + s14 * t4 + s15 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s11 * t0 + s12 * t1 + s13 * t2 + s14 * t3 + s15 * t4 + s16 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s12 * t0 + s13 * t1 + s14 * t2 + s15 * t3 + s16 * t4 + s17 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s13 * t0 + s14 * t1 + s15 * t2 + s16 * t3 + s17 * t4 + s18 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s14 * t0 + s15 * t1 + s16 * t2 + s17 * t3 + s18 * t4 + s19 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s15 * t0 + s16 * t1 + s17 * t2 + s18 * t3 + s19 * t4 + s20 * t5 + 64) >> 7);
                }
            }
        }
        // vertical pass from buf into the 16x16 luma prediction
        if (vTaps == null) {
            // Skips the two rows above the block (2 * 16 = 32 entries) and copies 16 rows of 16
            // straight into the luma output.
            System.arraycopy(buf, 32, out, 0, 256);
        } else {
            int t0 = vTaps[0];
            int t1 = vTaps[1];
            int t2 = vTaps[2];
            int t3 = vTaps[3];
            int t4 = vTaps[4];
            int t5 = vTaps[5];
            int col = 0;
            // idx starts at row 2, column 0 of the scratch. Output row n weights scratch rows n to
            // n + 5, from idx - 32 up to idx + 288, which is row 20, the last one written.
            int idx = 32;
            while (col < 16) {
                int v1 = buf[idx - 16];
                int v2 = buf[idx];
                int v3 = buf[idx + 16];
                int v4 = buf[idx + 32];
                int v5 = buf[idx + 48];
                int v6 = buf[idx + 64];
                int v7 = buf[idx + 80];
                int v8 = buf[idx + 96];
                int v9 = buf[idx + 112];
                int v10 = buf[idx + 128];
                int v11 = buf[idx + 144];
                int v12 = buf[idx + 160];
                int v13 = buf[idx + 176];
                int v14 = buf[idx + 192];
                int v15 = buf[idx + 208];
                int v16 = buf[idx + 224];
                int v17 = buf[idx + 240];
                int v18 = buf[idx + 256];
                int v19 = buf[idx + 272];
                out[col] = BaseMath.clampByte((buf[idx - 32] * t0 + v1 * t1 + v2 * t2 + v3 * t3 + v4 * t4 + v5 * t5 + 64) >> 7);
                out[col + 16] = BaseMath.clampByte((v1 * t0 + v2 * t1 + v3 * t2 + v4 * t3 + v5 * t4 + v6 * t5 + 64) >> 7);
                out[col + 32] = BaseMath.clampByte((v2 * t0 + v3 * t1 + v4 * t2 + v5 * t3 + v6 * t4 + v7 * t5 + 64) >> 7);
                out[col + 48] = BaseMath.clampByte((v3 * t0 + v4 * t1 + v5 * t2 + v6 * t3 + v7 * t4 + v8 * t5 + 64) >> 7);
                out[col + 64] = BaseMath.clampByte((v4 * t0 + v5 * t1 + v6 * t2 + v7 * t3 + v8 * t4 + v9 * t5 + 64) >> 7);
                out[col + 80] = BaseMath.clampByte((v5 * t0 + v6 * t1 + v7 * t2 + v8 * t3 + v9 * t4 + v10 * t5 + 64) >> 7);
                out[col + 96] = BaseMath.clampByte((v6 * t0 + v7 * t1 + v8 * t2 + v9 * t3 + v10 * t4 + v11 * t5 + 64) >> 7);
                out[col + 112] = BaseMath.clampByte((v7 * t0 + v8 * t1 + v9 * t2 + v10 * t3 + v11 * t4 + v12 * t5 + 64) >> 7);
                out[col + 128] = BaseMath.clampByte((v8 * t0 + v9 * t1 + v10 * t2 + v11 * t3 + v12 * t4 + v13 * t5 + 64) >> 7);
                out[col + 144] = BaseMath.clampByte((v9 * t0 + v10 * t1 + v11 * t2 + v12 * t3 + v13 * t4 + v14 * t5 + 64) >> 7);
                out[col + 160] = BaseMath.clampByte((v10 * t0 + v11 * t1 + v12 * t2 + v13 * t3 + v14 * t4 + v15 * t5 + 64) >> 7);
                out[col + 176] = BaseMath.clampByte((v11 * t0 + v12 * t1 + v13 * t2 + v14 * t3 + v15 * t4 + v16 * t5 + 64) >> 7);
                out[col + 192] = BaseMath.clampByte((v12 * t0 + v13 * t1 + v14 * t2 + v15 * t3 + v16 * t4 + v17 * t5 + 64) >> 7);
                out[col + 208] = BaseMath.clampByte((v13 * t0 + v14 * t1 + v15 * t2 + v16 * t3 + v17 * t4 + v18 * t5 + 64) >> 7);
                out[col + 224] = BaseMath.clampByte((v14 * t0 + v15 * t1 + v16 * t2 + v17 * t3 + v18 * t4 + v19 * t5 + 64) >> 7);
                out[col + 240] = BaseMath.clampByte((v15 * t0 + v16 * t1 + v17 * t2 + v18 * t3 + v19 * t4 + buf[idx + 288] * t5 + 64) >> 7);
                // Both counters advance together, so each pass of the loop fills one full column
                // of 16 outputs.
                col++;
                idx++;
            }
        }
        // Chroma uses the vector halved by arithmetic shift. Example: mvx = 13 becomes 6 (fraction
        // 6), and mvx = -5 becomes -3 (fraction 5).
        mvx >>= 1;
        mvy >>= 1;
        hTaps = ctx.filterLevels[mvx & 7];
        vTaps = ctx.filterLevels[mvy & 7];
        // The chroma origin is the integer luma position halved, again by arithmetic shift.
        // Example: px = 35 gives cx = 17, and px = -3 gives -2.
        int cx = px >> 1;
        int cy = py >> 1;
        // U is filtered all the way into cb before V refills the shared scratch. Both planes
        // use the same cx, cy and tap sets.
        filterRowsVertical(ctx.mvContext.cb, vTaps, interpolateEdgeRows(ctx.mvProbs, dstPlanes[1], cx, cy, ctx.stride, hTaps));
        // interpolateEdgeRows returns the scratch it was given, so both vertical passes read from
        // ctx.mvProbs.
        filterRowsVertical(ctx.mvContext.cr, vTaps, interpolateEdgeRows(ctx.mvProbs, dstPlanes[2], cx, cy, ctx.stride, hTaps));
    }

    /**
     * mvs must hold 16 vectors, one per 4x4 luma block in raster order. Block k starts at column
     * (k & 3) * 4 and row (k >> 2) * 4. Example: k = 6 is offset by 8 across and 4 down.
     * subblockOffsets[k] places its 16 outputs inside the luma array.
     */
    public static void reconstructSubblocks(FrameContext4 ctx, byte[][] dstPlanes, int x, int y, int[] mvs) {
        for (int k = 0; k < 16; k++) {
            int mv = mvs[k];
            int sx = MotionVector.signedXOf(mv);
            int sy = MotionVector.signedYOf(mv);
            int px = x + (sx >> 3) + ((k & 3) << 2);
            int py = y + (sy >> 3) + ((k >> 2) << 2);
            int[] hTaps = ctx.filterLevels[sx & 7];
            int[] vTaps = ctx.filterLevels[sy & 7];
            // Each call's horizontal pass overwrites the shared scratch, which is why every
            // sub-block is filtered fully before the next.
            interpolateBlock4(ctx.mvContext.luma, dstPlanes[0], px, py, ctx.width, hTaps, vTaps, subblockOffsets[k], ctx.mvProbs);
        }
        // Each 8x8 chroma-sized quadrant takes the four luma vectors that cover it, such as
        // indices 0, 1, 4 and 5 for the top left. The rounded sum divided by 8 becomes its chroma
        // vector.
        reconstructChroma4x4(ctx, dstPlanes, x, y, averageMotionVector(mvs[0], mvs[1], mvs[4], mvs[5]), chromaOffsets[0]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y, averageMotionVector(mvs[2], mvs[3], mvs[6], mvs[7]), chromaOffsets[1]);
        reconstructChroma4x4(ctx, dstPlanes, x, y + 8, averageMotionVector(mvs[8], mvs[9], mvs[12], mvs[13]), chromaOffsets[2]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y + 8, averageMotionVector(mvs[10], mvs[11], mvs[14], mvs[15]), chromaOffsets[3]);
    }

    // top half uses mvA, bottom half mvB
    public static void reconstructLumaPair(FrameContext4 ctx, byte[][] dstPlanes, int x, int y, int mvA, int mvB) {
        // The top two 8x8 luma blocks share mvA's whole-sample step and taps; subBlock8x16 entries
        // 0 and 1 place them in the luma array.
        int mv = mvA;
        int sx = MotionVector.signedXOf(mvA);
        int sy = MotionVector.signedYOf(mv);
        int[] hTaps = ctx.filterLevels[sx & 7];
        int[] vTaps = ctx.filterLevels[sy & 7];
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + (sx >> 3), y + (sy >> 3), ctx.width, hTaps, vTaps, TransformTables.subBlock8x16[0], ctx.mvProbs);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + 8 + (sx >> 3), y + (sy >> 3), ctx.width, hTaps, vTaps, TransformTables.subBlock8x16[1], ctx.mvProbs);
        // The bottom two blocks repeat the same steps with mvB at row y + 8, placed through
        // entries 2 and 3.
        int mv2 = mvB;
        int sx2 = MotionVector.signedXOf(mvB);
        int sy2 = MotionVector.signedYOf(mv2);
        int[] hTaps2 = ctx.filterLevels[sx2 & 7];
        int[] vTaps2 = ctx.filterLevels[sy2 & 7];
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + (sx2 >> 3), y + 8 + (sy2 >> 3), ctx.width, hTaps2, vTaps2, TransformTables.subBlock8x16[2], ctx.mvProbs);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + 8 + (sx2 >> 3), y + 8 + (sy2 >> 3), ctx.width, hTaps2, vTaps2, TransformTables.subBlock8x16[3], ctx.mvProbs);
        // Four copies of one vector give (4v + 4) >> 3, half of v rounded away from zero. Example:
        // v = 13 gives 56 >> 3 = 7, and v = -13 gives -7.
        reconstructChroma4x4(ctx, dstPlanes, x, y, averageMotionVector(mvA, mvA, mvA, mvA), chromaOffsets[0]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y, averageMotionVector(mvA, mvA, mvA, mvA), chromaOffsets[1]);
        reconstructChroma4x4(ctx, dstPlanes, x, y + 8, averageMotionVector(mvB, mvB, mvB, mvB), chromaOffsets[2]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y + 8, averageMotionVector(mvB, mvB, mvB, mvB), chromaOffsets[3]);
    }

    // left half uses mvA, right half mvB
    public static void reconstructLumaColumnPair(FrameContext4 ctx, byte[][] dstPlanes, int x, int y, int mvA, int mvB) {
        // Left column of 8x8 blocks, entries 0 and 2, at x with rows y and y + 8, all using mvA.
        int mv = mvA;
        int sx = MotionVector.signedXOf(mvA);
        int sy = MotionVector.signedYOf(mv);
        int[] hTaps = ctx.filterLevels[sx & 7];
        int[] vTaps = ctx.filterLevels[sy & 7];
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + (sx >> 3), y + (sy >> 3), ctx.width, hTaps, vTaps, TransformTables.subBlock8x16[0], ctx.mvProbs);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + (sx >> 3), y + 8 + (sy >> 3), ctx.width, hTaps, vTaps, TransformTables.subBlock8x16[2], ctx.mvProbs);
        // Right column, entries 1 and 3 at x + 8, uses mvB, pairing each vector with its origin as
        // the doc block of reconstructQuadrants lays out.
        int mv2 = mvB;
        int sx2 = MotionVector.signedXOf(mvB);
        int sy2 = MotionVector.signedYOf(mv2);
        int[] hTaps2 = ctx.filterLevels[sx2 & 7];
        int[] vTaps2 = ctx.filterLevels[sy2 & 7];
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + 8 + (sx2 >> 3), y + (sy2 >> 3), ctx.width, hTaps2, vTaps2, TransformTables.subBlock8x16[1], ctx.mvProbs);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + 8 + (sx2 >> 3), y + 8 + (sy2 >> 3), ctx.width, hTaps2, vTaps2, TransformTables.subBlock8x16[3], ctx.mvProbs);
        // The chroma quadrants follow the same split: the left ones, 0 and 2, use mvA and the
        // right ones, 1 and 3, use mvB.
        reconstructChroma4x4(ctx, dstPlanes, x, y, averageMotionVector(mvA, mvA, mvA, mvA), chromaOffsets[0]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y, averageMotionVector(mvB, mvB, mvB, mvB), chromaOffsets[1]);
        reconstructChroma4x4(ctx, dstPlanes, x, y + 8, averageMotionVector(mvA, mvA, mvA, mvA), chromaOffsets[2]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y + 8, averageMotionVector(mvB, mvB, mvB, mvB), chromaOffsets[3]);
    }

    /**
     * subBlock8x16 entries 0 to 3 go with origins (x, y), (x + 8, y), (x, y + 8) and (x + 8, y + 8). A
     * vector, its origin and its offsets must stay paired.
     */
    public static void reconstructQuadrants(FrameContext4 ctx, byte[][] dstPlanes, int x, int y, int mvTopLeft, int mvTopRight, int mvBottomLeft, int mvBottomRight) {
        // Each quadrant derives its own whole-sample offset and taps; no tap set is shared between
        // quadrants.
        int mv0 = mvTopLeft;
        int sx0 = MotionVector.signedXOf(mvTopLeft);
        int sy0 = MotionVector.signedYOf(mv0);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + (sx0 >> 3), y + (sy0 >> 3), ctx.width, ctx.filterLevels[sx0 & 7], ctx.filterLevels[sy0 & 7], TransformTables.subBlock8x16[0], ctx.mvProbs);
        int mv1 = mvTopRight;
        int sx1 = MotionVector.signedXOf(mvTopRight);
        int sy1 = MotionVector.signedYOf(mv1);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + 8 + (sx1 >> 3), y + (sy1 >> 3), ctx.width, ctx.filterLevels[sx1 & 7], ctx.filterLevels[sy1 & 7], TransformTables.subBlock8x16[1], ctx.mvProbs);
        int mv2 = mvBottomLeft;
        int sx2 = MotionVector.signedXOf(mvBottomLeft);
        int sy2 = MotionVector.signedYOf(mv2);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + (sx2 >> 3), y + 8 + (sy2 >> 3), ctx.width, ctx.filterLevels[sx2 & 7], ctx.filterLevels[sy2 & 7], TransformTables.subBlock8x16[2], ctx.mvProbs);
        int mv3 = mvBottomRight;
        int sx3 = MotionVector.signedXOf(mvBottomRight);
        int sy3 = MotionVector.signedYOf(mv3);
        interpolateBlock8(ctx.mvContext.luma, dstPlanes[0], x + 8 + (sx3 >> 3), y + 8 + (sy3 >> 3), ctx.width, ctx.filterLevels[sx3 & 7], ctx.filterLevels[sy3 & 7], TransformTables.subBlock8x16[3], ctx.mvProbs);
        // Each chroma quadrant uses its own luma quadrant's vector, halved with rounding away from
        // zero by averageMotionVector.
        reconstructChroma4x4(ctx, dstPlanes, x, y, averageMotionVector(mvTopLeft, mvTopLeft, mvTopLeft, mvTopLeft), chromaOffsets[0]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y, averageMotionVector(mvTopRight, mvTopRight, mvTopRight, mvTopRight), chromaOffsets[1]);
        reconstructChroma4x4(ctx, dstPlanes, x, y + 8, averageMotionVector(mvBottomLeft, mvBottomLeft, mvBottomLeft, mvBottomLeft), chromaOffsets[2]);
        reconstructChroma4x4(ctx, dstPlanes, x + 8, y + 8, averageMotionVector(mvBottomRight, mvBottomRight, mvBottomRight, mvBottomRight), chromaOffsets[3]);
    }

    /**
     * x and y are luma coordinates of the quadrant; they are halved before the chroma vector's
     * whole-sample step is added.
     */
    private static void reconstructChroma4x4(FrameContext4 ctx, byte[][] dstPlanes, int x, int y, int mv, int[] map) {
        int sx = MotionVector.signedXOf(mv);
        int sy = MotionVector.signedYOf(mv);
        // Example: x = 8 with sx = -3 gives cx = 4 + (-1) = 3 and fraction -3 & 7 = 5.
        int cx = (x >> 1) + (sx >> 3);
        int cy = (y >> 1) + (sy >> 3);
        int[] hTaps = ctx.filterLevels[sx & 7];
        int[] vTaps = ctx.filterLevels[sy & 7];
        // cb is written completely before cr's horizontal pass refills ctx.mvProbs; both use the
        // same position, taps and placement map.
        interpolateBlock4(ctx.mvContext.cb, dstPlanes[1], cx, cy, ctx.stride, hTaps, vTaps, map, ctx.mvProbs);
        interpolateBlock4(ctx.mvContext.cr, dstPlanes[2], cx, cy, ctx.stride, hTaps, vTaps, map, ctx.mvProbs);
    }

    // --- scalar helpers ---
    private static int averageMotionVector(int a, int b, int c, int d) {
        // Sums the four x and four y components separately, before any rounding, so rounding
        // happens only once.
        int sx = MotionVector.signedXOf(a) + MotionVector.signedXOf(b) + MotionVector.signedXOf(c) + MotionVector.signedXOf(d);
        int sy = MotionVector.signedYOf(a) + MotionVector.signedYOf(b) + MotionVector.signedYOf(c) + MotionVector.signedYOf(d);
        // Divides by 8 with ties rounded away from zero, applied to the magnitude so positive and
        // negative sums behave alike. Example: 3 + 5 + 4 + 4 = 16 gives 20 >> 3 = 2; a sum of -12
        // gives -(16 >> 3) = -2, and 12 gives 2.
        sx = sx >= 0 ? sx + 4 >> 3 : -(-sx + 4 >> 3);
        sy = sy >= 0 ? sy + 4 >> 3 : -(-sy + 4 >> 3);
        return MotionVector.packVector(sx, sy);
    }

    // --- 6-tap separable filter core ---
    /**
     * Interpolates a 4x4 block: a horizontal pass over nine rows into buf, then a vertical pass into out at the
     * positions given by map. A null tap set means a whole-pixel position in that direction.
     */
    private static void interpolateBlock4(int[] out, byte[] src, int x, int y, int rsrc, int[] hc, int[] vc, int[] map, int[] buf) {
        // Plane height in rows, used to clamp every source row index.
        int rsrc2 = src.length / rsrc;
        if (hc == null) {
            // The whole-sample copy clamps columns when any of x to x + 3 could leave the row. It
            // still fills all nine rows, -2 to 6, because this pass runs before vc is examined.
            if (x < 0 || x + 4 >= rsrc) {
                int k = -1;
                int maxX = rsrc - 1;
                for (int r = -2; r < 7; r++) {
                    int p = BaseMath.clamp(0, rsrc2 - 1, y + r) * rsrc;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, x)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, x + 1)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, x + 2)] & 0xFF;
                    buf[++k] = src[p + BaseMath.clamp(0, maxX, x + 3)] & 0xFF;
                }
            } else {
                int k = -1;
                for (int r = -2; r < 7; r++) {
                    // Starts one sample early to suit the pre-incrementing reads.
                    int p = (BaseMath.clamp(0, rsrc2 - 1, y + r) * rsrc + x) - 1;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                    buf[++k] = src[++p] & 0xFF;
                }
            }
        } else {
            int t0 = hc[0];
            int t1 = hc[1];
            int t2 = hc[2];
            int t3 = hc[3];
            int t4 = hc[4];
            int t5 = hc[5];
            // interior fast path: all 6-tap reads stay inside this plane row.
            // exact equivalence vs the clamped path (clamp is the identity there,
            // same arithmetic -> same truncation), so output is bit-identical
            if (x - 2 >= 0 && x + 6 < rsrc) {
                int k = -1;
                for (int r = -2; r < 7; r++) {
                    // The window starts at x - 2, so output j weights columns x - 2 + j to x + 3 +
                    // j with the target at tap 2.
                    int p = BaseMath.clamp(0, rsrc2 - 1, y + r) * rsrc + x - 2;
                    int s1 = src[p + 1] & 0xFF;
                    int s2 = src[p + 2] & 0xFF;
                    int s3 = src[p + 3] & 0xFF;
                    int s4 = src[p + 4] & 0xFF;
                    int s5 = src[p + 5] & 0xFF;
                    int s6 = src[p + 6] & 0xFF;
                    int s7 = src[p + 7] & 0xFF;
                    buf[++k] = BaseMath.clampByte(((src[p] & 0xFF) * t0 + s1 * t1 + s2 * t2 + s3 * t3 + s4 * t4 + s5 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s1 * t0 + s2 * t1 + s3 * t2 + s4 * t3 + s5 * t4 + s6 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s2 * t0 + s3 * t1 + s4 * t2 + s5 * t3 + s6 * t4 + s7 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s3 * t0 + s4 * t1 + s5 * t2 + s6 * t3 + s7 * t4 + (src[p + 8] & 0xFF) * t5 + 64) >> 7);
                }
            } else {
                // Edge path: each of the nine columns x - 2 to x + 6 is clamped separately.
                int k = -1;
                int maxX = rsrc - 1;
                for (int r = -2; r < 7; r++) {
                    int p = BaseMath.clamp(0, rsrc2 - 1, y + r) * rsrc;
                    int s0 = src[p + BaseMath.clamp(0, maxX, x - 2)] & 0xFF;
                    int s1 = src[p + BaseMath.clamp(0, maxX, x - 1)] & 0xFF;
                    int s2 = src[p + BaseMath.clamp(0, maxX, x)] & 0xFF;
                    int s3 = src[p + BaseMath.clamp(0, maxX, x + 1)] & 0xFF;
                    int s4 = src[p + BaseMath.clamp(0, maxX, x + 2)] & 0xFF;
                    int s5 = src[p + BaseMath.clamp(0, maxX, x + 3)] & 0xFF;
                    int s6 = src[p + BaseMath.clamp(0, maxX, x + 4)] & 0xFF;
                    int s7 = src[p + BaseMath.clamp(0, maxX, x + 5)] & 0xFF;
                    int s8 = src[p + BaseMath.clamp(0, maxX, x + 6)] & 0xFF;
                    buf[++k] = BaseMath.clampByte((s0 * t0 + s1 * t1 + s2 * t2 + s3 * t3 + s4 * t4 + s5 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s1 * t0 + s2 * t1 + s3 * t2 + s4 * t3 + s5 * t4 + s6 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s2 * t0 + s3 * t1 + s4 * t2 + s5 * t3 + s6 * t4 + s7 * t5 + 64) >> 7);
                    buf[++k] = BaseMath.clampByte((s3 * t0 + s4 * t1 + s5 * t2 + s6 * t3 + s7 * t4 + s8 * t5 + 64) >> 7);
                }
            }
        }
        // Without vertical taps, rows 2 to 5 of the scratch (offset 8 = two rows of 4) go straight
        // to the positions in map.
        if (vc == null) {
            for (int n = 0; n < 16; n++) {
                out[map[n]] = buf[n + 8];
            }
        } else if (vc[0] == 0) {
            // The 4-tap form drops t0 and t5. It matches the six-tap result only when t5 is also
            // zero, as it is in every filterBanks row whose first tap is zero.
            int t1 = vc[1];
            int t2 = vc[2];
            int t3 = vc[3];
            int t4 = vc[4];
            // idx starts at row 2, column 0. Output row r weights scratch rows r + 1 to r + 4, at
            // offsets idx - 4 to idx + 8 for the first row.
            int idx = 8;
            for (int col = 0; col < 4; col++) {
                out[map[col]] = BaseMath.clampByte((buf[idx - 4] * t1 + buf[idx] * t2 + buf[idx + 4] * t3 + buf[idx + 8] * t4 + 64) >> 7);
                out[map[col + 4]] = BaseMath.clampByte((buf[idx] * t1 + buf[idx + 4] * t2 + buf[idx + 8] * t3 + buf[idx + 12] * t4 + 64) >> 7);
                out[map[col + 8]] = BaseMath.clampByte((buf[idx + 4] * t1 + buf[idx + 8] * t2 + buf[idx + 12] * t3 + buf[idx + 16] * t4 + 64) >> 7);
                out[map[col + 12]] = BaseMath.clampByte((buf[idx + 8] * t1 + buf[idx + 12] * t2 + buf[idx + 16] * t3 + buf[idx + 20] * t4 + 64) >> 7);
                idx = idx + 1;
            }
        } else {
            // The full form weights scratch rows r to r + 5. The last output row reaches idx + 24,
            // which is row 8 when idx is 8, the last row written by the horizontal pass.
            int t0 = vc[0];
            int t1 = vc[1];
            int t2 = vc[2];
            int t3 = vc[3];
            int t4 = vc[4];
            int t5 = vc[5];
            int idx = 8;
            for (int col = 0; col < 4; col++) {
                out[map[col]] = BaseMath.clampByte((buf[idx - 8] * t0 + buf[idx - 4] * t1 + buf[idx] * t2 + buf[idx + 4] * t3 + buf[idx + 8] * t4 + buf[idx + 12] * t5 + 64) >> 7);
                out[map[col + 4]] = BaseMath.clampByte((buf[idx - 4] * t0 + buf[idx] * t1 + buf[idx + 4] * t2 + buf[idx + 8] * t3 + buf[idx + 12] * t4 + buf[idx + 16] * t5 + 64) >> 7);
                out[map[col + 8]] = BaseMath.clampByte((buf[idx] * t0 + buf[idx + 4] * t1 + buf[idx + 8] * t2 + buf[idx + 12] * t3 + buf[idx + 16] * t4 + buf[idx + 20] * t5 + 64) >> 7);
                out[map[col + 12]] = BaseMath.clampByte((buf[idx + 4] * t0 + buf[idx + 8] * t1 + buf[idx + 12] * t2 + buf[idx + 16] * t3 + buf[idx + 20] * t4 + buf[idx + 24] * t5 + 64) >> 7);
                idx = idx + 1;
            }
        }
    }

    /**
     * Uses interpolateEdgeRows for the horizontal pass. The vertical pass reads the scratch it
     * returns, 13 rows of 8, and writes the 64 results to the luma positions listed in map.
     */
    private static void interpolateBlock8(int[] out, byte[] src, int x, int y, int rsrc, int[] hc, int[] vc, int[] map, int[] buf) {
        int[] filtered = interpolateEdgeRows(buf, src, x, y, rsrc, hc);
        // Offset 16 is row 2 of the 8-wide scratch, the first row of the block itself.
        int idx = 16;
        if (vc == null) {
            // With no vertical taps, rows 2 to 9 are copied through map without filtering.
            for (int n = 0; n < 64; n++) {
                out[map[n]] = filtered[n + 16];
            }
        } else if (vc[0] == 0) {
            // Same 4-tap shortcut as the 4x4 case: output row r weights scratch rows r + 1 to r +
            // 4, valid when the dropped t5 is zero.
            int t1 = vc[1];
            int t2 = vc[2];
            int t3 = vc[3];
            int t4 = vc[4];
            int col = 0;
            while (col < 8) {
                out[map[col]] = BaseMath.clampByte((filtered[idx - 8] * t1 + filtered[idx] * t2 + filtered[idx + 8] * t3 + filtered[idx + 16] * t4 + 64) >> 7);
                out[map[col + 8]] = BaseMath.clampByte((filtered[idx] * t1 + filtered[idx + 8] * t2 + filtered[idx + 16] * t3 + filtered[idx + 24] * t4 + 64) >> 7);
                out[map[col + 16]] = BaseMath.clampByte((filtered[idx + 8] * t1 + filtered[idx + 16] * t2 + filtered[idx + 24] * t3 + filtered[idx + 32] * t4 + 64) >> 7);
                out[map[col + 24]] = BaseMath.clampByte((filtered[idx + 16] * t1 + filtered[idx + 24] * t2 + filtered[idx + 32] * t3 + filtered[idx + 40] * t4 + 64) >> 7);
                out[map[col + 32]] = BaseMath.clampByte((filtered[idx + 24] * t1 + filtered[idx + 32] * t2 + filtered[idx + 40] * t3 + filtered[idx + 48] * t4 + 64) >> 7);
                out[map[col + 40]] = BaseMath.clampByte((filtered[idx + 32] * t1 + filtered[idx + 40] * t2 + filtered[idx + 48] * t3 + filtered[idx + 56] * t4 + 64) >> 7);
                out[map[col + 48]] = BaseMath.clampByte((filtered[idx + 40] * t1 + filtered[idx + 48] * t2 + filtered[idx + 56] * t3 + filtered[idx + 64] * t4 + 64) >> 7);
                out[map[col + 56]] = BaseMath.clampByte((filtered[idx + 48] * t1 + filtered[idx + 56] * t2 + filtered[idx + 64] * t3 + filtered[idx + 72] * t4 + 64) >> 7);
                col++;
                idx++;
            }
        } else {
            // Full six-tap vertical filter. Output row r weights rows r to r + 5, reaching
            // filtered[idx + 80], which is row 12 at column 0.
            int t0 = vc[0];
            int t1 = vc[1];
            int t2 = vc[2];
            int t3 = vc[3];
            int t4 = vc[4];
            int t5 = vc[5];
            int col = 0;
            while (col < 8) {
                out[map[col]] = BaseMath.clampByte((filtered[idx - 16] * t0 + filtered[idx - 8] * t1 + filtered[idx] * t2 + filtered[idx + 8] * t3 + filtered[idx + 16] * t4 + filtered[idx + 24] * t5 + 64) >> 7);
                out[map[col + 8]] = BaseMath.clampByte((filtered[idx - 8] * t0 + filtered[idx] * t1 + filtered[idx + 8] * t2 + filtered[idx + 16] * t3 + filtered[idx + 24] * t4 + filtered[idx + 32] * t5 + 64) >> 7);
                out[map[col + 16]] = BaseMath.clampByte((filtered[idx] * t0 + filtered[idx + 8] * t1 + filtered[idx + 16] * t2 + filtered[idx + 24] * t3 + filtered[idx + 32] * t4 + filtered[idx + 40] * t5 + 64) >> 7);
                out[map[col + 24]] = BaseMath.clampByte((filtered[idx + 8] * t0 + filtered[idx + 16] * t1 + filtered[idx + 24] * t2 + filtered[idx + 32] * t3 + filtered[idx + 40] * t4 + filtered[idx + 48] * t5 + 64) >> 7);
                out[map[col + 32]] = BaseMath.clampByte((filtered[idx + 16] * t0 + filtered[idx + 24] * t1 + filtered[idx + 32] * t2 + filtered[idx + 40] * t3 + filtered[idx + 48] * t4 + filtered[idx + 56] * t5 + 64) >> 7);
                out[map[col + 40]] = BaseMath.clampByte((filtered[idx + 24] * t0 + filtered[idx + 32] * t1 + filtered[idx + 40] * t2 + filtered[idx + 48] * t3 + filtered[idx + 56] * t4 + filtered[idx + 64] * t5 + 64) >> 7);
                out[map[col + 48]] = BaseMath.clampByte((filtered[idx + 32] * t0 + filtered[idx + 40] * t1 + filtered[idx + 48] * t2 + filtered[idx + 56] * t3 + filtered[idx + 64] * t4 + filtered[idx + 72] * t5 + 64) >> 7);
                out[map[col + 56]] = BaseMath.clampByte((filtered[idx + 40] * t0 + filtered[idx + 48] * t1 + filtered[idx + 56] * t2 + filtered[idx + 64] * t3 + filtered[idx + 72] * t4 + filtered[idx + 80] * t5 + 64) >> 7);
                col++;
                idx++;
            }
        }
    }

    /**
     * Horizontal pass for an 8-wide block: filters 13 rows (two above, three below the block) into buf,
     * 8 values per row, using the 4-tap form when the first tap is zero.
     */
    private static int[] interpolateEdgeRows(int[] buf, byte[] src, int x, int y, int rsrc, int[] hc) {
        // Plane height in rows; every row index y - 2 to y + 10 is clamped into it, so the scratch
        // always receives 13 rows of 8.
        int rsrc2 = src.length / rsrc;
        int i = -1;
        if (hc == null) {
            // The copy path clamps columns when any of x to x + 7 could fall outside the row,
            // including the case x + 8 == rsrc.
            if (x < 0 || x + 8 >= rsrc) {
                int rsrc_m1 = rsrc - 1;
                for (int h = -2; h < 11; h += 1) {
                    int row = BaseMath.clamp(0, rsrc2 - 1, y + h);
                    int p = row * rsrc;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 1)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 2)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 3)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 4)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 5)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 6)] & 0xFF;
                    buf[++i] = src[p + BaseMath.clamp(0, rsrc_m1, x + 7)] & 0xFF;
                }
            } else {
                for (int h = -2; h < 11; h += 1) {
                    int row = BaseMath.clamp(0, rsrc2 - 1, y + h);
                    // Starts one sample before x to suit the pre-incrementing reads.
                    int p = (row * rsrc + x) - 1;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                    buf[++i] = src[++p] & 0xFF;
                }
            }
        } else if (hc[0] == 0) {
            // When the first tap is zero, only t1 to t4 are applied, over columns x - 1 + j to x +
            // 2 + j, the inner four positions of the six-tap window.
            int t1 = hc[1];
            int t2 = hc[2];
            int t3 = hc[3];
            int t4 = hc[4];
            // The fast path reads p + 1 to p + 11, which is columns x - 1 to x + 9; the test
            // demands x - 2 >= 0 and x + 10 < rsrc, a margin of one column on each side.
            if (x - 2 >= 0 && x + 10 < rsrc) {
                for (int h = -2; h < 11; h += 1) {
                    int row = BaseMath.clamp(0, rsrc2 - 1, y + h);
                    int p = row * rsrc + x - 2;
                    int s2 = src[p + 2] & 0xFF;
                    int s3 = src[p + 3] & 0xFF;
                    int s4 = src[p + 4] & 0xFF;
                    int s5 = src[p + 5] & 0xFF;
                    int s6 = src[p + 6] & 0xFF;
                    int s7 = src[p + 7] & 0xFF;
                    int s8 = src[p + 8] & 0xFF;
                    int s9 = src[p + 9] & 0xFF;
                    int s10 = src[p + 10] & 0xFF;
                    // p still points at x - 2, so p + 1 is x - 1, the first sample with a weight
                    // in this 4-tap form.
                    buf[++i] = BaseMath.clampByte(((src[p + 1] & 0xFF) * t1 + s2 * t2 + s3 * t3 + s4 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s2 * t1 + s3 * t2 + s4 * t3 + s5 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s3 * t1 + s4 * t2 + s5 * t3 + s6 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s4 * t1 + s5 * t2 + s6 * t3 + s7 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s5 * t1 + s6 * t2 + s7 * t3 + s8 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s6 * t1 + s7 * t2 + s8 * t3 + s9 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s7 * t1 + s8 * t2 + s9 * t3 + s10 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s8 * t1 + s9 * t2 + s10 * t3 + (src[p + 11] & 0xFF) * t4 + 64) >> 7);
                }
            } else {
                // Edge path: the eleven columns x - 1 to x + 9 are clamped separately into 0 ..
                // rsrc - 1.
                int rsrc_m1 = rsrc - 1;
                for (int h = -2; h < 11; h += 1) {
                    int row = BaseMath.clamp(0, rsrc2 - 1, y + h);
                    int p = row * rsrc;
                    int l1 = src[p + BaseMath.clamp(0, rsrc_m1, x - 1)] & 0xFF;
                    int l0 = src[p + BaseMath.clamp(0, rsrc_m1, x)] & 0xFF;
                    int r0 = src[p + BaseMath.clamp(0, rsrc_m1, x + 1)] & 0xFF;
                    int r1 = src[p + BaseMath.clamp(0, rsrc_m1, x + 2)] & 0xFF;
                    int r2 = src[p + BaseMath.clamp(0, rsrc_m1, x + 3)] & 0xFF;
                    int r3 = src[p + BaseMath.clamp(0, rsrc_m1, x + 4)] & 0xFF;
                    int r4 = src[p + BaseMath.clamp(0, rsrc_m1, x + 5)] & 0xFF;
                    int r5 = src[p + BaseMath.clamp(0, rsrc_m1, x + 6)] & 0xFF;
                    int r6 = src[p + BaseMath.clamp(0, rsrc_m1, x + 7)] & 0xFF;
                    int r7 = src[p + BaseMath.clamp(0, rsrc_m1, x + 8)] & 0xFF;
                    int r8 = src[p + BaseMath.clamp(0, rsrc_m1, x + 9)] & 0xFF;
                    buf[++i] = BaseMath.clampByte((l1 * t1 + l0 * t2 + r0 * t3 + r1 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((l0 * t1 + r0 * t2 + r1 * t3 + r2 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r0 * t1 + r1 * t2 + r2 * t3 + r3 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r1 * t1 + r2 * t2 + r3 * t3 + r4 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r2 * t1 + r3 * t2 + r4 * t3 + r5 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r3 * t1 + r4 * t2 + r5 * t3 + r6 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r4 * t1 + r5 * t2 + r6 * t3 + r7 * t4 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r5 * t1 + r6 * t2 + r7 * t3 + r8 * t4 + 64) >> 7);
                }
            }
        } else {
            // Full six-tap form for tap sets whose first entry is non-zero.
            int t0 = hc[0];
            int t1 = hc[1];
            int t2 = hc[2];
            int t3 = hc[3];
            int t4 = hc[4];
            int t5 = hc[5];
            // Reads columns x - 2 to x + 10 (p to p + 12). Example: x = 2 with rsrc 320 passes,
            // while x = 1 takes the clamped loop.
            if (x - 2 >= 0 && x + 10 < rsrc) {
                for (int h = -2; h < 11; h += 1) {
                    int row = BaseMath.clamp(0, rsrc2 - 1, y + h);
                    int p = row * rsrc + x - 2;
                    int s1 = src[p + 1] & 0xFF;
                    int s2 = src[p + 2] & 0xFF;
                    int s3 = src[p + 3] & 0xFF;
                    int s4 = src[p + 4] & 0xFF;
                    int s5 = src[p + 5] & 0xFF;
                    int s6 = src[p + 6] & 0xFF;
                    int s7 = src[p + 7] & 0xFF;
                    int s8 = src[p + 8] & 0xFF;
                    int s9 = src[p + 9] & 0xFF;
                    int s10 = src[p + 10] & 0xFF;
                    int s11 = src[p + 11] & 0xFF;
                    buf[++i] = BaseMath.clampByte(((src[p] & 0xFF) * t0 + s1 * t1 + s2 * t2 + s3 * t3 + s4 * t4 + s5 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s1 * t0 + s2 * t1 + s3 * t2 + s4 * t3 + s5 * t4 + s6 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s2 * t0 + s3 * t1 + s4 * t2 + s5 * t3 + s6 * t4 + s7 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s3 * t0 + s4 * t1 + s5 * t2 + s6 * t3 + s7 * t4 + s8 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s4 * t0 + s5 * t1 + s6 * t2 + s7 * t3 + s8 * t4 + s9 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s5 * t0 + s6 * t1 + s7 * t2 + s8 * t3 + s9 * t4 + s10 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s6 * t0 + s7 * t1 + s8 * t2 + s9 * t3 + s10 * t4 + s11 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((s7 * t0 + s8 * t1 + s9 * t2 + s10 * t3 + s11 * t4 + (src[p + 12] & 0xFF) * t5 + 64) >> 7);
                }
            } else {
                // Edge path: the thirteen columns x - 2 to x + 10 are clamped separately, so
                // off-plane positions repeat the nearest edge sample.
                int rsrc_m1 = rsrc - 1;
                for (int h = -2; h < 11; h += 1) {
                    int row = BaseMath.clamp(0, rsrc2 - 1, y + h);
                    int p = row * rsrc;
                    int l2 = src[p + BaseMath.clamp(0, rsrc_m1, x - 2)] & 0xFF;
                    int l1 = src[p + BaseMath.clamp(0, rsrc_m1, x - 1)] & 0xFF;
                    int l0 = src[p + BaseMath.clamp(0, rsrc_m1, x)] & 0xFF;
                    int r0 = src[p + BaseMath.clamp(0, rsrc_m1, x + 1)] & 0xFF;
                    int r1 = src[p + BaseMath.clamp(0, rsrc_m1, x + 2)] & 0xFF;
                    int r2 = src[p + BaseMath.clamp(0, rsrc_m1, x + 3)] & 0xFF;
                    int r3 = src[p + BaseMath.clamp(0, rsrc_m1, x + 4)] & 0xFF;
                    int r4 = src[p + BaseMath.clamp(0, rsrc_m1, x + 5)] & 0xFF;
                    int r5 = src[p + BaseMath.clamp(0, rsrc_m1, x + 6)] & 0xFF;
                    int r6 = src[p + BaseMath.clamp(0, rsrc_m1, x + 7)] & 0xFF;
                    int r7 = src[p + BaseMath.clamp(0, rsrc_m1, x + 8)] & 0xFF;
                    int r8 = src[p + BaseMath.clamp(0, rsrc_m1, x + 9)] & 0xFF;
                    int r9 = src[p + BaseMath.clamp(0, rsrc_m1, x + 10)] & 0xFF;
                    buf[++i] = BaseMath.clampByte((l2 * t0 + l1 * t1 + l0 * t2 + r0 * t3 + r1 * t4 + r2 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((l1 * t0 + l0 * t1 + r0 * t2 + r1 * t3 + r2 * t4 + r3 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((l0 * t0 + r0 * t1 + r1 * t2 + r2 * t3 + r3 * t4 + r4 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r0 * t0 + r1 * t1 + r2 * t2 + r3 * t3 + r4 * t4 + r5 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r1 * t0 + r2 * t1 + r3 * t2 + r4 * t3 + r5 * t4 + r6 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r2 * t0 + r3 * t1 + r4 * t2 + r5 * t3 + r6 * t4 + r7 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r3 * t0 + r4 * t1 + r5 * t2 + r6 * t3 + r7 * t4 + r8 * t5 + 64) >> 7);
                    buf[++i] = BaseMath.clampByte((r4 * t0 + r5 * t1 + r6 * t2 + r7 * t3 + r8 * t4 + r9 * t5 + 64) >> 7);
                }
            }
        }
        // Returns the scratch array itself, so callers read the filtered rows from the same buffer
        // they passed in.
        return buf;
    }

    /**
     * Vertical pass: filters the rows produced by interpolateEdgeRows into the 8x8 output,
     * using the 4-tap form when the first tap is zero.
     */
    private static void filterRowsVertical(int[] out, int[] vc, int[] rows) {
        // Without vertical taps, rows 2 to 9 (offset 16, 64 values) of the horizontal result form
        // the 8x8 output directly.
        if (vc == null) {
            System.arraycopy(rows, 16, out, 0, 64);
            return;
        }
        // idx points at row 2, column 0 of the 8-wide scratch and advances by one per output
        // column.
        int idx = 16;
        // The 4-tap form weights rows r + 1 to r + 4 for output row r, with t0 and t5 ignored.
        if (vc[0] == 0) {
            int t1 = vc[1];
            int t2 = vc[2];
            int t3 = vc[3];
            int t4 = vc[4];
            for (int col = 0; col < 8; col++) {
                out[col] = BaseMath.clampByte((rows[idx - 8] * t1 + rows[idx] * t2 + rows[idx + 8] * t3 + rows[idx + 16] * t4 + 64) >> 7);
                out[col + 8] = BaseMath.clampByte((rows[idx] * t1 + rows[idx + 8] * t2 + rows[idx + 16] * t3 + rows[idx + 24] * t4 + 64) >> 7);
                out[col + 16] = BaseMath.clampByte((rows[idx + 8] * t1 + rows[idx + 16] * t2 + rows[idx + 24] * t3 + rows[idx + 32] * t4 + 64) >> 7);
                out[col + 24] = BaseMath.clampByte((rows[idx + 16] * t1 + rows[idx + 24] * t2 + rows[idx + 32] * t3 + rows[idx + 40] * t4 + 64) >> 7);
                out[col + 32] = BaseMath.clampByte((rows[idx + 24] * t1 + rows[idx + 32] * t2 + rows[idx + 40] * t3 + rows[idx + 48] * t4 + 64) >> 7);
                out[col + 40] = BaseMath.clampByte((rows[idx + 32] * t1 + rows[idx + 40] * t2 + rows[idx + 48] * t3 + rows[idx + 56] * t4 + 64) >> 7);
                out[col + 48] = BaseMath.clampByte((rows[idx + 40] * t1 + rows[idx + 48] * t2 + rows[idx + 56] * t3 + rows[idx + 64] * t4 + 64) >> 7);
                out[col + 56] = BaseMath.clampByte((rows[idx + 48] * t1 + rows[idx + 56] * t2 + rows[idx + 64] * t3 + rows[idx + 72] * t4 + 64) >> 7);
                idx++;
            }
            return;
        }
        // The six-tap form weights rows r to r + 5. Its last output row reads rows[idx + 80],
        // which is row 12 at column 0, the final row interpolateEdgeRows fills.
        int t0 = vc[0];
        int t1 = vc[1];
        int t2 = vc[2];
        int t3 = vc[3];
        int t4 = vc[4];
        int t5 = vc[5];
        int col = 0;
        while (col < 8) {
            out[col] = BaseMath.clampByte((rows[idx - 16] * t0 + rows[idx - 8] * t1 + rows[idx] * t2 + rows[idx + 8] * t3 + rows[idx + 16] * t4 + rows[idx + 24] * t5 + 64) >> 7);
            out[col + 8] = BaseMath.clampByte((rows[idx - 8] * t0 + rows[idx] * t1 + rows[idx + 8] * t2 + rows[idx + 16] * t3 + rows[idx + 24] * t4 + rows[idx + 32] * t5 + 64) >> 7);
            out[col + 16] = BaseMath.clampByte((rows[idx] * t0 + rows[idx + 8] * t1 + rows[idx + 16] * t2 + rows[idx + 24] * t3 + rows[idx + 32] * t4 + rows[idx + 40] * t5 + 64) >> 7);
            out[col + 24] = BaseMath.clampByte((rows[idx + 8] * t0 + rows[idx + 16] * t1 + rows[idx + 24] * t2 + rows[idx + 32] * t3 + rows[idx + 40] * t4 + rows[idx + 48] * t5 + 64) >> 7);
            out[col + 32] = BaseMath.clampByte((rows[idx + 16] * t0 + rows[idx + 24] * t1 + rows[idx + 32] * t2 + rows[idx + 40] * t3 + rows[idx + 48] * t4 + rows[idx + 56] * t5 + 64) >> 7);
            out[col + 40] = BaseMath.clampByte((rows[idx + 24] * t0 + rows[idx + 32] * t1 + rows[idx + 40] * t2 + rows[idx + 48] * t3 + rows[idx + 56] * t4 + rows[idx + 64] * t5 + 64) >> 7);
            out[col + 48] = BaseMath.clampByte((rows[idx + 32] * t0 + rows[idx + 40] * t1 + rows[idx + 48] * t2 + rows[idx + 56] * t3 + rows[idx + 64] * t4 + rows[idx + 72] * t5 + 64) >> 7);
            out[col + 56] = BaseMath.clampByte((rows[idx + 40] * t0 + rows[idx + 48] * t1 + rows[idx + 56] * t2 + rows[idx + 64] * t3 + rows[idx + 72] * t4 + rows[idx + 80] * t5 + 64) >> 7);
            col++;
            idx++;
        }
    }

    /**
     * Rounded weighted mean with weights 1, 2, 1. Example: 10, 20, 40 give (10 + 40 + 40 + 2) >> 2
     * = 23; equal inputs give the same value back.
     */
    private static final int smoothEdge(int a0, int a1, int a2) {
        return a0 + (a1 << 1) + a2 + 2 >> 2;
    }
}
