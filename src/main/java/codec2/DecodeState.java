/*
 * Decoder state that lasts across frames: the first-partition decoder, the token partition
 * decoders, the adaptive coefficient, motion-vector and mode probability tables, the last key
 * frame header, and per-macroblock arrays. Vp8Decoder calls resetProbs on every key frame, before
 * the header's updates are applied. The probability arrays are filled in place, so other holders
 * of these references see the new values.
 */
package codec2;

public final class DecodeState {
    public BoolDecoder boolDecoder = new BoolDecoder();
    public BoolDecoder[] partitions = new BoolDecoder[8]; // multiple token partition support
    public int[][][][] coeffProbs = new int[4][8][3][11]; // token prob state
    public int[][] mvProbs = new int[2][19];
    public int[] ymodeProbs = new int[4];
    public int[] uvModeProbs = new int[3];
    public PictureHeader3 header = new PictureHeader3();
    public FrameHeader2 prevHeader = null; // last key frame header, if any
    public FrameHeader2 curHeader = null;
    public int[][] modeProbs = new int[25][16];
    public int[] segmentTree = new int[4];
    public int mbCount;
    public int mbCols;
    public int mbRows;
    public Block2[] segments;
    public long[] sizes;
    public int[] mbFlags;
    public int[] mbSkips;
    public int[][] intraProbs;

    public final int readModes(final BoolDecoder decoder) {
        // Packs the segment id into bits 30 and up and the skip flag into bit 29; each is read
        // only when its header switch is on, otherwise it is 0 and no bits are consumed.
        return ((header.segmentation != null && header.segmentation.enabled > 0 ? decoder.readTree(Constants.segmentIdTree, header.segmentation.treeProbs) : 0) << 30) +
               ((header.noCoeffSkip != 0 ? decoder.readBoolProb(header.probSkipFalse) : 0) << 29);
    }

    public final int signAdjust(final int targetRef, final int packed) {
        final int refOfMv = MotionVector.refIndexOf(packed);
        if (targetRef == refOfMv)
            return packed;
        // Negates x and y when the sign-bias bits of the two references differ, keeping the
        // vector's own reference; e.g. mask 4 with target 2 and reference 1 compares bit 2 (1)
        // with bit 1 (0) and flips.
        if (((header.signBiasMask >> targetRef) & 1) != ((header.signBiasMask >> refOfMv) & 1))
            return MotionVector.packMotion(refOfMv, -MotionVector.signedXOf(packed), -MotionVector.signedYOf(packed));
        return packed;
    }

    public final void resetProbs() {
        // restore prob state to defaults
        final int[][][][] defaultCoeffProbs = Constants.defaultCoeffProbs;
        final int[][][][] coeffProbs = this.coeffProbs;
        // Copies element by element into the existing arrays instead of replacing them, so
        // references already held elsewhere stay valid.
        for (int k = 0; k < 4; ++k)
            for (int l = 0; l < 8; ++l)
                for (int m = 0; m < 3; ++m)
                    System.arraycopy(defaultCoeffProbs[k][l][m], 0, coeffProbs[k][l][m], 0, 11);
        final int[][] defaultMvProbs = Constants.defaultMvProbs;
        System.arraycopy(defaultMvProbs[0], 0, mvProbs[0], 0, 19);
        System.arraycopy(defaultMvProbs[1], 0, mvProbs[1], 0, 19);
        System.arraycopy(Constants.defaultYmodeProbs, 0, ymodeProbs, 0, 4);
        System.arraycopy(Constants.defaultUvModeProbs, 0, uvModeProbs, 0, 3);
    }
}
