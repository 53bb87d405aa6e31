/*
 * Holds the per-layer decoding state built from a video object layer header: the padded frame
 * size, a plane allocator, two reference-plane slots and the DC predictor grids that VideoDecoder2
 * reads and rewrites for each macroblock.
 */
package codec2;

public final class FrameContext3 {
    public final VideoObjectLayer picture;
    public final int width;
    public final int height;
    private int chromaWidth;
    private int chromaHeight;
    public final ImageBuffer allocator;
    public final byte[][][] refPlanes;
    public final int[] lumaDc;
    public final int[] cbDc;
    public final int[] crDc;
    public final int mbCols;
    public final int mbColsChroma;

    // creates a new context used for decoding
    // a picture using the provided header
    public FrameContext3(VideoObjectLayer header) {
        this.picture = header;
        // whole macroblocks
        this.width = MpegTables.roundUpTo16(header.width);
        this.height = MpegTables.roundUpTo16(header.height);
        this.chromaWidth = this.width >> 1;
        this.chromaHeight = this.height >> 1;
        this.allocator = new ImageBuffer(BaseMath.allocPlanes(4, this.width, this.height));
        this.refPlanes = new byte[2][][];
        // Keeps one DC value per 8x8 luma block. A 176x144 picture gives 396 entries here, and its
        // 88x72 chroma planes give 99 per plane.
        this.lumaDc = new int[this.width * this.height / 64];
        this.cbDc = new int[(this.chromaWidth * this.chromaHeight / 64)];
        this.crDc = new int[(this.chromaWidth * this.chromaHeight / 64)];
        // Counts 8x8 blocks per row: 22 for luma and 11 for chroma at width 176. The chroma count
        // also equals the number of macroblocks per row.
        this.mbCols = this.width >> 3;
        this.mbColsChroma = this.chromaWidth >> 3;
    }
}
