/*
 * Plain mutable holder for the values a video object layer header yields, filled by a parser and
 * read afterwards. No method checks ranges or consistency between fields. The nested
 * ComplexityEstimation and Scalability objects are held by reference and stay null unless
 * assigned.
 */
package codec2;

/**
 * An MPEG-4 Part 2 video object layer header. resyncMarkerDisable holds data_partitioned.
 */
public final class VideoObjectLayer {
    /**
     * Starts at 1 rather than 0, so a layer whose version is never assigned still reports 1.
     */
    public int verid = 1;
    public int aspectRatioInfo;
    public int shape;
    public int timeIncrementResolution;
    public int width;
    public int height;
    public int interlaced;
    public int spriteEnable;
    /**
     * Starts at 5 rather than 0, so it reads 5 until something overwrites it.
     */
    public int quantPrecision = 5;
    public int quantType;
    public int[][] intraQuantMatrices;
    public int[][] nonIntraQuantMatrices;
    public ComplexityEstimation complexityEstimation;
    public int resyncMarkerDisable;
    public int newpredEnable;
    public int reducedResolutionEnable;
    public Scalability scalability;
    public int[][] macroblockPositions;
    public int macroblockLimit;

    /** define_vop_complexity_estimation_header. */
    public static final class ComplexityEstimation {
        public int estimationMethod;
        public int shapeDisable;
        public int opaque;
        public int transparent;
        public int intraCae;
        public int interCae;
        public int noUpdate;
        public int upsampling;
        public int textureSet1Disable;
        public int intraBlocks;
        public int interBlocks;
        public int inter4vBlocks;
        public int notCodedBlocks;
        public int textureSet2Disable;
        public int dctCoefs;
        public int dctLines;
        public int vlcSymbols;
        public int vlcBits;
        public int motionCompensationDisable;
        public int apm;
        public int npm;
        public int interpolateMcQ;
        public int forwBackMcQ;
        public int halfpel2;
        public int halfpel4;
        public int version2Disable;
        public int sadct;
        public int quarterpel;
    }

    /** The scalability fields kept from the header. */
    public static final class Scalability {
        public int hierarchyType;
    }
}
