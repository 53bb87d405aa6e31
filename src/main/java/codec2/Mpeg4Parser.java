/*
 * Gathers several unrelated codec helpers behind one class. An instance keeps one float row per
 * channel for overlap-added audio: reset sizes the rows, overlapAdd sums each new frame's head
 * into the samples already stored and appends the rest, and toFloatArrays exposes a window of
 * them. The static side builds decoders from numeric type ids, parses macroblocks of a picture
 * format described by SequenceHeader, and walks an MPEG-4 visual bitstream from start code to
 * start code, handing layer headers, VOPs and intra macroblocks to a VopSink. decodeVideoPacket
 * can parse a VOP only after layerSource.currentLayer() returns a layer, while layer headers
 * themselves are delivered through sink.setLayer. The last two methods index the frames of an AC-3
 * track by their headers and create a matching writer.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.util.MediaSampleFactory;
import com.quanoria.uv.media.util.MediaUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mixes instance state for overlap-add output with static parsers; the static methods use none of
 * the fields and touch only the readers, pools and sinks passed to them.
 */
public final class Mpeg4Parser {
    /**
     * One row per channel, each overlap + 4096 samples long after reset; the constructor's empty
     * array means no channels until reset is called.
     */
    private float[][] buffers;
    /**
     * Once writePos reaches this value, overlapAdd moves the newest half frame back to the start
     * of each row.
     */
    public int overlap;
    /**
     * Index in each row where the next frame's non-overlapping part is copied; all rows share this
     * single position.
     */
    public int writePos;

    /**
     * Starts with zero channels, so overlapAdd and copyIn loop over nothing until reset allocates
     * rows.
     */
    public Mpeg4Parser() {
        this.buffers = new float[0][0];
        this.overlap = 0;
        this.writePos = 0;
    }

    /**
     * Reallocates only when needed and reports whether it did: true means every row was replaced
     * by a zero-filled one and writePos went back to 0, so earlier overlap is lost. For example
     * reset(2, 1024) allocates two rows of 5120 samples; calling it again with (2, 512) returns
     * false and keeps the data and the old overlap.
     */
    public final boolean reset(int channels, int overlap) {
        // Keeping the buffers needs both the same channel count and rows at least overlap + 4096
        // long; a larger overlap forces reallocation even with equal channels.
        if (this.buffers.length == channels && this.buffers[0].length >= overlap + 4096) {
            return false;
        }
        this.overlap = overlap;
        // Rows hold 4096 samples beyond the overlap; overlapAdd appends frameLength - offset
        // samples at writePos, and that range must stay inside this length.
        this.buffers = new float[channels][overlap + 4096];
        this.writePos = 0;
        return true;
    }

    /**
     * Builds one FloatArray per channel over the same offset and length of that channel's row, so
     * all channels share one window; the array's length equals the channel count set by reset.
     */
    public final FloatArray[] toFloatArrays(int offset, int length) {
        FloatArray[] arrays = new FloatArray[this.buffers.length];
        int channel = 0;
        while (channel < arrays.length) {
            arrays[channel] = new FloatArray(this.buffers[channel], offset, length);
            ++channel;
        }
        return arrays;
    }

    /**
     * Sums the first offset samples of each channel's frame into the offset samples just before
     * writePos, copies the remaining frameLength - offset samples from writePos on, and advances
     * writePos by that many. Example: frames of 2048, offset 1024, writePos 1024 and overlap 2048
     * add samples 0..1023 into positions 0..1023, copy 1024..2047 to positions 1024..2047 and
     * reach writePos 2048; compaction then copies positions 1024..2047 to 0..1023 and sets
     * writePos to 1024.
     */
    public final void overlapAdd(float[][] frames, int offset) {
        int tail;
        int channel;
        addBlock:
        {
            // The frame length is taken from channel 0; copyIn reads up to that length from every
            // channel's frame, so each frame must be that long.
            int frameLength = frames[0].length;
            // Position in the row that lines up with sample 0 of the new frame.
            int start = this.writePos - offset;
            channel = 0;
            do {
                tail = frameLength - offset;
                if (channel >= this.buffers.length) break;
                float[] target = this.buffers[channel];
                float[] source = frames[channel];
                // The overlap covers at most offset samples, and fewer if this channel's frame is
                // shorter.
                int limit = Math.min(offset, source.length);
                // start is negative when writePos is below offset: with writePos 100 and offset
                // 300 start is -200, so the first 200 frame samples are dropped and sample 200 is
                // added at index 0.
                int first = start < 0 ? - start : 0;
                int k = first;
                while (k < limit) {
                    target[start + k] = target[start + k] + source[k];
                    ++k;
                }
                ++channel;
            } while (true);
            // copyIn writes at the old writePos, so writePos may only be advanced after this copy.
            this.copyIn(frames, offset, tail);
            this.writePos += tail;
            // Below the overlap threshold the row keeps growing and no compaction happens; the
            // labelled block is left here.
            if (this.writePos < this.overlap) break addBlock;
            channel = 0;
            do {
                if (channel >= this.buffers.length) break;
                float[] buffer = this.buffers[channel];
                // Copies the frameLength / 2 samples ending at writePos to the row start;
                // System.arraycopy handles the overlapping source and target ranges.
                System.arraycopy(buffer, this.writePos - (frameLength >> 1), buffer, 0, frameLength >> 1);
                ++channel;
            } while (true);
            // writePos now points just past the kept samples, so the next overlapAdd sums its head
            // into them.
            this.writePos = frameLength >> 1;
        }
    }

    /**
     * Copies length samples starting at offset from each channel's frame into the same row at
     * writePos, without moving writePos; the caller advances it.
     */
    public final void copyIn(float[][] frames, int offset, int length) {
        // A negative length, as when offset exceeds the frame length in overlapAdd, copies
        // nothing; a length of 0 also copies nothing through arraycopy.
        if (length < 0) return;
        int channel = 0;
        while (channel < this.buffers.length) {
            // Throws IndexOutOfBoundsException if a frame lacks offset + length samples or a row
            // lacks writePos + length slots, possibly after earlier channels were already written.
            System.arraycopy(frames[channel], offset, this.buffers[channel], this.writePos, length);
            ++channel;
        }
    }

    /**
     * Maps a numeric type id to a new decoder and returns null for any id not listed. The optional
     * "config" entry goes to the decoders that take one; a few ids read "width", "height" and
     * sometimes "palette" and "depth" from the map directly, so for those the map and keys must be
     * present, or unboxing throws NullPointerException, and a value of the wrong type throws
     * ClassCastException.
     */
    public static MediaSink createHandler(int type, Map<String, Object> map) {
        MediaSink handler;
        // A null map is accepted here and yields a null config, which is enough only for ids whose
        // decoders read nothing else from the map.
        ByteArray config = map == null ? null : (ByteArray) map.get("config");
        switch (type) {
            case 18837174: {
                return new MpegVideoDecoder(config);
            }
            case 18837175: {
                return new PictureDecoder();
            }
            case 18837176: {
                return new H264Decoder(config);
            }
            case 19984816: {
                return new DataHandler();
            }
            case 19984824: {
                return new VideoDecoder2(config);
            }
            case 19993284: {
                int width = ((Number) map.get("width")).intValue();
                int height = ((Number) map.get("height")).intValue();
                int[] palette = (int[]) map.get("palette");
                int depth = ((Number) map.get("depth")).intValue();
                return new IndexedImageDecoder(width, height, palette, depth);
            }
            case 21041860: {
                int width = ((Number) map.get("width")).intValue();
                int height = ((Number) map.get("height")).intValue();
                int depth = ((Number) map.get("depth")).intValue();
                // This case alone assigns handler and breaks instead of returning, reaching the
                // common return below.
                handler = new RawImageCodec.Decoder(width, height, depth);
                break;
            }
            case 21582005: {
                return new ScreenVideoDecoder((byte) 0);
            }
            case 21582006: {
                return new ScreenVideoTables.Svc2Decoder((byte) 0);
            }
            case 21720759: {
                return new VideoDecoder();
            }
            case 21786894: {
                return new EmptyFrameDecoder(config);
            }
            case 21831810: {
                int width = ((Number) map.get("width")).intValue();
                int height = ((Number) map.get("height")).intValue();
                int[] palette = (int[]) map.get("palette");
                int depth = ((Number) map.get("depth")).intValue();
                return new ZlibIndexedDecoder(width, height, palette, depth);
            }
            case 22347528: {
                return new Vp8Decoder();
            }
            case 26843545: {
                int width = ((Number) map.get("width")).intValue();
                int height = ((Number) map.get("height")).intValue();
                return new VideoFrame2(width, height);
            }
            // Unknown ids give null rather than an exception, so callers must check the result.
            default: {
                handler = null;
            }
        }
        return handler;
    }

    /**
     * Parses one macroblock at (mbX, mbY) of a picture whose type is header.pictureType. Type 0
     * always reads a type code, a coded-block pattern, an optional 2-bit quantiser change and a
     * residual with DC values; every other picture type goes through parseSubBlock, which may also
     * return a block holding only its position.
     */
    public static Block parseBlock(bitstream.BitReader reader, SequenceHeader header, int mbX, int mbY, SliceBufferPool pool) {
        Block block;
        switch (header.pictureType) {
            case 0: {
                // The type code's runLength selects the layout; in this picture type 4 is the only
                // value that carries a 2-bit quantiser change.
                RunLevelCode2 typeCode = (RunLevelCode2) BaseMath.readCode(reader, CodeTables2.mvdTable, 9);
                PatternCode pattern = (PatternCode) BaseMath.readCodeLimited(reader, CodeTables2.coeffLookup64, 6, 6);
                // -1 stands for no quantiser change read; values that are read range from 0 to 3.
                int quantDelta = typeCode.runLength == 4 ? reader.readBits(2) : -1;
                MacroBlock macroBlock = new MacroBlock(mbX, mbY, typeCode, pattern, quantDelta);
                block = Mpeg4Parser.readResidual(reader, macroBlock, header.format, pool);
                break;
            }
            // Case 1 and the default take the same path, so only picture type 0 is parsed
            // differently.
            case 1: {
                block = Mpeg4Parser.parseSubBlock(reader, header, mbX, mbY, pool);
                break;
            }
            default: {
                block = Mpeg4Parser.parseSubBlock(reader, header, mbX, mbY, pool);
            }
        }
        return block;
    }

    /**
     * Reads a macroblock of a predicted picture: a leading 1 bit or the escape type code gives a
     * PictureBlock holding only its position, a runLength of 3 or more gives a MacroBlock with DC
     * values, and otherwise one or four vector pairs follow, then run-level data for each block
     * marked as coded.
     */
    private static Block parseSubBlock(bitstream.BitReader reader, SequenceHeader header, int mbX, int mbY, SliceBufferPool pool) {
        // A set bit marks the macroblock as not coded; nothing more is read for it.
        if (reader.readBit() != 0) {
            return new PictureBlock(mbX, mbY);
        }
        RunLevelCode2 typeCode = (RunLevelCode2) BaseMath.readCodeLimited(reader, CodeTables2.coeffLookup512, 9, 9);
        // MpegTables.escapeMv is compared by identity; its bits are already consumed, so the
        // reader is left just after them.
        if (typeCode == MpegTables.escapeMv) {
            return new PictureBlock(mbX, mbY);
        }
        PatternCode pattern = (PatternCode) BaseMath.readCodeLimited(reader, CodeTables2.coeffLookup64, 6, 6);
        // runLength values whose remainder by 3 is 1, such as 1 or 4, carry a 2-bit quantiser
        // change; -1 records its absence.
        int quantDelta = typeCode.runLength % 3 == 1 ? reader.readBits(2) : -1;
        // Values of 3 and above are decoded as in picture type 0 through readResidual, so each
        // block then starts with an 8-bit DC value.
        if (3 <= typeCode.runLength) {
            MacroBlock macroBlock = new MacroBlock(mbX, mbY, typeCode, pattern, quantDelta);
            return Mpeg4Parser.readResidual(reader, macroBlock, header.format, pool);
        }
        // Each remaining type has at least one vector pair; type 2 adds three more, four pairs in
        // all.
        ValueRange vector = Mpeg4Parser.readPair(reader);
        ValueRange[] extraVectors = null;
        if (typeCode.runLength == 2) {
            extraVectors = new ValueRange[3];
            extraVectors[0] = Mpeg4Parser.readPair(reader);
            extraVectors[1] = Mpeg4Parser.readPair(reader);
            extraVectors[2] = Mpeg4Parser.readPair(reader);
        }
        // Six groups: indexes 0 to 3 for luma and 4 and 5 for chroma, the same indexes passed to
        // pool.takeSlice.
        CoeffGroup[] groups = new CoeffGroup[6];
        PictureBlock pictureBlock = new PictureBlock(mbX, mbY, typeCode, quantDelta, groups, vector, extraVectors);
        int luma = 0;
        do {
            if (luma >= 4) break;
            // Coded luma blocks are chosen by pattern.valueCodes; for chroma the flags come from
            // the type code's signBits instead. Blocks left uncoded are not assigned here.
            if (pattern.valueCodes[luma] != 0) {
                // These blocks have no DC value in the stream, so 0 is passed and the slice is
                // always marked coded.
                pictureBlock.sliceInfos[luma] = pool.takeSlice(luma, 0, true);
                Mpeg4Parser.readRuns(reader, header.format, pictureBlock.sliceInfos[luma].codes);
            }
            ++luma;
        } while (true);
        int chroma = 0;
        do {
            if (chroma >= 2) return pictureBlock;
            if (typeCode.signBits[chroma] != 0) {
                int index = chroma + 4;
                pictureBlock.sliceInfos[index] = pool.takeSlice(index, 0, true);
                Mpeg4Parser.readRuns(reader, header.format, pictureBlock.sliceInfos[index].codes);
            }
            ++chroma;
        } while (true);
    }

    /**
     * Fills all six block slots in bit-stream order: each block's 8-bit DC value comes first,
     * then, only when the block is coded, its run-level codes up to the one with the last flag.
     * Luma coded flags come from pattern.bitCodes and chroma ones from vlc.signBits.
     */
    private static MacroBlock readResidual(bitstream.BitReader reader, MacroBlock macroBlock, int format, SliceBufferPool pool) {
        int luma = 0;
        do {
            if (luma >= 4) break;
            // The DC is read even for uncoded blocks, so every block costs at least 8 bits.
            int dc = reader.readBits(8);
            boolean coded = macroBlock.pattern.bitCodes[luma] != 0;
            macroBlock.blockInfos[luma] = pool.takeSlice(luma, dc, coded);
            if (coded) {
                Mpeg4Parser.readRuns(reader, format, macroBlock.blockInfos[luma].codes);
            }
            ++luma;
        } while (true);
        int chroma = 0;
        do {
            if (chroma >= 2) return macroBlock;
            int dc = reader.readBits(8);
            int index = chroma + 4;
            boolean coded = macroBlock.vlc.signBits[chroma] != 0;
            macroBlock.blockInfos[index] = pool.takeSlice(index, dc, coded);
            if (coded) {
                Mpeg4Parser.readRuns(reader, format, macroBlock.blockInfos[index].codes);
            }
            ++chroma;
        } while (true);
    }

    /**
     * Reads two codes from the same table; the first and second become the two parts of the
     * returned ValueRange, in that order.
     */
    private static ValueRange readPair(bitstream.BitReader reader) {
        HalfStepCode first = (HalfStepCode) BaseMath.readCodeLimited(reader, CodeTables2.coeffLookup1024, 10, 13);
        HalfStepCode second = (HalfStepCode) BaseMath.readCodeLimited(reader, CodeTables2.coeffLookup1024, 10, 13);
        return new ValueRange(first, second);
    }

    /**
     * Appends coefficient codes to list until one has a nonzero last flag, then returns the same
     * list; at least one code is always read. A table hit is used as is, while
     * MpegTables.endOfBlock introduces a fixed-length code whose layout depends on format.
     */
    private static List<CoeffCode> readRuns(bitstream.BitReader reader, int format, List<CoeffCode> list) {
        int last;
        do {
            int level;
            CoeffCode code;
            Code raw;
            // The comparison is by identity with the shared endOfBlock instance; any other result
            // must be a CoeffCode or the cast throws ClassCastException.
            if ((raw = BaseMath.readCodeLimited(reader, CodeTables2.coeffLookup1024b, 10, 13)) != MpegTables.endOfBlock) {
                code = (CoeffCode) raw;
            } else if (format == 0) {
                int lastFlag = reader.readBit();
                int run = reader.readBits(6);
                level = reader.readBits(8);
                // Sign extension of 8 bits: a raw 200 becomes 200 - 256 = -56, while values up to
                // 127 stay positive.
                if (level > 127) {
                    level -= 256;
                }
                code = new CoeffCode(lastFlag, run, level);
            } else {
                // the first bit selects between a 7-bit and an 11-bit signed level
                int longLevel = reader.readBit();
                int lastFlag = reader.readBit();
                int run = reader.readBits(6);
                // The selector, last bit and 6-bit run precede the level, in that order.
                if (longLevel == 0) {
                    level = reader.readBits(7);
                    // Raw 100 becomes 100 - 128 = -28; values 0 to 63 stay positive.
                    if (level > 63) {
                        level -= 128;
                    }
                } else {
                    level = reader.readBits(11);
                    // Raw 1500 becomes 1500 - 2048 = -548.
                    if (level > 1023) {
                        level -= 2048;
                    }
                }
                code = new CoeffCode(lastFlag, run, level);
            }
            list.add(code);
            // Only a code with a nonzero last flag ends the block.
            last = code.last;
        } while (last == 0);
        return list;
    }

    // Checks for byte-alignment stuffing (a zero followed by ones); returns the bits after it, or -1 if absent.
    private static int readFlagBits(bitstream.BitReader reader, int bits) {
        int stuffing;
        // stuffing is the bit count up to the next byte boundary; when the reader is already
        // aligned a full byte of stuffing is expected, so 8 is used.
        if ((stuffing = reader.bitsRemaining() & 7) == 0) {
            stuffing = 8;
        }
        // Shift counts on int are taken modulo 32, so 64 - stuffing acts as 32 - stuffing and -1
        // shifted by it has stuffing one bits; the final shift leaves a zero followed by stuffing
        // - 1 ones. With stuffing 3 the expected bits are 011, value 3.
        if (reader.peekBits(stuffing) != -1 >>> 64 - stuffing >>> 1) return -1;
        // peekBits consumes nothing; the mask keeps the bits right after the stuffing, so with
        // bits 17 a result of 1 means sixteen zeros then a one.
        return reader.peekBits(stuffing + bits) & (1 << bits) - 1;
    }

    /**
     * Returns the smallest b with value <= 2^b: 1 gives 0, 16 gives 4, 30 gives 5, and 0 or below
     * gives 0. Callers use it as the width of fields that index a range of the given size.
     */
    private static int log2Ceil(int value) {
        int bits = -1;
        do {
            // bits is incremented before the shift, so the first comparison is against 1 << 0.
            if (value <= 1 << ++bits) return bits;
        } while (true);
    }

    /**
     * Seeks the next start code, reads the byte after it and returns that byte, or -1 when no
     * start code is found. Sequence, group, visual object and user-data headers are read only to
     * move past them; a value from 32 to 47 parses a layer header and stores it through
     * sink.setLayer; 182 parses a VOP against layerSource.currentLayer() and feeds macroblocks to
     * sink between beginVop and endVop. Other values consume nothing more.
     */
    public static int decodeVideoPacket(bitstream.BitReader reader, VopSink layerSource, VopSink sink) {
        // When no start code is found the method returns -1 before any code byte is read.
        if (!(BitStreamUtil.seekStartCode(reader))) {
            return -1;
        }
        // n is the code byte after the start code and also the return value of every path below
        // that returns normally.
        int n = reader.readBits(8);
        switch (n) {
            // One byte after the code is passed over, then any user-data block that follows right
            // after it.
            case 176: {
                new VisualObjectSequence();
                reader.readByte();
                Mpeg4Parser.readUserData(reader);
                break;
            }
            // These codes have no fields read here; the reader stays just after the code byte.
            case 177: 
            case 178: 
            case 180: {
                break;
            }
            // Moves past an 18-bit field and two single-bit flags.
            case 179: {
                new GroupOfVop();
                reader.readBits(18);
                reader.readBit();
                reader.readBit();
                break;
            }
            // An optional identifier, a 4-bit and a 3-bit field behind a flag bit, precedes the
            // 4-bit object type, which decides whether signal-type fields follow.
            case 181: {
                VisualObject visualObject = new VisualObject();
                if (reader.readBit() != 0) {
                    reader.readBits(4);
                    reader.readBits(3);
                }
                // Only types 1 and 2 carry the optional signal-type block read below.
                visualObject.visualObjectType = reader.readBits(4);
                switch (visualObject.visualObjectType) {
                    case 1:
                    case 2: {
                        new VideoSignalType();
                        // When this flag is set, 3 bits and 1 bit follow, and a further flag adds
                        // three bytes.
                        if (reader.readBit() != 0) {
                            reader.readBits(3);
                            reader.readBit();
                            if (reader.readBit() != 0) {
                                reader.readByte();
                                reader.readByte();
                                reader.readByte();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // nextStartCode runs before readUserData, which acts only when the next 32 bits
                // form the user-data code.
                reader.nextStartCode();
                Mpeg4Parser.readUserData(reader);
                break;
            }
            case 182: {
                VideoObjectLayer layer;
                // Without a layer the VOP cannot be parsed, so the method returns right after the
                // code byte and passes nothing to the sink.
                if ((layer = layerSource.currentLayer()) == null) {
                    return n;
                }
                // Only rectangular layers, shape 0, are handled; the check comes before any VOP
                // bit is read.
                if (layer.shape != 0) throw new IllegalArgumentException("Non-rectangular video_object_layer_shape is not supported");
                // A fresh pool per VOP supplies the block objects for its macroblocks.
                MacroblockPool pool = new MacroblockPool();
                Vop vop;
                (vop = new Vop(layer)).width = layer.width;
                vop.height = layer.height;
                // Coding type 0 to 3 picks the header layout in the switch below: 0 and 1 read
                // macroblocks, 2 reads header fields only, and 3 rejects sprite layers.
                vop.codingType = reader.readBits(2);
                // A run of one bits ended by a zero comes first, then a single bit.
                Mpeg4Parser.countOnes(reader);
                reader.readBit();
                // The time increment width follows from the layer's resolution: a resolution of 30
                // gives log2Ceil(30) = 5 bits.
                vop.timeIncrement = reader.readBits(Mpeg4Parser.log2Ceil(layer.timeIncrementResolution));
                reader.readBit();
                vop.coded = reader.readBit();
                // A VOP whose coded bit is 0 reads nothing more and goes straight to sink.endVop
                // without beginVop.
                if (vop.coded != 0) {
                    // The skipped widths depend on the time increment just read: an increment of
                    // 12 gives 3 + 4 = 7 bits.
                    if (layer.newpredEnable != 0) {
                        reader.readBits(3 + Mpeg4Parser.log2Ceil(vop.timeIncrement));
                        if (reader.readBit() != 0) {
                            reader.readBits(3 + Mpeg4Parser.log2Ceil(vop.timeIncrement));
                            reader.readBit();
                        }
                    }
                    switch (vop.codingType) {
                        case 0:
                            if (layer.reducedResolutionEnable != 0) {
                                reader.readBit();
                            }
                            if (layer.complexityEstimation != null) {
                                Mpeg4Parser.readFlagsFor(reader, layer.complexityEstimation, vop.codingType, layer.spriteEnable);
                            }
                            // A 3-bit DC VLC threshold is stored, then two flags are passed over
                            // if the layer is interlaced.
                            vop.intraDcVlcThreshold = reader.readBits(3);
                            if (layer.interlaced != 0) {
                                reader.readBit();
                                reader.readBit();
                            }
                            // The quantiser width is the layer's quantPrecision, which the layer
                            // header sets only when the flag bit before it is 1.
                            vop.quantizer = reader.readBits(layer.quantPrecision);
                            // The sink learns of the VOP here, after all header fields are parsed
                            // and before any macroblock is added.
                            sink.beginVop(vop);
                            // For scalable layers parsing ends after the header; their macroblocks
                            // are not read.
                            if (layer.scalability == null) {
                                // With resyncMarkerDisable 0 full intra macroblocks go to the
                                // sink; otherwise skipDebugBlocks reads the layout that ends at a
                                // 19-bit marker and adds nothing to the sink.
                                if (layer.resyncMarkerDisable == 0) {
                                    Mpeg4Parser.readMotionVectors(reader, vop, pool, sink);
                                } else {
                                    Mpeg4Parser.skipDebugBlocks(reader, vop);
                                }
                                // Each time the 17 bits after byte-alignment stuffing equal 1, a
                                // packet header follows and macroblock reading resumes from its
                                // macroblock number.
                                while (Mpeg4Parser.readFlagBits(reader, 17) == 1) {
                                    Mpeg4Parser.readPredictionHeader(vop, reader);
                                    if (layer.resyncMarkerDisable == 0) {
                                        Mpeg4Parser.readMotionVectors(reader, vop, pool, sink);
                                        continue;
                                    }
                                    Mpeg4Parser.skipDebugBlocks(reader, vop);
                                }
                            }
                            break;
                        // P VOP: one extra bit precedes the same header fields as type 0, and a
                        // 3-bit forward fcode ends the header.
                        case 1: {
                            reader.readBit();
                            if (layer.reducedResolutionEnable != 0) {
                                reader.readBit();
                            }
                            if (layer.complexityEstimation != null) {
                                Mpeg4Parser.readFlagsFor(reader, layer.complexityEstimation, vop.codingType, layer.spriteEnable);
                            }
                            vop.intraDcVlcThreshold = reader.readBits(3);
                            if (layer.interlaced != 0) {
                                reader.readBit();
                                reader.readBit();
                            }
                            vop.quantizer = reader.readBits(layer.quantPrecision);
                            // forwardFcode sets both the resync marker length, 16 + fcode bits,
                            // and the vector residual width, fcode - 1 bits, in skipVlc.
                            vop.forwardFcode = reader.readBits(3);
                            sink.beginVop(vop);
                            if (layer.scalability == null) {
                                if (layer.resyncMarkerDisable == 0) {
                                    // Interlaced layers are decoded inline here because their
                                    // macroblocks carry extra field bits; progressive ones use
                                    // readMotionVectorsSimple.
                                    if (layer.interlaced != 0) {
                                        // interlaced inter macroblocks
                                        int interlacedFlag = vop.layer.interlaced != 0 ? 1 : 0;
                                        // The limit comes from Mpeg4Util.macroblockLimit;
                                        // numbering starts at vop.macroblockNumber since mb is
                                        // incremented before use.
                                        int limit = Mpeg4Util.macroblockLimit(vop.layer);
                                        int mb = vop.macroblockNumber - 1;
                                        do {
                                            mb++;
                                            // A 1 bit marks a not-coded macroblock, which reads
                                            // nothing more but still counts toward the limit.
                                            if (reader.readBit() != 1) {
                                                IntArrayCode typeCode;
                                                // An AC prediction bit is read only for type values
                                                // of 3 or more, the ones passed to
                                                // readMacroblockResidual below; -1 marks it absent.
                                                int acPrediction = (typeCode = (IntArrayCode) BaseMath.readCode(reader, Mpeg4CodeTables.interMcbpcTable, 9)).intValue >= 3
                                                        ? reader.readBit() : -1;
                                                // A stuffing code is compared by identity and
                                                // carries no pattern or data.
                                                if (typeCode != Mpeg4Util.stuffingCode) {
                                                    // cbpyTable gives the luma coded flags in
                                                    // codeLengths, while chroma flags come from the type
                                                    // code's chromaFlags.
                                                    DualTableCode pattern = (DualTableCode) BaseMath.readCode(reader, Mpeg4CodeTables.cbpyTable, 6);
                                                    int quantDelta = -1;
                                                    int fieldPrediction = -1;
                                                    switch (typeCode.intValue) {
                                                        // Type 0: in interlaced layers one bit when any
                                                        // block is coded, then a field-prediction flag that,
                                                        // when set, brings two more bits here and a second
                                                        // vector pair below.
                                                        case 0:
                                                            if (interlacedFlag != 0) {
                                                                // The pattern arrays are compared by reference with
                                                                // Mpeg4Util's shared empty instances, so the bit is
                                                                // read unless both are exactly those objects.
                                                                if (pattern.codeLengths != Mpeg4Util.emptyLumaPattern || typeCode.chromaFlags != Mpeg4Util.emptyChromaPattern) {
                                                                    reader.readBit();
                                                                }
                                                                if ((fieldPrediction = reader.readBit()) != 0) {
                                                                    reader.readBit();
                                                                    reader.readBit();
                                                                }
                                                            }
                                                            Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                                                            if (interlacedFlag != 0 && fieldPrediction != 0) {
                                                                Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                                                            }
                                                            break;
                                                        // Type 1 matches type 0 except that a 2-bit
                                                        // quantiser change comes first.
                                                        case 1:
                                                            quantDelta = reader.readBits(2);
                                                            if (interlacedFlag != 0) {
                                                                if (pattern.codeLengths != Mpeg4Util.emptyLumaPattern || typeCode.chromaFlags != Mpeg4Util.emptyChromaPattern) {
                                                                    reader.readBit();
                                                                }
                                                                if ((fieldPrediction = reader.readBit()) != 0) {
                                                                    reader.readBit();
                                                                    reader.readBit();
                                                                }
                                                            }
                                                            Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                                                            if (interlacedFlag != 0 && fieldPrediction != 0) {
                                                                Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                                                            }
                                                            break;
                                                        // Type 2 has four vector pairs, one per luma block,
                                                        // and no field-prediction flag.
                                                        case 2:
                                                            if (interlacedFlag != 0 && (pattern.codeLengths != Mpeg4Util.emptyLumaPattern || typeCode.chromaFlags != Mpeg4Util.emptyChromaPattern)) {
                                                                reader.readBit();
                                                            }
                                                            for (int k = 0; k < 4; k++) {
                                                                Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                                                            }
                                                            break;
                                                        // Types 3 and 4 carry no vectors; type 4 adds a
                                                        // 2-bit quantiser change before the interlace bit.
                                                        case 3:
                                                            if (interlacedFlag != 0) {
                                                                reader.readBit();
                                                            }
                                                            break;
                                                        case 4:
                                                            quantDelta = reader.readBits(2);
                                                            if (interlacedFlag != 0) {
                                                                reader.readBit();
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Intra types read DC values and coefficients
                                                    // through readMacroblockResidual; the inter types
                                                    // read only coefficient lists, with the inter table.
                                                    if (typeCode.intValue >= 3) {
                                                        Mpeg4Parser.readMacroblockResidual(reader, new MacroblockParams(mb, typeCode, pattern, quantDelta, pool.blocks, acPrediction), pool);
                                                    } else {
                                                        // Each coded block's coefficients go into a new list
                                                        // created for that call.
                                                        for (int k = 0; k < 4; k++) {
                                                            if (pattern.codeLengths[k] != 0) {
                                                                Mpeg4Parser.readCoeffsChroma(reader, new ArrayList<VlcEntry>());
                                                            }
                                                        }
                                                        for (int k = 0; k < 2; k++) {
                                                            if (typeCode.chromaFlags[k] != 0) {
                                                                Mpeg4Parser.readCoeffsChroma(reader, new ArrayList<VlcEntry>());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } while (mb < limit && Mpeg4Parser.readFlagBits(reader, 16 + vop.forwardFcode) != 1 && Mpeg4Parser.readFlagBits(reader, 23) != 0);
                                    } else {
                                        // Runs the same macroblock loop without the interlace
                                        // fields.
                                        Mpeg4Parser.readMotionVectorsSimple(reader, vop, pool);
                                    }
                                } else {
                                    // With resyncMarkerDisable set, macroblock data is passed over
                                    // bit by bit until the marker skipToMarker looks for.
                                    Mpeg4Parser.skipToMarker(reader, vop);
                                }
                                // The P-VOP resync check uses 16 + forwardFcode bits, unlike the
                                // 17 used for I VOPs; fcode 2 gives 18 bits.
                                while (Mpeg4Parser.readFlagBits(reader, 16 + vop.forwardFcode) == 1) {
                                    Mpeg4Parser.readPredictionHeader(vop, reader);
                                    if (layer.resyncMarkerDisable == 0) {
                                        Mpeg4Parser.readMotionVectorsSimple(reader, vop, pool);
                                        continue;
                                    }
                                    Mpeg4Parser.skipToMarker(reader, vop);
                                }
                            }
                            break;
                        }
                        // B VOP: header fields are read, including forwardFcode and a further
                        // 3-bit field, but no macroblocks are read and beginVop is not called.
                        case 2: {
                            if (layer.complexityEstimation != null) {
                                Mpeg4Parser.readFlagsFor(reader, layer.complexityEstimation, vop.codingType, layer.spriteEnable);
                            }
                            vop.intraDcVlcThreshold = reader.readBits(3);
                            if (layer.interlaced != 0) {
                                reader.readBit();
                                reader.readBit();
                            }
                            vop.quantizer = reader.readBits(layer.quantPrecision);
                            vop.forwardFcode = reader.readBits(3);
                            reader.readBits(3);
                            break;
                        }
                        case 3:
                            // Sprite mode 2 adds one bit here; modes 1 and 2 are rejected below
                            // only after the shared fields are read.
                            if (layer.spriteEnable == 2) {
                                reader.readBit();
                            }
                            if (layer.complexityEstimation != null) {
                                Mpeg4Parser.readFlagsFor(reader, layer.complexityEstimation, vop.codingType, layer.spriteEnable);
                            }
                            vop.intraDcVlcThreshold = reader.readBits(3);
                            if (layer.interlaced != 0) {
                                reader.readBit();
                                reader.readBit();
                            }
                            // Other sprite modes read the quantiser and fcode as for a P VOP and
                            // stop; no macroblocks follow.
                            if (layer.spriteEnable != 1 && layer.spriteEnable != 2) {
                                vop.quantizer = reader.readBits(layer.quantPrecision);
                                vop.forwardFcode = reader.readBits(3);
                                break;
                            }
                            // Reached for sprite modes 1 and 2; the exception propagates before
                            // sink.endVop is called.
                            throw new IllegalStateException("Sprite mode is not supported");
                        default:
                            break;
                    }
                }
                // Called for every VOP that gets this far, whether or not beginVop ran.
                sink.endVop();
                return n;
            }
            default: {
                // The first two tests together cover every n below 32, so only n from 32 to 47
                // reaches the layer header parser.
                if (n >= 0 && n <= 31 || n < 32 || n > 47) {
                    break;
                }
                // The parsed layer goes to the sink; VOP packets obtain their layer through
                // layerSource instead.
                sink.setLayer(Mpeg4Parser.readVisualObjectLayerHeader(reader));
                break;
            }
        }
        return n;
    }

    /**
     * Sign and magnitude, not two's complement: a 0 sign bit means positive, so a 1 followed by 12
     * bits of value 5 gives -5.
     */
    private static int readSigned12(bitstream.BitReader reader) {
        int sign = reader.readBit() == 0 ? 1 : -1;
        return sign * reader.readBits(12);
    }

    /**
     * Reads a video object layer header field by field in bit-stream order, keeping the fields
     * later parsing needs and reading the rest only to move past them. It finishes by listing the
     * top-left corner of every 16 by 16 macroblock and storing the layer's macroblock limit. Every
     * conditional read must match the stream exactly, since one missed bit shifts all later
     * fields.
     */
    private static VideoObjectLayer readVisualObjectLayerHeader(bitstream.BitReader reader) {
        VideoObjectLayer layer = new VideoObjectLayer();
        // A 1-bit and an 8-bit field are passed over.
        reader.readBit();
        reader.readByte();
        // With the identifier flag set, verid and a 3-bit field follow; otherwise verid keeps the
        // value a new VideoObjectLayer starts with.
        if (reader.readBit() != 0) {
            layer.verid = reader.readBits(4);
            reader.readBits(3);
        }
        layer.aspectRatioInfo = reader.readBits(4);
        // Aspect ratio code 15 is followed by two extra bytes.
        if (layer.aspectRatioInfo == 15) {
            reader.readByte();
            reader.readByte();
        }
        // When this flag is set, 2 bits and 1 bit follow, then, behind another flag, a run of 15-,
        // 3- and 11-bit fields with single bits between them.
        if (reader.readBit() != 0) {
            reader.readBits(2);
            reader.readBit();
            if (reader.readBit() != 0) {
                reader.readBits(15);
                reader.readBit();
                reader.readBits(15);
                reader.readBit();
                reader.readBits(15);
                reader.readBit();
                reader.readBits(3);
                reader.readBits(11);
                reader.readBit();
                reader.readBits(15);
                reader.readBit();
            }
        }
        // Shape 0 is the only value decodeVideoPacket accepts for VOPs; 2 skips most fields below
        // and 3 adds extra ones.
        layer.shape = reader.readBits(2);
        if (layer.shape == 3) {
            if (layer.verid != 1) {
                reader.readBits(4);
            }
        }
        // The 16-bit time increment resolution sits between two single bits; a following flag adds
        // a field log2Ceil(resolution) bits wide.
        reader.readBit();
        layer.timeIncrementResolution = reader.readBits(16);
        reader.readBit();
        if (reader.readBit() != 0) {
            reader.readBits(Mpeg4Parser.log2Ceil(layer.timeIncrementResolution));
        }
        // Everything down to the scalability block is present only for shapes other than 2.
        if (layer.shape != 2) {
            // Width and height, 13 bits each, are read only for shape 0; other shapes keep the
            // starting values of VideoObjectLayer.
            if (layer.shape == 0) {
                reader.readBit();
                layer.width = reader.readBits(13);
                reader.readBit();
                layer.height = reader.readBits(13);
                reader.readBit();
            }
            layer.interlaced = reader.readBit();
            reader.readBit();
            // verid 1 uses a 1-bit sprite mode and later versions 2 bits, so only the latter can
            // give mode 2 or 3.
            if (layer.verid == 1) {
                layer.spriteEnable = reader.readBit();
            } else {
                layer.spriteEnable = reader.readBits(2);
            }
            // Any sprite mode reads 6 + 2 + 1 bits; modes other than 2 first read two 13-bit
            // fields and two signed 12-bit values with single bits after each, plus one more bit
            // at the end.
            if (layer.spriteEnable != 0) {
                if (layer.spriteEnable != 2) {
                    reader.readBits(13);
                    reader.readBit();
                    reader.readBits(13);
                    reader.readBit();
                    Mpeg4Parser.readSigned12(reader);
                    reader.readBit();
                    Mpeg4Parser.readSigned12(reader);
                    reader.readBit();
                }
                reader.readBits(6);
                reader.readBits(2);
                reader.readBit();
                if (layer.spriteEnable != 2) {
                    reader.readBit();
                }
            }
            // For verid other than 1, non-rectangular shapes carry one extra bit here.
            if (layer.verid != 1 && layer.shape != 0) {
                reader.readBit();
            }
            // quantPrecision is assigned only when this flag is set; otherwise it keeps
            // VideoObjectLayer's starting value, which VOP headers then use as the quantiser
            // width.
            if (reader.readBit() != 0) {
                layer.quantPrecision = reader.readBits(4);
                reader.readBits(4);
            }
            // Shape 3 adds three single-bit fields.
            if (layer.shape == 3) {
                reader.readBit();
                reader.readBit();
                reader.readBit();
            }
            // A nonzero quantType brings two load flags, each followed by a 64-entry matrix when
            // set, and for shape 3 up to three pairs of extra matrices.
            layer.quantType = reader.readBit();
            if (layer.quantType != 0) {
                if (reader.readBit() == 0) {
                    int[] intraMatrix = Mpeg4Util.defaultIntraMatrix;
                } else {
                    Mpeg4Parser.readQuantMatrix(reader);
                }
                if (reader.readBit() == 0) {
                    int[] interMatrix = Mpeg4Util.defaultInterMatrix;
                } else {
                    Mpeg4Parser.readQuantMatrix(reader);
                }
                // Shape 3 keeps its per-component matrices; a slot stays null when its load bit is
                // 0.
                if (layer.shape == 3) {
                    layer.intraQuantMatrices = new int[3][];
                    layer.nonIntraQuantMatrices = new int[3][];
                    int k = 0;
                    while (k < layer.intraQuantMatrices.length) {
                        if (reader.readBit() != 0) {
                            layer.intraQuantMatrices[k] = Mpeg4Parser.readQuantMatrix(reader);
                        }
                        if (reader.readBit() != 0) {
                            layer.nonIntraQuantMatrices[k] = Mpeg4Parser.readQuantMatrix(reader);
                        }
                        ++k;
                    }
                }
            }
            // verid other than 1 adds one bit here.
            if (layer.verid != 1) {
                reader.readBit();
            }
            // A 0 flag means complexity estimation data follows; its flags later decide which
            // bytes readFlagsFor consumes in each VOP header.
            if (reader.readBit() == 0) {
                VideoObjectLayer.ComplexityEstimation estimation;
                (estimation = new VideoObjectLayer.ComplexityEstimation()).estimationMethod = reader.readBits(2);
                // Methods 0 and 1 carry the flag groups; a larger method value attaches an
                // estimation with no flags read, which readFlagsFor treats as having no per-VOP
                // data.
                if (estimation.estimationMethod <= 1) {
                    estimation.shapeDisable = reader.readBit();
                    if (estimation.shapeDisable == 0) {
                        estimation.opaque = reader.readBit();
                        estimation.transparent = reader.readBit();
                        estimation.intraCae = reader.readBit();
                        estimation.interCae = reader.readBit();
                        estimation.noUpdate = reader.readBit();
                        estimation.upsampling = reader.readBit();
                    }
                    // Each group starts with a disable bit; only a 0 bit reads the group's flags,
                    // and unread flags keep their starting values.
                    estimation.textureSet1Disable = reader.readBit();
                    if (estimation.textureSet1Disable == 0) {
                        estimation.intraBlocks = reader.readBit();
                        estimation.interBlocks = reader.readBit();
                        estimation.inter4vBlocks = reader.readBit();
                        estimation.notCodedBlocks = reader.readBit();
                    }
                    // The single bits between groups are passed over.
                    reader.readBit();
                    estimation.textureSet2Disable = reader.readBit();
                    if (estimation.textureSet2Disable == 0) {
                        estimation.dctCoefs = reader.readBit();
                        estimation.dctLines = reader.readBit();
                        estimation.vlcSymbols = reader.readBit();
                        estimation.vlcBits = reader.readBit();
                    }
                    estimation.motionCompensationDisable = reader.readBit();
                    if (estimation.motionCompensationDisable == 0) {
                        estimation.apm = reader.readBit();
                        estimation.npm = reader.readBit();
                        estimation.interpolateMcQ = reader.readBit();
                        estimation.forwBackMcQ = reader.readBit();
                        estimation.halfpel2 = reader.readBit();
                        estimation.halfpel4 = reader.readBit();
                    }
                    reader.readBit();
                    // Method 1 alone adds the version-2 group.
                    if (estimation.estimationMethod == 1) {
                        estimation.version2Disable = reader.readBit();
                        if (estimation.version2Disable == 0) {
                            estimation.sadct = reader.readBit();
                            estimation.quarterpel = reader.readBit();
                        }
                    }
                }
                layer.complexityEstimation = estimation;
            }
            // One bit is passed over, then the bit stored as resyncMarkerDisable; when that bit is
            // set one more bit follows.
            reader.readBit();
            layer.resyncMarkerDisable = reader.readBit();
            if (layer.resyncMarkerDisable != 0) {
                reader.readBit();
            }
            // newpredEnable and reducedResolutionEnable are read only for verid other than 1; VOP
            // parsing consults both.
            if (layer.verid != 1) {
                layer.newpredEnable = reader.readBit();
                if (layer.newpredEnable != 0) {
                    reader.readBits(2);
                    reader.readBit();
                }
                layer.reducedResolutionEnable = reader.readBit();
            }
            if (reader.readBit() != 0) {
                layer.scalability = new VideoObjectLayer.Scalability();
                layer.scalability.hierarchyType = reader.readBit();
                reader.readBits(4);
                reader.readBit();
                reader.readBits(5);
                reader.readBits(5);
                reader.readBits(5);
                reader.readBits(5);
                reader.readBit();
                // Shape 1 with hierarchy type 0 adds two bits and four 5-bit fields.
                if (layer.shape == 1 && layer.scalability.hierarchyType == 0) {
                    reader.readBit();
                    reader.readBit();
                    reader.readBits(5);
                    reader.readBits(5);
                    reader.readBits(5);
                    reader.readBits(5);
                }
            }
        } else if (layer.verid != 1) {
            // For shape 2 with verid other than 1, a flag may create a scalability record followed
            // by a 4-bit and four 5-bit fields.
            if (reader.readBit() != 0) {
                layer.scalability = new VideoObjectLayer.Scalability();
                reader.readBits(4);
                reader.readBits(5);
                reader.readBits(5);
                reader.readBits(5);
                reader.readBits(5);
            }
            reader.readBit();
        }
        // The array length comes from Mpeg4Util.layerMacroblockCount and must cover every position
        // the loops write, or the store throws ArrayIndexOutOfBoundsException.
        layer.macroblockPositions = new int[Mpeg4Util.layerMacroblockCount(layer)][2];
        // Positions fill in raster order from index 0, since index is pre-incremented. A 40 by 20
        // layer gives columns 0, 16, 32 and rows 0, 16: six entries, from {0,0} to {32,16}.
        int index = -1;
        int top = 0;
        while (top < layer.height) {
            int left = 0;
            while (left < layer.width) {
                int[][] positions = layer.macroblockPositions;
                int slot = ++index;
                int[] position = new int[]{left, top};
                positions[slot] = position;
                left += 16;
            }
            top += 16;
        }
        // readMotionVectors and readMotionVectorsSimple read this field, while the interlaced loop
        // in decodeVideoPacket calls Mpeg4Util.macroblockLimit again.
        layer.macroblockLimit = Mpeg4Util.macroblockLimit(layer);
        return layer;
    }

    /**
     * Reads a video packet header after a resync marker: if byte-alignment stuffing is at the
     * reader it skips the stuffing and marker, then reads the first macroblock number, a 5-bit
     * quantiser, an optional repeat of the VOP header fields and the newpred fields. It updates
     * and returns the same vop.
     */
    private static Vop readPredictionHeader(Vop vop, bitstream.BitReader reader) {
        int stuffing;
        // Same stuffing rule as readFlagBits: the bits to the next byte boundary, or 8 when
        // aligned.
        if ((stuffing = reader.bitsRemaining() & 7) == 0) {
            stuffing = 8;
        }
        if (reader.peekBits(stuffing) == -1 >>> 64 - stuffing >>> 1) {
            // The marker width follows the coding type: 16 + forwardFcode bits for P VOPs, 17 for
            // the rest; a P VOP with stuffing 8 and fcode 1 skips 25 bits.
            reader.skipBits(stuffing + (vop.codingType == 1 ? 16 + vop.forwardFcode : 17));
        }
        // The macroblock number is log2Ceil of the macroblock count wide, so 396 macroblocks give
        // 9 bits; reduced-resolution layers take the count from the layer, others from the VOP.
        vop.macroblockNumber = reader.readBits(Mpeg4Parser.log2Ceil(vop.layer.reducedResolutionEnable != 0 ? Mpeg4Util.layerMacroblockCount(vop.layer) : Mpeg4Util.vopMacroblockCount(vop)));
        // The quantiser here is always 5 bits, whatever the layer's quantPrecision.
        vop.quantizer = reader.readBits(5);
        // A set header-extension bit repeats the timing and coding-type fields; the new coding
        // type then decides the marker width of the next packet.
        if (reader.readBit() != 0) {
            Mpeg4Parser.countOnes(reader);
            reader.readBit();
            vop.timeIncrement = reader.readBits(Mpeg4Parser.log2Ceil(vop.layer.timeIncrementResolution));
            reader.readBit();
            vop.codingType = reader.readBits(2);
            vop.intraDcVlcThreshold = reader.readBits(3);
            switch (vop.codingType) {
                case 0: {
                    if (vop.layer.reducedResolutionEnable != 0) {
                        reader.readBit();
                    }
                    break;
                }
                case 1: {
                    if (vop.layer.reducedResolutionEnable != 0) {
                        reader.readBit();
                    }
                    vop.forwardFcode = reader.readBits(3);
                    break;
                }
                case 2: {
                    vop.forwardFcode = reader.readBits(3);
                    reader.readBits(3);
                    break;
                }
                default:
                    break;
            }
        }
        // As in the VOP header, the newpred widths depend on the time increment.
        if (vop.layer.newpredEnable != 0) {
            reader.readBits(3 + Mpeg4Parser.log2Ceil(vop.timeIncrement));
            if (reader.readBit() != 0) {
                reader.readBits(3 + Mpeg4Parser.log2Ceil(vop.timeIncrement));
                reader.readBit();
            }
        }
        return vop;
    }

    /**
     * Consumes the per-VOP complexity data the layer's flags announce: one byte per set flag,
     * except 4 bits for vlcBits, in a fixed order for each coding type. The order matters because
     * each read moves the reader. Returns a new Estimation.
     */
    private static Vop.Estimation readFlagsFor(bitstream.BitReader reader, VideoObjectLayer.ComplexityEstimation estimation, int codingType, int spriteMode) {
        Vop.Estimation result = new Vop.Estimation();
        // Estimation methods above 1 have no per-VOP fields, so nothing is read.
        if (estimation.estimationMethod > 1) {
            return result;
        }
        // Types 0 to 2 share the shape and intra groups; 1 adds the inter and motion flags, 2
        // further adds interpolateMcQ, and type 3 reads a reduced set only in sprite mode 1.
        switch (codingType) {
            case 0: {
                if (estimation.opaque != 0) {
                    reader.readByte();
                }
                if (estimation.transparent != 0) {
                    reader.readByte();
                }
                if (estimation.intraCae != 0) {
                    reader.readByte();
                }
                if (estimation.interCae != 0) {
                    reader.readByte();
                }
                if (estimation.noUpdate != 0) {
                    reader.readByte();
                }
                if (estimation.upsampling != 0) {
                    reader.readByte();
                }
                if (estimation.intraBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.notCodedBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.dctCoefs != 0) {
                    reader.readByte();
                }
                if (estimation.dctLines != 0) {
                    reader.readByte();
                }
                if (estimation.vlcSymbols != 0) {
                    reader.readByte();
                }
                if (estimation.vlcBits != 0) {
                    reader.readBits(4);
                }
                if (estimation.sadct != 0) {
                    reader.readByte();
                    break;
                }
                break;
            }
            case 1: {
                if (estimation.opaque != 0) {
                    reader.readByte();
                }
                if (estimation.transparent != 0) {
                    reader.readByte();
                }
                if (estimation.intraCae != 0) {
                    reader.readByte();
                }
                if (estimation.interCae != 0) {
                    reader.readByte();
                }
                if (estimation.noUpdate != 0) {
                    reader.readByte();
                }
                if (estimation.upsampling != 0) {
                    reader.readByte();
                }
                if (estimation.intraBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.notCodedBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.dctCoefs != 0) {
                    reader.readByte();
                }
                if (estimation.dctLines != 0) {
                    reader.readByte();
                }
                if (estimation.vlcSymbols != 0) {
                    reader.readByte();
                }
                if (estimation.vlcBits != 0) {
                    reader.readBits(4);
                }
                if (estimation.interBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.inter4vBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.apm != 0) {
                    reader.readByte();
                }
                if (estimation.npm != 0) {
                    reader.readByte();
                }
                if (estimation.forwBackMcQ != 0) {
                    reader.readByte();
                }
                if (estimation.halfpel2 != 0) {
                    reader.readByte();
                }
                if (estimation.halfpel4 != 0) {
                    reader.readByte();
                }
                if (estimation.sadct != 0) {
                    reader.readByte();
                }
                if (estimation.quarterpel != 0) {
                    reader.readByte();
                    break;
                }
                break;
            }
            case 2: {
                if (estimation.opaque != 0) {
                    reader.readByte();
                }
                if (estimation.transparent != 0) {
                    reader.readByte();
                }
                if (estimation.intraCae != 0) {
                    reader.readByte();
                }
                if (estimation.interCae != 0) {
                    reader.readByte();
                }
                if (estimation.noUpdate != 0) {
                    reader.readByte();
                }
                if (estimation.upsampling != 0) {
                    reader.readByte();
                }
                if (estimation.intraBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.notCodedBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.dctCoefs != 0) {
                    reader.readByte();
                }
                if (estimation.dctLines != 0) {
                    reader.readByte();
                }
                if (estimation.vlcSymbols != 0) {
                    reader.readByte();
                }
                if (estimation.vlcBits != 0) {
                    reader.readBits(4);
                }
                if (estimation.interBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.inter4vBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.apm != 0) {
                    reader.readByte();
                }
                if (estimation.npm != 0) {
                    reader.readByte();
                }
                if (estimation.forwBackMcQ != 0) {
                    reader.readByte();
                }
                if (estimation.halfpel2 != 0) {
                    reader.readByte();
                }
                if (estimation.halfpel4 != 0) {
                    reader.readByte();
                }
                if (estimation.interpolateMcQ != 0) {
                    reader.readByte();
                }
                if (estimation.sadct != 0) {
                    reader.readByte();
                }
                if (estimation.quarterpel != 0) {
                    reader.readByte();
                    break;
                }
                break;
            }
            case 3: {
                // Type 3 reads nothing for any sprite mode other than 1.
                if (spriteMode != 1) return result;
                if (estimation.intraBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.notCodedBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.dctCoefs != 0) {
                    reader.readByte();
                }
                if (estimation.dctLines != 0) {
                    reader.readByte();
                }
                if (estimation.vlcSymbols != 0) {
                    reader.readByte();
                }
                if (estimation.vlcBits != 0) {
                    reader.readBits(4);
                }
                if (estimation.interBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.inter4vBlocks != 0) {
                    reader.readByte();
                }
                if (estimation.apm != 0) {
                    reader.readByte();
                }
                if (estimation.npm != 0) {
                    reader.readByte();
                }
                if (estimation.forwBackMcQ != 0) {
                    reader.readByte();
                }
                if (estimation.halfpel2 != 0) {
                    reader.readByte();
                }
                if (estimation.halfpel4 != 0) {
                    reader.readByte();
                }
                if (estimation.interpolateMcQ != 0) {
                    reader.readByte();
                    break;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Reads the intra macroblocks of an I VOP and passes each to sink.addMacroblock. Per
     * macroblock: a type code, then for non-stuffing codes an AC prediction bit, a luma pattern, a
     * 2-bit quantiser change for type 4, an interlace bit when the layer is interlaced, and the
     * residual. The loop stops at the layer's macroblock limit, at a resync marker (17 bits after
     * stuffing equal to 1) or when the 23 bits after stuffing are all zero.
     */
    private static void readMotionVectors(bitstream.BitReader reader, Vop vop, MacroblockPool pool, VopSink sink) {
        int interlaced = vop.layer.interlaced != 0 ? 1 : 0;
        // Starts one below vop.macroblockNumber because mb is incremented at the top; after a
        // packet header that number is the packet's first macroblock.
        int mb = vop.macroblockNumber - 1;
        do {
            ++mb;
            IntArrayCode typeCode = (IntArrayCode) BaseMath.readCode(reader, Mpeg4CodeTables.intraMcbpcTable, 9);
            // Stuffing has no AC prediction bit; -1 records that none was read.
            int acPrediction = typeCode != Mpeg4Util.stuffingCode ? reader.readBit() : -1;
            if (typeCode != Mpeg4Util.stuffingCode) {
                DualTableCode pattern = (DualTableCode) BaseMath.readCode(reader, Mpeg4CodeTables.cbpyTable, 6);
                int quantDelta = typeCode.intValue == 4 ? reader.readBits(2) : -1;
                if (interlaced != 0) {
                    reader.readBit();
                }
                MacroblockParams params = new MacroblockParams(mb, typeCode, pattern, quantDelta, pool.blocks, acPrediction);
                // The sink receives the params, numbered mb, only after their residual has been
                // read.
                sink.addMacroblock(vop, Mpeg4Parser.readMacroblockResidual(reader, params, pool));
            } else {
                --mb;   // stuffing is no macroblock
            }
        } while (mb < vop.layer.macroblockLimit && Mpeg4Parser.readFlagBits(reader, 17) != 1 && Mpeg4Parser.readFlagBits(reader, 23) != 0);
    }

    /**
     * Reads the macroblocks of a progressive P VOP until the layer's macroblock limit, a resync
     * marker of 16 + forwardFcode bits after stuffing, or 23 zero bits after stuffing. Vectors and
     * coefficients are read to move past them; there is no sink to receive them.
     */
    private static void readMotionVectorsSimple(bitstream.BitReader reader, Vop vop, MacroblockPool pool) {
        int mb = vop.macroblockNumber - 1;
        do {
            ++mb;
            // A 1 bit means not coded: no further bits, but the macroblock number still advances.
            if (reader.readBit() != 1) {
                IntArrayCode typeCode = (IntArrayCode) BaseMath.readCode(reader, Mpeg4CodeTables.interMcbpcTable, 9);
                // An AC prediction bit follows only for type values of 3 or more.
                int acPrediction = typeCode.intValue >= 3 ? reader.readBit() : -1;
                if (typeCode != Mpeg4Util.stuffingCode) {
                    DualTableCode pattern = (DualTableCode) BaseMath.readCode(reader, Mpeg4CodeTables.cbpyTable, 6);
                    int quantDelta = -1;
                    // Type 0 has one vector pair, type 1 a quantiser change and one pair, type 2
                    // four pairs and type 4 only a quantiser change; type 3 reads nothing here.
                    switch (typeCode.intValue) {
                        case 0: {
                            Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                            break;
                        }
                        case 1: {
                            quantDelta = reader.readBits(2);
                            Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                            break;
                        }
                        case 2: {
                            int k = 0;
                            do {
                                if (k >= 4) break;
                                Mpeg4Parser.skipVlc(reader, vop.forwardFcode);
                                ++k;
                            } while (true);
                            break;
                        }
                        case 4: {
                            quantDelta = reader.readBits(2);
                            break;
                        }
                        default:
                            break;
                    }
                    // Intra types read DC values and intra coefficients; inter types read
                    // inter-table coefficients for each coded luma block (pattern.codeLengths) and
                    // chroma block (chromaFlags).
                    if (typeCode.intValue >= 3) {
                        MacroblockParams params = new MacroblockParams(mb, typeCode, pattern, quantDelta, pool.blocks, acPrediction);
                        Mpeg4Parser.readMacroblockResidual(reader, params, pool);
                    } else {
                        int luma = 0;
                        do {
                            if (luma >= 4) break;
                            if (pattern.codeLengths[luma] != 0) {
                                Mpeg4Parser.readCoeffsChroma(reader, new ArrayList<VlcEntry>());
                            }
                            ++luma;
                        } while (true);
                        int chroma = 0;
                        do {
                            if (chroma >= 2) break;
                            if (typeCode.chromaFlags[chroma] != 0) {
                                Mpeg4Parser.readCoeffsChroma(reader, new ArrayList<VlcEntry>());
                            }
                            ++chroma;
                        } while (true);
                    }
                }
            }
            // The three exit checks run after every macroblock, including not-coded and stuffing
            // ones; the limit test comes first, so nothing is peeked once the limit is reached.
            if (mb >= vop.layer.macroblockLimit) return;
            if (Mpeg4Parser.readFlagBits(reader, 16 + vop.forwardFcode) == 1) return;
            if (Mpeg4Parser.readFlagBits(reader, 23) == 0) return;
        } while (true);
    }

    /**
     * Fills the six block slots in params.blocks from the pool: each block's DC size code and
     * value come first, then, if coded, intra coefficients appended to the block's entries up to
     * the last flag. Luma uses dcLumaTable with 11 passed as the limit and codeValues for the
     * coded flags; chroma uses dcChromaTable with 12 and chromaFlags.
     */
    private static MacroblockParams readMacroblockResidual(bitstream.BitReader reader, MacroblockParams params, MacroblockPool pool) {
        int luma = 0;
        do {
            if (luma >= 4) break;
            int dc = Mpeg4Parser.readVlc(reader, Mpeg4CodeTables.dcLumaTable, 11);
            // The DC is read for every block, coded or not.
            boolean coded = params.patternCode.codeValues[luma] != 0;
            params.blocks[luma] = pool.acquire(luma, dc, coded);
            if (coded) {
                Mpeg4Parser.readCoeffsLuma(reader, params.blocks[luma].entries);
            }
            ++luma;
        } while (true);
        int chroma = 0;
        do {
            if (chroma >= 2) return params;
            int dc = Mpeg4Parser.readVlc(reader, Mpeg4CodeTables.dcChromaTable, 12);
            int index = chroma + 4;
            boolean coded = params.typeCode.chromaFlags[chroma] != 0;
            params.blocks[index] = pool.acquire(index, dc, coded);
            if (coded) {
                Mpeg4Parser.readCoeffsLuma(reader, params.blocks[index].entries);
            }
            ++chroma;
        } while (true);
    }

    /**
     * Decodes a DC differential: the table gives a size, and size bits then carry the value, their
     * first bit telling positive from negative. Size 3 with bits 1,01 gives 4 + 1 = 5; with bits
     * 0,01 it gives -8 + 1 + 1 = -6.
     */
    private static int readVlc(bitstream.BitReader reader, TreeNode table, int maxBits) {
        ByteCode size;
        // Size 0 means a zero differential with no further bits.
        switch ((size = (ByteCode) BaseMath.readCode(reader, table, maxBits)).byteValue) {
            case 0: {
                return 0;
            }
            case 1: {
                // Size 1 is a single bit: 0 gives -1 and 1 gives +1.
                return reader.readBit() == 0 ? -1 : 1;
            }
        }
        int positive = reader.readBit();
        int rest = reader.readBits(size.byteValue - 1);
        // Sizes above 8 are followed by one more bit that is consumed and not part of the value.
        if (size.byteValue > 8) {
            reader.readBit();
        }
        // Positive values span 2^(size-1) to 2^size - 1.
        if (positive != 0) return (1 << size.byteValue - 1) + rest;
        // Negative values span -(2^size - 1) to -2^(size-1), mirroring the positive range.
        return - (1 << size.byteValue) + 1 + rest;
    }

    // Reads the horizontal and vertical motion vector differences.
    private static void skipVlc(bitstream.BitReader reader, int fcode) {
        // After the decrement fcode is the residual width: fcode 3 gives 2 extra bits per
        // component and fcode 1 gives none.
        fcode--;
        HalfValueCode horizontal = (HalfValueCode) BaseMath.readCode(reader, Mpeg4CodeTables.motionVectorTable, 13);
        // Residual bits follow only a nonzero code value; both components use the same table and
        // width.
        if (fcode != 0 && horizontal.halfValue != 0) {
            reader.readBits(fcode);
        }
        HalfValueCode vertical = (HalfValueCode) BaseMath.readCode(reader, Mpeg4CodeTables.motionVectorTable, 13);
        if (fcode != 0 && vertical.halfValue != 0) {
            reader.readBits(fcode);
        }
    }

    /**
     * Reads intra macroblock headers and their DC values up to a 19-bit marker, skips the marker,
     * then reads one bit and a luma pattern code for each macroblock read before it. It tracks the
     * quantiser locally and passes nothing to a sink.
     */
    private static void skipDebugBlocks(bitstream.BitReader reader, Vop vop) {
        int limit = Mpeg4Util.macroblockLimit(vop.layer);
        // count ends as the number of macroblocks minus one: three macroblocks leave it at 2, and
        // the loop after the marker then runs k = 0, 1, 2.
        int count = -1;
        int quantizer = vop.quantizer;
        do {
            ++count;
            IntArrayCode typeCode = (IntArrayCode) BaseMath.readCode(reader, Mpeg4CodeTables.intraMcbpcTable, 9);
            if (typeCode != Mpeg4Util.stuffingCode) {
                // Type 4 adds a 2-bit change, applied to the local quantiser through
                // MpegTables.adjustQuant.
                int quantDelta = typeCode.intValue == 4 ? reader.readBits(2) : -1;
                if (typeCode.intValue == 4) {
                    quantizer = MpegTables.adjustQuant(quantizer, quantDelta);
                }
                int luma = 0;
                do {
                    if (luma >= 4) break;
                    Mpeg4Parser.readVlc(reader, Mpeg4CodeTables.dcLumaTable, 11);
                    ++luma;
                } while (true);
                int chroma = 0;
                do {
                    if (chroma >= 2) break;
                    Mpeg4Parser.readVlc(reader, Mpeg4CodeTables.dcChromaTable, 12);
                    ++chroma;
                } while (true);
            } else {
                --count;   // stuffing is no macroblock
            }
        } while (reader.peekBits(19) != 438273);
        // The loop test only peeks at the marker, so it is skipped here explicitly.
        reader.skipBits(19);
        // The second part has one bit and one cbpy code per counted macroblock, in the same order
        // as the first part.
        for (int k = 0; k <= count; k++) {
            reader.readBit();
            BaseMath.readCode(reader, Mpeg4CodeTables.cbpyTable, 6);
        }
    }

    /**
     * Advances one bit at a time, at least once, until the next 17 bits equal the value looked
     * for; no macroblock syntax is read.
     */
    private static void skipToMarker(bitstream.BitReader reader, Vop vop) {
        Mpeg4Util.macroblockLimit(vop.layer);
        int count = -1;
        do {
            ++count;
            reader.skipBits(1);
        } while (reader.peekBits(17) != 126977);
    }

    /**
     * Returns the bytes of a user-data block that starts at the reader, or BitStreamUtil.EMPTY
     * with nothing consumed when the next 32 bits are not its start code.
     */
    private static byte[] readUserData(bitstream.BitReader reader) {
        // The 24-bit prefix must be 1, that is 23 zeros and a one, as in every start code.
        if (reader.peekBits(24) != 1) {
            return BitStreamUtil.EMPTY;
        }
        // The fourth byte must be 178, the code that decodeVideoPacket itself passes over without
        // reading anything.
        if ((reader.peekBits(32) & 0xff) != 178) {
            return BitStreamUtil.EMPTY;
        }
        // Only once both checks pass are the 32 code bits consumed.
        reader.skipBits(32);
        return BitStreamUtil.readBytesUntilStartCode(reader);
    }

    /**
     * Reads up to 64 8-bit entries, stored in the order read; a 0 entry ends the list early and
     * the rest repeat the last value read. Values 10, 20, 0 give 10, 20 and then 20 in every
     * remaining slot.
     */
    private static int[] readQuantMatrix(bitstream.BitReader reader) {
        int[] matrix = new int[64];
        // If the very first entry is 0, previous keeps 8 and the whole matrix becomes 8.
        int previous = 8;
        matrix[0] = 8;
        int index = 0;
        do {
            int value;
            if ((value = reader.readBits(8)) == 0) {
                // the remaining entries repeat the last value read
                while (index < 64) {
                    matrix[index++] = previous;
                }
                return matrix;
            }
            // Nonzero values are stored and remembered; at most 64 are read, so a full matrix has
            // no terminating 0.
            previous = value;
            matrix[index++] = value;
        } while (index < 64);
        return matrix;
    }

    /**
     * Reads intra-table coefficient codes into list until one has a nonzero last flag, returning
     * the same list. The escape code selects one of three forms: bit 0 moves the level away from
     * zero by intraEscapeOffsets1[run][last]; bits 10 add intraEscapeOffsets2[|level|][last] + 1
     * to the run; bits 11 give last, a 6-bit run and a 12-bit level between single bits.
     */
    private static List<VlcEntry> readCoeffsLuma(bitstream.BitReader reader, List<VlcEntry> list) {
        VlcEntry entry;
        do {
            VlcEntry decoded;
            Code raw;
            if ((raw = BaseMath.readCodeLimited(reader, Mpeg4CodeTables.intraCoeffTable, 10, 13)) != Mpeg4Util.escapeCode) {
                decoded = (VlcEntry) raw;
            } else {
                int last;
                int run;
                int level;
                if (reader.readBit() == 0) {
                    VlcEntry base = (VlcEntry) BaseMath.readCodeLimited(reader, Mpeg4CodeTables.intraCoeffTable, 10, 13);
                    last = base.last;
                    run = base.run;
                    // A positive base level grows upward and a negative one downward, so the sign
                    // is kept.
                    level = base.level + (base.level > 0 ? 1 : -1) * Mpeg4Util.intraEscapeOffsets1[run][last];
                } else if (reader.readBit() == 0) {
                    VlcEntry base = (VlcEntry) BaseMath.readCodeLimited(reader, Mpeg4CodeTables.intraCoeffTable, 10, 13);
                    last = base.last;
                    level = base.level;
                    run = base.run + Mpeg4Util.intraEscapeOffsets2[Math.abs(level)][last] + 1;
                } else {
                    last = reader.readBit();
                    run = reader.readBits(6);
                    reader.readBit();
                    // The level's first bit acts as the sign of a 12-bit two's complement value: 0
                    // then 5 gives 5, while 1 then 2047 gives 2047 - 2048 = -1.
                    level = reader.readBit() == 0 ? reader.readBits(11) : reader.readBits(11) - 2048;
                    reader.readBit();
                }
                decoded = new VlcEntry(last, run, level);
            }
            entry = decoded;
            list.add(entry);
        } while (entry.last == 0);
        return list;
    }

    /**
     * Same three escape forms as readCoeffsLuma, but every lookup and offset uses the inter
     * tables.
     */
    private static List<VlcEntry> readCoeffsChroma(bitstream.BitReader reader, List<VlcEntry> list) {
        VlcEntry entry;
        do {
            VlcEntry decoded;
            Code raw;
            if ((raw = BaseMath.readCodeLimited(reader, Mpeg4CodeTables.interCoeffTable, 10, 13)) != Mpeg4Util.escapeCode) {
                decoded = (VlcEntry) raw;
            } else {
                int last;
                int run;
                int level;
                if (reader.readBit() == 0) {
                    VlcEntry base = (VlcEntry) BaseMath.readCodeLimited(reader, Mpeg4CodeTables.interCoeffTable, 10, 13);
                    last = base.last;
                    run = base.run;
                    level = base.level + (base.level > 0 ? 1 : -1) * Mpeg4Util.interEscapeOffsets1[run][last];
                } else if (reader.readBit() == 0) {
                    VlcEntry base = (VlcEntry) BaseMath.readCodeLimited(reader, Mpeg4CodeTables.interCoeffTable, 10, 13);
                    last = base.last;
                    level = base.level;
                    run = base.run + Mpeg4Util.interEscapeOffsets2[Math.abs(level)][last] + 1;
                } else {
                    last = reader.readBit();
                    run = reader.readBits(6);
                    reader.readBit();
                    level = reader.readBit() == 0 ? reader.readBits(11) : reader.readBits(11) - 2048;
                    reader.readBit();
                }
                decoded = new VlcEntry(last, run, level);
            }
            entry = decoded;
            list.add(entry);
        } while (entry.last == 0);
        return list;
    }

    /**
     * Counts one bits up to the terminating zero, which is consumed but not counted: bits 1,1,0
     * give 2 and use three bits.
     */
    private static int countOnes(bitstream.BitReader reader) {
        int count = 0;
        while (reader.readBit() != 0) {
            count++;
        }
        return count;
    }

    /**
     * Scans the stream frame by frame from its current position: each frame starts with an 8-byte
     * header that gives its size, and one sample entry records its start time, byte position and
     * size. Every frame advances the clock by 1536 samples.
     */
    public static ContainerMediaFileReader.ReaderSource readAudioTrack(SeekableInputStream input) throws IOException {
        byte[] header = new byte[8];
        MediaSampleFactory factory = new MediaSampleFactory();
        List samples = new ChunkedList<>();
        byte[] firstHeader = null;
        long timestamp = 0L;
        SampleClock clock = null;
        while (input.available() > 0) {
            long position = input.position();
            // Scanning stops at the first short header read, so a trailing partial header adds no
            // sample.
            if (input.read(header) < header.length) break;
            // The clock is built once, from the first header's sample rate index, and that header
            // is kept as the track's header.
            if (firstHeader == null) {
                clock = new SampleClock(Ac3Util.sampleRate(Ac3Util.sampleRateIndex(firstHeader = ByteArrays.copyHeader(header))));
            }
            // The 8 header bytes are already read, so only frameSize - 8 bytes remain to skip.
            int frameSize = Ac3Util.frameSize(header);
            input.skip(frameSize - 8);
            // Each sample's timestamp is the clock time before its own 1536 samples are added: the
            // first frame gets 0, the second the time of 1536 samples.
            clock.advance(1536);
            long next = clock.currentTime();
            samples.add(factory.createAudioSample(timestamp, position, frameSize));
            timestamp = next;
        }
        // With no complete frame, the track info gets a null header and an empty sample list.
        MediaTrackInfo info = MediaUtils.createMediaTrackInfo(0, 11712, firstHeader, samples);
        return new ContainerMediaFileReader.ReaderSource(info, samples);
    }

    /**
     * Writes to outputStream through CodecFilterMediaWriter with the AC3 container and the same
     * 11712 constant that readAudioTrack puts in its track info.
     */
    public static IMediaWriter createWriter(String string, OutputStream outputStream) throws IOException {
        return new CodecFilterMediaWriter(string, MediaContainer.AC3, 11712, outputStream);
    }
}
