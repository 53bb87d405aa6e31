package codec2;

import com.quanoria.io.ByteArray;

public final class VideoDecoder2 extends MpegCodec {
    private final MacroblockDecoder state;
    private Listener output;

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
        while (Mpeg4Parser.decodeVideoPacket(r, state, state) >= 0) {
        }
    }

    public final int getTrackCount() {
        return 19984824;
    }

    @Override
    public final void decode(Object tag, ByteArray payload, Listener out) throws Exception {
        MsbBitReader r = new MsbBitReader(payload);
        output = new FrameSink(out);

        while (Mpeg4Parser.decodeVideoPacket(r, state, state) >= 0) {
        }
    }

    final class MacroblockDecoder implements Listener {
        private VideoDecoder2 owner;
        private FrameContext3 context;
        private byte[][] planes;
        private int qscale;

        public MacroblockDecoder() {
            this.owner = VideoDecoder2.this;
            this.planes = null;
            this.qscale = 0;
        }

        public final PictureParams getHeader() {
            if (this.context == null) {
                return null;
            }

            return this.context.picture;
        }

        public final void setHeader(PictureParams header) {
            this.context = new FrameContext3(header);
        }

        public final void applyHeader(FrameHeader header) {
            FrameContext3 ctx = this.context;
            int type = header.pictureType;
            byte[][] planes = ctx.allocator.allocate();

            if (type == 0) {
                ctx.allocator.release(ctx.refPlanes[0]);
                ctx.allocator.release(ctx.refPlanes[1]);
                ctx.refPlanes[0] = planes;
                ctx.refPlanes[1] = planes;
                ctx.allocator.track(planes);
            } else if (type == 1) {
                ctx.allocator.release(ctx.refPlanes[0]);
                BaseMath.copyPlanes(ctx.refPlanes[1], planes);
                ctx.refPlanes[0] = ctx.refPlanes[1];
                ctx.refPlanes[1] = planes;
                ctx.allocator.track(planes);
            }

            this.planes = planes;
            this.qscale = header.qscale;
        }

        public final void applyHeaderTo(FrameHeader frame, MacroblockParams params) {
            if (params.slot == frame.slot) {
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

            if (params.typeCode.intValue == 4) {
                this.qscale = MpegTables.applyDquant(this.qscale, params.quantDelta);
            }

            if (frame.prediction.mode == 0) {
                byte[][] planes = this.planes;
                FrameContext3 ctx = this.context;
                int qscale = this.qscale;
                MacroblockParams mb = params;
                int x = ctx.picture.blockPos[mb.slot][0];
                int y = ctx.picture.blockPos[mb.slot][1];

                if (mb.pictureCode != 0) {
                    System.out.println(new StringBuilder().append("mb.ac_pred_flag:  ").append(mb.pictureCode).toString());
                }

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

                IdctUtil.writeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[0], qscale), planes[0], x, y, stride, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[1], qscale), planes[0], x + 8, y, stride, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[2], qscale), planes[0], x, y + 8, stride, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[3], qscale), planes[0], x + 8, y + 8, stride, coeffs);

                dcScale = BaseMath.chromaDcScale(qscale);
                index = y * ctx.mbColsChroma / 16 + x / 16;
                int dcCb = BaseMath.predictDc(mb.blocks[4], dcScale, x == 0 ? 1024 : ctx.cbDc[index - 1],
                        x != 0 && y != 0 ? ctx.cbDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.cbDc[index - ctx.mbColsChroma]);
                int dcCr = BaseMath.predictDc(mb.blocks[5], dcScale, x == 0 ? 1024 : ctx.crDc[index - 1],
                        x != 0 && y != 0 ? ctx.crDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.crDc[index - ctx.mbColsChroma]);
                ctx.cbDc[index] = dcCb;
                ctx.crDc[index] = dcCr;

                IdctUtil.writeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[4], qscale), planes[1], x >> 1, y >> 1, stride >> 1, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantIntra(coeffs, mb.blocks[5], qscale), planes[2], x >> 1, y >> 1, stride >> 1, coeffs);

            } else {
                byte[][] planes = this.planes;
                FrameContext3 ctx = this.context;
                int qscale = this.qscale;
                MacroblockParams mb = params;
                int x = ctx.picture.blockPos[mb.slot][0];
                int y = ctx.picture.blockPos[mb.slot][1];

                if (mb.pictureCode != 0) {
                    System.out.println(new StringBuilder().append("mb.ac_pred_flag:  ").append(mb.pictureCode).toString());
                }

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

                IdctUtil.writeBlock(BaseMath.dequantInter(coeffs, mb.blocks[0], qscale), planes[0], x, y, stride, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantInter(coeffs, mb.blocks[1], qscale), planes[0], x + 8, y, stride, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantInter(coeffs, mb.blocks[2], qscale), planes[0], x, y + 8, stride, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantInter(coeffs, mb.blocks[3], qscale), planes[0], x + 8, y + 8, stride, coeffs);

                dcScale = BaseMath.chromaDcScale(qscale);
                index = y * ctx.mbColsChroma / 16 + x / 16;
                int dcCb = BaseMath.predictDc(mb.blocks[4], dcScale, x == 0 ? 1024 : ctx.cbDc[index - 1],
                        x != 0 && y != 0 ? ctx.cbDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.cbDc[index - ctx.mbColsChroma]);
                int dcCr = BaseMath.predictDc(mb.blocks[5], dcScale, x == 0 ? 1024 : ctx.crDc[index - 1],
                        x != 0 && y != 0 ? ctx.crDc[index - ctx.mbColsChroma - 1] : 1024, y == 0 ? 1024 : ctx.crDc[index - ctx.mbColsChroma]);
                ctx.cbDc[index] = dcCb;
                ctx.crDc[index] = dcCr;

                IdctUtil.writeBlock(BaseMath.dequantInter(coeffs, mb.blocks[4], qscale), planes[1], x >> 1, y >> 1, stride >> 1, coeffs);
                IdctUtil.writeBlock(BaseMath.dequantInter(coeffs, mb.blocks[5], qscale), planes[2], x >> 1, y >> 1, stride >> 1, coeffs);

            }
        }

        public final void reset() {
            owner.output.onFrames(null, context.width, context.height, planes);
        }
    }
}
