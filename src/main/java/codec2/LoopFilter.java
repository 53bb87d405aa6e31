/*
 * Smooths block edges in place across the three planes of a frame: luma at planes[0] and two
 * chroma planes at half resolution. filterMacroblock uses ctx.info.mode, through
 * TableConstants.modeTable, to choose between a fixed-strength pass and filterMacroblockEdges with
 * a kind cut-off of 5 or 23. Both passes start at ctx.threshold and follow ctx.getLink until it
 * returns a negative index. For each block they filter the left and top 16-pixel edges, then the
 * inner edges spaced 4 pixels apart, then the chroma edges. Edge strengths come from blockDelta
 * and edgeStrength and choose the tc limit; the luma part writes them into slice scratch buffers
 * and the chroma part of the same block reads them back.
 */
package codec2;

/**
 * All members are static and keep no state of their own; everything a pass reads or writes lives
 * in the planes, ctx and slice passed in.
 */
public final class LoopFilter {

    /**
     * Indexed [row][col] over the 4x4 grid of sub-blocks. Each pair is {index above the horizontal
     * edge, index below it}, and both values go to Partition.supports. In row 0, pair[0] names a
     * sub-block of the top neighbour and pair[1] one of the current block; in rows 1 to 3, both
     * sides lie in the current block.
     */
    private static final int[][][] horizontalEdgeMap = {
            { { 10, 0 }, { 11, 1 }, { 14, 4 }, { 15, 5 } },
            { { 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 } },
            { { 2, 8 }, { 3, 9 }, { 6, 12 }, { 7, 13 } },
            { { 8, 10 }, { 9, 11 }, { 12, 14 }, { 13, 15 } },
    };

    /**
     * Indexed [col][row], with each pair being {index left of the vertical edge, index right of
     * it}. In column 0, pair[0] belongs to the left neighbour and pair[1] to the current block; in
     * columns 1 to 3, both lie in the current block.
     */
    private static final int[][][] verticalEdgeMap = {
            { { 5, 0 }, { 7, 2 }, { 13, 8 }, { 15, 10 } },
            { { 0, 1 }, { 2, 3 }, { 8, 9 }, { 10, 11 } },
            { { 1, 4 }, { 3, 6 }, { 9, 12 }, { 11, 14 } },
            { { 4, 5 }, { 6, 7 }, { 12, 13 }, { 14, 15 } },
    };

    /**
     * Filters every block on the chain that begins at ctx.threshold, writing into planes. Table
     * value 2 filters with fixed strength; 0 and 1 defer to filterMacroblockEdges, differing only
     * in the kind cut-off.
     */
    public static void filterMacroblock(byte[][] planes, FrameContext2 ctx, SliceDecoder slice) {
        // ctx.threshold is where the walk begins, so a zero reset flag restarts the pass from
        // block 0.
        if (ctx.info.resetFlag == 0) {
            ctx.info.blockIndex = 0;
            ctx.threshold = 0;
        }
        // Values 0 and 1 select strengths from motion entries, with kind cut-off 5 or 23. Value 2
        // filters every edge at once. Any other value leaves the planes untouched.
        switch (TableConstants.modeTable[ctx.info.mode]) {
            case 0:
                filterMacroblockEdges(planes, ctx, slice, 5);
                return;
            case 1:
                filterMacroblockEdges(planes, ctx, slice, 23);
                return;
            case 2: {
                // every edge is filtered with the block's fixed strength, no motion comparison
                int lumaStride = slice.minTbSize;
                int chromaStride = slice.chromaStride;
                // Both offsets are doubled before being added to qp; subA = -3, for example,
                // shifts each alpha and tc lookup down by 6 table entries.
                int alphaOff = ctx.info.subA << 1;
                int betaOff = ctx.info.subB << 1;
                int[] chromaDeltas = ctx.info.chromaTables.offsets;
                // A do/while, so the first block is filtered before getLink is ever consulted; the
                // chain ends at the first negative link.
                int blockIdx = ctx.threshold;
                do {
                    int pos = ctx.info.positions.entries[blockIdx];
                    // Each position packs x in the high 16 bits and y in the low 16: 0x00100020
                    // gives x = 16 and y = 32, so the chroma origin is (8, 16).
                    int x = pos >> 16 & 0xFFFF;
                    int y = pos & 0xFFFF;
                    int chromaX = x >> 1;
                    int chromaY = y >> 1;
                    // getLevel returns a negative index when there is no neighbour. The -1 qp
                    // placeholders are then never read, because every use sits behind hasLeft or
                    // hasTop.
                    int leftIdx = ctx.getLevel(0, blockIdx);
                    int topIdx = ctx.getLevel(1, blockIdx);
                    boolean hasLeft = leftIdx >= 0;
                    boolean hasTop = topIdx >= 0;
                    byte qp = slice.qpMap[blockIdx];
                    byte qpLeft = hasLeft ? slice.qpMap[leftIdx] : (byte) -1;
                    byte qpTop = hasTop ? slice.qpMap[topIdx] : (byte) -1;

                    byte[] luma = planes[0];
                    // alphaIdx also selects the tc row, and this pass always takes column 2, the
                    // value that strength 3 would choose.
                    int alphaIdx = MathUtils.clampIndex(qp + alphaOff);
                    short alpha = TableConstants.alphaTable[alphaIdx];
                    byte beta = TableConstants.betaTable[MathUtils.clampIndex(qp + betaOff)];
                    byte tc = TableConstants.tcTable[alphaIdx][2];
                    // edgeStep spaces the inner edges: 1 filters columns and rows 1, 2 and 3; 2
                    // filters only 2; 4 or more filters none of them.
                    int edgeStep = 1 + (ctx.blocks[blockIdx] != null ? ctx.blocks[blockIdx] : BlockParser2.nullMode)._additional();

                    // left macroblock edge
                    if (hasLeft) {
                        // Both sides of an edge share one qp, their average rounded up: 26 and 29
                        // give (26 + 29 + 1) >> 1 = 28.
                        int edgeQp = qpLeft + qp + 1 >> 1;
                        short edgeAlpha = TableConstants.alphaTable[MathUtils.clampIndex(edgeQp + alphaOff)];
                        byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                        // Filters across the left boundary on all 16 luma rows, stepping one row
                        // at a time.
                        for (int off = y * lumaStride + x, end = off + (lumaStride << 4); off < end; off += lumaStride) {
                            filterMbEdgeMild(luma, off, edgeAlpha, edgeBeta);
                        }
                    }

                    // inner vertical edges
                    for (int col = edgeStep; col < 4; col += edgeStep) {
                        // Column col sits 4 * col pixels right of x; each of its 16 rows gets the
                        // tc-limited filter.
                        for (int off = y * lumaStride + x + (col << 2), end = off + (lumaStride << 4); off < end; off += lumaStride) {
                            filterSubEdge(luma, off, alpha, beta, tc);
                        }
                    }

                    // top macroblock edge
                    if (hasTop) {
                        int edgeQp = qpTop + qp + 1 >> 1;
                        short edgeAlpha = TableConstants.alphaTable[MathUtils.clampIndex(edgeQp + alphaOff)];
                        byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                        // Filters across the top boundary at each of the 16 columns;
                        // filterMbEdgeWeak reaches into neighbouring rows through lumaStride.
                        for (int off = y * lumaStride + x, end = off + 16; off < end; off++) {
                            filterMbEdgeWeak(luma, off, lumaStride, edgeAlpha, edgeBeta);
                        }
                    }

                    // inner horizontal edges
                    for (int row = edgeStep; row < 4; row += edgeStep) {
                        // Row edge row sits 4 * row lines below y and covers 16 columns.
                        for (int off = (y + 4 * row) * lumaStride + x, end = off + 16; off < end; off++) {
                            filterMbEdge(luma, off, lumaStride, alpha, beta, tc);
                        }
                    }

                    // chroma planes
                    for (int plane = 0; plane < 2; plane++) {
                        byte[] chroma = planes[plane + 1];
                        // Each chroma plane adds its own offset to the luma qp before the chromaQp
                        // mapping, so the two planes can end up at different strengths.
                        int chromaQp = TableConstants.chromaQp(qp + chromaDeltas[plane]);
                        int chromaIdx = MathUtils.clampIndex(chromaQp + alphaOff);
                        short chromaAlpha = TableConstants.alphaTable[chromaIdx];
                        byte chromaBeta = TableConstants.betaTable[MathUtils.clampIndex(chromaQp + betaOff)];
                        // Chroma tc is one more than the luma value at the same index.
                        int chromaTc = TableConstants.tcTable[chromaIdx][2] + 1;
                        if (hasLeft) {
                            int edgeQp = TableConstants.chromaQp(qpLeft + chromaDeltas[plane]) + chromaQp + 1 >> 1;
                            short edgeAlpha = TableConstants.alphaTable[MathUtils.clampIndex(edgeQp + alphaOff)];
                            byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                            // The chroma block is 8x8, so the left edge spans 8 rows starting at
                            // (chromaX, chromaY).
                            for (int off = chromaY * chromaStride + chromaX, end = off + (chromaStride << 3); off < end; off += chromaStride) {
                                smoothInnerEdge(chroma, off, edgeAlpha, edgeBeta);
                            }
                        }
                        // The one inner vertical chroma edge, 4 pixels in, is filtered whatever
                        // edgeStep is.
                        for (int off = chromaY * chromaStride + chromaX + 4, end = off + (chromaStride << 3); off < end; off += chromaStride) {
                            filterInnerEdge(chroma, off, chromaAlpha, chromaBeta, chromaTc);
                        }
                        if (hasTop) {
                            int edgeQp = TableConstants.chromaQp(qpTop + chromaDeltas[plane]) + chromaQp + 1 >> 1;
                            short edgeAlpha = TableConstants.alphaTable[MathUtils.clampIndex(edgeQp + alphaOff)];
                            byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                            for (int off = chromaY * chromaStride + chromaX, end = off + 8; off < end; off++) {
                                smoothSubEdge(chroma, off, chromaStride, edgeAlpha, edgeBeta);
                            }
                        }
                        // The one inner horizontal chroma edge, 4 rows down, spans 8 columns.
                        for (int off = (chromaY + 4) * chromaStride + chromaX, end = off + 8; off < end; off++) {
                            filterSubEdgeClamped(chroma, off, chromaStride, chromaAlpha, chromaBeta, chromaTc);
                        }
                    }
                } while ((blockIdx = ctx.getLink(blockIdx)) >= 0);
                break;
            }
            // Leaves the planes as they were.
            default:
                break;
        }
    }

    /**
     * Same walk as the fixed pass, but edge strength is chosen per 4-pixel segment. When both
     * blocks on an edge have kind below maxKind, each segment gets strength 2 if either sub-block
     * passes supports, and otherwise 0 or 1 from edgeStrength. Strength 0 skips the segment, and 1
     * or 2 picks column 0 or 1 of the tc row. If either kind reaches maxKind, the whole edge gets
     * the untested smoothing filters used by the fixed pass.
     */
    private static void filterMacroblockEdges(byte[][] planes, FrameContext2 ctx, SliceDecoder slice, int maxKind) {
        int lumaStride = slice.minTbSize;
        int chromaStride = slice.chromaStride;
        int alphaOff = ctx.info.subA << 1;
        int betaOff = ctx.info.subB << 1;
        int[] chromaDeltas = ctx.info.chromaTables.offsets;
        int blockIdx = ctx.threshold;
        do {
            int pos = ctx.info.positions.entries[blockIdx];
            int x = pos >> 16 & 0xFFFF;
            int y = pos & 0xFFFF;
            int chromaX = x >> 1;
            int chromaY = y >> 1;
            int leftIdx = ctx.getLevel(0, blockIdx);
            int topIdx = ctx.getLevel(1, blockIdx);
            boolean hasLeft = leftIdx >= 0;
            boolean hasTop = topIdx >= 0;
            // A null entry is replaced by BlockParser2.nullMode, so kind, supports and _additional
            // can be called without a null check.
            Partition block = ctx.blocks[blockIdx];
            if (block == null) {
                block = BlockParser2.nullMode;
            }
            // leftBlock and topBlock are null only when the neighbour is missing, and are read
            // only under hasLeft or hasTop.
            Partition leftBlock = hasLeft ? (ctx.blocks[leftIdx] != null ? ctx.blocks[leftIdx] : BlockParser2.nullMode) : null;
            Partition topBlock = hasTop ? (ctx.blocks[topIdx] != null ? ctx.blocks[topIdx] : BlockParser2.nullMode) : null;
            byte qp = slice.qpMap[blockIdx];
            byte qpLeft = hasLeft ? slice.qpMap[leftIdx] : (byte) -1;
            byte qpTop = hasTop ? slice.qpMap[topIdx] : (byte) -1;

            byte[] luma = planes[0];
            int alphaIdx = MathUtils.clampIndex(qp + alphaOff);
            short alpha = TableConstants.alphaTable[alphaIdx];
            byte beta = TableConstants.betaTable[MathUtils.clampIndex(qp + betaOff)];
            // tcRow is kept whole so that per-segment strengths can choose a column; tc, column 2,
            // serves only the fixed-strength fallbacks.
            byte[] tcRow = TableConstants.tcTable[alphaIdx];
            byte tc = tcRow[2];
            int edgeStep = 1 + block._additional();

            // left macroblock edge
            if (hasLeft) {
                int edgeQp = qpLeft + qp + 1 >> 1;
                int edgeIdx = MathUtils.clampIndex(edgeQp + alphaOff);
                short edgeAlpha = TableConstants.alphaTable[edgeIdx];
                byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                byte[] edgeTcRow = TableConstants.tcTable[edgeIdx];
                // Strength testing needs both sides below maxKind. Otherwise the boundary falls
                // back to filterMbEdgeMild over all 16 rows.
                if (block.kind < maxKind && leftBlock.kind < maxKind) {
                    // cbfFlags is used as a 4-entry scratch array. The chroma left edge of this
                    // same block reads it back, so nothing may overwrite it in between.
                    int[] leftStrengths = slice.cbfFlags;
                    // Maps the pixel origin into a motion grid whose rows are quarterMin entries
                    // wide. With quarterMin = 80, x = 32 and y = 16: (1280 + 32) >> 2 = 328 = 4 *
                    // 80 + 8, which is grid row 4, column 8.
                    int mvIdx = y * slice.quarterMin + x >> 2;
                    int[][] edgePairs = verticalEdgeMap[0];
                    for (int row = 0; row < edgePairs.length; row++) {
                        int[] pair = edgePairs[row];
                        // pair[1] is the current block's sub-block and pair[0] the left
                        // neighbour's. If either passes supports, the row is fixed at strength 2
                        // and no motion comparison is made.
                        if (!block.supports(pair[1]) && !leftBlock.supports(pair[0])) {
                            // Entry just left of the first sub-block in this row: for row 1 in the
                            // example above, 328 + 80 - 1 = 407, compared with 408.
                            int leftMv = mvIdx + row * slice.quarterMin - 1;
                            leftStrengths[row] = edgeStrength(leftMv, leftMv + 1, slice.scratchA, slice.scratchB);
                        } else {
                            leftStrengths[row] = 2;
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        int strength = leftStrengths[row];
                        if (strength != 0) {
                            // strength is 1 or 2 here, so this reads column 0 or 1 of the edge's
                            // tc row.
                            byte edgeTc = edgeTcRow[strength - 1];
                            // Each strength covers a segment 4 luma rows tall, so the four calls
                            // below filter rows 4*row to 4*row+3.
                            int off = (y + 4 * row) * lumaStride + x;
                            filterSubEdge(luma, off, edgeAlpha, edgeBeta, edgeTc);
                            filterSubEdge(luma, off + 1 * lumaStride, edgeAlpha, edgeBeta, edgeTc);
                            filterSubEdge(luma, off + 2 * lumaStride, edgeAlpha, edgeBeta, edgeTc);
                            filterSubEdge(luma, off + 3 * lumaStride, edgeAlpha, edgeBeta, edgeTc);
                        }
                    }
                } else {
                    for (int off = y * lumaStride + x, end = off + (lumaStride << 4); off < end; off += lumaStride) {
                        filterMbEdgeMild(luma, off, edgeAlpha, edgeBeta);
                    }
                }
            }

            // inner vertical edges
            int[][] verticalStrengths = slice.transBuf;
            // All three inner columns get strengths whatever edgeStep is. The chroma part later
            // reads column 2 of this buffer, and the filter loop below reads whichever columns
            // edgeStep reaches.
            if (block.kind < maxKind) {
                int mvIdx = y * slice.quarterMin + x >> 2;
                for (int col = 1; col < 4; col++) {
                    int[][] edgePairs = verticalEdgeMap[col];
                    int[] strengths = verticalStrengths[col];
                    for (int row = 0; row < 4; row++) {
                        int[] pair = edgePairs[row];
                        // Both sub-blocks are inside the current block, so only block.supports is
                        // consulted.
                        if (!block.supports(pair[0]) && !block.supports(pair[1])) {
                            // Entry left of the edge in column col: the column col - 1 of the same
                            // grid row.
                            int leftMv = mvIdx + row * slice.quarterMin + col - 1;
                            strengths[row] = edgeStrength(leftMv, leftMv + 1, slice.scratchA, slice.scratchB);
                        } else {
                            strengths[row] = 2;
                        }
                    }
                }
                // Filters only the columns edgeStep selects; every inner edge uses the block's own
                // alpha and beta, with tc taken per segment.
                for (int col = edgeStep; col < 4; col += edgeStep) {
                    int base = y * lumaStride + x + (col << 2);
                    for (int row = 0; row < 4; row++) {
                        int strength = verticalStrengths[col][row];
                        if (strength != 0) {
                            byte edgeTc = tcRow[strength - 1];
                            filterSubEdge(luma, base + 4 * row * lumaStride, alpha, beta, edgeTc);
                            filterSubEdge(luma, base + (4 * row + 1) * lumaStride, alpha, beta, edgeTc);
                            filterSubEdge(luma, base + (4 * row + 2) * lumaStride, alpha, beta, edgeTc);
                            filterSubEdge(luma, base + (4 * row + 3) * lumaStride, alpha, beta, edgeTc);
                        }
                    }
                }
            } else {
                // When the kind reaches maxKind, every inner column that edgeStep selects is
                // filtered at the fixed tc.
                for (int col = edgeStep; col < 4; col += edgeStep) {
                    for (int off = y * lumaStride + x + (col << 2), end = off + (lumaStride << 4); off < end; off += lumaStride) {
                        filterSubEdge(luma, off, alpha, beta, tc);
                    }
                }
            }

            // top macroblock edge
            if (hasTop) {
                int edgeQp = qpTop + qp + 1 >> 1;
                int edgeIdx = MathUtils.clampIndex(edgeQp + alphaOff);
                short edgeAlpha = TableConstants.alphaTable[edgeIdx];
                byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                byte[] edgeTcRow = TableConstants.tcTable[edgeIdx];
                if (block.kind < maxKind && topBlock.kind < maxKind) {
                    // coeffs holds the 4 top-edge strengths, one per 4-column segment, and the
                    // chroma top edge of this block reads them back.
                    int[] topStrengths = slice.coeffs;
                    int mvIdx = y * slice.quarterMin + x >> 2;
                    int[][] edgePairs = horizontalEdgeMap[0];
                    for (int col = 0; col < 4; col++) {
                        int[] pair = edgePairs[col];
                        // pair[1] is in the current block and pair[0] in the top neighbour.
                        if (!block.supports(pair[1]) && !topBlock.supports(pair[0])) {
                            int currentMv = mvIdx + col;
                            // Compares the entry above with the current one; the step back is
                            // minTbSize >> 2 entries.
                            topStrengths[col] = edgeStrength(currentMv - (slice.minTbSize >> 2), currentMv, slice.scratchA, slice.scratchB);
                        } else {
                            topStrengths[col] = 2;
                        }
                    }
                    int base = y * lumaStride + x;
                    for (int col = 0; col < 4; col++) {
                        int strength = topStrengths[col];
                        if (strength != 0) {
                            byte edgeTc = edgeTcRow[strength - 1];
                            // Each strength covers 4 adjacent columns starting at col * 4;
                            // filterMbEdge compares pixels across rows through lumaStride.
                            filterMbEdge(luma, base + (col << 2), lumaStride, edgeAlpha, edgeBeta, edgeTc);
                            filterMbEdge(luma, base + (col << 2) + 1, lumaStride, edgeAlpha, edgeBeta, edgeTc);
                            filterMbEdge(luma, base + (col << 2) + 2, lumaStride, edgeAlpha, edgeBeta, edgeTc);
                            filterMbEdge(luma, base + (col << 2) + 3, lumaStride, edgeAlpha, edgeBeta, edgeTc);
                        }
                    }
                } else {
                    // Fallback for a top edge where either kind reaches maxKind: the untested
                    // smoothing filter on all 16 columns.
                    for (int off = y * lumaStride + x, end = off + 16; off < end; off++) {
                        filterMbEdgeWeak(luma, off, lumaStride, edgeAlpha, edgeBeta);
                    }
                }
            }

            // inner horizontal edges
            int[][] horizontalStrengths = slice.transBuf2;
            // Mirrors the inner vertical edges. Rows 1 to 3 are all filled into transBuf2, since
            // chroma reads row 2 and luma reads the rows edgeStep selects.
            if (block.kind < maxKind) {
                int mvIdx = y * slice.quarterMin + x >> 2;
                for (int row = 1; row < 4; row++) {
                    int[][] edgePairs = horizontalEdgeMap[row];
                    int[] strengths = horizontalStrengths[row];
                    for (int col = 0; col < 4; col++) {
                        int[] pair = edgePairs[col];
                        if (!block.supports(pair[0]) && !block.supports(pair[1])) {
                            int currentMv = mvIdx + row * slice.quarterMin + col;
                            // The entry above sits one grid row, quarterMin entries, earlier.
                            strengths[col] = edgeStrength(currentMv - slice.quarterMin, currentMv, slice.scratchA, slice.scratchB);
                        } else {
                            strengths[col] = 2;
                        }
                    }
                }
                // A strength-0 segment is left unfiltered; otherwise the segment's 4 columns are
                // filtered at tc from its strength.
                for (int row = edgeStep; row < 4; row += edgeStep) {
                    int base = (y + 4 * row) * lumaStride + x;
                    for (int col = 0; col < 4; col++) {
                        int strength = horizontalStrengths[row][col];
                        if (strength != 0) {
                            byte edgeTc = tcRow[strength - 1];
                            filterMbEdge(luma, base + (col << 2), lumaStride, alpha, beta, edgeTc);
                            filterMbEdge(luma, base + (col << 2) + 1, lumaStride, alpha, beta, edgeTc);
                            filterMbEdge(luma, base + (col << 2) + 2, lumaStride, alpha, beta, edgeTc);
                            filterMbEdge(luma, base + (col << 2) + 3, lumaStride, alpha, beta, edgeTc);
                        }
                    }
                }
            } else {
                // Fixed-tc fallback for inner rows when the kind reaches maxKind.
                for (int row = edgeStep; row < 4; row += edgeStep) {
                    for (int off = (y + 4 * row) * lumaStride + x, end = off + 16; off < end; off++) {
                        filterMbEdge(luma, off, lumaStride, alpha, beta, tc);
                    }
                }
            }

            // chroma planes reuse the strengths computed for luma
            for (int plane = 0; plane < 2; plane++) {
                byte[] chroma = planes[plane + 1];
                // Chroma qp is computed as in the fixed pass, but tc is still chosen per segment
                // below.
                int chromaQp = TableConstants.chromaQp(qp + chromaDeltas[plane]);
                int chromaIdx = MathUtils.clampIndex(chromaQp + alphaOff);
                short chromaAlpha = TableConstants.alphaTable[chromaIdx];
                byte chromaBeta = TableConstants.betaTable[MathUtils.clampIndex(chromaQp + betaOff)];
                byte[] chromaTcRow = TableConstants.tcTable[chromaIdx];
                // Used only by the fallbacks; the per-segment paths add 1 to whichever column they
                // pick.
                int chromaTc = chromaTcRow[2] + 1;
                if (hasLeft) {
                    int edgeQp = TableConstants.chromaQp(qpLeft + chromaDeltas[plane]) + chromaQp + 1 >> 1;
                    int edgeIdx = MathUtils.clampIndex(edgeQp + alphaOff);
                    short edgeAlpha = TableConstants.alphaTable[edgeIdx];
                    byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                    byte[] edgeTcRow = TableConstants.tcTable[edgeIdx];
                    // Same condition as the luma left edge, so slice.cbfFlags was filled for this
                    // block. Each luma 4-row segment covers 2 chroma rows.
                    if (block.kind < maxKind && leftBlock.kind < maxKind) {
                        int[] leftStrengths = slice.cbfFlags;
                        int base = chromaY * chromaStride + chromaX;
                        for (int row = 0; row < 4; row++) {
                            int strength = leftStrengths[row];
                            if (strength != 0) {
                                // Strength 1 with an edge tc row of {0, 1, ...} gives a chroma tc
                                // of 1.
                                int edgeTc = edgeTcRow[strength - 1] + 1;
                                filterInnerEdge(chroma, base + 2 * row * chromaStride, edgeAlpha, edgeBeta, edgeTc);
                                filterInnerEdge(chroma, base + (2 * row + 1) * chromaStride, edgeAlpha, edgeBeta, edgeTc);
                            }
                        }
                    } else {
                        for (int off = chromaY * chromaStride + chromaX, end = off + (chromaStride << 3); off < end; off += chromaStride) {
                            smoothInnerEdge(chroma, off, edgeAlpha, edgeBeta);
                        }
                    }
                }
                // Reuses luma inner column 2, 8 luma pixels from x, because the chroma inner edge
                // at chromaX + 4 lines up with it at half resolution; each luma segment maps to 2
                // chroma rows.
                if (block.kind < maxKind) {
                    int base = chromaY * chromaStride + chromaX + 4;
                    for (int row = 0; row < 4; row++) {
                        int strength = verticalStrengths[2][row];
                        if (strength != 0) {
                            int edgeTc = chromaTcRow[strength - 1] + 1;
                            filterInnerEdge(chroma, base + 2 * row * chromaStride, chromaAlpha, chromaBeta, edgeTc);
                            filterInnerEdge(chroma, base + (2 * row + 1) * chromaStride, chromaAlpha, chromaBeta, edgeTc);
                        }
                    }
                } else {
                    // Fixed-tc fallback over all 8 chroma rows of the inner vertical edge.
                    for (int off = chromaY * chromaStride + chromaX + 4, end = off + (chromaStride << 3); off < end; off += chromaStride) {
                        filterInnerEdge(chroma, off, chromaAlpha, chromaBeta, chromaTc);
                    }
                }
                if (hasTop) {
                    int edgeQp = TableConstants.chromaQp(qpTop + chromaDeltas[plane]) + chromaQp + 1 >> 1;
                    int edgeIdx = MathUtils.clampIndex(edgeQp + alphaOff);
                    short edgeAlpha = TableConstants.alphaTable[edgeIdx];
                    byte edgeBeta = TableConstants.betaTable[MathUtils.clampIndex(edgeQp + betaOff)];
                    byte[] edgeTcRow = TableConstants.tcTable[edgeIdx];
                    // Same test as the luma top edge, so slice.coeffs holds this block's top
                    // strengths; each luma segment maps to 2 chroma columns.
                    if (block.kind < maxKind && topBlock.kind < maxKind) {
                        int[] topStrengths = slice.coeffs;
                        int base = chromaY * chromaStride + chromaX;
                        for (int col = 0; col < 4; col++) {
                            int strength = topStrengths[col];
                            if (strength != 0) {
                                int edgeTc = edgeTcRow[strength - 1] + 1;
                                filterSubEdgeClamped(chroma, base + 2 * col, chromaStride, edgeAlpha, edgeBeta, edgeTc);
                                filterSubEdgeClamped(chroma, base + 2 * col + 1, chromaStride, edgeAlpha, edgeBeta, edgeTc);
                            }
                        }
                    } else {
                        // Untested smoothing of the top chroma edge across 8 columns when either
                        // kind reaches maxKind.
                        for (int off = chromaY * chromaStride + chromaX, end = off + 8; off < end; off++) {
                            smoothSubEdge(chroma, off, chromaStride, edgeAlpha, edgeBeta);
                        }
                    }
                }
                if (block.kind < maxKind) {
                    // Reuses luma inner row 2, which lines up with chroma row chromaY + 4.
                    int base = (chromaY + 4) * chromaStride + chromaX;
                    for (int col = 0; col < 4; col++) {
                        int strength = horizontalStrengths[2][col];
                        if (strength != 0) {
                            int edgeTc = chromaTcRow[strength - 1] + 1;
                            filterSubEdgeClamped(chroma, base + 2 * col, chromaStride, chromaAlpha, chromaBeta, edgeTc);
                            filterSubEdgeClamped(chroma, base + 2 * col + 1, chromaStride, chromaAlpha, chromaBeta, edgeTc);
                        }
                    }
                } else {
                    // Fixed-tc fallback over all 8 columns of the inner horizontal chroma edge.
                    for (int off = (chromaY + 4) * chromaStride + chromaX, end = off + 8; off < end; off++) {
                        filterSubEdgeClamped(chroma, off, chromaStride, chromaAlpha, chromaBeta, chromaTc);
                    }
                }
            }
        } while ((blockIdx = ctx.getLink(blockIdx)) >= 0);
    }

    /**
     * Returns 1 when two motion entries give different reference indices, or when either signed
     * component differs by 4 or more, and otherwise 0. A difference of (3, 4) gives 1; a
     * difference of (3, -3) gives 0.
     */
    private static int blockDelta(int a, int b) {
        if (MotionVector.refIndexOf(a) != MotionVector.refIndexOf(b)) {
            return 1;
        }
        return (Math.abs(MotionVector.signedXOf(a) - MotionVector.signedXOf(b)) >= 4 || Math.abs(MotionVector.signedYOf(a) - MotionVector.signedYOf(b)) >= 4) ? 1 : 0;
    }

    /**
     * Returns 0 or 1. With map null, only the scratch entries are compared. Otherwise a difference
     * in scratch decides at once, and map is compared only when scratch matches. p and q index the
     * same grid in both arrays.
     */
    private static int edgeStrength(int p, int q, int[] scratch, int[] map) {
        if (map == null) {
            return blockDelta(scratch[p], scratch[q]);
        }
        return blockDelta(scratch[p], scratch[q]) > 0 ? 1 : blockDelta(map[p], map[q]);
    }

    /**
     * Filters across a horizontal edge, reading two rows above (p1, p0) and two below (q0, q1)
     * through stride. Only p0 and q0 change, and only when the step is under alpha and both sides
     * are flatter than beta. With p1 = p0 = 60, q0 = q1 = 70 and tc = 2: (40 - 10 + 4) >> 3 = 4,
     * clamped to 2, so p0 becomes 62 and q0 becomes 68.
     */
    private static void filterSubEdgeClamped(byte[] plane, int off, int stride, int alpha, int beta, int tc) {
        int p1 = plane[off - (stride << 1)] & 255;
        int p0 = plane[off - stride] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + stride] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            int delta = MathUtils.clamp(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
            plane[off - stride] = MathUtils.clampToByte(p0 + delta);
            plane[off] = MathUtils.clampToByte(q0 - delta);
        }
    }

    /**
     * Same tests as the clamped filter, with no tc limit: p0 becomes (2*p1 + p0 + q1 + 2) >> 2 and
     * q0 becomes (2*q1 + q0 + p1 + 2) >> 2. With 60, 60 | 70, 70 the edge turns into 63 | 68. Each
     * result is a weighted average of 0..255 samples, so the byte cast cannot wrap.
     */
    private static void smoothSubEdge(byte[] plane, int off, int stride, int alpha, int beta) {
        int p1 = plane[off - (stride << 1)] & 255;
        int p0 = plane[off - stride] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + stride] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            int bias = p1 + q1 + 2;
            plane[off - stride] = (byte) ((p1 + p0 + bias) >> 2);
            plane[off] = (byte) ((q1 + q0 + bias) >> 2);
        }
    }

    /**
     * The tc-limited filter of filterSubEdgeClamped applied across a vertical edge, with
     * neighbours read at offsets -2 to +1 along the row.
     */
    private static void filterInnerEdge(byte[] plane, int off, int alpha, int beta, int tc) {
        int p1 = plane[off - 2] & 255;
        int p0 = plane[off - 1] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + 1] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            int delta = MathUtils.clamp(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
            plane[off - 1] = MathUtils.clampToByte(p0 + delta);
            plane[off] = MathUtils.clampToByte(q0 - delta);
        }
    }

    /**
     * The untested 3-tap smoothing of smoothSubEdge applied across a vertical edge, with
     * neighbours along the row.
     */
    private static void smoothInnerEdge(byte[] plane, int off, int alpha, int beta) {
        int p1 = plane[off - 2] & 255;
        int p0 = plane[off - 1] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + 1] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            int bias = p1 + q1 + 2;
            plane[off - 1] = (byte) ((p1 + p0 + bias) >> 2);
            plane[off] = (byte) ((q1 + q0 + bias) >> 2);
        }
    }

    /**
     * Filters across a horizontal edge through stride, reading up to 4 rows on each side. If |p0 -
     * q0| is below (alpha >> 2) + 2, for example 12 when alpha = 40, each side whose third sample
     * is within beta of the edge rewrites three pixels; any other side rewrites only its edge
     * pixel. A larger step falls back to the 3-tap smoothing. Every formula reads the saved
     * locals, so writes to the p side do not feed into the q side.
     */
    private static void filterMbEdgeWeak(byte[] plane, int off, int stride, int alpha, int beta) {
        int p1 = plane[off - (stride << 1)] & 255;
        int p0 = plane[off - stride] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + stride] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            if (Math.abs(p0 - q0) < (alpha >> 2) + 2) {
                int p2 = plane[off - 3 * stride] & 255;
                int q2 = plane[off + (stride << 1)] & 255;
                if (Math.abs(p2 - p0) < beta) {
                    int p3 = plane[off - (stride << 2)] & 255;
                    int sum = p2 + p1 + p0 + q0 + 2;
                    // Expands to (p2 + 2*p1 + 2*p0 + 2*q0 + q1 + 4) >> 3.
                    plane[off - stride] = (byte) (((sum << 1) + q1 - p2) >> 3);
                    plane[off - (stride << 1)] = (byte) (sum >> 2);
                    // Expands to (2*p3 + 3*p2 + p1 + p0 + q0 + 4) >> 3.
                    plane[off - 3 * stride] = (byte) ((((p3 + p2) << 1) + sum + 2) >> 3);
                } else {
                    plane[off - stride] = (byte) (((p1 << 1) + p0 + q1 + 2) >> 2);
                }
                if (Math.abs(q2 - q0) < beta) {
                    int q3 = plane[off + 3 * stride] & 255;
                    int sum2 = p0 + q0 + q1 + q2 + 2;
                    plane[off] = (byte) (((sum2 << 1) + p1 - q2) >> 3);
                    plane[off + stride] = (byte) (sum2 >> 2);
                    plane[off + (stride << 1)] = (byte) ((((q3 + q2) << 1) + sum2 + 2) >> 3);
                    return;
                }
                plane[off] = (byte) (((q1 << 1) + q0 + p1 + 2) >> 2);
                return;
            }
            int bias = p1 + q1 + 2;
            plane[off - stride] = (byte) ((p1 + p0 + bias) >> 2);
            plane[off] = (byte) ((q1 + q0 + bias) >> 2);
        }
    }

    /**
     * filterMbEdgeWeak applied across a vertical edge, with samples read at offsets -4 to +3 along
     * the row.
     */
    private static void filterMbEdgeMild(byte[] plane, int off, int alpha, int beta) {
        int p1 = plane[off - 2] & 255;
        int p0 = plane[off - 1] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + 1] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            if (Math.abs(p0 - q0) < (alpha >> 2) + 2) {
                int p2 = plane[off - 3] & 255;
                int q2 = plane[off + 2] & 255;
                if (Math.abs(p2 - p0) < beta) {
                    int p3 = plane[off - 4] & 255;
                    int sum = p2 + p1 + p0 + q0 + 2;
                    plane[off - 1] = (byte) (((sum << 1) + q1 - p2) >> 3);
                    plane[off - 2] = (byte) (sum >> 2);
                    plane[off - 3] = (byte) ((((p3 + p2) << 1) + sum + 2) >> 3);
                } else {
                    plane[off - 1] = (byte) (((p1 << 1) + p0 + q1 + 2) >> 2);
                }
                if (Math.abs(q2 - q0) < beta) {
                    int q3 = plane[off + 3] & 255;
                    int sum2 = p0 + q0 + q1 + q2 + 2;
                    plane[off] = (byte) (((sum2 << 1) + p1 - q2) >> 3);
                    plane[off + 1] = (byte) (sum2 >> 2);
                    plane[off + 2] = (byte) ((((q3 + q2) << 1) + sum2 + 2) >> 3);
                    return;
                }
                plane[off] = (byte) (((q1 << 1) + q0 + p1 + 2) >> 2);
                return;
            }
            int bias = p1 + q1 + 2;
            plane[off - 1] = (byte) ((p1 + p0 + bias) >> 2);
            plane[off] = (byte) ((q1 + q0 + bias) >> 2);
        }
    }

    /**
     * The tc-limited filter across a vertical edge, reading 3 pixels on each side. Each side whose
     * outer sample p2 or q2 is within beta of its edge pixel also has its second pixel adjusted,
     * and raises the delta limit by 1: tc + 2 with both sides, tc + 1 with one, tc with neither.
     * With 58, 60, 60 | 70, 72, 72, beta = 5 and tc = 1, delta is 4 clamped to 3, giving 58, 61,
     * 63 | 67, 71, 72.
     */
    private static void filterSubEdge(byte[] plane, int off, int alpha, int beta, int tc) {
        int p1 = plane[off - 2] & 255;
        int p0 = plane[off - 1] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + 1] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            int p2 = plane[off - 3] & 255;
            int q2 = plane[off + 2] & 255;
            if (Math.abs(p2 - p0) < beta) {
                if (Math.abs(q2 - q0) < beta) {
                    int delta = MathUtils.clamp(-(tc + 2), tc + 2, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                    // Rounded-up mean of the two edge pixels, which both second-pixel corrections
                    // use.
                    int bias = (p0 + q0 + 1) >> 1;
                    plane[off - 2] = (byte) (p1 + MathUtils.clamp(-tc, tc, ((p2 + bias) - (p1 << 1)) >> 1));
                    plane[off - 1] = MathUtils.clampToByte(p0 + delta);
                    plane[off] = MathUtils.clampToByte(q0 - delta);
                    plane[off + 1] = (byte) (q1 + MathUtils.clamp(-tc, tc, ((q2 + bias) - (q1 << 1)) >> 1));
                    return;
                }
                int delta2 = MathUtils.clamp(-(tc + 1), tc + 1, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                plane[off - 2] = (byte) (p1 + MathUtils.clamp(-tc, tc, ((p2 + ((p0 + q0 + 1) >> 1)) - (p1 << 1)) >> 1));
                plane[off - 1] = MathUtils.clampToByte(p0 + delta2);
                plane[off] = MathUtils.clampToByte(q0 - delta2);
                return;
            }
            if (Math.abs(q2 - q0) < beta) {
                int delta3 = MathUtils.clamp(-(tc + 1), tc + 1, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                plane[off - 1] = MathUtils.clampToByte(p0 + delta3);
                plane[off] = MathUtils.clampToByte(q0 - delta3);
                plane[off + 1] = (byte) (q1 + MathUtils.clamp(-tc, tc, ((q2 + ((q0 + p0 + 1) >> 1)) - (q1 << 1)) >> 1));
                return;
            }
            int delta4 = MathUtils.clamp(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
            plane[off - 1] = MathUtils.clampToByte(p0 + delta4);
            plane[off] = MathUtils.clampToByte(q0 - delta4);
        }
    }

    /**
     * The filterSubEdge logic applied across a horizontal edge, with the 3 samples on each side
     * read through stride; limits and results are the same.
     */
    private static void filterMbEdge(byte[] plane, int off, int stride, int alpha, int beta, int tc) {
        int stride2 = stride << 1;
        int p1 = plane[off - stride2] & 255;
        int p0 = plane[off - stride] & 255;
        int q0 = plane[off] & 255;
        int q1 = plane[off + stride] & 255;
        if (Math.abs(p0 - q0) < alpha && Math.abs(p1 - p0) < beta && Math.abs(q1 - q0) < beta) {
            int p2 = plane[off - stride2 - stride] & 255;
            int q2 = plane[off + stride2] & 255;
            if (Math.abs(p2 - p0) < beta) {
                if (Math.abs(q2 - q0) < beta) {
                    int delta = MathUtils.clamp(-(tc + 2), tc + 2, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                    int bias = (p0 + q0 + 1) >> 1;
                    plane[off - stride2] = (byte) (p1 + MathUtils.clamp(-tc, tc, ((p2 + bias) - (p1 << 1)) >> 1));
                    plane[off - stride] = MathUtils.clampToByte(p0 + delta);
                    plane[off] = MathUtils.clampToByte(q0 - delta);
                    plane[off + stride] = (byte) (q1 + MathUtils.clamp(-tc, tc, ((q2 + bias) - (q1 << 1)) >> 1));
                    return;
                }
                int delta2 = MathUtils.clamp(-(tc + 1), tc + 1, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                plane[off - stride2] = (byte) (p1 + MathUtils.clamp(-tc, tc, ((p2 + ((p0 + q0 + 1) >> 1)) - (p1 << 1)) >> 1));
                plane[off - stride] = MathUtils.clampToByte(p0 + delta2);
                plane[off] = MathUtils.clampToByte(q0 - delta2);
                return;
            }
            if (Math.abs(q2 - q0) < beta) {
                int delta3 = MathUtils.clamp(-(tc + 1), tc + 1, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                plane[off - stride] = MathUtils.clampToByte(p0 + delta3);
                plane[off] = MathUtils.clampToByte(q0 - delta3);
                plane[off + stride] = (byte) (q1 + MathUtils.clamp(-tc, tc, ((q2 + ((q0 + p0 + 1) >> 1)) - (q1 << 1)) >> 1));
                return;
            }
            int delta4 = MathUtils.clamp(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
            plane[off - stride] = MathUtils.clampToByte(p0 + delta4);
            plane[off] = MathUtils.clampToByte(q0 - delta4);
        }
    }
}
