/*
 * Drives Mpeg4Parser.decodeVideoPacket over each payload, passing the inner MacroblockDecoder as
 * both sink arguments. setLayer creates a FrameContext3. beginVop picks fresh planes and rotates
 * the two reference slots. addMacroblock reconstructs six 8x8 blocks with DC prediction. endVop
 * crops the padded planes and hands them to the FrameSink that decode created, together with the
 * tag decode stored.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class VideoDecoder2 extends MpegCodec {
    private final MacroblockDecoder state;
    private Listener output;
    private Object tag;

    public VideoDecoder2() {
        output = null;
        state = new MacroblockDecoder();
    }

    // creates decoder and process a static config header
    public VideoDecoder2(ByteArray header) {
        this();

        if (header == null || header.length == 0) {
            return;
        }

        MsbBitReader r = new MsbBitReader(header);
        // Loops until decodeVideoPacket returns a negative value; a null or empty header skips
        // parsing entirely.
        while (Mpeg4Parser.decodeVideoPacket(r, state, state) >= 0) {
        }
    }

    public final int getTrackCount() {
        return 19984824;
    }

    @Override
    public final void decode(Object tag, ByteArray payload, Listener out) throws Exception {
        MsbBitReader r = new MsbBitReader(payload);
        // A new FrameSink wraps out on every call, and tag is kept alongside it, so endVop
        // delivers to this call's listener with this call's tag.
        output = new FrameSink(out);
        this.tag = tag;

        while (Mpeg4Parser.decodeVideoPacket(r, state, state) >= 0) {
        }
    }

    /**
     * setLayer must run before beginVop, and beginVop before addMacroblock and endVop, because
     * each reads the context or planes set by the step before.
     */
    final class MacroblockDecoder implements VopSink {
        private VideoDecoder2 owner;
        private FrameContext3 context;
        private byte[][] planes;
        /**
         * Holds the current quantizer, set from each VOP header and then changed by macroblocks
         * whose type code is 4.
         */
        private int qscale;

        public MacroblockDecoder() {
            this.owner = VideoDecoder2.this;
            this.planes = null;
            this.qscale = 0;
        }

        public final VideoObjectLayer currentLayer() {
            if (this.context == null) {
                return null;
            }

            return this.context.picture;
        }

        /**
         * Replaces all per-layer state, including the reference planes and DC grids.
         */
        public final void setLayer(VideoObjectLayer header) {
            this.context = new FrameContext3(header);
        }

        public final void beginVop(Vop header) {
            FrameContext3 ctx = this.context;
            int type = header.codingType;
            byte[][] planes = ctx.allocator.getPlanes();

            // Type 0 releases whatever both reference slots held, then points both at the fresh
            // planes, holding them once per slot.
            if (type == 0) {
                ctx.allocator.release(ctx.refPlanes[0]);
                ctx.allocator.release(ctx.refPlanes[1]);
                ctx.refPlanes[0] = planes;
                ctx.refPlanes[1] = planes;
                ctx.allocator.hold(planes);
                ctx.allocator.hold(planes);
            } else if (type == 1) {
                ctx.allocator.release(ctx.refPlanes[0]);
                ArrayOps.copyPlanes(ctx.refPlanes[1], planes);
                ctx.refPlanes[0] = ctx.refPlanes[1];
                ctx.refPlanes[1] = planes;
                ctx.allocator.hold(planes);
            }

            // Other coding types decode into fresh planes that never enter a reference slot.
            this.planes = planes;
            this.qscale = header.quantizer;
        }

        public final void addMacroblock(Vop frame, MacroblockParams params) {
            // The macroblock whose slot equals the VOP's macroblockNumber resets every DC
            // predictor to 1024, the same value used for neighbours outside the picture.
            if (params.slot == frame.macroblockNumber) {
                FrameContext3 ctx = this.context;

                for (int i = 0; i < ctx.lumaDc.length; i++) {
                    ctx.lumaDc[i] = 1024;
                }

                for (int i = 0; i < ctx.cbDc.length; i++) {
                    ctx.cbDc[i] = 1024;
                }

                for (int i = 0; i < ctx.crDc.length; i++) {
                    ctx.crDc[i] = 1024;
                }
            }

            // The adjusted qscale carries over to later macroblocks of this VOP until the next
            // beginVop resets it.
            if (params.typeCode.intValue == 4) {
                this.qscale = MpegTables.adjustQuant(this.qscale, params.quantDelta);
            }

            // quantType 0 selects dequantIntra for all six blocks, and any other value selects
            // dequantInter. DC prediction is the same in both branches.
            if (frame.layer.quantType == 0) {
                byte[][] planes = this.planes;
                FrameContext3 ctx = this.context;
                int qscale = this.qscale;
                MacroblockParams mb = params;
                int x = ctx.picture.macroblockPositions[mb.slot][0];
                int y = ctx.picture.macroblockPositions[mb.slot][1];


                int[] coeffs = new int[64];
                int stride = ctx.width;
                int dcScale = BaseMath.lumaDcScale(qscale);
                // Finds the index of the macroblock's top-left 8x8 block. With mbCols 22, a
                // macroblock at x 32, y 16 gives 16*22/8 + 4 = 48, which is row 2, column 4.
                int index = y * ctx.mbCols / 8 + x / 8;

                // predict the DC values of the four luma blocks from their left, top-left and top neighbours
                int dc0 = BaseMath.predictDc(mb.blocks[0], dcScale, x == 0 ? 1024 : ctx.lumaDc[index - 1],
                        x != 0 && y != 0 ? ctx.lumaDc[index - ctx.mbCols - 1] : 1024, y == 0 ? 1024 : ctx.lumaDc[index - ctx.mbCols]);
                // Later blocks reuse values just computed: block 1 takes dc0 as its left
                // neighbour, block 2 takes dc0 as its top, and block 3 draws all three neighbours
                // from this macroblock.
                int dc1 = BaseMath.predictDc(mb.blocks[1], dcScale, dc0, y == 0 ? 1024 : ctx.lumaDc[index - ctx.mbCols],
                        y == 0 ? 1024 : ctx.lumaDc[index - ctx.mbCols + 1]);
                int dc2 = BaseMath.predictDc(mb.blocks[2], dcScale, x == 0 ? 1024 : ctx.lumaDc[index + ctx.mbCols - 1],
                        x == 0 ? 1024 : ctx.lumaDc[index - 1], dc0);
                int dc3 = BaseMath.predictDc(mb.blocks[3], dcScale, dc2, dc0, dc1);
                // Writing all four values back lets the macroblock to the right and the row below
                // predict from them.
                ctx.lumaDc[index] = dc0;
                ctx.lumaDc[index + 1] = dc1;
                ctx.lumaDc[index + ctx.mbCols] = dc2;
                ctx.lumaDc[index + ctx.mbCols + 1] = dc3;

                // One 64-entry scratch array serves all six blocks in turn. The luma blocks land
                // at offsets 0 and 8 in x and y.
                IdctUtil.storeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[0], qscale), planes[0], x, y, stride, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[1], qscale), planes[0], x + 8, y, stride, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[2], qscale), planes[0], x, y + 8, stride, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[3], qscale), planes[0], x + 8, y + 8, stride, coeffs);

                dcScale = BaseMath.chromaDcScale(qscale);
                // Keeps one chroma DC entry per macroblock. With mbColsChroma 11, a macroblock at
                // x 32, y 16 gives 16*11/16 + 2 = 13.
                index = y * ctx.mbColsChroma / 16 + x / 16;
                int dcCb = BaseMath.predictDc(mb.blocks[4], dcScale, x == 0 ? 1024 : ctx.cbDc[index - 1],
                        x != 0 && y != 0 ? ctx.cbDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.cbDc[index - ctx.mbColsChroma]);
                int dcCr = BaseMath.predictDc(mb.blocks[5], dcScale, x == 0 ? 1024 : ctx.crDc[index - 1],
                        x != 0 && y != 0 ? ctx.crDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.crDc[index - ctx.mbColsChroma]);
                ctx.cbDc[index] = dcCb;
                ctx.crDc[index] = dcCr;

                // Chroma blocks are placed at half the luma position and use half the luma stride.
                IdctUtil.storeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[4], qscale), planes[1], x >> 1, y >> 1, stride >> 1, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[5], qscale), planes[2], x >> 1, y >> 1, stride >> 1, coeffs);

            } else {
                byte[][] planes = this.planes;
                FrameContext3 ctx = this.context;
                int qscale = this.qscale;
                MacroblockParams mb = params;
                int x = ctx.picture.macroblockPositions[mb.slot][0];
                int y = ctx.picture.macroblockPositions[mb.slot][1];


                int[] coeffs = new int[64];
                int stride = ctx.width;
                int dcScale = BaseMath.lumaDcScale(qscale);
                int index = y * ctx.mbCols / 8 + x / 8;

                // predict the DC values of the four luma blocks from their left, top-left and top neighbours
                int dc0 = BaseMath.predictDc(mb.blocks[0], dcScale, x == 0 ? 1024 : ctx.lumaDc[index - 1],
                        x != 0 && y != 0 ? ctx.lumaDc[index - ctx.mbCols - 1] : 1024, y == 0 ? 1024 : ctx.lumaDc[index - ctx.mbCols]);
                int dc1 = BaseMath.predictDc(mb.blocks[1], dcScale, dc0, y == 0 ? 1024 : ctx.lumaDc[index - ctx.mbCols],
                        y == 0 ? 1024 : ctx.lumaDc[index - ctx.mbCols + 1]);
                int dc2 = BaseMath.predictDc(mb.blocks[2], dcScale, x == 0 ? 1024 : ctx.lumaDc[index + ctx.mbCols - 1],
                        x == 0 ? 1024 : ctx.lumaDc[index - 1], dc0);
                int dc3 = BaseMath.predictDc(mb.blocks[3], dcScale, dc2, dc0, dc1);
                ctx.lumaDc[index] = dc0;
                ctx.lumaDc[index + 1] = dc1;
                ctx.lumaDc[index + ctx.mbCols] = dc2;
                ctx.lumaDc[index + ctx.mbCols + 1] = dc3;

                // Places blocks exactly as the intra branch does, only dequantising with
                // dequantInter.
                IdctUtil.storeBlock(BaseMath.dequantInter(coeffs, mb.blocks[0], qscale), planes[0], x, y, stride, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantInter(coeffs, mb.blocks[1], qscale), planes[0], x + 8, y, stride, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantInter(coeffs, mb.blocks[2], qscale), planes[0], x, y + 8, stride, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantInter(coeffs, mb.blocks[3], qscale), planes[0], x + 8, y + 8, stride, coeffs);

                dcScale = BaseMath.chromaDcScale(qscale);
                index = y * ctx.mbColsChroma / 16 + x / 16;
                int dcCb = BaseMath.predictDc(mb.blocks[4], dcScale, x == 0 ? 1024 : ctx.cbDc[index - 1],
                        x != 0 && y != 0 ? ctx.cbDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.cbDc[index - ctx.mbColsChroma]);
                int dcCr = BaseMath.predictDc(mb.blocks[5], dcScale, x == 0 ? 1024 : ctx.crDc[index - 1],
                        x != 0 && y != 0 ? ctx.crDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.crDc[index - ctx.mbColsChroma]);
                ctx.cbDc[index] = dcCb;
                ctx.crDc[index] = dcCr;

                IdctUtil.storeBlock(BaseMath.dequantInter(coeffs, mb.blocks[4], qscale), planes[1], x >> 1, y >> 1, stride >> 1, coeffs);
                IdctUtil.storeBlock(BaseMath.dequantInter(coeffs, mb.blocks[5], qscale), planes[2], x >> 1, y >> 1, stride >> 1, coeffs);

            }
        }

        public final void endVop() {
            // Crops from the padded width to the header's picture size, then delivers through the
            // FrameSink and tag set by the latest decode call.
            owner.output.onFrames(owner.tag, context.picture.width, context.picture.height, cropPlanes(planes, context.width, context.picture.width, context.picture.height));
        }
    }
}
