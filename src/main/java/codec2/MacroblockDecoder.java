/*
 * Rebuilds one decoded macroblock into the picture planes held in frameBufA, where plane 0 is luma
 * and planes 1 and 2 are chroma. setParameter installs the picture state, quantizer tables and
 * block state that steer reconstruction. The caller sets the public buffers and sizes, which the
 * constructor leaves null or zero. reconstructMacroblock first dequantizes every block into the
 * shared blockCoeffs and blockCoded scratch. It then either writes intra blocks directly or builds
 * a motion-compensated prediction from frameBufB and adds the residual blocks onto it.
 */
package codec2;

public final class MacroblockDecoder {

    public SliceState       sliceState;         // reader
    public PictureState     pictureState;       // writer
    public PictureHeader    pictureHeader;      // source
    private BlockState      blockState;         // sink

    public byte[][][]       pixelBuffers;
    public int              mbWidth;
    public int              mbHeight;
    /**
     * Row stride of plane 0. Chroma layouts 1 and 2 use half of it and layout 3 uses it as is,
     * while field-ordered blocks use twice their plane's stride to step over every other line.
     */
    public int              blockStride;
    public int              fieldStride;
    /**
     * Splits the macroblock index into column and row; it must be nonzero before the first
     * reconstruction, or the modulo throws ArithmeticException.
     */
    public int              mbsPerRow;
    /**
     * Number of blocks dequantized per macroblock: 0 to 3 are luma and the rest chroma. It cannot
     * exceed 12, the length of blockCoeffs and blockCoded.
     */
    public int              blockCount;
    /**
     * Scale handed only to intra dequantization; setParameter(8) sets it to 1 << (3 - modeB), so
     * modeB 0 gives the constructor's 8 and modeB 2 gives 2.
     */
    private int             intraShift;

    /**
     * Intra macroblocks use intraTableA for luma and interTableA for chroma; predicted macroblocks
     * use intraTableB and interTableB the same way.
     */
    public int[]            intraTableA;
    public int[]            intraTableB;
    public int[]            interTableA;
    public int[]            interTableB;
    /**
     * Coefficient order passed to every dequantization call, picked in setParameter(8) by
     * blockState.fieldF.
     */
    private byte[]          scanTable;
    /**
     * Destination planes, indexed 0 for luma and 1 and 2 for chroma; they must be set before
     * reconstruction.
     */
    public byte[][]         frameBufA;
    /**
     * Planes passed with the motion-displaced offset when a prediction is built; they use the same
     * layout as frameBufA.
     */
    public byte[][]         frameBufB;

    /**
     * Twelve blocks of 64 coefficients reused across calls; each reconstruction overwrites the
     * entries up to blockCount.
     */
    private int[][]         blockCoeffs;
    /**
     * Dequantization result per block, indexed like blockCoeffs. It is handed to each intra store
     * and, for predicted macroblocks, decides whether the block's residual is added.
     */
    private boolean[]       blockCoded;

    public MpegVideoDecoder bitstream;

    /**
     * Dequantizes every block of mb before writing any pixels, then places each block by
     * macroblock position, DCT type and chroma layout.
     */
    public final void reconstructMacroblock(MbRowOffset rowOffset, Macroblock mb) {
        // Block variables
        boolean[]  coded    = this.blockCoded;
        int[][]    coeffs   = this.blockCoeffs;
        byte[][]   refBufs  = this.frameBufA;
        byte[][]   predBufs = this.frameBufB;

        // A macroblock covers 16 by 16 luma pixels, hence the shift by 4: with mbsPerRow 45, index
        // 47 lies in column 2, so mbX is 32.
        int mbX    = (mb.index % this.mbsPerRow) << 4;
        // The row adds rowOffset.lastIndex: for index 47, mbsPerRow 45 and lastIndex 44, the row
        // is 45 and mbY is 720.
        int mbY    = (rowOffset.lastIndex + mb.index / this.mbsPerRow) << 4;

        // flagE selects the intra path. The macroblock must then be an IntraMacroblock, and
        // otherwise an InterMacroblock, or the cast throws ClassCastException.
        if (mb.flags.flagE) {
            IntraMacroblock intraMb = (IntraMacroblock) mb;
            // The quantizer value comes from CodecTables.pairTable, indexed by the macroblock's
            // tableIndex and blockState.fieldD.
            int tableIndex = CodecTables.pairTable[intraMb.tableIndex][blockState.fieldD];

            for (int i = 0; i < 4; ++i) {
                coded[i] = BaseMath.dequantCheck(coeffs[i], intraMb.blocks[i], intraShift, tableIndex, intraTableA, scanTable);
            }
            for (int i = 4; i < blockCount; ++i) {
                coded[i] = BaseMath.dequantCheck(coeffs[i], intraMb.blocks[i], intraShift, tableIndex, interTableA, scanTable);
            }

            // fCodeBackward selects the chroma layout. Layout 1 writes one block per chroma plane
            // at half position and half stride, layout 2 writes two per plane stacked at half
            // width, and layout 3 writes four per plane at full resolution; any other value writes
            // no chroma.
            int chromaType = pictureState.fCodeBackward;
            // dctType 0 places the luma blocks as quadrants at offsets 0 and 8; any other value
            // makes them field-ordered.
            if (intraMb.dctType == 0) {
                IdctUtil.storeBlock(coded[0], refBufs[0], mbX, mbY, this.blockStride, coeffs[0]);
                IdctUtil.storeBlock(coded[1], refBufs[0], (mbX + 8), mbY, this.blockStride, coeffs[1]);
                IdctUtil.storeBlock(coded[2], refBufs[0], (mbX), (mbY + 8), this.blockStride, coeffs[2]);
                IdctUtil.storeBlock(coded[3], refBufs[0], (mbX + 8), (mbY + 8), this.blockStride, coeffs[3]);
                switch (chromaType) {
                    case 1:     // 4:2:0
                    // Half-resolution chroma: for mbX 48 and mbY 32 the block starts at column 24,
                    // row 16 of a plane with stride blockStride / 2.
                    IdctUtil.storeBlock(coded[4], refBufs[1], mbX / 2, mbY / 2, this.blockStride / 2, coeffs[4]);
                    IdctUtil.storeBlock(coded[5], refBufs[2], mbX / 2, mbY / 2, this.blockStride / 2, coeffs[5]);
                    break;
                    case 2:     // 4:2:2
                    IdctUtil.storeBlock(coded[4], refBufs[1], (mbX) >> 1, (mbY), this.blockStride >> 1, coeffs[4]);
                    // Chroma keeps full height here, so the second block of each plane starts 8
                    // rows below the first.
                    IdctUtil.storeBlock(coded[6], refBufs[1], (mbX) >> 1, (mbY + 8), this.blockStride >> 1, coeffs[6]);
                    IdctUtil.storeBlock(coded[5], refBufs[2], (mbX) >> 1, (mbY), this.blockStride >> 1, coeffs[5]);
                    IdctUtil.storeBlock(coded[7], refBufs[2], (mbX) >> 1, (mbY + 8), this.blockStride >> 1, coeffs[7]);
                    break;
                    case 3:
                    // Each chroma plane takes four blocks, 4, 8, 6, 10 for plane 1 and 5, 9, 7, 11
                    // for plane 2, placed top-left, top-right, bottom-left and bottom-right.
                    IdctUtil.storeBlock(coded[4], refBufs[1], mbX, mbY, this.blockStride, coeffs[4]);
                    IdctUtil.storeBlock(coded[8], refBufs[1], (mbX + 8), mbY, this.blockStride, coeffs[8]);
                    IdctUtil.storeBlock(coded[6], refBufs[1], mbX, (mbY + 8), this.blockStride, coeffs[6]);
                    IdctUtil.storeBlock(coded[10], refBufs[1], (mbX + 8), (mbY + 8), this.blockStride, coeffs[10]);
                    IdctUtil.storeBlock(coded[5], refBufs[2], mbX, mbY, this.blockStride, coeffs[5]);
                    IdctUtil.storeBlock(coded[9], refBufs[2], (mbX + 8), mbY, this.blockStride, coeffs[9]);
                    IdctUtil.storeBlock(coded[7], refBufs[2], mbX, (mbY + 8), this.blockStride, coeffs[7]);
                    IdctUtil.storeBlock(coded[11], refBufs[2], (mbX + 8), (mbY + 8), this.blockStride, coeffs[11]);
                    break;
                }
            } else {
                // Field DCT: blocks 0 and 1 start at row mbY and blocks 2 and 3 one line lower, so
                // storeFieldBlock interleaves their lines.
                IdctUtil.storeFieldBlock(coded[0], refBufs[0], (mbX), (mbY + 0), this.blockStride, coeffs[0]);
                IdctUtil.storeFieldBlock(coded[1], refBufs[0], (mbX + 8), (mbY + 0), this.blockStride, coeffs[1]);
                IdctUtil.storeFieldBlock(coded[2], refBufs[0], (mbX), (mbY + 1), this.blockStride, coeffs[2]);
                IdctUtil.storeFieldBlock(coded[3], refBufs[0], (mbX + 8), (mbY + 1), this.blockStride, coeffs[3]);
                switch (chromaType) {
                    case 1:     // 4:2:0
                    // 4:2:0 chroma is stored frame-ordered even when luma uses field DCT.
                    IdctUtil.storeBlock(coded[4], refBufs[1], mbX / 2, mbY / 2, this.blockStride / 2, coeffs[4]);
                    IdctUtil.storeBlock(coded[5], refBufs[2], mbX / 2, mbY / 2, this.blockStride / 2, coeffs[5]);
                    break;
                    case 2:     // 4:2:2
                    IdctUtil.storeFieldBlock(coded[4], refBufs[1], mbX >> 1, (mbY + 0), this.blockStride >> 1, coeffs[4]);
                    IdctUtil.storeFieldBlock(coded[6], refBufs[1], mbX >> 1, (mbY + 1), this.blockStride >> 1, coeffs[6]);
                    IdctUtil.storeFieldBlock(coded[5], refBufs[2], mbX >> 1, (mbY + 0), this.blockStride >> 1, coeffs[5]);
                    IdctUtil.storeFieldBlock(coded[7], refBufs[2], mbX >> 1, (mbY + 1), this.blockStride >> 1, coeffs[7]);
                    break;
                    case 3:
                    // blockState.fieldA picks which blocks start one line lower. With fieldA 0,
                    // blocks 4, 8, 5 and 9 start at mbY + 1 and blocks 6, 10, 7 and 11 at mbY;
                    // with fieldA 1 the two groups swap.
                    IdctUtil.storeBlock(coded[4], refBufs[1], mbX, (mbY + (1 - blockState.fieldA)), this.blockStride, coeffs[4]);
                    IdctUtil.storeBlock(coded[8], refBufs[1], (mbX + 8), (mbY + (1 - blockState.fieldA)), this.blockStride, coeffs[8]);
                    IdctUtil.storeBlock(coded[6], refBufs[1], mbX, (mbY + blockState.fieldA), this.blockStride, coeffs[6]);
                    IdctUtil.storeBlock(coded[10], refBufs[1], (mbX + 8), (mbY + blockState.fieldA), this.blockStride, coeffs[10]);
                    IdctUtil.storeBlock(coded[5], refBufs[2], mbX, (mbY + (1 - blockState.fieldA)), this.blockStride, coeffs[5]);
                    IdctUtil.storeBlock(coded[9], refBufs[2], (mbX + 8), (mbY + (1 - blockState.fieldA)), this.blockStride, coeffs[9]);
                    IdctUtil.storeBlock(coded[7], refBufs[2], mbX, (mbY + blockState.fieldA), this.blockStride, coeffs[7]);
                    IdctUtil.storeBlock(coded[11], refBufs[2], (mbX + 8), (mbY + blockState.fieldA), this.blockStride, coeffs[11]);
                    break;
                }
            }

        } else {    // predicted

            InterMacroblock interMb = (InterMacroblock) mb;
            int tableIndex = CodecTables.pairTable[interMb.tableIndex][blockState.fieldD];

            for (int i = 0; i < 4; ++i) {
                // Predicted blocks are dequantized without intraShift, luma with intraTableB and
                // chroma with interTableB.
                coded[i] = BaseMath.dequantCheckInter(coeffs[i], interMb.blocks[i], tableIndex, intraTableB, scanTable);
            }
            for (int i = 4; i < blockCount; ++i) {
                coded[i] = BaseMath.dequantCheckInter(coeffs[i], interMb.blocks[i], tableIndex, interTableB, scanTable);
            }

            int chromaOffset;

            refBufs  = this.frameBufA;
            predBufs = this.frameBufB;

            // Only motionType 2 builds a prediction, from motionVectors[0]. For any other value
            // frameBufA keeps its current pixels at this macroblock, and the residuals are added
            // to them.
            switch (interMb.motionType) {
                case 2:
                    // frame prediction: luma and chroma from the one motion vector
                    MotionVector mv = interMb.motionVectors[0];
                    // A missing vector is treated as zero, so the prediction is the co-located
                    // block.
                    if (mv == null) {
                        mv = new MotionVector((short) 0, (short) 0);
                    }

                    // Splits each half-pel component into whole pixels and a half flag. mvX 5
                    // gives sx 2 and odd_x 1; mvX -3 gives sx -2, because the arithmetic shift
                    // rounds down, and odd_x 1.
                    int sx      = mv.mvX >> 1;
                    int sy      = mv.mvY >> 1;
                    int odd_x   = mv.mvX & 1;
                    int odd_y   = mv.mvY & 1;
                    // Displacement in bytes within plane 0: with blockStride 720 and mvY 5, sy is
                    // 2 and mvlen is 1440 + sx.
                    int mvlen   = sy * this.blockStride + sx;
                    int refIdx  = mbY * this.blockStride + mbX;
                    int dest    = refIdx + mvlen;

                    byte[] dstBuffer = refBufs[0];
                    byte[] mvBuffer  = predBufs[0];

                    // The number of half-pel axes picks the routine: 0 copies 16 rows, 1
                    // interpolates along the axis flagged by odd_x or odd_y, and 2 calls
                    // copyBlock16.
                    switch (odd_x + odd_y) {
                        case 0:
                        ArrayOps.copyBlock(mvBuffer, dest, this.blockStride, dstBuffer, refIdx, this.blockStride, 16);
                        break;
                        case 1:
                        ArrayOps.interpolateBlock(mvBuffer, dest, this.blockStride, dstBuffer, refIdx, this.blockStride, odd_x, odd_y, 16);
                        break;
                        case 2:
                        ArrayOps.copyBlock16(mvBuffer, dest, this.blockStride, dstBuffer, refIdx, this.blockStride);
                        break;
                    }

                    // 4:2:0 chroma vectors are the luma ones halved toward zero
                    int cx      = mv.mvX / 2;
                    int cy      = mv.mvY / 2;
                    // For mvX -3, cx is -1, giving sx_uv 1 and a whole-pixel part cx >> 1 of -1.
                    // For mvX 5, cx is 2, giving sx_uv 0 and a whole-pixel part of 1.
                    int sx_uv   = cx & 1;
                    int sy_uv   = cy & 1;
                    // The division follows the multiplication: cy -3 gives cy >> 1 = -2, then -2 *
                    // 720 / 2 = -720 for stride 720. Both chroma planes share this offset.
                    int mvlen_u = (cy >> 1) * this.blockStride / 2 + (cx >> 1);
                    int mvlen_v = mvlen_u;
                    // Macroblock origin in a half-width, half-height plane: row mbY / 2 at stride
                    // blockStride / 2 equals mbY * blockStride / 4. So mbY 32, mbX 48 and stride
                    // 720 give 5760 + 24 = 5784.
                    int mb_len  = (mbY) * this.blockStride / 4 + (mbX) / 2;
                    int dst_u   = mb_len + mvlen_u;
                    int dst_v   = mb_len + mvlen_v;

                    byte[] dstBuffer_u = refBufs[1];
                    byte[] dstBuffer_v = refBufs[2];
                    byte[] mvBuffer_u  = predBufs[1];
                    byte[] mvBuffer_v  = predBufs[2];

                    // Chroma is predicted as 8-row blocks at stride blockStride / 2; when both
                    // half flags are set, interpolateDiagonal is used.
                    switch (sx_uv + sy_uv) {
                        case 0:
                        ArrayOps.copyBlock(mvBuffer_u, dst_u, this.blockStride / 2, dstBuffer_u, mb_len, this.blockStride / 2, 8);
                        ArrayOps.copyBlock(mvBuffer_v, dst_v, this.blockStride / 2, dstBuffer_v, mb_len, this.blockStride / 2, 8);
                        break;
                        case 1:
                        ArrayOps.interpolateBlock(mvBuffer_u, dst_u, this.blockStride / 2, dstBuffer_u, mb_len, this.blockStride / 2, sx_uv, sy_uv, 8);
                        ArrayOps.interpolateBlock(mvBuffer_v, dst_v, this.blockStride / 2, dstBuffer_v, mb_len, this.blockStride / 2, sx_uv, sy_uv, 8);
                        break;
                        case 2:
                        ArrayOps.interpolateDiagonal(mvBuffer_u, dst_u, this.blockStride / 2, dstBuffer_u, mb_len, this.blockStride / 2);
                        ArrayOps.interpolateDiagonal(mvBuffer_v, dst_v, this.blockStride / 2, dstBuffer_v, mb_len, this.blockStride / 2);
                        break;
                    }

                    break;
            }

            refBufs = frameBufA;
            int chromaType = pictureState.fCodeBackward;
            int fieldSel = 1;   // field DCT: blocks 0 and 1 hold the top field's lines
            coded = this.blockCoded;
            coeffs = this.blockCoeffs;

            // add the residual blocks onto the prediction
            if (interMb.dctType == 0) {
                // A residual is added only where the block's dequantization flag is false. The
                // prediction has to be written first, since copying it afterwards would overwrite
                // the sum.
                if (!coded[0]) {
                    IdctUtil.addBlock(refBufs[0], (mbY) * this.blockStride + (mbX), this.blockStride, coeffs[0]);
                }
                if (!coded[1]) {
                    IdctUtil.addBlock(refBufs[0], (mbY) * this.blockStride + (mbX + 8), this.blockStride, coeffs[1]);
                }
                if (!coded[2]) {
                    IdctUtil.addBlock(refBufs[0], (mbY + 8) * this.blockStride + (mbX), this.blockStride, coeffs[2]);
                }
                if (!coded[3]) {
                    IdctUtil.addBlock(refBufs[0], (mbY + 8) * this.blockStride + (mbX + 8), this.blockStride, coeffs[3]);
                }
                switch (chromaType) {
                    case 1:
                    // Same origin as the chroma prediction above, for example 5784 for mbY 32, mbX
                    // 48 and stride 720.
                    chromaOffset = (mbY) * this.blockStride / 4 + (mbX) / 2;
                    int chromaStride = (this.blockStride / 2);
                    if (!coded[4]) {
                        IdctUtil.addBlock(refBufs[1], chromaOffset, chromaStride, coeffs[4]);
                    }
                    if (!coded[5]) {
                        IdctUtil.addBlock(refBufs[2], chromaOffset, chromaStride, coeffs[5]);
                    }
                    break;
                    case 2:
                    if (!coded[4]) {
                        // 4:2:2 chroma keeps full height at half width, so the origin is mbY rows
                        // of blockStride / 2. mbY 32 and stride 720 give 11520 + mbX / 2, and
                        // blocks 6 and 7 start 8 rows lower.
                        IdctUtil.addBlock(refBufs[1], (mbY) * this.blockStride / 2 + (mbX / 2), (this.blockStride / 2), coeffs[4]);
                    }
                    if (!coded[6]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + 8) * this.blockStride / 2 + (mbX / 2), (this.blockStride / 2), coeffs[6]);
                    }
                    if (!coded[5]) {
                        IdctUtil.addBlock(refBufs[2], (mbY) * this.blockStride / 2 + (mbX / 2), (this.blockStride / 2), coeffs[5]);
                    }
                    if (!coded[7]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + 8) * this.blockStride / 2 + (mbX / 2), (this.blockStride / 2), coeffs[7]);
                    }
                    break;
                    case 3:
                    if (!coded[4]) {
                        // Full-resolution chroma reuses the luma quadrant offsets and stride.
                        IdctUtil.addBlock(refBufs[1], (mbY) * this.blockStride + (mbX), this.blockStride, coeffs[4]);
                    }
                    if (!coded[8]) {
                        IdctUtil.addBlock(refBufs[1], (mbY) * this.blockStride + (mbX + 8), this.blockStride, coeffs[8]);
                    }
                    if (!coded[6]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + 8) * this.blockStride + (mbX), this.blockStride, coeffs[6]);
                    }
                    if (!coded[10]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + 8) * this.blockStride + (mbX + 8), this.blockStride, coeffs[10]);
                    }
                    if (!coded[5]) {
                        IdctUtil.addBlock(refBufs[2], (mbY) * this.blockStride + (mbX), this.blockStride, coeffs[5]);
                    }
                    if (!coded[9]) {
                        IdctUtil.addBlock(refBufs[2], (mbY) * this.blockStride + (mbX + 8), this.blockStride, coeffs[9]);
                    }
                    if (!coded[7]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + 8) * this.blockStride + (mbX), this.blockStride, coeffs[7]);
                    }
                    if (!coded[11]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + 8) * this.blockStride + (mbX + 8), this.blockStride, coeffs[11]);
                    }
                    break;
                }
            } else {
                if (!coded[0]) {
                    // fieldSel is 1, so blocks 0 and 1 start at row mbY and blocks 2 and 3 at mbY
                    // + 1. The doubled stride (1440 for 720) makes each block cover alternate
                    // lines over 16 rows.
                    IdctUtil.addBlock(refBufs[0], (mbY + (1 - fieldSel)) * this.blockStride + (mbX), this.blockStride * 2, coeffs[0]);
                }
                if (!coded[1]) {
                    IdctUtil.addBlock(refBufs[0], (mbY + (1 - fieldSel)) * this.blockStride + (mbX + 8), this.blockStride * 2, coeffs[1]);
                }
                if (!coded[2]) {
                    IdctUtil.addBlock(refBufs[0], (mbY + fieldSel) * this.blockStride + (mbX), this.blockStride * 2, coeffs[2]);
                }
                if (!coded[3]) {
                    IdctUtil.addBlock(refBufs[0], (mbY + fieldSel) * this.blockStride + (mbX + 8), this.blockStride * 2, coeffs[3]);
                }
                switch (chromaType) {
                    case 1:
                    // 4:2:0 chroma residuals stay frame-ordered, matching the intra path.
                    chromaOffset = (mbY) * this.blockStride / 4 + (mbX) / 2;
                    int chromaStride = (this.blockStride / 2);
                    if (!coded[4]) {
                        IdctUtil.addBlock(refBufs[1], chromaOffset, chromaStride, coeffs[4]);
                    }
                    if (!coded[5]) {
                        IdctUtil.addBlock(refBufs[2], chromaOffset, chromaStride, coeffs[5]);
                    }
                    break;
                    case 2:
                    if (!coded[4]) {
                        // The stride passed is blockStride, twice the chroma stride blockStride /
                        // 2. So blocks 4 and 5 cover lines mbY, mbY + 2 and onward, and blocks 6
                        // and 7 cover the lines in between.
                        IdctUtil.addBlock(refBufs[1], (mbY + (1 - fieldSel)) * this.blockStride / 2 + (mbX / 2), this.blockStride, coeffs[4]);
                    }
                    if (!coded[6]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + fieldSel) * this.blockStride / 2 + (mbX / 2), this.blockStride, coeffs[6]);
                    }
                    if (!coded[5]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + (1 - fieldSel)) * this.blockStride / 2 + (mbX / 2), this.blockStride, coeffs[5]);
                    }
                    if (!coded[7]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + fieldSel) * this.blockStride / 2 + (mbX / 2), this.blockStride, coeffs[7]);
                    }
                    break;
                    case 3:
                    if (!coded[4]) {
                        // Blocks 4, 8, 5 and 9 start at mbY and blocks 6, 10, 7 and 11 one line
                        // lower, all at doubled stride, following the luma field pattern.
                        IdctUtil.addBlock(refBufs[1], (mbY + (1 - fieldSel)) * this.blockStride + (mbX), this.blockStride * 2, coeffs[4]);
                    }
                    if (!coded[8]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + (1 - fieldSel)) * this.blockStride + (mbX + 8), this.blockStride * 2, coeffs[8]);
                    }
                    if (!coded[6]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + fieldSel) * this.blockStride + (mbX), this.blockStride * 2, coeffs[6]);
                    }
                    if (!coded[10]) {
                        IdctUtil.addBlock(refBufs[1], (mbY + fieldSel) * this.blockStride + (mbX + 8), this.blockStride * 2, coeffs[10]);
                    }
                    if (!coded[5]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + (1 - fieldSel)) * this.blockStride + (mbX), this.blockStride * 2, coeffs[5]);
                    }
                    if (!coded[9]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + (1 - fieldSel)) * this.blockStride + (mbX + 8), this.blockStride * 2, coeffs[9]);
                    }
                    if (!coded[7]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + fieldSel) * this.blockStride + (mbX), this.blockStride * 2, coeffs[7]);
                    }
                    if (!coded[11]) {
                        IdctUtil.addBlock(refBufs[2], (mbY + fieldSel) * this.blockStride + (mbX + 8), this.blockStride * 2, coeffs[11]);
                    }
                    break;
                }
            }

                }
    }


    /**
     * Handles keys 1, 3 and 8 and ignores any other. The parameter is cast to the type its key
     * expects, so a mismatched object throws ClassCastException.
     */
    public final void setParameter(int index, Object parameter) {
        switch (index) {
            case 1:
                this.pictureState = (PictureState) parameter;
                break;
            case 3:
                CodingTables wrapper = (CodingTables) parameter;
                // A null table in the CodingTables falls back to the matching default, so a caller
                // can replace just one of the four.
                this.intraTableA = wrapper.tableA == null ? CodecTables.blockSizes : wrapper.tableA;
                this.intraTableB = wrapper.tableB == null ? CodecTables.blockUnits : wrapper.tableB;
                this.interTableA = wrapper.tableC == null ? CodecTables.blockSizes : wrapper.tableC;
                this.interTableB = wrapper.tableD == null ? CodecTables.blockUnits : wrapper.tableD;
                break;
            case 8:
                blockState = (BlockState) parameter;
                // modeB 0, 1, 2 and 3 give 8, 4, 2 and 1.
                this.intraShift = 1 << (3 - blockState.modeB);
                // fieldF 0 selects zigzagOrder and any other value selects zigzagScan.
                this.scanTable = blockState.fieldF == 0 ? CodecTables.zigzagOrder : CodecTables.zigzagScan;
                break;
            default:
                break;
        }
    }

    /**
     * Starts with default tables and a fresh PictureState and BlockState; buffers stay null and
     * sizes zero until the caller sets the public fields.
     */
    public MacroblockDecoder(MpegVideoDecoder bitstream) {
        this.bitstream = bitstream;
        // Picture types
        this.sliceState = null;
        this.pictureState = new PictureState();
        this.pictureHeader = null;
        this.blockState = new BlockState();
        // Buffers and metrics
        this.pixelBuffers = null;
        this.mbWidth = 0;
        this.mbHeight = 0;
        this.blockStride = 0;
        this.fieldStride = 0;
        this.mbsPerRow = 0;
        this.blockCount = 0;
        // Matrices and tables
        this.intraShift = 8;
        this.intraTableA = CodecTables.blockSizes;
        this.intraTableB = CodecTables.blockUnits;
        this.interTableA = CodecTables.blockSizes;
        this.interTableB = CodecTables.blockUnits;
        this.scanTable = CodecTables.zigzagOrder;
        // Frame buffers
        this.frameBufA = null;
        this.frameBufB = null;
        // The scratch arrays are allocated once here and reused by every reconstruction.
        this.blockCoeffs = new int[12][64];
        this.blockCoded = new boolean[12];
    }

    /**
     * The accessors return the held objects themselves, so changing the returned PictureState or
     * BlockState changes how later macroblocks are reconstructed.
     */
    public final SliceState getReader() {
        return this.sliceState;
    }

    public final PictureState getWriter() {
        return this.pictureState;
    }

    public final PictureHeader getSource() {
        return this.pictureHeader;
    }

    public final BlockState getSink() {
        return this.blockState;
    }
}
