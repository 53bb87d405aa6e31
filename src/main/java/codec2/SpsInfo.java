/*
 * Holds H.265 sequence parameter set syntax elements as plain mutable ints, with no logic of its
 * own; no field is checked or derived here.
 */
package codec2;

/**
 * An H.265 sequence parameter set, as far as ParamSetParser reads it.
 */
public final class SpsInfo {
    public int spsVideoParameterSetId;
    public int spsMaxSubLayersMinus1;
    public int spsTemporalIdNestingFlag;
    public int spsSeqParameterSetId;
    public int chromaFormatIdc;
    public int separateColourPlaneFlag;
    public int picWidthInLumaSamples;
    public int picHeightInLumaSamples;
    /**
     * The conformance window offsets count chroma samples: with chromaFormatIdc 1,
     * picHeightInLumaSamples 1088 and confWinBottomOffset 4 give a shown height of 1088 - 2 * 4 =
     * 1080.
     */
    public int confWinLeftOffset;
    public int confWinRightOffset;
    public int confWinTopOffset;
    public int confWinBottomOffset;
    /**
     * These are stored as coded, so a value of 2 means 10-bit samples.
     */
    public int bitDepthLumaMinus8;
    public int bitDepthChromaMinus8;
    public int log2MaxPicOrderCntLsbMinus4;
    public int spsSubLayerOrderingInfoPresentFlag;
    public int log2MinLumaCodingBlockSizeMinus3;
    public int log2DiffMaxMinLumaCodingBlockSize;
    public int log2MinLumaTransformBlockSizeMinus2;
    public int log2DiffMaxMinLumaTransformBlockSize;
    public int maxTransformHierarchyDepthInter;
    public int maxTransformHierarchyDepthIntra;
    public int ampEnabledFlag;
    public int sampleAdaptiveOffsetEnabledFlag;
    public int numShortTermRefPicSets;
    public int longTermRefPicsPresentFlag;
    public int spsTemporalMvpEnabledFlag;
    public int strongIntraSmoothingEnabledFlag;
}
