/*
 * Rebuilds one frame's pixels macroblock by macroblock from the bool-coded mode stream and the
 * per-row residual partitions. Key frames take an intra-only path whose sub-block modes are read
 * with neighbour context. Other frames start from a copy of one reference and, for each
 * macroblock, choose intra or inter. For inter macroblocks they gather neighbour motion vectors
 * into a weighted candidate list and pick a mode with probabilities derived from those weights.
 * They then build the prediction and residuals in ctx.mvContext before writing it into the frame.
 * Per-column arrays in state carry above context from row to row, while left context lives in
 * locals reset at each row start, so macroblocks are visited in raster order.
 */
package codec2;

public final class MacroblockDecoder2 {

  /**
   * One shared instance is recorded for each intra macroblock of an inter frame, so neighbour
   * lookups in the block table find an entry there.
   */
  private static final ZeroBlock skipBlock = new ZeroBlock();
  /**
   * Zero-motion blocks indexed by reference number 1 to 3; index 0 stays null because ref is never
   * 0. Each is a Prediction with flags 0, mode 7 and vector 0, shared by every zero-motion
   * macroblock of that reference instead of one allocation each.
   */
  private static final Prediction[] blockTemplates = new Prediction[]{
      null, new Prediction(0, 7, 1, 0), new Prediction(0, 7, 2, 0), new Prediction(0, 7, 3, 0)
  };

  /**
   * Decodes every macroblock, row by row, into frame and returns it. On a key frame every
   * macroblock is intra and its modes are read with neighbour context; otherwise each one is
   * either intra or predicted from a reference.
   */
  public static byte[][] decodeSlice(byte[][] frame, DecodeState state, FrameContext4 ctx) {
    // On key frames the per-column arrays from state hold the above macroblock's modes, DC-nonzero
    // bit and coefficient mask, and each entry is overwritten as its column is decoded.
    if (state.header.frameHeader.isKeyFrame()) {
      byte[][] image = frame;
      BoolDecoder modeDecoder = state.boolDecoder;
      long[] aboveModes = state.sizes;
      int[] aboveNonZero = state.mbFlags;
      int[] aboveCoeffs = state.mbSkips;
      int count = 0;
      int mbRow = -1;
      // Rows are decoded until count reaches state.mbCount, and each inner pass covers a whole row
      // of state.mbCols macroblocks.
      while (count < state.mbCount) {
        // mbRow starts at -1 so the pre-increment yields row 0 first; rows rotate through the
        // residual partitions, e.g. with partitionMask 3 rows 0, 4 and 8 share partitions[0] while
        // row 5 uses partitions[1].
        BoolDecoder residualDecoder = state.partitions[++mbRow & state.header.partitionMask];
        int y;
        // y is the top pixel row of the macroblock, 16 per row; row 0 has no macroblock above,
        // which changes the prediction edges.
        boolean hasAbove = (y = mbRow << 4) > 0;
        // Left context starts empty at each row because the first macroblock has no left
        // neighbour.
        long leftModes = 0L;
        int leftNonZero = 0;
        int leftCoeffs = 0;
        int mbIndex = 0;
        while (mbIndex < state.mbCols) {
          int x;
          boolean hasLeft = (x = mbIndex << 4) > 0;
          // flags is read before the mode; its bit 29 later decides whether residuals are read at
          // all.
          int flags = state.readModes(modeDecoder);
          int mode;
          // Mode 4 from the split tree means the luma is predicted per 4x4 sub-block with sixteen
          // separately coded modes.
          if ((mode = modeDecoder.readTree(Constants.splitTree, Constants.splitProbs)) == 4) {
            // each sub-block mode is read with the modes above and to the left of it as context
            long above = aboveModes[mbIndex];
            long left = leftModes;
            // Sub-block modes sit 4 bits each, sub-block i at bits 4i, and the probability row is
            // (above mode << 4) + left mode. Here above >> 44 & 0xf0 moves bits 48-51, sub-block
            // 12 of the macroblock above, into bits 4-7, and left >> 12 & 0xf takes sub-block 3 of
            // the left macroblock; e.g. above 2 and left 5 select row 37.
            int s0 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(int) (above >> 44 & 0xf0L) + (int) (left >> 12 & 0xfL)]);
            // The rest of the top row takes left context from the sub-block just decoded and above
            // context from sub-blocks 13 to 15 of the macroblock above.
            int s1 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(int) (above >> 48 & 0xf0L) + s0]);
            int s2 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(int) (above >> 52 & 0xf0L) + s1]);
            int s3 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(int) (above >> 56 & 0xf0L) + s2]);
            // The first sub-block of each lower row takes its above context from this macroblock
            // and its left context from sub-blocks 7, 11 and 15 of the left neighbour; the others
            // use only modes already read here.
            int s4 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s0 << 4) + (int) (left >> 28 & 0xfL)]);
            int s5 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s1 << 4) + s4]);
            int s6 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s2 << 4) + s5]);
            int s7 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s3 << 4) + s6]);
            int s8 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s4 << 4) + (int) (left >> 44 & 0xfL)]);
            int s9 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s5 << 4) + s8]);
            int s10 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s6 << 4) + s9]);
            int s11 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s7 << 4) + s10]);
            int s12 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s8 << 4) + (int) (left >> 60 & 0xfL)]);
            int s13 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s9 << 4) + s12]);
            int s14 = state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s10 << 4) + s13]);
            // The sixteenth mode is read inline, and the packed word uses the same 4-bit layout
            // that the neighbour lookups above extract from.
            long currentModesPacked = ((long) state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeProbs[(s11 << 4) + s14]) << 60) + ((long) s14 << 56)
                + ((long) s13 << 52) + ((long) s12 << 48) + ((long) s11 << 44) + ((long) s10 << 40)
                + ((long) s9 << 36) + ((long) s8 << 32) + ((long) s7 << 28) + ((long) s6 << 24)
                + ((long) s5 << 20) + ((long) s4 << 16) + ((long) s3 << 12) + ((long) s2 << 8)
                + ((long) s1 << 4) + s0;
            // The chroma mode follows the luma modes and uses fixed probabilities on key frames.
            int uvMode = modeDecoder.readTree(Constants.mvTree, Constants.mvTreeProbs);
            // Four edge values feed the sub-block prediction: 127 each on the first row, the last
            // pixel above this macroblock repeated in the last column where nothing lies to the
            // right, and otherwise values taken from image[0] at column x + 16.
            int[] edge = !hasAbove ? TransformTables.fillValue(ctx.mvProbs, 4, 127)
                : mbIndex + 1 == state.mbCols ? TransformTables.fillValue(ctx.mvProbs, 4, image[0][(y - 1) * ctx.width + (x + 15)] & 0xff)
                : BaseMath.leftColumn4(ctx.mvProbs, image[0], x + 16, y, ctx.width);
            // bit 29 of the flags marks a macroblock without coefficients
            int coeffs = (flags & 0x20000000) == 0 ? BaseMath.readResiduals(residualDecoder, state, 0, leftCoeffs, aboveCoeffs[mbIndex], 0) : 0;
            BaseMath.predictSubblocks(image, state, ctx, uvMode, currentModesPacked, coeffs, x, y, hasLeft, hasAbove, edge);
            // Both sides keep the full packed word so the macroblock to the right and the one
            // below can pick out their edge sub-blocks.
            leftModes = currentModesPacked;
            aboveModes[mbIndex] = currentModesPacked;
            leftCoeffs = coeffs;
            aboveCoeffs[mbIndex] = coeffs;
          } else {
            int uvMode = modeDecoder.readTree(Constants.mvTree, Constants.mvTreeProbs);
            // Whole-block modes read type 1 residuals, using the sum of the above and left
            // DC-nonzero bits as context for the DC block.
            int coeffs = (flags & 0x20000000) == 0 ? BaseMath.readResiduals(residualDecoder, state, 1, leftCoeffs, aboveCoeffs[mbIndex], aboveNonZero[mbIndex] + leftNonZero) : 0;
            BaseMath.predictMacroblock(image, state, ctx, mode, uvMode, coeffs, x, y, hasLeft, hasAbove);
            // Whole-block modes give neighbours sub-block context from tables, modeBits for the
            // left side and modeOffsets for the above side.
            leftModes = Constants.modeBits[mode];
            aboveModes[mbIndex] = Constants.modeOffsets[mode];
            // Bit 24 of the residual mask becomes the DC context for the macroblocks to the right
            // and below; the split branch leaves both untouched.
            aboveNonZero[mbIndex] = leftNonZero = coeffs >> 24 & 1;
            leftCoeffs = coeffs;
            aboveCoeffs[mbIndex] = coeffs;
          }
          mbIndex++;
          count++;
        }
      }
      // The frame is filled in place and the same array comes back.
      return image;
    }
    // On inter frames, blocks holds one decoded block per macroblock in raster order, read back as
    // the left, above and above-left neighbours.
    byte[][] image = frame;
    BoolDecoder modeDecoder = state.boolDecoder;
    Block2[] blocks = state.segments;
    int[] aboveNonZero = state.mbFlags;
    int[] aboveCoeffs = state.mbSkips;
    // Picks the reference that the two header probabilities favour most, read the same way as the
    // reference bits below, where a probability above 128 makes a 0 more likely. For example,
    // probLast 100 and probGolden 200 give 2.
    int defaultRef = state.header.probLast > 128 ? 1 : state.header.probGolden > 128 ? 2 : 3;
    // Filling the output with the default reference first means a zero-motion macroblock without
    // residuals on that reference needs no writes at all.
    ArrayOps.copyPlanes(ctx.refs[defaultRef], image);
    int count = 0;
    int mbRow = -1;
    while (count < state.mbCount) {
      BoolDecoder residualDecoder = state.partitions[++mbRow & state.header.partitionMask];
      int y;
      boolean hasAbove = (y = mbRow << 4) > 0;
      // Vertical clamp window for candidate vectors; by precedence these are (-1 - mbRow) << 7 and
      // (mbRows - mbRow) << 7, e.g. mbRow 2 of 10 rows gives -384 to 1024.
      int limit = -1 - mbRow << 7;
      int newLimit = state.mbRows - mbRow << 7;
      int leftNonZero = 0;
      int leftCoeffs = 0;
      int mbIndex = 0;
      while (mbIndex < state.mbCols) {
        int x;
        boolean hasLeft = (x = mbIndex << 4) > 0;
        int flags = state.readModes(modeDecoder);
        // A 0 bit read with probIntra marks an intra macroblock, decoded as on key frames but with
        // the frame's ymodeProbs and uvModeProbs and no neighbour mode context.
        if (modeDecoder.readBoolProb(state.header.probIntra) == 0) {
          int mode;
          if ((mode = modeDecoder.readTree(Constants.interSplitTree, state.ymodeProbs)) == 4) {
            long currentModesPacked = 0L;
            for (int i = 0; i < 16; i++) {
              // Each of the 16 sub-block modes uses the fixed default probabilities and lands at
              // bits 4i.
              currentModesPacked += (long) state.boolDecoder.readTree(Constants.subModeTree, Constants.subModeDefaultProbs) << (i << 2);
            }
            int uvMode = modeDecoder.readTree(Constants.mvTree, state.uvModeProbs);
            int[] edge = !hasAbove ? TransformTables.fillValue(ctx.mvProbs, 4, 127)
                : mbIndex + 1 == state.mbCols ? TransformTables.fillValue(ctx.mvProbs, 4, image[0][(y - 1) * ctx.width + (x + 15)] & 0xff)
                : BaseMath.leftColumn4(ctx.mvProbs, image[0], x + 16, y, ctx.width);
            int coeffs = (flags & 0x20000000) == 0 ? BaseMath.readResiduals(residualDecoder, state, 0, leftCoeffs, aboveCoeffs[mbIndex], 0) : 0;
            BaseMath.predictSubblocks(image, state, ctx, uvMode, currentModesPacked, coeffs, x, y, hasLeft, hasAbove, edge);
            leftCoeffs = coeffs;
            aboveCoeffs[mbIndex] = coeffs;
          } else {
            int uvMode = modeDecoder.readTree(Constants.mvTree, state.uvModeProbs);
            int coeffs = (flags & 0x20000000) == 0 ? BaseMath.readResiduals(residualDecoder, state, 1, leftCoeffs, aboveCoeffs[mbIndex], aboveNonZero[mbIndex] + leftNonZero) : 0;
            BaseMath.predictMacroblock(image, state, ctx, mode, uvMode, coeffs, x, y, hasLeft, hasAbove);
            aboveNonZero[mbIndex] = leftNonZero = coeffs >> 24 & 1;
            leftCoeffs = coeffs;
            aboveCoeffs[mbIndex] = coeffs;
          }
          // This and each inter branch below write blocks[count], so every above, left or
          // above-left entry read later was set earlier in this frame.
          blocks[count] = skipBlock;
        } else {
          // A 0 bit with probLast picks reference 1; otherwise a bit with probGolden picks 2 or 3.
          int ref = modeDecoder.readBoolProb(state.header.probLast) == 0 ? 1 : 2 + modeDecoder.readBoolProb(state.header.probGolden);
          byte[][] prc = ctx.refs[ref];
          // Horizontal clamp window, e.g. mbIndex 0 in a 20-column frame gives -128 to 2560.
          int refX = -1 - mbIndex << 7;
          int relaxedLimitX = state.mbCols - mbIndex << 7;
          // Neighbours are null on frame edges; above-left is looked up only when both exist, so
          // count - mbCols - 1 stays in range.
          Block2 left = hasLeft ? blocks[count - 1] : null;
          Block2 middle = hasAbove ? blocks[count - state.mbCols] : null;
          int[] counters = ctx.segmentProbs;
          int[] near = state.segmentTree;
          // near and counters are shared scratch arrays, cleared for each macroblock; near[0]
          // stays the zero vector unless replaced after sorting.
          near[0] = 0;
          near[1] = 0;
          near[2] = 0;
          near[3] = 0;
          counters[0] = 0;
          counters[1] = 0;
          counters[2] = 0;
          // collect distinct motion vectors of the above (weight 2), left (weight 2) and above-left (weight 1) neighbours
          int counterX = 0;
          int counterY = 0;
          if (middle != null) {
            if (!middle.isIntra()) {
              Prediction abovePrediction = (Prediction) middle;
              int mv;
              // A non-zero above vector takes slot 1; a zero one leaves counterX at 0, so its
              // weight of 2 goes to the zero slot.
              if (!MotionVector.isEmptyPacked(mv = abovePrediction.value)) {
                counterX++;
                near[1] = state.signAdjust(ref, mv);
              }
              counters[counterX] = 2;
              // counterY adds the same weights for neighbours whose mode is 9 and later selects
              // the probability of the split choice.
              if (abovePrediction.getMode() == 9) {
                counterY += 2;
              }
            }
            if (left != null) {
              if (!left.isIntra()) {
                Prediction leftPrediction = (Prediction) left;
                int mv;
                if (!MotionVector.isEmptyPacked(mv = leftPrediction.value)) {
                  int adjusted;
                  // An equal vector merges with the latest distinct candidate and adds its weight
                  // there; a different one opens the next slot.
                  if (!MotionVector.samePacked(adjusted = state.signAdjust(ref, mv), near[counterX])) {
                    counterX++;
                    near[counterX] = adjusted;
                  }
                  counters[counterX] += 2;
                } else {
                  counters[0] += 2;
                }
                if (leftPrediction.getMode() == 9) {
                  counterY += 2;
                }
              }
              Block2 prev;
              if ((prev = state.segments[count - state.mbCols - 1]) != null && !prev.isIntra()) {
                Prediction prevPrediction = (Prediction) prev;
                int mv;
                if (!MotionVector.isEmptyPacked(mv = prevPrediction.value)) {
                  int adjusted;
                  if (!MotionVector.samePacked(adjusted = state.signAdjust(ref, mv), near[counterX])) {
                    counterX++;
                    near[counterX] = adjusted;
                    // When the above-left vector becomes a third candidate equal to the first,
                    // counters[1] gets one extra point.
                    if (counterX == 3 && MotionVector.samePacked(near[3], near[1])) {
                      counters[1]++;
                    }
                  }
                  counters[counterX]++;
                } else {
                  counters[0]++;
                }
                if (prevPrediction.getMode() == 9) {
                  counterY++;
                }
              }
            }
          } else if (left != null && !left.isIntra()) {
            Prediction leftPrediction = (Prediction) left;
            int mv;
            if (!MotionVector.isEmptyPacked(mv = leftPrediction.value)) {
              int adjusted;
              if (!MotionVector.samePacked(adjusted = state.signAdjust(ref, mv), near[0])) {
                counterX++;
                near[1] = adjusted;
              }
              counters[counterX] += 2;
            } else {
              counters[0] += 2;
            }
            if (leftPrediction.getMode() == 9) {
              counterY += 2;
            }
          }
          int count0 = counters[0];
          int count1 = counters[1];
          int count2;
          // The heavier of the two non-zero candidates moves to slot 1, its vector swapped with
          // its count; e.g. counts 2 and 3 become 3 and 2.
          if ((count2 = counters[2]) > count1) {
            int swap = count1;
            count1 = count2;
            count2 = swap;
            int mvSwap = near[1];
            near[1] = near[2];
            near[2] = mvSwap;
          }
          // If the leading candidate weighs at least as much as the zero votes it becomes the base
          // for new and split vectors; otherwise the base stays zero.
          if (count1 >= count0) {
            near[0] = near[1];
          }
          // Byte 0 comes from combineTable[count0], byte 1 from combineTable[count1], byte 2 from
          // combineTable[count2] and byte 3 from combineTable[counterY]; the mode tree below reads
          // them in that order as its four probabilities.
          int c_idx = (Constants.combineTable[count0] & 0xff) + (Constants.combineTable[count1] & 0xff00)
              + (Constants.combineTable[count2] & 0xff0000) + (Constants.combineTable[counterY] & ~0xffffff);
          // With bit 29 set no residuals follow, so the coefficient contexts become 0 and the
          // predicted pixels are final.
          if ((flags & 0x20000000) != 0) {
            leftCoeffs = 0;
            aboveCoeffs[mbIndex] = 0;
            if (modeDecoder.readBoolProb(c_idx & 0xff) == 0) {
              leftNonZero = 0;
              aboveNonZero[mbIndex] = 0;
              // Zero motion stores the shared template for the reference, so flags are recorded as
              // 0.
              blocks[count] = blockTemplates[ref];
              // the image already holds the default reference planes
              if (ref != defaultRef) {
                Vp8Predictor.copyPredictedMacroblock(x, y, prc, ctx);
                BaseMath.writeLumaPlane(image[0], x, y, ctx.width, ctx.mvContext.luma);
                BaseMath.writeChromaPlane(image[1], x >> 1, y >> 1, ctx.stride, ctx.mvContext.cb);
                BaseMath.writeChromaPlane(image[2], x >> 1, y >> 1, ctx.stride, ctx.mvContext.cr);
              }
            } else {
              if (modeDecoder.readBoolProb(c_idx >> 8 & 0xff) == 0) {
                leftNonZero = 0;
                aboveNonZero[mbIndex] = 0;
                // Mode 5 uses the first candidate, clamped to this macroblock's window.
                int ch = clampedMotion(near[1], refX, relaxedLimitX, limit, newLimit);
                blocks[count] = new Prediction(flags, 5, ref, ch);
                Vp8Predictor.reconstructMacroblock(ctx, prc, x, y, ch);
              } else if (modeDecoder.readBoolProb(c_idx >> 16 & 0xff) == 0) {
                leftNonZero = 0;
                aboveNonZero[mbIndex] = 0;
                // Mode 6 uses the second candidate, clamped the same way.
                int ch = clampedMotion(near[2], refX, relaxedLimitX, limit, newLimit);
                blocks[count] = new Prediction(flags, 6, ref, ch);
                Vp8Predictor.reconstructMacroblock(ctx, prc, x, y, ch);
              } else if (modeDecoder.readBoolProb(c_idx >>> 24) == 0) {
                leftNonZero = 0;
                aboveNonZero[mbIndex] = 0;
                // Mode 8 reads a vector from the stream relative to the clamped base near[0].
                int ch = BaseMath.readMv(modeDecoder, state, clampedMotion(near[0], refX, relaxedLimitX, limit, newLimit));
                blocks[count] = new Prediction(flags, 8, ref, ch);
                Vp8Predictor.reconstructMacroblock(ctx, prc, x, y, ch);
              } else {
                // Split: each part vector is read with its left and above neighbour vectors as
                // context and best as base.
                int best = clampedMotion(near[0], refX, relaxedLimitX, limit, newLimit);
                // Fixed probabilities 110, 111 and 150 choose among 16 sub-blocks, four quadrants
                // and a top and bottom pair, with a left and right pair last.
                if (modeDecoder.readBoolProb(110) == 0) {
                  // Buffers are picked by column and row parity, so this row never writes the
                  // buffer that the same column used on the row above.
                  int[] mvs = state.intraProbs[(mbIndex << 1) + (mbRow & 1)];
                  // Sub-block i takes as left neighbour sub-block i-1, or block i+3 of the left
                  // macroblock in column 0, and as above neighbour sub-block i-4, or block i+12 of
                  // the macroblock above in row 0.
                  mvs[0] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                  mvs[1] = BaseMath.readSubMv(modeDecoder, state, mvs[0], subblockMv(middle, 13), best);
                  mvs[2] = BaseMath.readSubMv(modeDecoder, state, mvs[1], subblockMv(middle, 14), best);
                  mvs[3] = BaseMath.readSubMv(modeDecoder, state, mvs[2], subblockMv(middle, 15), best);
                  mvs[4] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 7), mvs[0], best);
                  mvs[5] = BaseMath.readSubMv(modeDecoder, state, mvs[4], mvs[1], best);
                  mvs[6] = BaseMath.readSubMv(modeDecoder, state, mvs[5], mvs[2], best);
                  mvs[7] = BaseMath.readSubMv(modeDecoder, state, mvs[6], mvs[3], best);
                  mvs[8] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 11), mvs[4], best);
                  mvs[9] = BaseMath.readSubMv(modeDecoder, state, mvs[8], mvs[5], best);
                  mvs[10] = BaseMath.readSubMv(modeDecoder, state, mvs[9], mvs[6], best);
                  mvs[11] = BaseMath.readSubMv(modeDecoder, state, mvs[10], mvs[7], best);
                  mvs[12] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 15), mvs[8], best);
                  mvs[13] = BaseMath.readSubMv(modeDecoder, state, mvs[12], mvs[9], best);
                  mvs[14] = BaseMath.readSubMv(modeDecoder, state, mvs[13], mvs[10], best);
                  mvs[15] = BaseMath.readSubMv(modeDecoder, state, mvs[14], mvs[11], best);
                  blocks[count] = new TableBlock2(flags, ref, mvs);
                  Vp8Predictor.reconstructSubblocks(ctx, prc, x, y, mvs);
                } else if (modeDecoder.readBoolProb(111) == 0) {
                  int topLeft = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                  int topRight = BaseMath.readSubMv(modeDecoder, state, topLeft, subblockMv(middle, 14), best);
                  int bottomLeft = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 11), topLeft, best);
                  int bottomRight = BaseMath.readSubMv(modeDecoder, state, bottomLeft, topRight, best);
                  blocks[count] = new SplitBlock(flags, ref, topLeft, topRight, bottomLeft, bottomRight);
                  Vp8Predictor.reconstructQuadrants(ctx, prc, x, y, topLeft, topRight, bottomLeft, bottomRight);
                } else if (modeDecoder.readBoolProb(150) == 0) {
                  int first = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                  int second = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 11), first, best);
                  blocks[count] = new HalfSplitBlock(flags, ref, first, second);
                  Vp8Predictor.reconstructLumaPair(ctx, prc, x, y, first, second);
                } else {
                  int first = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                  int second = BaseMath.readSubMv(modeDecoder, state, first, subblockMv(middle, 14), best);
                  blocks[count] = new EdgeBlock(flags, ref, first, second);
                  Vp8Predictor.reconstructLumaColumnPair(ctx, prc, x, y, first, second);
                }
              }
              // Each case but default-reference zero motion is built in ctx.mvContext and copied
              // into the frame here.
              BaseMath.writeLumaPlane(image[0], x, y, ctx.width, ctx.mvContext.luma);
              BaseMath.writeChromaPlane(image[1], x >> 1, y >> 1, ctx.stride, ctx.mvContext.cb);
              BaseMath.writeChromaPlane(image[2], x >> 1, y >> 1, ctx.stride, ctx.mvContext.cr);
            }
          } else {
            // cleared for split macroblocks, which carry no separate DC block
            int hasY2 = 1;
            // The same mode tree as the skipped case, but the prediction always goes to
            // ctx.mvContext, where residuals are added before writing.
            if (modeDecoder.readBoolProb(c_idx & 0xff) == 0) {
              blocks[count] = blockTemplates[ref];
              Vp8Predictor.copyPredictedMacroblock(x, y, prc, ctx);
            } else if (modeDecoder.readBoolProb(c_idx >> 8 & 0xff) == 0) {
              int ch = clampedMotion(near[1], refX, relaxedLimitX, limit, newLimit);
              blocks[count] = new Prediction(flags, 5, ref, ch);
              Vp8Predictor.reconstructMacroblock(ctx, prc, x, y, ch);
            } else if (modeDecoder.readBoolProb(c_idx >> 16 & 0xff) == 0) {
              int ch = clampedMotion(near[2], refX, relaxedLimitX, limit, newLimit);
              blocks[count] = new Prediction(flags, 6, ref, ch);
              Vp8Predictor.reconstructMacroblock(ctx, prc, x, y, ch);
            } else if (modeDecoder.readBoolProb(c_idx >>> 24) == 0) {
              int ch = BaseMath.readMv(modeDecoder, state, clampedMotion(near[0], refX, relaxedLimitX, limit, newLimit));
              blocks[count] = new Prediction(flags, 8, ref, ch);
              Vp8Predictor.reconstructMacroblock(ctx, prc, x, y, ch);
            } else {
              hasY2 = 0;
              int best = clampedMotion(near[0], refX, relaxedLimitX, limit, newLimit);
              if (modeDecoder.readBoolProb(110) == 0) {
                int[] mvs = state.intraProbs[(mbIndex << 1) + (mbRow & 1)];
                mvs[0] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                mvs[1] = BaseMath.readSubMv(modeDecoder, state, mvs[0], subblockMv(middle, 13), best);
                mvs[2] = BaseMath.readSubMv(modeDecoder, state, mvs[1], subblockMv(middle, 14), best);
                mvs[3] = BaseMath.readSubMv(modeDecoder, state, mvs[2], subblockMv(middle, 15), best);
                mvs[4] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 7), mvs[0], best);
                mvs[5] = BaseMath.readSubMv(modeDecoder, state, mvs[4], mvs[1], best);
                mvs[6] = BaseMath.readSubMv(modeDecoder, state, mvs[5], mvs[2], best);
                mvs[7] = BaseMath.readSubMv(modeDecoder, state, mvs[6], mvs[3], best);
                mvs[8] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 11), mvs[4], best);
                mvs[9] = BaseMath.readSubMv(modeDecoder, state, mvs[8], mvs[5], best);
                mvs[10] = BaseMath.readSubMv(modeDecoder, state, mvs[9], mvs[6], best);
                mvs[11] = BaseMath.readSubMv(modeDecoder, state, mvs[10], mvs[7], best);
                mvs[12] = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 15), mvs[8], best);
                mvs[13] = BaseMath.readSubMv(modeDecoder, state, mvs[12], mvs[9], best);
                mvs[14] = BaseMath.readSubMv(modeDecoder, state, mvs[13], mvs[10], best);
                mvs[15] = BaseMath.readSubMv(modeDecoder, state, mvs[14], mvs[11], best);
                blocks[count] = new TableBlock2(flags, ref, mvs);
                Vp8Predictor.reconstructSubblocks(ctx, prc, x, y, mvs);
              } else if (modeDecoder.readBoolProb(111) == 0) {
                int topLeft = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                int topRight = BaseMath.readSubMv(modeDecoder, state, topLeft, subblockMv(middle, 14), best);
                int bottomLeft = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 11), topLeft, best);
                int bottomRight = BaseMath.readSubMv(modeDecoder, state, bottomLeft, topRight, best);
                blocks[count] = new SplitBlock(flags, ref, topLeft, topRight, bottomLeft, bottomRight);
                Vp8Predictor.reconstructQuadrants(ctx, prc, x, y, topLeft, topRight, bottomLeft, bottomRight);
              } else if (modeDecoder.readBoolProb(150) == 0) {
                int first = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                int second = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 11), first, best);
                blocks[count] = new HalfSplitBlock(flags, ref, first, second);
                Vp8Predictor.reconstructLumaPair(ctx, prc, x, y, first, second);
              } else {
                int first = BaseMath.readSubMv(modeDecoder, state, subblockMv(left, 3), subblockMv(middle, 12), best);
                int second = BaseMath.readSubMv(modeDecoder, state, first, subblockMv(middle, 14), best);
                blocks[count] = new EdgeBlock(flags, ref, first, second);
                Vp8Predictor.reconstructLumaColumnPair(ctx, prc, x, y, first, second);
              }
            }
            // With a DC block the DC context is the neighbours' bit sum; split macroblocks pass 0
            // and keep the neighbours' bits.
            int coeffs = BaseMath.readResiduals(residualDecoder, state, hasY2, leftCoeffs, aboveCoeffs[mbIndex], hasY2 == 0 ? 0 : aboveNonZero[mbIndex] + leftNonZero);
            if (hasY2 != 0) {
              aboveNonZero[mbIndex] = leftNonZero = coeffs >> 24 & 1;
            }
            leftCoeffs = coeffs;
            aboveCoeffs[mbIndex] = coeffs;
            // Rows of state.modeProbs hold the coefficients, indexed like the mask bits.
            int[][] blockCoeffs = state.modeProbs;
            // bits 0-15: luma blocks, 16-23: chroma blocks, 24: DC block
            if ((coeffs & 0x100ffff) != 0) {
              if (hasY2 == 0) {
                // Split macroblocks add each coded 4x4 block with its own DC coefficient.
                for (int i = 0; i < 16; i++) {
                  if ((coeffs >> i & 1) != 0) {
                    BaseMath.addResidual(ctx.mvContext.luma, Vp8Predictor.subblockOffsets[i], blockCoeffs[i], ctx.predX, ctx.predY);
                  }
                }
              } else {
                // When bit 24 is clear, the values in blockCoeffs[24] are used without the DC
                // transform.
                int[] dc = (coeffs & 0x1000000) == 0 ? blockCoeffs[24] : BaseMath.transformDc(blockCoeffs[24], ctx.predZ, ctx.limitA);
                for (int i = 0; i < 16; i++) {
                  if ((coeffs >> i & 1) != 0) {
                    // The DC value replaces coefficient 0 before the block is added.
                    blockCoeffs[i][0] = dc[i];
                    BaseMath.addResidual(ctx.mvContext.luma, Vp8Predictor.subblockOffsets[i], blockCoeffs[i], 1, ctx.predY);
                  } else {
                    int dcValue;
                    // A block with only DC adds a constant: (dc + 4) >> 3 rounds dc/8, e.g. 20
                    // gives 3, 3 gives 0 and is skipped, and -5 gives -1.
                    if ((dcValue = dc[i] + 4 >> 3) != 0) {
                      TransformTables.addToIndices(ctx.mvContext.luma, Vp8Predictor.subblockOffsets[i], dcValue);
                    }
                  }
                }
              }
            }
            // Bits 16-19 mark coded Cb blocks and 20-23 coded Cr blocks, each placed at one of
            // four chroma offsets.
            if ((coeffs & 0xff0000) != 0) {
              for (int i = 16; i < 20; i++) {
                if ((coeffs >> i & 1) != 0) {
                  BaseMath.addResidual(ctx.mvContext.cb, Vp8Predictor.chromaOffsets[i - 16], blockCoeffs[i], ctx.limitB, ctx.limitC);
                }
              }
              for (int i = 20; i < 24; i++) {
                if ((coeffs >> i & 1) != 0) {
                  BaseMath.addResidual(ctx.mvContext.cr, Vp8Predictor.chromaOffsets[i - 20], blockCoeffs[i], ctx.limitB, ctx.limitC);
                }
              }
            }
            // Chroma is written at half the macroblock coordinates with the chroma stride.
            BaseMath.writeLumaPlane(image[0], x, y, ctx.width, ctx.mvContext.luma);
            BaseMath.writeChromaPlane(image[1], x >> 1, y >> 1, ctx.stride, ctx.mvContext.cb);
            BaseMath.writeChromaPlane(image[2], x >> 1, y >> 1, ctx.stride, ctx.mvContext.cr);
          }
        }
        mbIndex++;
        count++;
      }
    }
    return image;
  }

  /**
   * Returns the vector of one sub-block of a neighbour for split-vector context; missing or intra
   * neighbours count as zero motion.
   */
  private static int subblockMv(Block2 block, int index) {
    if (block == null) {
      return 0;
    }
    if (block.isIntra()) {
      return 0;
    }
    return ((Prediction) block).valueAt(index);
  }

  /**
   * Clamps each component to its own window and repacks it with the original reference index; e.g.
   * x -300 with minX -128 becomes -128, while a y already inside passes unchanged.
   */
  private static int clampedMotion(int mv, int minX, int maxX, int minY, int maxY) {
    int mvX = MotionVector.signedXOf(mv);
    int mvY = MotionVector.signedYOf(mv);
    if (mvX < minX) {
      mvX = minX;
    } else if (mvX > maxX) {
      mvX = maxX;
    }
    if (mvY < minY) {
      mvY = minY;
    } else if (mvY > maxY) {
      mvY = maxY;
    }
    return MotionVector.packMotion(MotionVector.refIndexOf(mv), mvX, mvY);
  }
}
