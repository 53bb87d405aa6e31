/*
 * Decodes one compressed frame per decode call. It parses the three-byte tag, and the size on key
 * frames, then reads the frame header from the first partition, applies probability updates, sets
 * up the token partition decoders, derives quantizer values and runs
 * MacroblockDecoder2.decodeSlice. After that it updates the reference slots and passes the cropped
 * frame to the sink. DecodeState and FrameContext4 carry state between calls, so the first frame
 * must be a key frame, since only key frames allocate the macroblock arrays.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class Vp8Decoder extends MpegCodec {
    private final FrameContext4 frameContext = new FrameContext4();
    private final DecodeState decodeState = new DecodeState();
    private final FrameSink processor = new FrameSink();
    private boolean deblockingDisabled = false;

    @Override
    public final Object invoke(final String methodName, final Object... args) throws Exception {
        // Lists the names handled here; any other name goes to super.invoke.
        if ("getMethods".equals(methodName)) {
            return new String[]{"getFrameType", "isKeyFrame", "isDeblockingDisabled", "setDeblockingDisabled", "setYCbCrProcessor"};
        }
        if ("getFrameType".equals(methodName)) {
            final ByteArray frame = BaseMath.toByteArray(args);
            BaseMath.checkParam("frame", frame);
            return BaseMath.frameTypeOf(frame);
        }
        if ("isKeyFrame".equals(methodName)) {
            final ByteArray frame = BaseMath.toByteArray(args);
            BaseMath.checkParam("frame", frame);
            return BaseMath.frameTypeOf(frame) == 1;
        }
        if ("isDeblockingDisabled".equals(methodName)) {
            return deblockingDisabled;
        }
        if ("setDeblockingDisabled".equals(methodName)) {
            // Stores and returns the flag that boolArg derives, passing the current value along
            // with the arguments.
            return (deblockingDisabled = BaseMath.boolArg(args, deblockingDisabled));
        }
        if ("setYCbCrProcessor".equals(methodName)) {
            // With no arguments the listener is cleared; there is no return, so the call then
            // continues into super.invoke.
            processor.filter = args.length == 0 ? null : (MediaSink.Listener)args[0];
        }
        return super.invoke(methodName, args);
    }

    public final int getTrackCount() {
        return 22347528;
    }

    private static void copyProbs(final int[][][][] src, final int[][][][] dst) {
        // Deep copies a fixed 4x8x3x11 shape into arrays that already exist, so dst must have at
        // least that shape.
        for (int t = 0; t < 4; ++t)
            for (int b = 0; b < 8; ++b)
                for (int ca = 0; ca < 3; ++ca)
                    System.arraycopy(src[t][b][ca], 0, dst[t][b][ca], 0, 11);
    }

    private static void copyProbs(final int[][] src, final int[][] dst) {
        for (int i = 0; i < 2; ++i)
            System.arraycopy(src[i], 0, dst[i], 0, 19);
    }

    @Override
    public final void decode(final Object source, final ByteArray array, final MediaSink.Listener reader) throws Exception {
        final DecodeState state = decodeState;
        // process header
        FrameHeader2 header;
        final byte[] data = array.array;
        final int offset = array.offset;
        {
            final FrameHeader2 prevHeader = state.prevHeader;
            final int tag;
            // The tag is bytes 0 to 2 little-endian, and bit 0 clear means key frame; key frames
            // then take width from bytes 6 and 7 and height from bytes 8 and 9, skipping bytes 3
            // to 5.
            if (((tag = ((data[offset+2] & 255) << 16) + ((data[offset+1] & 255) << 8) + (data[offset] & 255)) & 1) == 0)
                header = new FrameHeader2(tag, ((data[offset+7] & 255) << 8) + (data[offset+6] & 255), ((data[offset+9] & 255) << 8) + (data[offset+8] & 255));
            else
                header = new FrameHeader2(tag, prevHeader);
        }
        if (header.isKeyFrame()) {
            // A key frame becomes the size source for later inter frames, and the tables go back
            // to their defaults before this header's updates are read.
            state.prevHeader = header;
            state.resetProbs();
        }
        // start reading the first partition
        state.boolDecoder.reset(data, offset + (header.isKeyFrame() ? 10 : 3));
        int[][][][] savedCoeffProbs = null;
        int[][] savedMvProbs = null;
        int[] savedYmodeProbs = null, savedUvModeProbs = null;
        // decode current frame header
        {
            final BoolDecoder bd = state.boolDecoder;
            final PictureHeader3 pic = state.header;
            pic.frameHeader = header;
            // read color space and clamping type
            if (header.isKeyFrame()) {
                // Both bits are read and dropped only to keep the stream position.
                bd.readBit();
                bd.readBit();
            }
            // read segmentation data
            if (bd.readBit() == 0) {
                pic.segmentation = null;
            } else {
                final PictureHeader3.Segmentation seg = new PictureHeader3.Segmentation();
                seg.enabled = bd.readBit();
                seg.updateData = bd.readBit();
                if (seg.updateData != 0) {
                    // One further bit is read and dropped before the per-segment values.
                    bd.readBit();
                    // read quantization updates
                    for (int i = 0; i < seg.quantUpdates.length; ++i)
                        seg.quantUpdates[i] = BaseMath.readSignedValue(bd, 7);
                    // read filter updates
                    for (int i = 0; i < seg.filterUpdates.length; ++i)
                        seg.filterUpdates[i] = BaseMath.readSignedValue(bd, 6);
                }
                // read segment tree probabilities
                if (seg.enabled != 0) {
                    for (int i = 0; i < seg.treeProbs.length; ++i)
                        seg.treeProbs[i] = bd.readBit() == 0 ? 255 : bd.readLiteral(8);
                }
                pic.segmentation = seg;
            }
            // read loop filter params
            bd.readBit(); // filter type
            bd.readLiteral(6); // normal loop filter level
            bd.readLiteral(3); // sharpness level
            if (bd.readBit() != 0) { // read delta updates
                final PictureHeader3.MvProbUpdate update = new PictureHeader3.MvProbUpdate();
                update.enabled = bd.readBit();
                // read ref/mode deltas
                if (update.enabled != 0) {
                    for (int i = 0; i < update.refDeltas.length; ++i)
                        update.refDeltas[i] = BaseMath.readSignedValue(bd, 6);
                    for (int i = 0; i < update.modeDeltas.length; ++i)
                        update.modeDeltas[i] = BaseMath.readSignedValue(bd, 6);
                }
            }
            // read number of token partitions
            pic.partitionMask = (1 << bd.readLiteral(2)) - 1;
            // read quantization parameters
            final PictureHeader3.QuantParams quant = new PictureHeader3.QuantParams();
            quant.baseIndex = bd.readLiteral(7);
            quant.y1DcDelta = BaseMath.readSignedValue(bd, 4);
            quant.y2DcDelta = BaseMath.readSignedValue(bd, 4);
            quant.y2AcDelta = BaseMath.readSignedValue(bd, 4);
            quant.uvDcDelta = BaseMath.readSignedValue(bd, 4);
            quant.uvAcDelta = BaseMath.readSignedValue(bd, 4);
            pic.quant = quant;
            // read fresh golden/alt frame flags
            if (header.isKeyFrame()) {
                // Key frames refresh every reference slot, so only the entropy flag is read.
                pic.refreshEntropy = bd.readBit();
                pic.refreshGolden = 1;
                pic.refreshAlt = 1;
                pic.refreshLast = 1;
            } else {
                pic.refreshGolden = bd.readBit();
                pic.refreshAlt = bd.readBit();
                // A copy selector is read only when the matching refresh flag is 0.
                pic.copyToGolden = pic.refreshGolden == 0 ? bd.readLiteral(2) : 0;
                pic.copyToAlt = pic.refreshAlt == 0 ? bd.readLiteral(2) : 0;
                pic.signBiasGolden = bd.readBit();
                pic.signBiasAlt = bd.readBit();
                // Golden goes to bit 2 and alt to bit 3, matching the reference indices 2 and 3
                // that signAdjust shifts by.
                pic.signBiasMask = (pic.signBiasGolden << 2) + (pic.signBiasAlt << 3);
                pic.refreshEntropy = bd.readBit();
                pic.refreshLast = bd.readBit();
            }
            if (pic.refreshEntropy == 0) {
                // When the updates must not persist, the tables are snapshotted and restored after
                // the frame. Coefficient and motion tables are updated in place, so they are deep
                // copied. The mode tables are saved by reference, because updates replace those
                // arrays instead of writing into them.
                savedCoeffProbs = new int[4][8][3][11];
                copyProbs(state.coeffProbs, savedCoeffProbs);
                savedMvProbs = new int[2][19];
                copyProbs(state.mvProbs, savedMvProbs);
                savedYmodeProbs = state.ymodeProbs;
                savedUvModeProbs = state.uvModeProbs;
            }
            // read coeff prob updates
            final int[][][][] coeffProbs = state.coeffProbs;
            for (int t = 0; t < 4; ++t)
                for (int b = 0; b < 8; ++b)
                    for (int ca = 0; ca < 3; ++ca)
                        for (int p = 0; p < 11; ++p)
                            if (bd.readBoolProb(Constants.coeffUpdateProbs[t][b][ca][p]) != 0)
                                coeffProbs[t][b][ca][p] = bd.readLiteral(8);
            // read coeff state for frame
            pic.noCoeffSkip = bd.readBit();
            // -1 marks skip flags as off; readModes then reads no skip bit.
            pic.probSkipFalse = pic.noCoeffSkip == 0 ? -1 : bd.readLiteral(8);
            if (!header.isKeyFrame()) {
                // read inter-mode prob state
                pic.probIntra = bd.readLiteral(8);
                pic.probLast = bd.readLiteral(8);
                pic.probGolden = bd.readLiteral(8);
                // read y-mode updates
                if (bd.readBit() != 0) {
                    final int[] yModeProbs = new int[4];
                    for (int m = 0; m < yModeProbs.length; ++m)
                        yModeProbs[m] = bd.readLiteral(8);
                    pic.ymodeProbs = yModeProbs;
                    state.ymodeProbs = pic.ymodeProbs;
                }
                // read uv-mode updates
                if (bd.readBit() != 0) {
                    final int[] uvModeProbs = new int[3];
                    for (int m = 0; m < uvModeProbs.length; ++m)
                        uvModeProbs[m] = bd.readLiteral(8);
                    pic.uvModeProbs = uvModeProbs;
                    state.uvModeProbs = pic.uvModeProbs;
                }
                // read mv data
                final int[][] mvProbs = state.mvProbs;
                for (int i = 0; i < 2; ++i) {
                    for (int p = 0; p < 19; ++p) {
                        if (bd.readBoolProb(Constants.mvUpdateProbs[i][p]) != 0) {
                            final int value = bd.readLiteral(7);
                            // A 7-bit value v becomes 2v, or 1 when v is 0, so the probability is
                            // never 0; e.g. 64 becomes 128.
                            mvProbs[i][p] = value == 0 ? 1 : value << 1;
                        }
                    }
                }
                pic.mvProbs = mvProbs;
            }
        }
        state.curHeader = header;
        // allocate macroblock state
        if (header.isKeyFrame()) {
            final DecodeState state_ = state;
            final PictureHeader3 header_ = state_.header;
            // Only key frames size the macroblock arrays; existing arrays are reused when large
            // enough, and reused sizes entries are zeroed.
            state_.mbCols = header_.frameHeader.getMacroblockWidth();
            state_.mbRows = header_.frameHeader.getMacroblockHeight();
            state.mbCount = header_.frameHeader.getMacroblockWidth()*header_.frameHeader.getMacroblockHeight();
            if ((state.segments != null && state.segments.length < state.mbCount) || state.segments == null)
                state.segments = new Block2[state.mbCount];
            if ((state.sizes != null && state.sizes.length < state.mbCols) || state.sizes == null)
                state.sizes = new long[state.mbCols];
            else
                for (int i = 0; i < state.mbCols; ++i)
                    state.sizes[i] = 0;
            if ((state.mbFlags != null && state.mbFlags.length < state.mbCols) || state.mbFlags == null)
                state.mbFlags = new int[state.mbCols];
            if ((state.mbSkips != null && state.mbSkips.length < state.mbCols) || state.mbSkips == null)
                state.mbSkips = new int[state.mbCols];
        } else {
            final DecodeState state_ = state;
            // Two rows of 16 entries per macroblock column.
            if ((state.intraProbs != null && state.intraProbs.length < state_.mbCols<<1) || state.intraProbs == null)
                state.intraProbs = new int[state_.mbCols<<1][16];
        }
        // Column flags and skips start at zero on every frame.
        for (int i = 0; i < state.mbCols; ++i)
            state.mbFlags[i] = state.mbSkips[i] = 0;
        // Tag bits 5 and up hold the first partition's length, so the token partition size table
        // follows it at 3 bytes per entry.
        int partitionPos = offset + ((header.tag >> 5) & 0x7ffff) + (header.isKeyFrame() ? 10 : 3);
        // Only the first mask partitions have a size entry; e.g. mask 3 gives three 3-byte entries
        // and four partitions, the last running to the end of the data.
        int partitionData = partitionPos + 3*state.header.partitionMask;
        for (int p = 0; p < state.header.partitionMask; ++p, partitionPos += 3) {
            state.partitions[p] = new BoolDecoder(data, partitionData);
            partitionData += (((data[partitionPos+2] & 255) << 16) + ((data[partitionPos+1] & 255) << 8) + (data[partitionPos] & 255));
        }
        state.partitions[state.header.partitionMask] = new BoolDecoder(data, partitionData);
        // initialize frame context
        final FrameContext4 ctx = frameContext;
        // Dimensions are padded to whole macroblocks, and the real size is used only when
        // cropping.
        ctx.width = state.header.frameHeader.getMacroblockWidth() << 4;
        ctx.height = state.header.frameHeader.getMacroblockHeight() << 4;
        ctx.stride = ctx.width >> 1;
        if (state.header.quant != null) {
            final PictureHeader3.QuantParams q = state.header.quant;
            // Every table index is clamped, so negative deltas cannot index outside the tables.
            ctx.predX = Constants.dcQuant[BaseMath.clampIndex(q.baseIndex + q.y1DcDelta)];
            ctx.predY = Constants.acQuant[BaseMath.clampIndex(q.baseIndex)]; // no multiplication here
            ctx.predZ = Constants.dcQuant[BaseMath.clampIndex(q.baseIndex + q.y2DcDelta)] << 1;
            // Scaled by 155/100 with a floor of 8, e.g. a table value of 4 gives 6 and is raised
            // to 8; limitB below is capped at 132.
            ctx.limitA = (ctx.limitA = Constants.acQuant[BaseMath.clampIndex(q.baseIndex + q.y2AcDelta)] * 155 / 100) < 8 ? 8 : ctx.limitA;
            ctx.limitB = (ctx.limitB = Constants.dcQuant[BaseMath.clampIndex(q.baseIndex + q.uvDcDelta)]) > 132 ? 132 : ctx.limitB;
            ctx.limitC = Constants.acQuant[BaseMath.clampIndex(q.baseIndex + q.uvAcDelta)]; // no multiplication here
        }
        // Tag bits 1 to 3 choose one of eight filter tables.
        ctx.filterLevels = Vp8Predictor.filterBanks[(state.header.frameHeader.tag >> 1) & 7];
        // now decode macroblocks
        if (ctx.frame == null || header.isKeyFrame())
            ctx.frame = new ImageBuffer(BaseMath.allocPlanes(4, ctx.width, ctx.height));
        final byte[][] planes = MacroblockDecoder2.decodeSlice(ctx.frame.getPlanes(), state, ctx);
        // first, keep the current golden and alt refs
        final byte[][] golden = ctx.refs[2], altRef = ctx.refs[3];
        // then set the new refs if marked so
        if (state.header.refreshGolden != 0)
            ctx.setRef(2, planes);
        else
            switch (state.header.copyToGolden) {
            case 1:
                ctx.setRef(2, ctx.refs[1]);
                break;
            case 2:
                ctx.setRef(2, altRef);
                break;
            }
        if (state.header.refreshAlt != 0)
            ctx.setRef(3, planes);
        else
            switch (state.header.copyToAlt) {
            case 1:
                ctx.setRef(3, ctx.refs[1]);
                break;
            case 2:
                ctx.setRef(3, golden);
                break;
            }
        // Last is updated after golden and alt, so selector 1 copies the previous last frame, not
        // this one.
        if (state.header.refreshLast != 0)
            ctx.setRef(1, planes);
        // set state for next frame
        if (state.header.refreshEntropy == 0) {
            // Restores the snapshot so this frame's probability updates do not carry into the next
            // frame.
            copyProbs(savedCoeffProbs, state.coeffProbs);
            copyProbs(savedMvProbs, state.mvProbs);
            state.ymodeProbs = savedYmodeProbs;
            state.uvModeProbs = savedUvModeProbs;
        }
        // deliver frame
        if (((state.curHeader.tag >> 4) & 1) == 0) return;
        final int width = state.header.frameHeader.getWidth(), height = state.header.frameHeader.getHeight();
        // Planes are cropped from the macroblock-padded size to the header's real width and
        // height.
        processor.attach(reader).onFrames(source, width, height, cropPlanes(planes, ctx.width, width, height));
    }
}
