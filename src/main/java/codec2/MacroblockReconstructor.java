/*
 * Rebuilds macroblocks into three byte planes: luma with the given stride, and two chroma planes
 * at half width and height, addressed with stride / 2 and halved coordinates. Intra macroblocks
 * are dequantized and stored block by block. Inter macroblocks are first predicted from a
 * reference picture by half-pel motion compensation, with one vector or four quadrant vectors, and
 * then get residual blocks added. The vector helpers combine neighbouring vectors with a delta
 * from a ValueRange and keep the result in [-32, 31]. All methods work in caller-owned scratch
 * arrays, so one scratch set cannot serve two calls at once.
 */
package codec2;

public final class MacroblockReconstructor {
  static {
    int[] subPartitionSizes = new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2 };
  }

  
  /**
   * Stores four 8x8 luma blocks at (0,0), (8,0), (0,8) and (8,8), then one 8x8 block into each
   * chroma plane at half coordinates. dequantizeBlock refills the shared scratch before each
   * store, and its flag, true when the group has no codes, is passed on as the first argument.
   */
  public static void reconstructIntraMb(byte[][] planes, int stride, int quant, MacroBlock mb, int[] scratch) {
    IdctUtil.storeBlock(dequantizeBlock(scratch, mb.blockInfos[0], quant, 1), planes[0], mb.x, mb.y, stride, scratch);
    IdctUtil.storeBlock(dequantizeBlock(scratch, mb.blockInfos[1], quant, 1), planes[0], mb.x + 8, mb.y, stride, scratch);
    IdctUtil.storeBlock(dequantizeBlock(scratch, mb.blockInfos[2], quant, 1), planes[0], mb.x, mb.y + 8, stride, scratch);
    IdctUtil.storeBlock(dequantizeBlock(scratch, mb.blockInfos[3], quant, 1), planes[0], mb.x + 8, mb.y + 8, stride, scratch);
    IdctUtil.storeBlock(dequantizeBlock(scratch, mb.blockInfos[4], quant, 1), planes[1], mb.x >> 1, mb.y >> 1, stride >> 1, scratch);
    IdctUtil.storeBlock(dequantizeBlock(scratch, mb.blockInfos[5], quant, 1), planes[2], mb.x >> 1, mb.y >> 1, stride >> 1, scratch);
  }
  
  /**
   * Used for the top picture row, where only the left neighbour exists. If the left macroblock was
   * split, its vectors 1 and 3 stand in for it; otherwise its single vector does. Vector 0 is the
   * left candidate plus range's delta, vector 1 is vector 0 plus ranges[0], and vectors 2 and 3 go
   * through medianMv with ranges[1] and ranges[2].
   */
  public static MotionVector[] predictSplitMvsTopRow(ValueRange range, ValueRange[] ranges, int column, MotionVector[][] rows, MotionVector[][][] history) {
    MotionVector left = rows[1][column - 1];
    MotionVector[] leftHist = history[1][column - 1];
    
    MotionVector[] mvs = new MotionVector[4];
    mvs[0] = predictMv(range, (leftHist == null) ? left : leftHist[1]);
    mvs[1] = predictMv(ranges[0], mvs[0]);
    mvs[2] = medianMv(ranges[1], (leftHist == null) ? left : leftHist[3], mvs[0], mvs[1]);
    mvs[3] = medianMv(ranges[2], mvs[0], mvs[1], mvs[2]);
    return mvs;
  }
  
  /**
   * Same scheme with the row above added, where a split neighbour supplies a sub-vector in place
   * of its whole vector (left 1 and 3, top 2 and 3, top-right 2). Because column is offset by one,
   * column - 1 and column + 1 fall on padding entries at the picture edges.
   */
  public static MotionVector[] predictSplitMvsMedian(ValueRange range, ValueRange[] ranges, int column, MotionVector[][] rows, MotionVector[][][] history) {
    MotionVector left = rows[1][column - 1];
    MotionVector top = rows[0][column];
    MotionVector topRight = rows[0][column + 1];
    MotionVector[] leftHist = history[1][column - 1];
    MotionVector[] topHist = history[0][column];
    MotionVector[] topRightHist = history[0][column + 1];
    
    MotionVector[] mvs = new MotionVector[4];
    mvs[0] = medianMv(range, (leftHist == null) ? left : leftHist[1], (topHist == null) ? top : topHist[2], (topRightHist == null) ? topRight : topRightHist[2]);
    mvs[1] = medianMv(ranges[0], mvs[0], (topHist == null) ? top : topHist[3], (topRightHist == null) ? topRight : topRightHist[2]);
    mvs[2] = medianMv(ranges[1], (leftHist == null) ? left : leftHist[3], mvs[0], mvs[1]);
    mvs[3] = medianMv(ranges[2], mvs[0], mvs[1], mvs[2]);
    return mvs;
  }

  
  // Adds the decoded delta to the predictor and wraps the result into [-32, 31].
  private static MotionVector wrapMv(ValueRange range, int x, int y) {
    // The x delta is read from range.minValue and the y delta from range.maxValue. At most one
    // correction by 64 is applied per axis: a predictor of 30 with delta 5 gives 35, which wraps
    // to -29, and -30 with delta -4 gives -34, which wraps to 30.
    int mvX = range.minValue.halfValue + x;
    int mvY = range.maxValue.halfValue + y;
    
    if (mvX > 31)
      mvX -= 64; 
    if (mvX < -32)
      mvX += 64; 
    if (mvY > 31)
      mvY -= 64; 
    if (mvY < -32)
      mvY += 64; 
    return new MotionVector(mvX, mvY);
  }
  
  public static MotionVector predictMv(ValueRange range, MotionVector mv) {
    return wrapMv(range, mv.mvX, mv.mvY);
  }
  
  /**
   * The three candidates are combined per component with MpegTables.clampValue before the delta is
   * added and the result wrapped.
   */
  public static MotionVector medianMv(ValueRange range, MotionVector first, MotionVector second, MotionVector third) {
    return wrapMv(range, 
        MpegTables.clampValue(first.mvX, second.mvX, third.mvX), 
        MpegTables.clampValue(first.mvY, second.mvY, third.mvY));
  }

  
  /**
   * Vectors are in half-pel units, and the shift floors, so mvX = -3 gives halfX = -2 and fracX =
   * 1, which is -1.5 pixels. A 16x16 source that leaves the plane, counting the extra row or
   * column interpolation reads, is first gathered by fetchEdgeBlock into lumaScratch with stride
   * 17 (17x17 = 289 bytes). The sum fracX + fracY picks the routine: 0 copies, 1 interpolates
   * along the axis whose fraction is set, and 2 uses copyBlock16.
   */
  public static void reconstructInterLuma(byte[][] dst, byte[][] src, int stride, int height, PictureBlock block, byte[] lumaScratch, byte[] chromaScratch) {
    int halfX = block.mv.mvX >> 1;
    int halfY = block.mv.mvY >> 1;
    int fracX = block.mv.mvX & 0x1;
    int fracY = block.mv.mvY & 0x1;
    
    int srcX = block.x + halfX;
    int srcY = block.y + halfY;
    boolean edge = !((srcX >= 0 && srcY >= 0 && srcX + fracX + 16 <= stride && srcY + fracY + 16 <= height));
    
    byte[] dstLuma = dst[0];
    byte[] srcLuma = src[0];
    
    if (edge) {
      int dstOffset = block.y * stride + block.x;
      ArrayOps.fetchEdgeBlock(srcX, srcY, srcLuma, stride, height, lumaScratch, 17);
      switch (fracX + fracY) {
        case 0:
          ArrayOps.copyBlock(lumaScratch, 0, 17, dstLuma, dstOffset, stride, 16);
          break;
        case 1:
          ArrayOps.interpolateBlock(lumaScratch, 0, 17, dstLuma, dstOffset, stride, fracX, fracY, 16);
          break;
        case 2:
          ArrayOps.copyBlock16(lumaScratch, 0, 17, dstLuma, dstOffset, stride);
          break;
      }  
    } else {
      int dstOffset = block.y * stride + block.x;
      int srcOffset = dstOffset + halfY * stride + halfX;
      switch (fracX + fracY) {
        case 0:
          ArrayOps.copyBlock(srcLuma, srcOffset, stride, dstLuma, dstOffset, stride, 16);
          break;
        case 1:
          ArrayOps.interpolateBlock(srcLuma, srcOffset, stride, dstLuma, dstOffset, stride, fracX, fracY, 16);
          break;
        case 2:
          ArrayOps.copyBlock16(srcLuma, srcOffset, stride, dstLuma, dstOffset, stride);
          break;
      }
    
    } 
    // A chroma fraction is set when either the luma fraction or the low bit of the luma integer
    // part is set. Example: mvX = 6 gives halfX = 3 and fracX = 0, so chromaFracX = 1 and
    // chromaHalfX = 1, which is 1.5 chroma pixels.
    int chromaFracX = fracX | halfX & 0x1;
    int chromaFracY = fracY | halfY & 0x1;
    int chromaHalfX = halfX >> 1;
    int chromaHalfY = halfY >> 1;
    
    int chromaX = srcX >> 1;
    int chromaY = srcY >> 1;
    // Chroma reuses the luma edge decision and gathers each chroma plane in turn into the 9x9
    // chromaScratch (81 bytes).
    if (edge) {
      // block.y * stride / 4 equals (block.y / 2) * (stride / 2). Example: y = 32, x = 48 and
      // stride = 352 give 2816 + 24 = 2840.
      int dstOffset = block.y * stride / 4 + block.x / 2;
      for (int plane = 1; plane <= 2; plane++) {
        ArrayOps.fetchEdgeBlock(chromaX, chromaY, src[plane], stride / 2, height / 2, chromaScratch, 9);
        
        byte[] dstChroma = dst[plane];
        switch (chromaFracX + chromaFracY) {
          case 0:
            ArrayOps.copyBlock(chromaScratch, 0, 9, dstChroma, dstOffset, stride / 2, 8);
            break;
          case 1:
            ArrayOps.interpolateBlock(chromaScratch, 0, 9, dstChroma, dstOffset, stride / 2, chromaFracX, chromaFracY, 8);
            break;
          case 2:
            ArrayOps.interpolateDiagonal(chromaScratch, 0, 9, dstChroma, dstOffset, stride / 2);
            break;
        } 
      
      } 
    } else {
      byte[] dstU = dst[1];
      byte[] dstV = dst[2];
      byte[] srcU = src[1];
      byte[] srcV = src[2];
      
      int dstOffset = block.y * stride / 4 + block.x / 2;
      int srcOffset = dstOffset + chromaHalfY * stride / 2 + chromaHalfX;
      switch (chromaFracX + chromaFracY) {
        case 0:
          ArrayOps.copyBlock(srcU, srcOffset, stride / 2, dstU, dstOffset, stride / 2, 8);
          ArrayOps.copyBlock(srcV, srcOffset, stride / 2, dstV, dstOffset, stride / 2, 8);
          break;
        case 1:
          ArrayOps.interpolateBlock(srcU, srcOffset, stride / 2, dstU, dstOffset, stride / 2, chromaFracX, chromaFracY, 8);
          ArrayOps.interpolateBlock(srcV, srcOffset, stride / 2, dstV, dstOffset, stride / 2, chromaFracX, chromaFracY, 8);
          break;
        case 2:
          ArrayOps.interpolateDiagonal(srcU, srcOffset, stride / 2, dstU, dstOffset, stride / 2);
          ArrayOps.interpolateDiagonal(srcV, srcOffset, stride / 2, dstV, dstOffset, stride / 2);
          break;
      } 
    } 
  }

  
  /**
   * Predicts luma as four 8x8 quadrants, each moved by its own vector from mvs and placed at the
   * offset given by MpegTables.quantMatrices[i]. A fraction sum of 2 uses interpolateDiagonal, and
   * edge quadrants are gathered into the 9x9 chromaScratch. Chroma then follows the
   * reconstructInterLuma steps using block.mv, which VideoDecoder sets to the average of the four
   * vectors.
   */
  public static void reconstructInterSplit(byte[][] dst, byte[][] src, int stride, int height, PictureBlock block, MotionVector[] mvs, byte[] chromaScratch) {
    MotionVector mv;
    byte[] dstLuma = dst[0];
    byte[] srcLuma = src[0];
    
    for (int i = 0; i < 4; i++) {
      mv = mvs[i];
      
      int halfX = mv.mvX >> 1;
      int halfY = mv.mvY >> 1;
      int fracX = mv.mvX & 0x1;
      int fracY = mv.mvY & 0x1;
      int srcX = block.x + MpegTables.quantMatrices[i][0] + halfX;
      int srcY = block.y + MpegTables.quantMatrices[i][1] + halfY;
      boolean edge = !(srcX >= 0 && srcY >= 0 && srcX + fracX + 8 <= stride && srcY + fracY + 8 <= height);
      if (edge) {
        int dstOffset = (block.y + MpegTables.quantMatrices[i][1]) * stride + (block.x + MpegTables.quantMatrices[i][0]);
        ArrayOps.fetchEdgeBlock(srcX, srcY, srcLuma, stride, height, chromaScratch, 9);
        
        switch (fracX + fracY) {
          case 0:
            ArrayOps.copyBlock(chromaScratch, 0, 9, dstLuma, dstOffset, stride, 8);
            break;
          case 1:
            ArrayOps.interpolateBlock(chromaScratch, 0, 9, dstLuma, dstOffset, stride, fracX, fracY, 8);
            break;
          case 2:
            ArrayOps.interpolateDiagonal(chromaScratch, 0, 9, dstLuma, dstOffset, stride);
            break;
        } 
        // The edge path has already written this quadrant, so the in-place path below is skipped.
        continue;
      } 
      int dstOffset = (block.y + MpegTables.quantMatrices[i][1]) * stride + (block.x + MpegTables.quantMatrices[i][0]);
      int srcOffset = dstOffset + halfY * stride + halfX;
      switch (fracX + fracY) {
        case 0:
          ArrayOps.copyBlock(srcLuma, srcOffset, stride, dstLuma, dstOffset, stride, 8);
          break;
        case 1:
          ArrayOps.interpolateBlock(srcLuma, srcOffset, stride, dstLuma, dstOffset, stride, fracX, fracY, 8);
          break;
        case 2:
          ArrayOps.interpolateDiagonal(srcLuma, srcOffset, stride, dstLuma, dstOffset, stride);
          break;
      } 
    
    } 
    mv = block.mv;
    
    int halfX = mv.mvX >> 1;
    int halfY = mv.mvY >> 1;
    int fracX = mv.mvX & 0x1;
    int fracY = mv.mvY & 0x1;
    
    int srcX = block.x + halfX;
    int srcY = block.y + halfY;
    // The chroma edge decision comes from the whole 16x16 area moved by block.mv, not from the
    // quadrants.
    boolean edge = ((srcX >= 0 && srcY >= 0 && srcX + fracX + 16 <= stride && srcY + fracY + 16 <= height)) ? 
      false : true;
    
    int chromaFracX = fracX | halfX & 0x1;
    int chromaFracY = fracY | halfY & 0x1;
    int chromaHalfX = halfX >> 1;
    int chromaHalfY = halfY >> 1;
    int chromaX = srcX >> 1;
    int chromaY = srcY >> 1;
    
    if (edge) {
      int dstOffset = block.y * stride / 4 + block.x / 2;
      for (int plane = 1; plane <= 2; plane++) {
        ArrayOps.fetchEdgeBlock(chromaX, chromaY, src[plane], stride / 2, height / 2, chromaScratch, 9);
        
        byte[] dstChroma = dst[plane];
        switch (chromaFracX + chromaFracY) {
          case 0:
            ArrayOps.copyBlock(chromaScratch, 0, 9, dstChroma, dstOffset, stride / 2, 8);
            break;
          case 1:
            ArrayOps.interpolateBlock(chromaScratch, 0, 9, dstChroma, dstOffset, stride / 2, chromaFracX, chromaFracY, 8);
            break;
          case 2:
            ArrayOps.interpolateDiagonal(chromaScratch, 0, 9, dstChroma, dstOffset, stride / 2);
            break;
        } 
      
      } 
    } else {
      byte[] dstU = dst[1];
      byte[] dstV = dst[2];
      byte[] srcU = src[1];
      byte[] srcV = src[2];
      
      int dstOffset = block.y * stride / 4 + block.x / 2;
      int srcOffset = dstOffset + chromaHalfY * stride / 2 + chromaHalfX;
      switch (chromaFracX + chromaFracY) {
        case 0:
          ArrayOps.copyBlock(srcU, srcOffset, stride / 2, dstU, dstOffset, stride / 2, 8);
          ArrayOps.copyBlock(srcV, srcOffset, stride / 2, dstV, dstOffset, stride / 2, 8);
          break;
        case 1:
          ArrayOps.interpolateBlock(srcU, srcOffset, stride / 2, dstU, dstOffset, stride / 2, chromaFracX, chromaFracY, 8);
          ArrayOps.interpolateBlock(srcV, srcOffset, stride / 2, dstV, dstOffset, stride / 2, chromaFracX, chromaFracY, 8);
          break;
        case 2:
          ArrayOps.interpolateDiagonal(srcU, srcOffset, stride / 2, dstU, dstOffset, stride / 2);
          ArrayOps.interpolateDiagonal(srcV, srcOffset, stride / 2, dstV, dstOffset, stride / 2);
          break;
      } 
    } 
  }

  
  /**
   * Only non-null groups are added, so a null group leaves the prediction untouched. Luma uses the
   * same quadrant layout as the intra path, and both chroma blocks share one offset.
   */
  public static void reconstructInterResidual(byte[][] planes, int stride, int quant, PictureBlock block, int[] scratch) {
    for (int index = 0; index < 4; index++) {
      if (block.sliceInfos[index] != null)
      {
        int pos = 0;
        switch (index) {
          case 0:
            pos = block.y * stride + block.x;
            break;
          case 1:
            pos = block.y * stride + block.x + 8;
            break;
          case 2:
            pos = (block.y + 8) * stride + block.x;
            break;
          case 3:
            pos = (block.y + 8) * stride + block.x + 8;
            break;
        } 
        dequantizeBlock(scratch, block.sliceInfos[index], quant, 0);
        IdctUtil.addBlock(planes[0], pos, stride, scratch); }  
    } 
    if (block.sliceInfos[4] != null) {
      int pos = block.y * stride / 4 + block.x / 2;
      dequantizeBlock(scratch, block.sliceInfos[4], quant, 0);
      IdctUtil.addBlock(planes[1], pos, stride / 2, scratch);
    } 
    if (block.sliceInfos[5] != null) {
      int pos = block.y * stride / 4 + block.x / 2;
      dequantizeBlock(scratch, block.sliceInfos[5], quant, 0);
      IdctUtil.addBlock(planes[2], pos, stride / 2, scratch);
    } 
  }

  
  // Returns true when the group carries no AC coefficients.
  private static boolean dequantizeBlock(int[] coeffs, CoeffGroup group, int quant, int start) {
    // dcScale is written first. With no codes nothing else changes, so coeffs[1] onward keep the
    // previous block's values. Otherwise every slot from start on is cleared, and with start 0
    // that also wipes the dcScale value. Each code advances the scan position by run + 1 from
    // start - 1 and writes its clamped level at the slot defaultBytes gives; with start 1, runs 0
    // then 2 fill positions 1 and 4.
    coeffs[0] = MpegTables.dcScale(group.sliceIndex);
    if (group.codes == null)
    {
      return true;
    }
    for (int k = start; k < coeffs.length; k++)
      coeffs[k] = 0; 
    int index = start - 1;
    
    for (CoeffCode code : group.codes) {
      index += code.run + 1;
      coeffs[MpegTables.defaultBytes[index]] = ArrayOps.clampCoefficient(MpegTables.dequantize(code.level, quant));
    } 
    return false;
  }
}
