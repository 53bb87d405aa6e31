/*
 * Gathers the VP8 frame header values as plain public fields with no logic of its own. Nested
 * classes group the segmentation, loop filter delta and quantizer fields. The probability arrays
 * and nested objects stay null until assigned. The nested arrays are fixed-size and final.
 */
package codec2;

/**
 * The VP8 frame header fields read from the first partition.
 */
public final class PictureHeader3 {
    public FrameHeader2 frameHeader;
    public Segmentation segmentation;
    public int partitionMask;
    public QuantParams quant;
    public int refreshEntropy;
    public int refreshGolden;
    public int refreshAlt;
    public int refreshLast;
    public int copyToGolden;
    public int copyToAlt;
    public int signBiasGolden;
    public int signBiasAlt;
    public int signBiasMask;
    public int noCoeffSkip;
    public int probSkipFalse;
    public int probIntra;
    public int probLast;
    public int probGolden;
    public int[] ymodeProbs;
    public int[] uvModeProbs;
    public int[][] mvProbs;

    public static final class Segmentation {
        public int enabled;
        public int updateData;
        /**
         * Four entries each, one per VP8 segment.
         */
        public final int[] quantUpdates = new int[4];
        public final int[] filterUpdates = new int[4];
        /**
         * All three start at 255, the value VP8 uses for a segment map probability that the frame
         * does not update.
         */
        public final int[] treeProbs = {255, 255, 255};
    }

    // the loop filter deltas per reference frame and per mode
    public static final class MvProbUpdate {
        public int enabled;
        public final int[] refDeltas = new int[4];
        public final int[] modeDeltas = new int[4];
    }

    public static final class QuantParams {
        public int baseIndex;
        public int y1DcDelta;
        public int y2DcDelta;
        public int y2AcDelta;
        public int uvDcDelta;
        public int uvAcDelta;
    }
}
