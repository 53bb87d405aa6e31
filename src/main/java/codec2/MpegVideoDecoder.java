/*
 * Decodes a video stream by scanning for start codes and dispatching on the byte after each one.
 * Header codes parse fields into objects that are handed to the shared MacroblockDecoder context.
 * Slice codes parse macroblocks, which the context reconstructs into the plane buffers selected by
 * the latest picture header. When a slice ends on the last macroblock row, the cropped planes are
 * passed to the callback together with the caller's userData. The context, the block pool and the
 * picture counter persist across decode calls, so headers seen in one call govern the pictures
 * parsed in later ones.
 */
package codec2;

import com.quanoria.io.ByteArray;
import codec2.MediaSink.Listener;

/**
 * MPEG Video Track Decoder.
 */
public final class MpegVideoDecoder extends MpegCodec {
    /**
     * Receives every parsed header and macroblock, and is given this decoder. Frame output at the
     * end of a slice reads callback and userData through its bitstream field.
     */
    private final MacroblockDecoder context = new MacroblockDecoder(this);

    /**
     * Replaced by every decode call and passed back unchanged with each completed frame; stays
     * null for data decoded from the constructor.
     */
    private Object userData = null;
    private Listener callback = null;

    /**
     * Hands out the per-block ParseState buffers, requested by block index and a DC value, while
     * slices are parsed.
     */
    private final BlockPool buffers = new BlockPool();

    private MpegVideoDecoder() {
        // NOP
    }

    /**
     * Non-empty initial data is decoded at once, before any decode call has set a callback or
     * userData; null or empty data is skipped.
     */
    public MpegVideoDecoder(final ByteArray data) {
        this();
        if (data != null && data.length != 0) {
            decodePicture(data);
        }
    }

    public final int getTrackCount() {
        return 18837174;
    }

    @Override
    public final void decode(
        final Object   userData,
        final ByteArray    byteArray,
        final Listener sink) throws Exception {
        // Each call replaces userData and wraps the sink in a new FrameSink, while the context,
        // buffers and counters keep whatever earlier calls left in them.
        this.userData = userData;
        this.callback = new FrameSink(sink);
        decodePicture(byteArray);
    }

    /**
     * Each pass seeks the next start code, reads its 8-bit value and handles it. index then takes
     * that value, which is never negative, so the loop ends only when seekStartCode returns false
     * and index becomes -1.
     */
    private void decodePicture(final ByteArray data) {
        final bitstream.BitReader reader = BitReader.forArray(data);

        int index = -1;

        do {
            // ctx and writer both alias this.context, so state set through one is read back
            // through the other.
            final MacroblockDecoder ctx = this.context;

            final BlockPool      store = this.buffers;

            final MacroblockDecoder  writer = this.context;

            final bitstream.BitReader      bs = reader;

            if (!BitStreamUtil.seekStartCode(bs)) {
                index = -1;
            } else {
                final int sliceCode = bs.readBits(8);

                switch (sliceCode) {
                // Value 0 builds a PictureHeader whose 3-bit coding type sits between skipped
                // fields. Through the fall-through, type 3 consumes two 1+3-bit groups and type 2
                // consumes one.
                case 0: {
                    final bitstream.BitReader in = bs;

                    final PictureHeader header = new PictureHeader();

                    in.readBits(10);
                    header.codingType =  in.readBits(3);

                    in.readBits(16);

                    switch (header.codingType) {
                    case 3:
                        in.readBit();
                        in.readBits(3);
                        // fall through
                    case 2:
                        in.readBit();
                        in.readBits(3);
                    }

                    BitStreamUtil.readBytesWhileBitSet(in);

                    final MacroblockDecoder mb = writer;

                    // Geometry and planes are set up only while pictureHeader is still null, so
                    // only the first picture does this; later headers never resize them.
                    // mb.pictureState is dereferenced directly here, so it must already be
                    // non-null.
                    if (writer.pictureHeader == null) {
                        // whole macroblocks: an interlaced sequence counts rows in pairs
                        mb.mbsPerRow = CodecTables.horizontalBlocks(mb.sliceState, mb.pictureState);
                        mb.blockStride = mb.mbsPerRow << 4;
                        // When fCodeForward is 1, the height is verticalBlocks times 16. Otherwise
                        // verticalOffset is rounded up to a multiple of 32: 240 gives (240 + 31) /
                        // 32 = 8, then 8 << 5 = 256.
                        mb.fieldStride = mb.pictureState.fCodeForward == 1 ? CodecTables.verticalBlocks(mb.sliceState, mb.pictureState) << 4
                            : (CodecTables.verticalOffset(mb.sliceState, mb.pictureState) + 31) / 32 << 5;
                        // Same computation that each slice later uses as blockLimit, its
                        // per-macroblock block count.
                        mb.blockCount = CodecTables.bitsForMode(mb.pictureState);

                        /** Initialize the pixel block buffers on reconstruction. */
                        switch (mb.pictureState.fCodeBackward) {
                        // fCodeBackward is a 2-bit field, so a value of 0 matches no case and
                        // leaves pixelBuffers as it was.
                        case 1:
                            mb.pixelBuffers = BaseMath.allocPlanes(2, mb.blockStride, mb.fieldStride);
                            break;
                        case 2:
                            mb.pixelBuffers = BaseMath.allocPlanes422(2, mb.blockStride, mb.fieldStride);
                            break;
                        case 3:
                            mb.pixelBuffers = BaseMath.allocPlanes444(2, mb.blockStride, mb.fieldStride);
                            break;
                        }
                    }

                    // Stored for every picture, so slices that follow use this header's coding
                    // type.
                    mb.pictureHeader = header;

                    // mbWidth acts as a picture counter rotating through pixelBuffers. Type 1
                    // writes slot counter % length and then advances: with length 2 and counter 0
                    // it writes slot 0 and leaves the counter at 1.
                    switch (mb.pictureHeader.codingType) {
                    case 1:
                        mb.frameBufA = mb.pixelBuffers[(mb.mbWidth ++) % mb.pixelBuffers.length];
                        break;
                    // Type 2 takes the previous picture's slot as frameBufB and the next slot as
                    // frameBufA, then passes both to copyPlanes. With counter 1 and length 2, B is
                    // slot 0 and A is slot 1. At counter 0, (0 - 1) % 2 is -1 in Java and the
                    // lookup throws, so a type-1 picture must come first.
                    case 2:
                        mb.frameBufB = mb.pixelBuffers[(mb.mbWidth - 1) % mb.pixelBuffers.length];
                        mb.frameBufA = mb.pixelBuffers[(mb.mbWidth ++) % mb.pixelBuffers.length];
                        ArrayOps.copyPlanes(mb.frameBufB, mb.frameBufA);
                        break;
                    // Type 3 moves frameBufB, bumps mbHeight and clears frameBufA, then throws,
                    // ending the current decode call. Coding types other than 1 to 3 select no
                    // buffer.
                    case 3:
                        mb.frameBufB = mb.pixelBuffers[(mb.mbWidth - 2) % mb.pixelBuffers.length];
                        mb.mbHeight ++;
                        mb.frameBufA = null;
                        throw new IllegalArgumentException("Unsupported picture type: B_FRAME");
                    }

                    break;
                }
                // Value 178 carries nothing used; readBytesUntilStartCode passes over its bytes.
                case 178:
                    BitStreamUtil.readBytesUntilStartCode(bs);
                    break;
                // Value 179 builds a new SliceState from two 12-bit fields, then skips a fixed run
                // of fields. Each of the two 64-entry tables is read only when the bit before it
                // is 1.
                case 179: {
                    final bitstream.BitReader in = bs;

                    final SliceState sliceState = new SliceState();

                    sliceState.quantizerScale   = in.readBits(12);
                    sliceState.mbCount          = in.readBits(12);
                    in.readBits(4);
                    in.readBits(4);
                    in.readBits(18);
                    in.readBit();
                    in.readBits(10);
                    in.readBit();

                    if (in.readBit() != 0) {
                        sliceState.predictorsA = ArrayOps.readTable(in, 64);
                    }
                    if (in.readBit() != 0) {
                        sliceState.predictorsB = ArrayOps.readTable(in, 64);
                    }

                    final MacroblockDecoder mb = writer;

                    writer.sliceState = sliceState;

                    // A missing table falls back to the CodecTables default. The inter tables are
                    // the same array objects as the intra ones, not copies, so a change to one
                    // shows in the other.
                    mb.intraTableA = mb.sliceState.predictorsA == null ? CodecTables.blockSizes : mb.sliceState.predictorsA;
                    mb.intraTableB = mb.sliceState.predictorsB == null ? CodecTables.blockUnits : mb.sliceState.predictorsB;
                    mb.interTableA = mb.intraTableA;
                    mb.interTableB = mb.intraTableB;

                    break;
                }
                // Values 180 and 183 need no work; the loop just seeks the next start code.
                case 180:
                    break;
                // Value 181 reads a 4-bit category. Each handled category reads a fixed layout
                // into a new object and hands it to writer.setParameter under that category
                // number. Categories 0, 6 and 11 to 15 read nothing further.
                case 181: {
                    final int category = bs.readBits(4);

                    switch (category) {
                    default:
                        break;
                    case 1: {
                        final bitstream.BitReader in = bs;

                        final PictureState result = new PictureState();

                        // fCodeForward and fCodeBackward here are the fields that the
                        // picture-header branch reads from pictureState to pick the height rule
                        // and plane layout.
                        in.readBits(8);
                        result.fCodeForward              = in.readBit();
                        result.fCodeBackward             = in.readBits(2);
                        result.mbRowStart                = in.readBits(2);
                        result.mbColStart                = in.readBits(2);
                        in.readBits(12);
                        in.readBit();
                        in.readBits(8);
                        in.readBit();
                        in.readBits(2);
                        in.readBits(5);

                        writer.setParameter(category, result);
                        break;
                    }
                    case 2: {
                        final bitstream.BitReader in = bs;

                        final QuantMatrix result = new QuantMatrix();

                        in.readBits(3);
                        // Three 8-bit fields are present only when this bit is 1, so the reads
                        // stay aligned either way.
                        if (in.readBit() != 0) {
                            in.readBits(8);
                            in.readBits(8);
                            in.readBits(8);
                        }
                        in.readBits(14);
                        in.readBit();
                        in.readBits(14);

                        writer.setParameter(category, result);
                        break;
                    }
                    case 3: {
                        final bitstream.BitReader in = bs;

                        final CodingTables result = new CodingTables();

                        // Each of the four 64-entry tables is read only when its preceding bit is
                        // 1; absent ones stay unset.
                        if (in.readBit() != 0) {
                            result.tableA = ArrayOps.readTable(in, 64);
                        }
                        if (in.readBit() != 0) {
                            result.tableB = ArrayOps.readTable(in, 64);
                        }
                        if (in.readBit() != 0) {
                            result.tableC = ArrayOps.readTable(in, 64);
                        }
                        if (in.readBit() != 0) {
                            result.tableD = ArrayOps.readTable(in, 64);
                        }

                        writer.setParameter(category, result);
                        break;
                    }
                    case 4: {
                        final bitstream.BitReader in = bs;

                        final CodecConstants result = new CodecConstants();

                        in.readBit();
                        in.readBits(8);
                        in.readBit();
                        in.readBits(7);
                        in.readBit();
                        in.readBits(20);
                        in.readBit();
                        in.readBits(22);
                        in.readBit();
                        in.readBits(22);

                        writer.setParameter(category, result);
                        break;
                    }
                    case 5: {
                        final bitstream.BitReader in = bs;

                        final MacroblockTypes result = new MacroblockTypes();

                        in.readBits(2);
                        in.readBits(4);

                        writer.setParameter(category, result);
                        break;
                    }
                    // The matrix row count comes from CodecTables.selectContext applied to the
                    // context's current PictureState and BlockState, so it depends on headers
                    // already received. Each row stores two 16-bit values, and a single skipped
                    // bit follows each one.
                    case 7: {
                        final PictureState ctx1 = ctx.getWriter();
                        final BlockState  ctx2 = ctx.getSink();

                        final PictureState ctx_mb = ctx1;

                        final bitstream.BitReader       in = bs;

                        final MatrixHolder m = new MatrixHolder();

                        m.matrix = new int[CodecTables.selectContext(ctx_mb, ctx2)][2];

                        for (int i = 0, size = m.matrix.length; i < size; i ++) {
                            m.matrix[i][0] = in.readBits(16);
                            in.readBit();
                            m.matrix[i][1] = in.readBits(16);
                            in.readBit();
                        }

                        writer.setParameter(category, m);

                        break;
                    }
                    case 8: {
                        final bitstream.BitReader in = bs;

                        final BlockState result = new BlockState();

                        // The 2x2 weights grid takes four 4-bit values. Slices later use codeType,
                        // fieldA, fieldB, fieldE and weights from the context's BlockState.
                        result.weights    [0][0] = in.readBits(4);
                        result.weights    [0][1] = in.readBits(4);
                        result.weights    [1][0] = in.readBits(4);
                        result.weights    [1][1] = in.readBits(4);
                        result.modeB = in.readBits(2);
                        result.codeType  = in.readBits(2);
                        result.fieldA  = in.readBit();
                        result.fieldB   = in.readBit();
                        result.fieldC  = in.readBit();
                        result.fieldD   = in.readBit();
                        result.fieldE  = in.readBit();
                        result.fieldF = in.readBit();
                        result.fieldG = in.readBit();
                        in.readBit();
                        in.readBit();
                        // When this bit is 1, 20 more bits (1 + 3 + 1 + 7 + 8) are read and
                        // discarded.
                        if (in.readBit() != 0) {
                            in.readBit();
                            in.readBits(3);
                            in.readBit();
                            in.readBits(7);
                            in.readBits(8);
                        }

                        writer.setParameter(category, result);
                        break;
                    }
                    case 9: {
                        final bitstream.BitReader in = bs;

                        final GopHeader o = new GopHeader();

                        in.readBits(10);
                        in.readBit();
                        in.readBits(15);
                        in.readBit();
                        in.readBits(15);
                        in.readBits(2);
                        in.readBit();
                        in.readBit();

                        writer.setParameter(category, o);
                        break;
                    }
                    case 10: {
                        final bitstream.BitReader in = bs;

                        final SequenceExtension result = new SequenceExtension();

                        in.readBits(2);
                        in.readBits(10);
                        in.readBit();
                        in.readBits(10);

                        writer.setParameter(category, result);
                        break;
                    }
                    }
                    break;
                }
                case 183:
                    break;
                // Value 184 reads and discards 27 bits (25 + 1 + 1).
                case 184: {
                    final bitstream.BitReader in = bs;

                    new SliceHeader();

                    in.readBits(25);
                    in.readBit();
                    in.readBit();
                    break;
                }
                // Values 1 to 175 start a slice, with the value seeding its row number. Values
                // 176, 177, 182 and 185 to 255 are ignored.
                default:
                    if ((sliceCode > 0) && (sliceCode <= 175)) {
                        final MacroblockDecoder mbCtx = ctx;
                        final int sliceCode2 = sliceCode;
                        final bitstream.BitReader sliceBits = bs;

                        // The slice parses against the context's current headers, so the matching
                        // header codes must precede it in the stream.
                        final SliceState sliceState = mbCtx.getReader();
                        final PictureState pictureState = mbCtx.getWriter();
                        final PictureHeader pictureHeader = mbCtx.getSource();
                        final BlockState blockState = mbCtx.getSink();

                        int horizontalRow = sliceCode2;

                        // When verticalOffset is above 2800, 3 extra row bits sit above the 7 bits
                        // of the code: code 5 with extra bits 2 gives 5 + (2 << 7) = 261.
                        if (CodecTables.verticalOffset(sliceState, pictureState) > 2800) {
                            horizontalRow += sliceBits.readBits(3) << 7;
                        }

                        final MbRowOffset sliceRow = new MbRowOffset(horizontalRow);

                        // This 5-bit value seeds horizontalOffset, which a macroblock with flagA
                        // replaces; the new value then carries over to later macroblocks of the
                        // slice.
                        sliceRow.offset = sliceBits.readBits(5);

                        // An optional field announced by a 1 bit is read and discarded.
                        if (sliceBits.readBit() != 0) {
                            sliceBits.readBit();
                            sliceBits.readBits(7);
                            BitStreamUtil.readBytesWhileBitSet(sliceBits);
                        }

                        final TreeNode parseTable = CodeTables.tableForPictureType(pictureHeader);

                        final int blockLimit = CodecTables.bitsForMode(pictureState);

                        // Fixed for the whole slice, these two flags set the default
                        // block_table_index (2 or 5) and dc_predictor (-1 or 0), and decide which
                        // optional fields each macroblock carries.
                        boolean blockParse = blockState.codeType == 3;
                        boolean mb_pattern_on = blockState.fieldB == 0;

                        int[] blocks = new int[3];
                        int[][] predictors = new int[2][2];

                        // prev_motion_vectors and predictors live for the whole slice and are
                        // passed to every readMotionVectors call.
                        int[][][] prev_motion_vectors = new int[4][2][2];

                        MotionVector[] mb_offset_buffers = new MotionVector[4];

                        // 0xFFFFFFFF is -1 as an int, so a first increment of 1 gives macroblock
                        // address 0.
                        int last_index = 0xFFFFFFFF;

                        int horizontalOffset = sliceRow.offset;

                        // new_predictor asks for the DC values to be refilled before the next
                        // intra macroblock. refine_misses asks for prev_motion_vectors to be
                        // cleared before the next non-intra one, and stops them from being carried
                        // forward.
                        boolean new_predictor = true;
                        boolean refine_misses = true;

                        while (true) {
                            // Skip macroblock stuffing.
                            if (sliceBits.peekBits(11) == CodecTables.endOfBlockCode.bits) {
                                sliceBits.skipBits(11);
                                last_index += 33;
                                new_predictor = true;
                                refine_misses = true;
                                continue;
                            }

                            int block_table_index = blockParse ? 2 : 5;
                            int dc_predictor = mb_pattern_on ? -1 : 0;

                            // Allocated fresh for each macroblock and sized to blockLimit.
                            ParseState[] blockBuffers = new ParseState[blockLimit];

                            final LongCode iterations = (LongCode) BaseMath.readCode(sliceBits, CodeTables.intraVlcTable);

                            final SequenceFlags mbFlags = (SequenceFlags) BaseMath.readCode(sliceBits, parseTable, 9);

                            // An increment above 1 jumps over addresses, which invalidates both
                            // kinds of prediction.
                            if (iterations.value > 1) {
                                refine_misses = true;
                                new_predictor = true;
                            }

                            last_index += iterations.value;

                            // flagE sends the macroblock down the intra path; otherwise the inter
                            // path below handles it.
                            if (mbFlags.flagE) {
                                if (new_predictor) {
                                    // fillScale refills the three running DC values only on the
                                    // first intra macroblock after a jump or a non-intra
                                    // macroblock; consecutive intra macroblocks keep accumulating.
                                    blocks = CodecTables.fillScale(blocks, blockState);

                                    new_predictor = false;
                                }

                                if (blockParse && mb_pattern_on) {
                                    dc_predictor = sliceBits.readBit();
                                }

                                if (mbFlags.flagA) {
                                    horizontalOffset = sliceBits.readBits(5);
                                }

                                // If isEnabled holds, motion vectors are read into slot 0 with
                                // refresh -1 and one trailing bit is consumed; otherwise
                                // refine_misses is set.
                                if (CodecTables.isEnabled(blockState)) {
                                    BaseMath.readMotionVectors(mb_offset_buffers, 0, sliceBits,
                                        prev_motion_vectors, predictors, block_table_index, blockState.weights[0], 0, blockState.fieldA, -1);
                                    sliceBits.readBit();
                                } else {
                                    refine_misses = true;
                                }

                                final IntraMacroblock result = new IntraMacroblock(last_index,
                                    mbFlags,
                                    dc_predictor,
                                    horizontalOffset,
                                    blockBuffers);

                                // The first four blocks share running value blocks[0]. Each block
                                // adds a differential decoded from its mbTypeVlcTable code, where
                                // code value 0 adds nothing, and the running value goes to
                                // obtainBlock with the block index.
                                for (int i = 0; i < 4; i ++) {
                                    final ShortCode scode = (ShortCode) BaseMath.readCode(sliceBits, CodeTables.mbTypeVlcTable);
                                    final int diff = scode.value == 0 ? 0 : BaseMath.readDcDifferential(sliceBits, scode.value);

                                    blocks[0] += diff;

                                    final ParseState buf = store.obtainBlock(i, blocks[0]);

                                    // fieldE chooses which intra coefficient reader fills the
                                    // entries; the returned array replaces buf.entries.
                                    if (blockState.fieldE == 0) {
                                        buf.entries = BaseMath.readIntraBlockTableZero(sliceBits, buf.entries);
                                    } else {
                                        buf.entries = BaseMath.readIntraBlockTableOne(sliceBits, buf.entries);
                                    }

                                    result.blocks[i] =  buf;
                                }

                                // Remaining blocks alternate between running values 1 and 2: b_id
                                // is 1 for i = 4, 2 for i = 5, 1 for i = 6 and 2 for i = 7.
                                for (int i = 4; i < blockLimit; i ++) {
                                    final ShortCode scode = (ShortCode) BaseMath.readCode(sliceBits, CodeTables.blockCodeTable);
                                    final int diff = scode.value == 0 ? 0 : BaseMath.readDcDifferential(sliceBits, scode.value);

                                    final int b_id = 1 + ((i - 4) %  2);

                                    blocks[b_id] += diff;

                                    final ParseState buf =  store.obtainBlock(i, blocks[b_id]);

                                    if (blockState.fieldE == 0) {
                                        buf.entries = BaseMath.readIntraBlockTableZero(sliceBits, buf.entries);
                                    } else {
                                        buf.entries = BaseMath.readIntraBlockTableOne(sliceBits, buf.entries);
                                    }

                                    result.blocks[i] =  buf;
                                }

                                writer.reconstructMacroblock(sliceRow, result);
                            } else {
                                // A non-intra macroblock breaks the DC chain, so the next intra
                                // one starts from refilled values.
                                new_predictor = true;

                                // prev_motion_vectors is cleared once, on the first non-intra
                                // macroblock after refine_misses was set.
                                if (refine_misses) {
                                    prev_motion_vectors = CodecTables.clearState(prev_motion_vectors);

                                    refine_misses = false;
                                }

                                int refresh = -1;

                                // refresh stays -1 unless flagF is set with non-zero extraBits;
                                // then 2 bits give 0 to 3. Both motion-vector reads below receive
                                // it.
                                if (mbFlags.flagF && (mbFlags.extraBits != 0)) {
                                    refresh = sliceBits.readBits(2);
                                }

                                // With either motion flag set, block_table_index is re-read. In
                                // blockParse slices 2 bits replace it only when mb_pattern_on;
                                // otherwise it becomes 4 plus 2 bits, giving 4 to 7.
                                if (mbFlags.flagC || mbFlags.flagB) {
                                    if (blockParse) {
                                        if (mb_pattern_on) {
                                            block_table_index = sliceBits.readBits(2);
                                        }
                                    } else {
                                        block_table_index = 4 + sliceBits.readBits(2);
                                    }
                                }

                                if (blockParse && mb_pattern_on && mbFlags.flagD) {
                                    dc_predictor = sliceBits.readBit();
                                }

                                if (mbFlags.flagA) {
                                    horizontalOffset = sliceBits.readBits(5);
                                }

                                final InterMacroblock result = new InterMacroblock(last_index,
                                    mbFlags,
                                    dc_predictor,
                                    horizontalOffset,
                                    blockBuffers,
                                    block_table_index,
                                    mb_offset_buffers);

                                // flagB reads slot 0 with weights[0] and index 0. Without flagB, a
                                // coding-type-2 picture gets MotionVector.ZERO in slot 0 and marks
                                // the predictors for clearing.
                                if (mbFlags.flagB) {
                                    BaseMath.readMotionVectors(mb_offset_buffers, 0, sliceBits,
                                        prev_motion_vectors, predictors, block_table_index, blockState.weights[0], 0, blockState.fieldA, refresh);
                                } else {
                                    if (pictureHeader.codingType == 0x02) {
                                        refine_misses = true;
                                        mb_offset_buffers[0] = MotionVector.ZERO;
                                    }
                                }

                                // flagC reads slot 2 with weights[1] and index 1.
                                if (mbFlags.flagC) {
                                    BaseMath.readMotionVectors(mb_offset_buffers, 2, sliceBits,
                                        prev_motion_vectors, predictors, block_table_index, blockState.weights[1], 1, blockState.fieldA, refresh);
                                }

                                // Without flagD the pattern is CodecTables.zeroBuffer. With flagD,
                                // the BlockPatternCode supplies flags for blocks 0 to 5, and each
                                // block beyond 6 adds one read bit, so 8 blocks add 2 bits.
                                int[] blocks_coded = CodecTables.zeroBuffer;

                                if (mbFlags.flagD) {
                                    final PictureState mbType = pictureState;
                                    final bitstream.BitReader      bitBuffer = sliceBits;

                                    final PictureState mb_type_model = mbType;
                                    final bitstream.BitReader mb_value = bitBuffer;

                                    final int blockCount = CodecTables.bitsForMode(mb_type_model);
                                    final BlockPatternCode blockKey = (BlockPatternCode) BaseMath.readCodeLimited(mb_value, CodeTables.motionCodeTables, 9, 9);

                                    int[] pattern;

                                    if (blockCount > 6) {
                                        final int[] blocks_coded2 = new int[blockCount];

                                        System.arraycopy(blockKey.blocks, 0, blocks_coded2, 0, 6);

                                        for (int i = 6; i < blockCount; i ++) {
                                            blocks_coded2[i] = mb_value.readBit();
                                        }

                                        pattern = blocks_coded2;
                                    } else {
                                        pattern = blockKey.blocks;
                                    }
                                    blocks_coded = pattern;
                                }

                                ParseState buf;

                                // Only blocks whose pattern flag is non-zero are read, each from a
                                // pooled buffer obtained with value 0. Blocks that are not coded
                                // leave their slot in result.blocks unassigned.
                                for (int i = 0; i < 4; i ++) {
                                    if (blocks_coded[i] == 0) {
                                        continue;
                                    }
                                    buf = store.obtainBlock(i, 0);
                                    BaseMath.readNonIntraBlock(sliceBits, buf.entries);
                                    result.blocks[i] =  buf;
                                }

                                for (int i = 4; i < blockLimit; i ++) {
                                    if (blocks_coded[i] == 0) {
                                        continue;
                                    }
                                    buf = store.obtainBlock(i, 0);
                                    BaseMath.readNonIntraBlock(sliceBits, buf.entries);
                                    result.blocks[i] =  buf;
                                }

                                // Motion state is carried forward only while no reset is pending.
                                if (!refine_misses) {
                                    prev_motion_vectors = CodecTables.copyState(prev_motion_vectors, mbFlags, block_table_index);
                                }

                                writer.reconstructMacroblock(sliceRow, result);
                            }

                            // The slice ends when the reader is exhausted or the next 23 bits are
                            // all zero, which is the prefix of the next start code.
                            if (sliceBits.bitsRemaining() <= 0 || sliceBits.peekBits(23) == 0) {
                                break;
                            }
                        }

                        // A frame is emitted when lastIndex reaches fieldStride / 16 - 1, so a
                        // fieldStride of 256 means row 15. frameBufA is cropped to the width and
                        // height derived from the current SliceState and PictureState, then sent
                        // with userData through mbCtx.bitstream's callback.
                        if (sliceRow.lastIndex == mbCtx.fieldStride / 16 - 1) {
                            final int width = CodecTables.horizontalOffset(mbCtx.sliceState, mbCtx.pictureState), height = CodecTables.verticalOffset(mbCtx.sliceState, mbCtx.pictureState);
                            mbCtx.bitstream.callback.onFrames(mbCtx.bitstream.userData, width, height, cropPlanes(mbCtx.frameBufA, mbCtx.blockStride, width, height));
                        }
                    }
                    break;
                }

                // A found code is always 0 to 255, so the loop goes on to seek the next one.
                index = sliceCode;
            }
        } while (index >= 0);
    }
}
