package codec2;

/**
 * Slice decoder: per-sequence decoding state, tables and reference pictures.
 */
public final class SliceDecoder {

    // -------------------- Inner structs --------------------

    /**
     * Short-term and long-term reference lists with their picture order values.
     */
    public static final class RefLists {
        public final RefPicSet.Ref[] shortRefs;
        public final int[] shortPocs;
        public final RefPicSet.Ref[] longRefs;
        public final int[] longPocs;

        public RefLists(RefPicSet.Ref[] shortRefs, int[] shortPocs, RefPicSet.Ref[] longRefs, int[] longPocs) {
            this.shortRefs = shortRefs;
            this.shortPocs = shortPocs;
            this.longRefs = longRefs;
            this.longPocs = longPocs;
        }
    }


    // -------------------- Decoder fields (mutables) --------------------

    public byte prevQp = 0;
    public final byte[] qpMap;

    public int[] scratchA = null;
    public int[] scratchB = null;
    public int[] scratchC = null;

    /**
     * Reference picture array pair.
     */
    public final RefPicArray refPics0;
    public final RefPicArray refPics1;

    /**
     * Scratch arrays for coefficient parsing.
     */
    public final int[] cbfFlags = new int[4];
    public final int[] coeffs = new int[64];
    public final int[] levelCounts = new int[17];

    /**
     * Residual buffers and 4x4 work matrices.
     */
    public final Picture mvCache = new Picture();
    public final Picture mvCacheAlt = new Picture();
    public final int[][] transBuf = new int[4][4];
    public final int[][] transBuf2 = new int[4][4];


    // -------------------- Final fields --------------------

    public final FrameHeader picture;

    public final SliceState2 sliceState;
    public final ImageBuffer picBuffer;
    public final RefPicSet refSets;

    // -------------------- Sizes --------------------

    /**
     * Luma stride used when writing reconstructed blocks.
     */
    public final int minTbSize;
    public final int ctbSize;
    /**
     * Chroma stride used when writing reconstructed blocks.
     */
    public final int chromaStride;
    /**
     * Half of ctbSize.
     */
    public final int halfCtb;
    /**
     * A quarter of minTbSize.
     */
    public final int quarterMin;


    // -------------------- Constructor --------------------

    /**
     * Builds the decoder state for the given picture header.
     */
    public SliceDecoder(FrameHeader picture) {
        this.picture = picture;


        // Derive the per-picture macroblock tables.
        final FrameHeader tbl = this.picture;
        tbl.layout = TableHolder.createLayout(tbl);
        TableHolder.prepare(tbl);
        tbl.mbCount = TableHolder.mbCount(tbl);
        tbl.widthInMbs = TableHolder.widthInMbs(tbl);
        tbl.layoutWidth = TableHolder.layoutWidth(tbl.layout);
        tbl.layoutHeight = TableHolder.layoutHeight(tbl.layout);

        tbl.mbMap = Tables2.buildZigzag(new int[tbl.mbCount], tbl.widthInMbs, TableHolder.heightInMbs(tbl));
        tbl.partitions = new Partition[tbl.mbCount];


        this.minTbSize = TableHolder.lumaStride(picture);
        final int ctbLog2 = TableHolder.mapWidth(picture);
        this.ctbSize = ctbLog2 << 4;
        this.chromaStride = TableHolder.chromaStride(picture);
        this.halfCtb = this.ctbSize >> 1;
        this.quarterMin = minTbSize >> 2;

        // QP map: one byte per block position.
        this.qpMap = new byte[(picture.picHeightMbs + 1) * TableHolder.mapWidth(picture)];

        // Frame dimensions in pixels.
        final int padding = picture.maxRefFrames + 3;
        final int frameWidth = picture.widthInMbs << 4;
        int frameHeight = TableHolder.heightInMbs(picture) << 4;

        // Allocate picture buffer for the chroma format.
        final byte[][][] bufs;

        switch (this.picture.chromaFormat) {
            case 3:
                bufs = BaseMath.allocPlanes444(padding, frameWidth, frameHeight);
                break;

            case 2:
                bufs = BaseMath.allocPlanes422(padding, frameWidth, frameHeight);
                break;

            default:
                bufs = BaseMath.allocPlanes(padding, frameWidth, frameHeight);
                break;
        }
        this.picBuffer = new ImageBuffer(bufs);

        // Initialize reference picture sets and lists.
        this.sliceState = new SliceState2();
        final int stArraySize = Math.max(1, picture.maxRefFrames);
        this.refSets = new RefPicSet(TableHolder.refCapacity(picture) * (2 - picture.frameMbsOnly), picBuffer, stArraySize);
        this.refPics0 = new RefPicArray(stArraySize + 3);
        this.refPics1 = new RefPicArray(stArraySize + 3);
    }


    // -------------------- Helpers --------------------

    /**
     * Derives the QP predictor for a block from its spatial neighbors.
     */
    public final int qpPredictor(FrameContext2 ctx) {
        final SliceState2 position = this.sliceState;
        if (ctx.info.singleNeighbor != 0) {
            return ctx.info.neighborSide == 0 ? position.qpLeft : position.qpAbove;
        } else {
            return Math.min(position.qpLeft, position.qpAbove);
        }
    }

    /**
     * Reset QP predictor for the frame.
     */
    public final void resetQp(FrameContext2 ctx) {
        this.prevQp = this.prevQp = TableHolder.sliceQp(ctx.info);
    }

    /**
     * Copies the residual data into the work buffers and writes the block to the planes.
     */
    public final void reconstructBlock(byte[][] planes, int x, int y, int[] lumaData, int[] chromaData) {
        // Luma.
        System.arraycopy(lumaData, 0, this.mvCache.luma, 0, lumaData.length);
        // Chroma Cb and Cr: split residual half-and-half.
        System.arraycopy(chromaData, 0, this.mvCache.cb, 0, chromaData.length / 2);
        System.arraycopy(chromaData, chromaData.length / 2, this.mvCache.cr, 0, chromaData.length / 2);

        applyTransform(planes, x, y);

    }


    /**
     * Decode and store QP for a block.
     */
    public final void decodeQp(FrameContext2 ctx, int blockIdx, Partition part) {
        ctx.blocks[blockIdx] = part;
        if (part.size == 0) {
            this.qpMap[blockIdx] = this.prevQp;
            return;
        }

        this.prevQp = TableHolder.qpTable[this.prevQp + part.size + 52];
        this.qpMap[blockIdx] = this.prevQp;
    }


    // -------------------- Transform --------------------

    /**
     * Writes the luma and chroma work buffers to the picture planes.
     */
    public final void applyTransform(byte[][] pixels, int x, int y) {
        final int chromaX = x >> 1;
        final int chromaY = y >> 1;
        BaseMath.addLumaBlock(pixels[0], x, y, this.minTbSize, this.mvCache.luma);
        BaseMath.addChromaBlock(pixels[1], chromaX, chromaY, this.chromaStride, this.mvCache.cb);
        BaseMath.addChromaBlock(pixels[2], chromaX, chromaY, this.chromaStride, this.mvCache.cr);
    }
}
