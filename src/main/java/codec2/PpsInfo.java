/*
 * Stores the syntax elements of an H.265 picture parameter set as public int fields under the
 * standard's names, with no parsing or checks here.
 */
package codec2;

/**
 * An H.265 picture parameter set.
 */
public final class PpsInfo {
    public int ppsPicParameterSetId;
    public int ppsSeqParameterSetId;
    public int dependentSliceSegmentsEnabledFlag;
    public int outputFlagPresentFlag;
    public int numExtraSliceHeaderBits;
    public int signDataHidingEnabledFlag;
    public int cabacInitPresentFlag;
    /**
     * Minus1 fields hold the coded value, so 0 means one active reference index by default.
     */
    public int numRefIdxL0DefaultActiveMinus1;
    public int numRefIdxL1DefaultActiveMinus1;
    /**
     * The initial slice QP is 26 plus this value, e.g. -4 gives 22.
     */
    public int initQpMinus26;
    public int constrainedIntraPredFlag;
    public int transformSkipEnabledFlag;
    public int cuQpDeltaEnabledFlag;
    public int diffCuQpDeltaDepth;
    public int ppsCbQpOffset;
    public int ppsCrQpOffset;
    public int ppsSliceChromaQpOffsetsPresentFlag;
    public int weightedPredFlag;
    public int weightedBipredFlag;
    public int transquantBypassEnabledFlag;
    public int tilesEnabledFlag;
    public int entropyCodingSyncEnabledFlag;
    /**
     * A value of 3 means four tile columns; the same offset applies to numTileRowsMinus1.
     */
    public int numTileColumnsMinus1;
    public int numTileRowsMinus1;
    public int uniformSpacingFlag;
    /**
     * Null until assigned, then one entry per explicit column width; rowHeightMinus1 follows the
     * same pattern for rows.
     */
    public int[] columnWidthMinus1;
    public int[] rowHeightMinus1;
    public int loopFilterAcrossTilesEnabledFlag;
    public int ppsLoopFilterAcrossSlicesEnabledFlag;
    public int deblockingFilterControlPresentFlag;
    public int deblockingFilterOverrideEnabledFlag;
    public int ppsDeblockingFilterDisabledFlag;
    /**
     * The coded beta offset is half the applied one, e.g. 3 means an offset of 6; ppsTcOffsetDiv2
     * works the same way.
     */
    public int ppsBetaOffsetDiv2;
    public int ppsTcOffsetDiv2;
    public int ppsScalingListDataPresentFlag;
    public int listsModificationPresentFlag;
    /**
     * The merge level's log2 is this value plus 2.
     */
    public int log2ParallelMergeLevelMinus2;
    public int sliceSegmentHeaderExtensionPresentFlag;
    public int ppsExtensionPresentFlag;
    public int ppsRangeExtensionFlag;
    public int ppsMultilayerExtensionFlag;
    public int pps3dExtensionFlag;
    public int ppsSccExtensionFlag;
    public int ppsExtension4bits;
}
