/*
 * Parses a bit-level media stream one unit at a time. decodeBlock reads a type byte and sends the
 * unit to readers for slice headers, payload messages, frame headers and frame-level parameter
 * sets, and the decoded headers and parameter sets go to a MediaSink.Listener. A slice header is
 * resolved through ctx.getParams and ctx.getTable by the ids it carries, so it can only be parsed
 * once ctx can return those entries. The sub-block decoders read per-block states, masks and
 * coefficient tokens into context tables; applyEdgeHints first seeds those tables from the
 * neighbouring RowBlocks. Nearly every field comes through readUnsigned, readSignedValue,
 * readTreeValue or direct BitReader calls on the one reader passed in, so reads must happen in
 * exact stream order or everything after them is misparsed.
 */
package codec2;

import bitstream.BitReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method is static and works only on the reader, contexts and blocks passed in; the only
 * shared mutable state is the public scratch array.
 */
public final class BlockParser2 {
    /**
     * Indexed by the 4-bit structure code read in readPayload's type-1 branch, so its 16 entries
     * cover every possible code; entries 9 to 15 are 0, which makes that loop read no entry sets
     * for those codes.
     */
    private static final byte[] iterationCounts = new byte[]{1, 1, 1, 2, 2, 3, 3, 2, 3, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Default refPair for every slice header that codes no pair; the same array instance is shared
     * by all such headers, so writing into res.refPair in that case would change it for all of
     * them.
     */
    private static final int[] zeroPair = new int[]{0, 0};
    public static final int[] scratch = new int[4];
    /**
     * Refers to the very same four-int array as scratch, so a write through either name is seen
     * through the other; neither is synchronized.
     */
    public static final int[] scratchAlias = scratch;

    /**
     * Parses the next block from the bitstream and emits it via callback.
     *
     * @return the block type id
     */
    public static final int decodeBlock(BitReader source, FrameContext ctx, MediaSink.Listener out) {
        // The first byte packs a two-bit value in bits 5-6 and the unit type in bits 0-4, and bit
        // 7 is dropped. For 0x65, (0x65 >> 5) & 3 = 3 and 0x65 & 31 = 5, which gives a type-5
        // slice with nibble 3.
        int firstByte = source.readByte();
        int nibble = (firstByte >> 5 & 0x03);
        firstByte = firstByte & 31;

        // Types without a case consume nothing past the first byte, and the returned id is all the
        // caller gets.
        switch (firstByte) {
            case (1):
            case (5):
                // The slice reuses the MacroblockHeader already held by ctx.state and overwrites
                // its fields in place instead of allocating a new one.
                FrameContext2 mbCtx = ctx.state;
                MacroblockHeader res = mbCtx.info;

                readSliceHeader(source, ctx, mbCtx, res, out, firstByte, nibble);
                break;

            // The payload's parsed result is discarded; this case only advances the reader past
            // the fields readPayload knows.
            case (6):
                readPayload(source, ctx);
                break;

            // Frame headers and parameter sets are handed to the listener and not stored here;
            // readSliceHeader later looks them up through ctx.getTable and ctx.getParams by id.
            case (7):
                out.onChunk(readFrameHeader(source));
                break;

            case (8):
                out.onPacket(readFrameInfo(source, ctx));
                break;

            // Skips a three-bit field and the padding after it; the value is not kept.
            case (9):
                source.readBits(3);
                source.alignToByte();
                break;

            // Point2 only holds two decoded counts: x decides whether the optional part is
            // present, and y + 1 is the width of the two fields that follow. With y = 7, two 8-bit
            // fields are skipped.
            case (13):
                Point2 fd = new Point2();

                readUnsigned(source);
                fd.x = readUnsigned(source);
                if (fd.x != 0) {
                    fd.y = readUnsigned(source);
                    source.readBit();
                    source.readBits(fd.y + 1);
                    source.readBits(fd.y + 1);
                }

                // A final one-bit field, then byte alignment so the next unit starts on a byte.
                source.readBit();
                source.alignToByte();
                break;
        }

        // Returns the 5-bit type (0-31), not the raw byte, so callers never see the nibble bits.
        return firstByte;
    }

    /**
     * Fills res from a slice header in stream order and resolves its parameter set and frame
     * header by id. It then copies the derived per-slice values into mbCtx and hands the reader,
     * now positioned after the header, to out.openTrack. firstByte is the unit type from
     * decodeBlock, and nibble is the two-bit field from the same byte.
     */
    static final void readSliceHeader(BitReader source, FrameContext ctx, FrameContext2 mbCtx, MacroblockHeader res, MediaSink.Listener out, int firstByte, int nibble) {
        // kind later decides whether the hints section is present: only a nonzero nibble reads it.
        res.kind = nibble;
        res.count = readUnsigned(source);
        res.mode = readUnsigned(source);
        res.paramIndex = readUnsigned(source);

        // sliceType is derived from mode through KIND_TABLE; a mode outside the table's range
        // throws ArrayIndexOutOfBoundsException.
        int sliceType = TableConstants.KIND_TABLE[res.mode];

        // The parameter set must already be known to ctx, and its tableId in turn selects the
        // frame header whose sizes set the bit widths below.
        res.params = ctx.getParams(res.paramIndex);
        res.frame = ctx.getTable(res.params.tableId);

        // The two-bit field exists only when the frame header sets separateColor to 1; it is read
        // and dropped.
        if (res.frame.separateColor == 1) {
            source.readBits(2);
        }

        // Frame header widths are stored as the width minus 4: log2MaxFrameNum = 0 means a 4-bit
        // field, and 6 means 10 bits.
        res.value = source.readBits(res.frame.log2MaxFrameNum + 4);
        res.hasSub = 0;
        res.subValue = 0;

        // The sub flag and its follow-up bit exist only when frameMbsOnly is 0; otherwise both
        // stay 0, which later selects the A level tables.
        if (res.frame.frameMbsOnly == 0) {
            res.hasSub = source.readBit();

            if (res.hasSub != 0) {
                res.subValue = source.readBit();
            }
        }

        // Type-5 units carry one extra unsigned field here that type-1 units lack.
        if (firstByte == 5) {
            readUnsigned(source);
        }

        // Reset before the conditional reads so a reused header never keeps values from the
        // previous slice.
        res.refIndex = 0;
        res.refDelta = 0;
        res.refPair = zeroPair;

        // pocType 0 has a field of pocValue + 4 bits, and a signed delta only when the parameter
        // set's flagD is set and the header has no sub flag.
        if (res.frame.pocType == 0) {
            res.refIndex = source.readBits(res.frame.pocValue + 4);

            if (res.params.flagD != 0 && res.hasSub == 0) {
                res.refDelta = readSignedValue(source);
            }
        }

        // pocType 1 with pocFlag 0 reads one or two signed values into a newly allocated pair;
        // when only one is coded, the second slot is 0.
        if (res.frame.pocType == 1 && res.frame.pocFlag == 0) {
            int refA = readSignedValue(source);

            if (res.params.flagD != 0 && res.hasSub == 0) {
                int refB = readSignedValue(source);

                res.refPair = new int[]{refA, refB};
            } else {
                res.refPair = new int[]{refA, 0};
            }
        }

        // A single unsigned field, present when flagW is set, read to stay in sync and then
        // dropped.
        if (res.params.flagW != 0) {
            readUnsigned(source);
        }

        // refA and refB default to the parameter set's values and are replaced only when the slice
        // codes its own override.
        res.refA = res.params.paramN;
        res.refB = res.params.paramO;

        // Types 0 and 3 read one override flag and at most one count. Type 1 reads an extra bit
        // first and then both counts. Other types read nothing here.
        switch (sliceType) {
            case 0:
            case 3:
                res.refMode = source.readBit();

                if (res.refMode != 0) {
                    res.refA = readUnsigned(source);
                }
                break;

            case 1:
                res.extraA = source.readBit();
                res.refMode = source.readBit();

                if (res.refMode != 0) {
                    res.refA = readUnsigned(source);
                    res.refB = readUnsigned(source);
                }
                break;
        }

        MacroblockHeader.Segments seg;
        // The segment section is chosen by mapping sliceType through KIND_TABLE a second time: 2
        // and 4 have none, 1 has two optional lists, and every other value has one optional list.
        switch (TableConstants.KIND_TABLE[sliceType]) {
            case 2:
            case 4:
                seg = null;
                break;

            // Each list has its own presence bit before it; an absent list stays null inside
            // Segments.
            case 1:
                MacroblockHeader.Segments.Pair[] listA = null;
                MacroblockHeader.Segments.Pair[] listB = null;

                if (source.readBit() != 0) {
                    listA = readSegmentList(source);
                }

                if (source.readBit() != 0) {
                    listB = readSegmentList(source);
                }

                seg = new MacroblockHeader.Segments(listA, listB);
                break;

            default:
                if (source.readBit() == 0) {
                    seg = null;
                } else {
                    seg = new MacroblockHeader.Segments(readSegmentList(source));
                }
                break;
        }

        res.coeffs = seg;

        // && binds before ||, so the grids are read when flagP is set for types 0 or 3, or when
        // the two-bit bits field equals 1 for type 1.
        if (res.params.flagP != 0 && (sliceType == 0 || sliceType == 3) || res.params.bits == 1 && sliceType == 1) {
            // gridMode comes from the frame header; when it is 0, each grid row carries only its
            // first entry.
            int gridMode = TableConstants.codeSize(res.frame);
            new MacroblockHeader.Skips();
            readUnsigned(source);

            if (res.frame.chromaFormat != 0) {
                readUnsigned(source);
            }

            // The first grid has refA + 1 rows, so refA = 2 gives three rows.
            readEntryGrid(source, res.refA + 1, gridMode);

            // The second grid is read only when the KIND_TABLE entry for mode is 1, and it uses
            // refB + 1 rows.
            if (TableConstants.KIND_TABLE[res.mode] == 1) {
                readEntryGrid(source, res.refB + 1, gridMode);
            }
        }

        // A nonzero nibble from the type byte turns on the hints section; with nibble 0 the header
        // gets null hints and no bits are read.
        if (res.kind != 0) {
            MacroblockHeader.Hints hints = new MacroblockHeader.Hints();

            // For unit types that TableConstants.isSplit accepts, the section is two bits, and the
            // second becomes hints.flag.
            if (TableConstants.isSplit(firstByte)) {
                source.readBit();
                hints.flag = source.readBit();
            } else {
                // Otherwise one bit says whether a list follows; the list is a run of entries
                // ended by a type of 0.
                hints.count = source.readBit();

                if (hints.count != 0) {
                    int type;
                    List list = null;

                    // Each pass reads one entry type and 0 ends the list, so a first type of 0
                    // leaves entries null instead of an empty array.
                    while ((type = readUnsigned(source)) != 0) {
                        if (list == null) {
                            list = new ArrayList();
                        }

                        MacroblockHeader.Hints.Entry item = null;
                        // -1 marks a parameter that the entry type does not carry.
                        int param1 = -1;
                        int param2 = -1;

                        // Types 1, 2, 4 and 6 carry one unsigned parameter, type 3 carries two,
                        // and any other type carries none. For example, type 3 with codes 5 and 0
                        // becomes Entry(3, 5, 0).
                        switch (type) {
                            case (1):
                            case (2):
                            case (4):
                            case (6):
                                param1 = readUnsigned(source);
                                break;

                            case (3):
                                param1 = readUnsigned(source);
                                param2 = readUnsigned(source);
                                break;

                            default:
                                break;
                        }

                        item = new MacroblockHeader.Hints.Entry(type, param1, param2);
                        list.add(item);
                    }

                    if (list != null) {
                        MacroblockHeader.Hints.Entry[] arr = new MacroblockHeader.Hints.Entry[list.size()];
                        arr = (MacroblockHeader.Hints.Entry[]) list.toArray(arr);
                        hints.entries = arr;
                    }
                }
            }

            res.hints = hints;
        } else {
            res.hints = null;
        }

        // index is read only when flagC is set and the slice type is neither 2 nor 4; otherwise it
        // is -1, so readers of res can tell that it was absent.
        if (res.params.flagC != 0 && sliceType != 2 && sliceType != 4) {
            res.index = readUnsigned(source);
        } else {
            res.index = -1;
        }

        // Always present: the slice's signed delta.
        res.delta = readSignedValue(source);

        // Type 3 has a bit plus a signed value to skip, and type 4 one signed value; other types
        // have nothing here.
        switch (sliceType) {
            case 3:
                source.readBit();
                readSignedValue(source);
                break;

            case 4:
                readSignedValue(source);
        }

        res.subMode = 0;
        res.subA = 0;
        res.subB = 0;

        // subMode 1 means the two signed offsets are absent, and any other mode reads both;
        // without flagU, all three stay 0.
        if (res.params.flagU != 0) {
            res.subMode = readUnsigned(source);

            if (res.subMode != 1) {
                res.subA = readSignedValue(source);
                res.subB = readSignedValue(source);
            }
        }

        // For group modes 3 to 5 with a positive count, the slice carries a field whose width
        // depends on the number of group units plus one.
        int groupCount = res.params.count;
        int groupMode = res.params.mode;

        if (groupCount > 0 && groupMode >= 3 && groupMode <= 5) {
            int heightAdj = res.frame.picHeightMbs + 1;
            int widthAdj = res.frame.picWidthMbs + 1;
            int mbCount = heightAdj * widthAdj;
            int blockSize = res.params.paramK + 1;

            // Ceiling division of the macroblock count by the block size. Example: 9 x 11 = 99
            // macroblocks with paramK = 1 gives blockSize 2, and 99 / 2 = 49 with remainder 1, so
            // there are 50 units and the width is MathUtils.ceilLog2(51).
            int groupUnits = mbCount / blockSize;

            if (mbCount % blockSize > 0) {
                groupUnits++;
            }

            int bits = MathUtils.ceilLog2(groupUnits + 1);
            source.readBits(bits);
        }

        // Stores res back into mbCtx, then derives the per-slice state that the block decoders
        // read.
        mbCtx.info = res;
        mbCtx.blockCount = res.frame.blocksPerRow;
        mbCtx.hasPadding = TableConstants.hasResidual(res);
        mbCtx.blocks = res.frame.partitions;
        // threshold doubles when hasResidual reports true: count 10 gives 10, or 20 with padding.
        mbCtx.threshold = res.count * (1 + (mbCtx.hasPadding ? 1 : 0));
        mbCtx.sentinel = -1;
        // The sub flag chooses between the parameter set's two level table pairs: A when the flag
        // is 0, B otherwise.
        mbCtx.levelsA = res.hasSub == 0 ? res.params.primaryA : res.params.primaryB;
        mbCtx.levelsB = res.hasSub == 0 ? res.params.secondaryA : res.params.secondaryB;

        // Called last, after every header bit is consumed, so the listener receives the reader at
        // the start of the data that follows the header.
        out.openTrack(firstByte, mbCtx, source);
    }

    /**
     * Reads symbol/length pairs until the symbol 3 appears. Symbol 2 stores the coded number as
     * is, and every other symbol adds one to it. Symbols 5,0 then 2,4 then 3 give Pair(5,1) and
     * Pair(2,4); a leading 3 yields an empty array, not null.
     */
    private static final MacroblockHeader.Segments.Pair[] readSegmentList(BitReader reader) {
        int symbol;
        List segments = new ArrayList();

        while ((symbol = readUnsigned(reader)) != 3) {
            int length = (symbol == 2 ? 0 : 1) + readUnsigned(reader);
            segments.add(new MacroblockHeader.Segments.Pair(symbol, length));
        }

        MacroblockHeader.Segments.Pair[] result = new MacroblockHeader.Segments.Pair[segments.size()];
        result = (MacroblockHeader.Segments.Pair[]) segments.toArray(result);

        return result;
    }

    /**
     * Builds a rows x 3 grid. Column 0 is filled when its presence bit is set; columns 1 and 2 are
     * filled together only when mbSize is nonzero and their shared bit is set. Unfilled cells stay
     * null.
     */
    private static final MacroblockHeader.Skips.Skip[][] readEntryGrid(BitReader src, int rows, int mbSize) {
        MacroblockHeader.Skips.Skip[][] grid = new MacroblockHeader.Skips.Skip[rows][3];

        for (int row = 0; row < grid.length; row++) {
            if (src.readBit() != 0) {
                grid[row][0] = readSkipEntry(src);
            }

            if (mbSize != 0 && src.readBit() != 0) {
                grid[row][1] = readSkipEntry(src);
                grid[row][2] = readSkipEntry(src);
            }
        }

        return grid;
    }

    /**
     * Consumes two signed values per entry; the Skip returned does not hold them.
     */
    private static final MacroblockHeader.Skips.Skip readSkipEntry(BitReader r) {
        readSignedValue(r);
        readSignedValue(r);

        return new MacroblockHeader.Skips.Skip();
    }

    /**
     * Dispatches by block type id: 0 takes the sixteen-state luma path, 25 the byte-aligned table
     * path, and every other id the chroma path, which uses the id as a row index into
     * TableConstants.byteTables.
     */
    public static final RowBlock decodeSubBlock(BitReader reader, FrameContext2 ctx, ContextSource contexts, int k, int typeId, RowBlock lctx, RowBlock tctx) {
        RowBlock block;

        switch (typeId) {
            case 0:
                block = decodeLumaBlock(reader, ctx, contexts, k, lctx, tctx);
                break;

            case 25:
                block = readCoefficients(reader, ctx);
                break;

            default:
                block = decodeChromaBlock(reader, ctx, contexts, k, typeId, lctx, tctx);
                break;
        }

        return block;
    }

    /**
     * Like decodeSubBlock, but for type 0 a leading flag bit selects a block with four states.
     */
    public static final RowBlock decodeSubBlockCompact(BitReader reader, FrameContext2 ctx, ContextSource contexts, int k, int typeId, RowBlock lctx, RowBlock tctx) {
        // Only type 0 differs from decodeSubBlock.
        switch (typeId) {
            case 0:
                // A set flag selects the four-state form; a clear flag falls through to the
                // sixteen-state decodeLumaBlock with no further bit consumed.
                if (reader.readBit() != 0) {
                    byte[] table = contexts.initStates8(k);

                    for (int i = 0; i < 4; i++) {
                        // A 0 bit means an explicit 3-bit state follows, and a 1 bit keeps the
                        // state from initStates8. Bits 0,1,1,0 with codes 5 and 2 set states 0 and
                        // 3 to 5 and 2.
                        if (reader.readBit() == 0) {
                            table[i] = (byte) reader.readBits(3);
                        }
                    }

                    // From here the steps match decodeLumaBlock: block count, pattern, optional
                    // delta, contexts with neighbour hints, then the selected mode sections.
                    int blockCount = readOptionalInt(reader, ctx.blockCount);
                    int pattern = readChromaMode(reader, ctx);
                    int delta = pattern == 0 ? 0 : readSignedValue(reader);
                    int lumaMask = pattern & 0xF;
                    int chromaMask = pattern >> 4;

                    ContextSource.ContextSet edged = applyEdgeHints(contexts.createContexts(k, chromaMask, false), lctx, tctx);

                    FixedTableByteBlock block = new FixedTableByteBlock(table, blockCount, delta, edged.secondary, edged.subCtx);

                    if (pattern != 0) {
                        if (lumaMask != 0) {
                            readSubblockModes(block.table, reader, lumaMask);
                        }

                        if (chromaMask != 0) {
                            readChromaModes(block.tables, reader, chromaMask);
                        }
                    }

                    return block;
                }

                return decodeLumaBlock(reader, ctx, contexts, k, lctx, tctx);

            case 25:
                return readCoefficients(reader, ctx);

            default:
                return decodeChromaBlock(reader, ctx, contexts, k, typeId, lctx, tctx);
        }
    }

    private static final TableByteBlock decodeLumaBlock(BitReader src, FrameContext2 ctx, ContextSource contexts, int id, RowBlock lctx, RowBlock tctx) {
        // Starts from the context's sixteen initial states; each position's flag bit decides
        // whether a 3-bit override replaces that state.
        byte[] table = contexts.initStates24(id);

        for (int i = 0; i < 16; i++) {
            if (src.readBit() == 0) {
                table[i] = (byte) src.readBits(3);
            }
        }

        // Coded only when ctx.blockCount is 1 or 2; otherwise the block count is 0 and nothing is
        // read.
        int blockCount = readOptionalInt(src, ctx.blockCount);
        int pattern = readChromaMode(src, ctx);
        // The delta is coded only for a nonzero pattern.
        int delta = pattern == 0 ? 0 : readSignedValue(src);
        // Pattern 0x2F gives lumaMask 0xF, which selects every quadrant, and chromaMask 2, which
        // selects both the DC and the AC chroma sections.
        int lumaMask = pattern & 0xF;
        int chromaMask = pattern >> 4;

        ContextSource.ContextSet set8x8 = contexts.createContexts(id, chromaMask, false);
        // Neighbour hints are written into the contexts before the mode sections below are decoded
        // from them.
        ContextSource.ContextSet edged = applyEdgeHints(set8x8, lctx, tctx);

        TableByteBlock block = new TableByteBlock(26, table, blockCount, delta, edged.secondary, edged.subCtx);

        // With pattern 0, no delta, luma or chroma sections were coded, so the block keeps the
        // contexts as created.
        if (pattern == 0) {
            return block;
        }

        if (lumaMask != 0) {
            readSubblockModes(block.table, src, lumaMask);
        }

        if (chromaMask != 0) {
            readChromaModes(block.tables, src, chromaMask);
        }

        return block;
    }

    private static final DualTableBlock decodeChromaBlock(BitReader reader, FrameContext2 ctx, ContextSource contextSource, int i, int idx, RowBlock rowA, RowBlock rowB) {
        int blockCount = readOptionalInt(reader, ctx.blockCount);
        int stateA = readSignedValue(reader);

        // Ids above 12 also carry a sixteen-position secondary section: totalCount is 15 for them
        // and 0 otherwise, and only whether it is zero is used.
        int totalCount = 15 * (idx > 12 ? 1 : 0);
        // The class stored in column 1 of the id's byteTables row picks the context set and is
        // later reused as the chroma mask.
        int codeClass = TableConstants.byteTables[idx][1];

        ContextSource.ContextSet contexts = contextSource.createContexts(i, codeClass, true);
        contexts = applyEdgeHints(contexts, rowA, rowB);

        DualTableBlock block = new DualTableBlock(idx, blockCount, stateA, contexts.primary, contexts.secondary, contexts.subCtx);

        // Position 0 of the primary table is read first with a limit of 16; a major of 0 keeps the
        // previous entry and its levels.
        Version entry = (Version) readTreeValue(reader,
                HuffmanTables.selectContextTable(0, block.primary.entries, TableConstants.CTX_A, TableConstants.CTX_B));

        if (entry.major > 0) {
            block.primary.entries[0] = entry;
            block.primary.tables[0] = readTokenLevels(block.primary.tables[0], reader, entry, 16, HuffmanTables.interTables);
        }

        if (totalCount != 0) {
            Version[] entries = block.secondary.entries;
            int[][][] tables = block.secondary.tables;

            // Secondary positions use a limit of 15, and each call gets the entries array as
            // updated by earlier positions, so the order from 0 to 15 matters.
            for (int pos = 0; pos < 16; pos++) {
                entry = (Version) readTreeValue(reader,
                        HuffmanTables.selectContextTable(pos, entries, TableConstants.CTX_A, TableConstants.CTX_B));

                if (entry.major != 0) {
                    entries[pos] = entry;
                    tables[pos] = readTokenLevels(tables[pos], reader, entry, 15, HuffmanTables.interTables);
                }
            }
        }

        // The chroma sections are skipped when ctx.blockCount is 3.
        if (ctx.blockCount != 3) {
            readChromaModes(block.tables, reader, codeClass);
        }

        return block;
    }

    private static final ConstRowBlock readCoefficients(BitReader reader, FrameContext2 ctx) {
        // Both tables are read from a byte boundary. The first is read with 256 and histogramSize,
        // the second with 2 x span x step and rowCount, and all of these values come from the
        // slice's frame header.
        reader.alignToByte();
        FrameHeader blk  = ctx.info.frame;

        int histSize = TableConstants.histogramSize(blk);
        int[] hist = ArrayOps.readTable(reader, 256, histSize);

        int plane = ctx.info.frame.chromaFormat;
        int tableSize = 2 * TableConstants.span(plane) * TableConstants.step(plane);
        int rows = TableConstants.rowCount(ctx.info.frame);
        int[] table = ArrayOps.readTable(reader, tableSize, rows);

        return new ConstRowBlock(hist, table);
    }

    /**
     * Decodes only the mode sections, into a block the caller already holds. packed is split like
     * the pattern in decodeLumaBlock, and the block is returned so calls can be chained.
     */
    public static final <T extends DataBlock> T decodeModeBlock(BitReader reader, ContextSource ec, T block, int k, int packed, RowBlock lctx, RowBlock tctx) {
        int lumaMask = packed & 0xF;
        int chromaMask = (packed >> 4);
        ContextSource.ContextSet set8x8 = ec.createContexts(k, chromaMask, false);
        ContextSource.ContextSet edged = applyEdgeHints(set8x8, lctx, tctx);

        // Any previous table and tables on the block are replaced here, not merged.
        block.table = edged.secondary;
        block.tables = edged.subCtx;

        if (lumaMask != 0) {
            readSubblockModes(block.table, reader, lumaMask);
        }

        if (chromaMask != 0) {
            readChromaModes(block.tables, reader, chromaMask);
        }

        return block;
    }

    /**
     * Inject edge context hints from neighboring rows into the context tables.
     * The first neighbor fills slots 16-19 (primary/secondary entries) and subCtx[1][0/1] entries [4..5];
     * the second neighbor fills slots 20-23 and subCtx[1][0/1] entries [6..7].
     */
    private static final ContextSource.ContextSet applyEdgeHints(ContextSource.ContextSet dest, RowBlock lctx, RowBlock tctx) {
        Version[] prim;
        Version[] sec;
        Version[] lrow;
        Version[] trow;

        // Slots receive the neighbour's own Version objects, and dest is changed in place and
        // returned. A null neighbour or a null row leaves its slots as they were.
        if (lctx != null && (lrow = lctx.getRow()) != null) {
            prim = dest.primary == null ? null : dest.primary.entries;

            if (prim != null) {
                // Left neighbour positions 5, 7, 13 and 15 go to slots 16 to 19.
                prim[16] = lrow[5];
                prim[17] = lrow[7];
                prim[18] = lrow[13];
                prim[19] = lrow[15];
            }

            sec = dest.secondary.entries;

            if (sec != null) {
                sec[16] = lrow[5];
                sec[17] = lrow[7];
                sec[18] = lrow[13];
                sec[19] = lrow[15];
            }
        }

        // getRowAt(0) and getRowAt(1) feed the two chroma planes: left positions 1 and 3 land in
        // entries 4 and 5 of subCtx[1][plane].
        if (lctx != null && (lrow = lctx.getRowAt(0)) != null) {
            EntryTable[] chroma = dest.subCtx[1];

            if (chroma != null) {
                Version[] ch0 = chroma[0].entries;

                ch0[4] = lrow[1];
                ch0[5] = lrow[3];
            }
        }

        if (lctx != null && (lrow = lctx.getRowAt(1)) != null) {
            EntryTable[] chroma = dest.subCtx[1];

            if (chroma != null) {
                Version[] ch1 = chroma[1].entries;

                ch1[4] = lrow[1];
                ch1[5] = lrow[3];
            }
        }

        // Top neighbour positions 10, 11, 14 and 15 go to slots 20 to 23.
        if (tctx != null && (trow = tctx.getRow()) != null) {
            prim = dest.primary == null ? null : dest.primary.entries;

            if (prim != null) {
                prim[20] = trow[10];
                prim[21] = trow[11];
                prim[22] = trow[14];
                prim[23] = trow[15];
            }

            sec = dest.secondary.entries;

            if (sec != null) {
                sec[20] = trow[10];
                sec[21] = trow[11];
                sec[22] = trow[14];
                sec[23] = trow[15];
            }
        }

        // Top chroma positions 2 and 3 go to entries 6 and 7 of each plane.
        if (tctx != null && (trow = tctx.getRowAt(0)) != null) {
            EntryTable[] chroma = dest.subCtx[1];

            if (chroma != null) {
                Version[] ch0 = chroma[0].entries;

                ch0[6] = trow[2];
                ch0[7] = trow[3];
            }
        }

        if (tctx != null && (trow = tctx.getRowAt(1)) != null) {
            EntryTable[] chroma = dest.subCtx[1];

            if (chroma != null) {
                Version[] ch1 = chroma[1].entries;

                ch1[6] = trow[2];
                ch1[7] = trow[3];
            }
        }

        return dest;
    }

    /**
     * Decode sub-block mode entries based on 4-bit selection mask.
     * If mask == 15, decode all 16 entries; otherwise decode per 4x4 quadrant.
     */
    private static final EntryTable readSubblockModes(EntryTable dst, BitReader reader, int mask) {
        // Positions whose decoded major is 0 keep their previous entry and levels, so the table
        // carries values over from earlier calls.
        Version[] entries = dst.entries;
        int[][][] tables = dst.tables;

        if (mask == 15) {
            // Full 8x8 block (all four 4x4 quadrants)
            for (int x = 0; x < 16; x++) {
                Version entry = (Version) readTreeValue(reader,
                        HuffmanTables.selectContextTable(x, entries, TableConstants.CTX_A, TableConstants.CTX_B));

                if (entry.major != 0) {
                    entries[x] = entry;
                    tables[x] = readTokenLevels(tables[x], reader, entry, 16, HuffmanTables.interTables);
                }
            }
        } else {
            // Per-quadrant decode (mask selects which quadrants to decode)
            for (int g = 0; g < 4; g++) {
                // Bit g selects quadrant g, which covers positions 4g to 4g+3; mask 5 decodes
                // positions 0-3 and 8-11.
                if ((mask & (1 << g)) == 0) {
                    continue;
                }

                for (int k = 0; k < 4; k++) {
                    int entryIdx = (g << 2) + k;
                    Version entry = (Version) readTreeValue(reader,
                            HuffmanTables.selectContextTable(entryIdx, entries, TableConstants.CTX_A, TableConstants.CTX_B));

                    if (entry.major != 0) {
                        entries[entryIdx] = entry;
                        tables[entryIdx] = readTokenLevels(tables[entryIdx], reader, entry, 16, HuffmanTables.interTables);
                    }
                }
            }
        }

        return dst;
    }

    /**
     * Decode chroma mode entries.
     * Either of the two low mask bits selects subCtx[0] (DC entries); bit 1 also selects subCtx[1] (AC entries).
     */
    private static final EntryTable[][] readChromaModes(EntryTable[][] tables, BitReader reader, int mask) {
        // tables[0] holds the two DC tables and tables[1] the two AC planes; each needs two
        // non-null elements whenever its mask bit is set.
        EntryTable[] dcEntries = tables[0];
        EntryTable[] acEntries = tables[1];

        // Bits 0-1: DC/LL chroma modes
        if ((mask & 0x03) != 0) {
            // Unlike in the AC loop, a DC entry with major 0 is still stored and replaces the
            // previous one. Levels are read only when major is positive, with a limit of 4 and the
            // DC trees.
            Version dc0 = (Version) readTreeValue(reader, HuffmanTables.mbTypeTableB);

            if (dc0.major > 0) {
                dcEntries[0].entries[0] = dc0;
                dcEntries[0].tables[0] = readTokenLevels(dcEntries[0].tables[0], reader, dc0, 4, HuffmanTables.dcTables);
            } else {
                dcEntries[0].entries[0] = dc0;
            }

            Version dc1 = (Version) readTreeValue(reader, HuffmanTables.mbTypeTableB);

            if (dc1.major > 0) {
                dcEntries[1].entries[0] = dc1;
                dcEntries[1].tables[0] = readTokenLevels(dcEntries[1].tables[0], reader, dc1, 4, HuffmanTables.dcTables);
            } else {
                dcEntries[1].entries[0] = dc1;
            }
        }

        // Bit 1: AC/LH chroma modes (per chroma plane)
        if ((mask & 0x02) != 0) {
            // Four positions per plane, limit 15, with the CTX_C/CTX_D context pair in place of
            // CTX_A/CTX_B.
            for (int plane = 0; plane < 2; plane++) {
                Version[] planeEntries = acEntries[plane].entries;
                int[][][] planeTables = acEntries[plane].tables;

                for (int k = 0; k < 4; k++) {
                    Version entry = (Version) readTreeValue(reader,
                            HuffmanTables.selectContextTable(k, planeEntries, TableConstants.CTX_C, TableConstants.CTX_D));

                    if (entry.major != 0) {
                        planeEntries[k] = entry;
                        planeTables[k] = readTokenLevels(planeTables[k], reader, entry, 15, HuffmanTables.interTables);
                    }
                }
            }
        }

        return tables;
    }

    /**
     * Read an optional integer: only reads from stream when ctx == 1 or ctx == 2.
     */
    private static final int readOptionalInt(BitReader src, int ctx) {
        switch (ctx) {
            case 1:
            case 2:
                return readUnsigned(src);

            default:
                return 0;
        }
    }

    /**
     * Read token-encoded DCT coefficient levels.
     * First decodes sign bits for the leading portion (positions 0..minor-1),
     * then decodes magnitude+sign for the remaining portion (positions minor..major-1).
     */
    private static final int[][] readTokenLevels(int[][] tbl, BitReader reader, Version sel, int limit, TreeNode[] huff) {
        byte major = sel.major;
        byte minor = sel.minor;
        int[][] result;

        // A reused table is zeroed only up to major, so its rows must be at least that long; a
        // null table gets exactly major slots per row.
        if (tbl == null) {
            result = new int[2][major];
        } else {
            result = tbl;

            int[] levels = result[0];
            int[] runs = result[1];

            for (int i = 0; i < major; i++) {
                levels[i] = 0;
                runs[i] = 0;
            }
        }

        int[] values = result[0];

        // Read sign bits for the leading portion
        if (minor > 0) {
            for (int ii = 0; ii < minor; ii++) {
                // Bit 0 gives +1 and bit 1 gives -1.
                int sign = 1 - (reader.readBit() << 1);
                values[ii] = sign;
            }
        }

        // Decode magnitude+sign for the remaining portion
        if (minor < major) {
            // The suffix starts at one bit only for more than ten levels with fewer than three
            // leading signs; otherwise it starts at zero and grows as the levels get larger.
            boolean wideSuffix = major > 10 && minor < 3;
            int suffixLength = wideSuffix ? 1 : 0;
            values = result[0];

            for (int g = minor; g < major; g++) {
                // The prefix counts zeros and also consumes the closing one bit; it is capped at
                // 15 before the shift.
                int prefix = countLeadingZeros(reader);
                int levelCode = Math.min(15, prefix) << suffixLength;

                // Prefixes of 14 and above are escapes. With suffixLength 0, prefix 14 adds a
                // 4-bit field, and prefix 15 adds a 12-bit field plus 15, so levelCode runs from
                // 30 to 4125. Longer prefixes add 15, 1 << (prefix - 3) and the (prefix - 3)-bit
                // suffix, minus 4096, so prefix 16 continues at 4126.
                if (prefix >= 14) {
                    if (suffixLength == 0) {
                        switch (prefix) {
                            case 14:
                                levelCode += reader.readBits(4);
                                break;

                            case 15:
                                levelCode = levelCode + (reader.readBits(prefix - 3) + 15);
                                break;

                            default:
                                int offset = 1 << (prefix - 3);
                                int suffix = reader.readBits(prefix - 3);
                                levelCode += (15 + offset + suffix - 4096);
                                break;
                        }
                    } else {
                        switch (prefix) {
                            case 14:
                                levelCode += reader.readBits(suffixLength);
                                break;

                            case 15:
                                levelCode += reader.readBits(prefix - 3);
                                break;

                            default:
                                int offset = 1 << (prefix - 3);
                                int suffix = reader.readBits(prefix - 3);
                                levelCode = levelCode + offset + suffix - 4096;
                                break;
                        }
                    }
                } else if (suffixLength > 0) {
                    levelCode += reader.readBits(suffixLength);
                }

                // Only the first magnitude after fewer than three sign-only values is shifted up
                // by 2: a decoded code of 0 becomes 2 and yields level 2.
                if (g == minor && minor < 3) {
                    levelCode += 2;
                }

                // Zigzag-style unsigned-to-signed for odd magnitude
                if ((levelCode & 1) == 0) {
                    // Even codes map to positive levels and odd codes to negative ones: 0 becomes
                    // 1, 1 becomes -1, 2 becomes 2, and 3 becomes -2.
                    values[g] = levelCode + 2 >> 1;
                } else {
                    values[g] = -levelCode - 1 >> 1;
                }

                // A zero suffix length becomes 1 after the first level, then grows by one whenever
                // the level's magnitude exceeds 3 << (shift - 1), up to a length of 6. With shift
                // 1 the threshold is 3; with shift 2 it is 6.
                int shift = suffixLength;

                if (suffixLength == 0) {
                    shift = suffixLength = 1;
                }

                if (Math.abs(values[g]) > 3 << shift - 1 && shift < 6) {
                    suffixLength++;
                }
            }
        }

        int count = 0;

        // A block that already has limit levels carries no count; otherwise the count tree is
        // huff[major - 1].
        if (major < limit) {
            count = (Integer) readTreeValue(reader, huff[major - 1]);
        }

        // A count of 0, coded or implied, leaves row 1 as zeroed or newly allocated.
        if (count == 0) {
            return result;
        }

        // Decode trailing run values for the final group
        values = result[1];

        int g = 0;

        // Each run is read with tree min(count, 7) - 1 and subtracted from count, and the loop
        // stops early once count reaches 0; the last slot gets whatever remains. Example: major 3
        // and count 2 with runs 1 and 0 read for slots 0 and 1 leaves 1 for slot 2.
        for (int lastIdx = major - 1; g < lastIdx && count > 0; g++) {
            count -= values[g] = (Integer) readTreeValue(reader, HuffmanTables.intraTables[count > 7 ? 6 : count - 1]);
        }

        values[major - 1] = count;

        return result;
    }

    /**
     * Read a frame header block and its optional extensions.
     */
    private static final FrameHeader readFrameHeader(BitReader reader) {
        // The header is built here and returned to decodeBlock, which passes it to the listener;
        // this method stores it nowhere.
        FrameHeader hdr = new FrameHeader();

        hdr.profileIdc = reader.readByte();
        hdr.constraintFlags = reader.readByte();
        hdr.levelIdc = reader.readByte();
        hdr.id = readUnsigned(reader);
        // Defaults for profile bytes outside the extended list: chroma format 1, no separate
        // colour planes, zero depth fields, and no scaling fields read.
        hdr.chromaFormat = 1;
        hdr.separateColor = 0;
        hdr.bitDepthLuma = 0;
        hdr.bitDepthChroma = 0;
        hdr.bypassFlag = 0;

        // Only these profile values carry the chroma format, bit depth, bypass and optional
        // scaling fields; the separate-colour bit exists only for chroma format 3.
        switch (hdr.profileIdc) {
            case 44: // 0x2C
            case 83: // 0x53
            case 86: // 0x56
            case 100: // 0x64
            case 110: // 0x6E
            case 122: // 0x7A
            case 244: // 0xF4
            case 118: case 128: case 134: case 135: case 138: case 139:
                hdr.chromaFormat = readUnsigned(reader);

                if (hdr.chromaFormat == 3) {
                    hdr.separateColor = reader.readBit();
                }

                hdr.bitDepthLuma = readUnsigned(reader);
                hdr.bitDepthChroma = readUnsigned(reader);
                hdr.bypassFlag = reader.readBit();

                if (reader.readBit() == 0) {
                    hdr.scaling = null;
                    break;
                }
                // With a null base the scaling lists fall back to defaultTable: 12 lists for
                // chroma format 3, 8 otherwise.
                hdr.scaling = readFrameSegmentParams(reader, hdr.chromaFormat, null);
                break;
        }

        // Stored as coded; readSliceHeader adds 4 to get the field width.
        hdr.log2MaxFrameNum = readUnsigned(reader);
        hdr.pocType = readUnsigned(reader);
        hdr.pocFlag = 0;

        // pocType 0 reads one width; pocType 1 reads a flag, two offsets and a bounded cycle of
        // signed offsets; any other value reads nothing more here.
        switch (hdr.pocType) {
            case 0:
                hdr.pocValue = readUnsigned(reader);
                break;

            case 1:
                hdr.pocFlag = reader.readBit();
                hdr.offset = readSignedValue(reader);
                hdr.offset2 = readSignedValue(reader);

                // The cycle length is checked against the remaining bits before the array is
                // allocated, so an oversized count fails with IllegalArgumentException instead of
                // allocating a huge array.
                hdr.cycleLength = checkLength(reader, readUnsigned(reader));
                hdr.cycleOffsets = new int[hdr.cycleLength];

                for (int i = 0; i < hdr.cycleLength; i++) {
                    hdr.cycleOffsets[i] = readSignedValue(reader);
                }
                break;
        }

        hdr.maxRefFrames = readUnsigned(reader);
        hdr.gapsAllowed = reader.readBit();
        hdr.picWidthMbs = readUnsigned(reader);
        hdr.picHeightMbs = readUnsigned(reader);
        hdr.frameMbsOnly = reader.readBit();
        hdr.mbaffFlag = 0;

        if (hdr.frameMbsOnly == 0) {
            hdr.mbaffFlag = reader.readBit();
        }

        hdr.direct8x8 = reader.readBit();

        // Cropping is four unsigned values in a fixed order, or null when its flag is clear.
        if (reader.readBit() == 0) {
            hdr.cropping = null;
        } else {
            hdr.cropping = new FrameHeader.LoopFilterDelta(readUnsigned(reader), readUnsigned(reader), readUnsigned(reader),
                    readUnsigned(reader));
        }

        // Most fields of the optional settings block are read only to keep the reader in step;
        // only those assigned to settings are kept.
        if (reader.readBit() == 0) {
            hdr.vui = null;
        } else {
            FrameHeader.FilterSettings settings = new FrameHeader.FilterSettings();

            settings.hasScale = reader.readBit();
            if (settings.hasScale != 0) {
                settings.scale = reader.readByte();

                // A scale code of 255 is followed by two 16-bit fields.
                if (settings.scale == 255) {
                    reader.readBits(16);
                    reader.readBits(16);
                }
            }

            settings.hasMarker = reader.readBit();
            if (settings.hasMarker != 0) {
                reader.readBit();
            }

            if (reader.readBit() != 0) {
                new FrameHeader.FilterSettings.Sub();

                reader.readBits(3);
                reader.readBit();
                if (reader.readBit() != 0) {
                    new FrameHeader.FilterSettings.Sub.Detail();

                    reader.readByte();
                    reader.readByte();
                    reader.readByte();
                }
            }

            if (reader.readBit() != 0) {
                new FrameHeader.FilterSettings.Aux();

                readUnsigned(reader);
                readUnsigned(reader);
            }

            if (reader.readBit() != 0) {
                new FrameHeader.FilterSettings.Timing();

                reader.readBit();
                reader.readBits(31);
                reader.readBit();
                reader.readBits(31);
                reader.readBit();
            }

            // The two quant tables are independent, and the single bit after them exists only if
            // at least one of them was present.
            if (reader.readBit() == 0) {
                settings.primaryTable = null;
            } else {
                settings.primaryTable = readQuantTable(reader);
            }

            if (reader.readBit() == 0) {
                settings.secondaryTable = null;
            } else {
                settings.secondaryTable = readQuantTable(reader);
            }

            if (settings.primaryTable != null || settings.secondaryTable != null) {
                reader.readBit();
            }

            settings.extraBits = reader.readBit();

            if (reader.readBit() != 0) {
                new FrameHeader.FilterSettings.Hrd();

                reader.readBit();
                readUnsigned(reader);
                readUnsigned(reader);
                readUnsigned(reader);
                readUnsigned(reader);
                readUnsigned(reader);
                readUnsigned(reader);
            }

            hdr.vui = settings;
        }

        // The final alignment drops the trailing padding so the next unit starts on a byte.
        reader.alignToByte();

        return hdr;
    }

    /**
     * Read quantization parameter sets for the frame header.
     */
    private static final FrameHeader.ProbTable readFrameSegmentParams(BitReader src, int mode, FrameHeader.ProbTable base) {
        // Chroma format 3 gets 12 lists; any other format gets 8.
        return readFrameSegmentParams(src, mode, base, mode == 3 ? 12 : 8);
    }

    private static final FrameHeader.ProbTable readFrameSegmentParams(BitReader src, int mode, FrameHeader.ProbTable base, int count) {
        // A null base falls back to defaultTable, so the fallback reads below always have a
        // source.
        if (base == null) {
            base = defaultTable;
        }

        FrameHeader.ProbTable qt = new FrameHeader.ProbTable(mode);
        boolean fullSet = mode == 3;

        // Each list has a presence bit. An absent list 0, 3, 6 or 7 takes the base list at the
        // same slot; an absent list 1, 2, 4 or 5 repeats the list just before it; an absent list 8
        // or above repeats the list two before it. Fallbacks share the row array instead of
        // copying it.
        for (int idx = 0; idx < count; idx++) {
            boolean present = src.readBit() != 0;
            int[] row;

            switch (idx) {
                case 0:
                    row = present ? readDeltaArray(src, TableConstants.ROWS_A) : base.primary[idx];
                    qt.primary[idx] = row;
                    break;

                case 1:
                case 2:
                    row = present ? readDeltaArray(src, TableConstants.ROWS_A) : qt.primary[idx - 1];
                    qt.primary[idx] = row;
                    break;

                case 3:
                    row = present ? readDeltaArray(src, TableConstants.ROWS_B) : base.primary[idx];
                    qt.primary[idx] = row;
                    break;

                case 4:
                case 5:
                    row = present ? readDeltaArray(src, TableConstants.ROWS_B) : qt.primary[idx - 1];
                    qt.primary[idx] = row;
                    break;

                case 6:
                    row = present ? readDeltaArray(src, TableConstants.ROWS_C) : base.secondary[idx - 6];
                    qt.secondary[idx - 6] = row;
                    break;

                case 7:
                    row = present ? readDeltaArray(src, TableConstants.ROWS_D) : base.secondary[idx - 6];
                    qt.secondary[idx - 6] = row;
                    break;

                default:
                    // 4:4:4 Cb and Cr 8x8 lists fall back to the list two before them.
                    row = present ? readDeltaArray(src, idx % 2 == 0 ? TableConstants.ROWS_C : TableConstants.ROWS_D) : qt.secondary[idx - 8];
                    // Lists 6 and up go to secondary[idx - 6], so with a count of 6 no secondary
                    // list is written.
                    qt.secondary[idx - 6] = row;
                    break;
            }
        }

        return qt;
    }

    /**
     * Read delta-encoded array values.
     */
    private static final int[] readDeltaArray(BitReader src, int[] base) {
        // Each value is last plus a signed delta, modulo 256, starting from 8. Once a result is 0,
        // reading stops and the last value repeats to the end: deltas 0 and -8 give 8 and then 0,
        // so every entry is 8.
        int[] result = new int[base.length];
        int last = 8;
        int next = 8;

        for (int i = 0; i < result.length; i++) {
            if (next != 0) {
                // + binds before &, so this is (last + delta + 256) & 0xFF, and the +256 keeps
                // negative sums in range: 8 - 10 + 256 = 254.
                next = last + readSignedValue(src) + 256 & 0xFF;

                // A 0 at the first position returns base itself, the default row, not a copy.
                if (i == 0 && next == 0) {
                    return base;
                }
            }

            result[i] = last = next == 0 ? last : next;
        }

        return result;
    }

    /**
     * Read a complete quant table.
     */
    private static final FrameHeader.FilterSettings.QuantTable readQuantTable(BitReader reader) {
        // Reads a count minus one and two 4-bit fields that are dropped, then size + 1 triples of
        // code, weight and flag, then four 5-bit fields of which the second and fourth are kept as
        // shift and mask. readPayload uses shift + 1 and mask as field widths.
        FrameHeader.FilterSettings.QuantTable entry = new FrameHeader.FilterSettings.QuantTable();

        // The coded size is checked against the remaining bits before three arrays of size + 1 are
        // allocated.
        entry.size = checkLength(reader, readUnsigned(reader));
        reader.readBits(4);
        reader.readBits(4);
        entry.codes = new int[entry.size + 1];
        entry.weights = new int[entry.size + 1];
        entry.flags = new int[entry.size + 1];

        for (int i = 0; i < entry.codes.length; i++) {
            entry.codes[i] = readUnsigned(reader);
            entry.weights[i] = readUnsigned(reader);
            entry.flags[i] = reader.readBit();
        }

        reader.readBits(5);
        entry.shift = reader.readBits(5);
        reader.readBits(5);
        entry.mask = reader.readBits(5);

        return entry;
    }

    /**
     * Read a frame-level parameter set.
     */
    private static final LevelParams readFrameInfo(BitReader reader, FrameContext ctx) {
        LevelParams entry = new LevelParams();

        entry.key = readUnsigned(reader);
        entry.tableId = readUnsigned(reader);
        entry.flagC = reader.readBit();
        entry.flagD = reader.readBit();
        entry.count = readUnsigned(reader);
        entry.mode = 0;

        // The group mode and its data are present only for a positive count; count 0 leaves mode 0
        // with no arrays.
        if (entry.count > 0) {
            entry.mode = readUnsigned(reader);

            switch (entry.mode) {
                case 0:
                    // Mode 0 holds count + 1 unsigned values, bounded by the remaining bits.
                    entry.values = new int[checkLength(reader, entry.count + 1)];

                    for (int i = 0; i < entry.values.length; i++) {
                        entry.values[i] = readUnsigned(reader);
                    }
                    break;

                case 2:
                    // Mode 2 holds count key/delta pairs, so keys and deltas have the same length.
                    entry.keys = new int[checkLength(reader, entry.count)];
                    entry.deltas = new int[entry.count];

                    for (int i = 0; i < entry.keys.length; i++) {
                        entry.keys[i] = readUnsigned(reader);
                        entry.deltas[i] = readUnsigned(reader);
                    }
                    break;

                // Modes 3 to 5 carry paramK, which readSliceHeader uses as the group block size
                // minus one.
                case 3:
                case 4:
                case 5:
                    entry.flagJ = reader.readBit();
                    entry.paramK = readUnsigned(reader);
                    break;

                case 6:
                    entry.size = readUnsigned(reader);
                    // The third argument is 3 when count + 1 exceeds 4, 2 when it exceeds 2, and 1
                    // otherwise: count 3 gives 2.
                    entry.table = ArrayOps.readTable(reader, entry.size + 1, entry.count + 1 > 4 ? 3 : (entry.count + 1 > 2 ? 2 : 1));
                    break;
            }
        }

        entry.paramN = readUnsigned(reader);
        entry.paramO = readUnsigned(reader);
        entry.flagP = reader.readBit();
        entry.bits = reader.readBits(2);
        entry.offsetR = readSignedValue(reader);
        entry.offsetS = readSignedValue(reader);
        entry.offsetT = readSignedValue(reader);
        entry.flagU = reader.readBit();
        entry.flagV = reader.readBit();
        entry.flagW = reader.readBit();
        entry.reserved = 0;
        // last mirrors offsetT unless the extension below is present, in which case it is read
        // separately.
        entry.last = entry.offsetT;

        // Detect whether only the stop bit and its zero padding remain
        int remaining = reader.bitsRemaining();
        // The unit's tail is a one bit followed by zero padding. When the remaining bit count is a
        // multiple of 8, the tail must be exactly the byte 128; otherwise the partial bits must be
        // a one followed by zeros, such as remaining 3 with bits 100.
        int partial = remaining & 7;
        boolean atTrailingBits;

        if (partial == 0) {
            atTrailingBits = reader.peekBits(8) == 128;
        } else if (reader.peekBits(partial) != 1 << partial - 1) {
            atTrailingBits = false;
        } else if (remaining >= 8 && remaining < 32) {
            atTrailingBits = false;
        } else {
            atTrailingBits = true;
        }

        // The extension is read only when this check and hasExtraBits both find more than the stop
        // bit. It needs the frame header named by tableId, so ctx must already return that header.
        if (!atTrailingBits && hasExtraBits(reader)) {
            FrameHeader hdr = ctx.getTable(entry.tableId);
            entry.reserved = reader.readBit();
            // reserved 0 limits the extension's scaling lists to the six primary ones; otherwise
            // 12 or 8 are read by chroma format, with the frame header's own scaling as the
            // fallback base.
            entry.extra = reader.readBit() == 0 ? null : readFrameSegmentParams(reader, hdr.chromaFormat, hdr.scaling,
                    entry.reserved == 0 ? 6 : (hdr.chromaFormat == 3 ? 12 : 8));
            entry.last = readSignedValue(reader);
        }

        // Drops the stop bit and the padding.
        reader.alignToByte();

        return entry;
    }

    /**
     * Read a payload message, skipping the fields of the supported payload types.
     */
    private static final Placeholder readPayload(BitReader reader, FrameContext ctx) {
        Placeholder dst = new Placeholder();
        int next = reader.peekBits(8);
        int typeSum = 0;

        // Type and size are each coded as any number of 255 bytes plus one final byte below 255:
        // bytes FF FF 05 give 255 + 255 + 5 = 515.
        while (next == 255) {
            typeSum += reader.readByte();
            next = reader.peekBits(8);
        }

        int payloadType = typeSum + reader.readByte();
        next = reader.peekBits(8);
        int sizeSum = 0;

        while (next == 255) {
            sizeSum += reader.readByte();
            next = reader.peekBits(8);
        }

        int size = sizeSum + reader.readByte();
        int fields;
        int count;
        int i;

        // Fields are read for types 0, 1, 5 and 6, and size is used only by type 5.
        switch (payloadType) {
            case 0:
                // Type 0 names a frame header, and nothing more is read when that header or its
                // settings are unknown. Each quant table present contributes size + 1 pairs of
                // (shift + 1)-bit fields.
                int tableId = readUnsigned(reader);
                FrameHeader hdr = ctx.getTable(tableId);

                if (hdr != null && hdr.vui != null) {
                    if (hdr.vui.primaryTable != null) {
                        fields = hdr.vui.primaryTable.shift + 1;
                        count = hdr.vui.primaryTable.size + 1;

                        for (i = 0; i < count; i++) {
                            reader.readBits(fields);
                            reader.readBits(fields);
                        }
                    }

                    if (hdr.vui.secondaryTable != null) {
                        fields = hdr.vui.secondaryTable.shift + 1;
                        count = hdr.vui.secondaryTable.size + 1;

                        for (int j = 0; j < count; j++) {
                            reader.readBits(fields);
                            reader.readBits(fields);
                        }
                    }
                }
                break;

            // Type 1 always uses frame header 0.
            case 1:
                FrameHeader hdr4 = ctx.getTable(0);
                FrameHeader.FilterSettings settings = hdr4 == null ? null : hdr4.vui;
                boolean hasPrimary = settings != null && settings.primaryTable != null;

                if (hasPrimary) {
                    fields = hdr4.vui.primaryTable.shift + 1;
                    reader.readBits(fields);
                    reader.readBits(fields);
                }

                if (settings != null && settings.extraBits != 0) {
                    // The 4-bit structure code picks the number of entry sets from
                    // iterationCounts: code 5 gives 3 sets, and codes 9 to 15 give none.
                    int structure = reader.readBits(4);

                    for (count = 0; count < iterationCounts[structure]; count++) {
                        if (reader.readBit() != 0) {
                            reader.readBits(2);
                            reader.readBit();
                            reader.readBits(5);

                            // When this flag is set, three fixed fields of 6, 6 and 5 bits follow;
                            // otherwise each of them has its own presence bit and is nested under
                            // the one before it.
                            int fullTimestamp = reader.readBit();
                            reader.readBit();
                            reader.readBit();
                            reader.readByte();
                            if (fullTimestamp != 0) {
                                reader.readBits(6);
                                reader.readBits(6);
                                reader.readBits(5);
                            } else if (reader.readBit() != 0) {
                                reader.readBits(6);
                                if (reader.readBit() != 0) {
                                    reader.readBits(6);
                                    if (reader.readBit() != 0) {
                                        reader.readBits(5);
                                    }
                                }
                            }

                            // The last field's width is the primary quant table's mask, or 0 bits
                            // when there is no table.
                            int offsetBits = settings.primaryTable == null ? 0 : settings.primaryTable.mask;

                            if (offsetBits > 0) {
                                reader.readBits(offsetBits);
                            }
                        }
                    }
                }
                break;

            case 5:
                ArrayOps.readTable(reader, size);
                break;

            case 6:
                readUnsigned(reader);
                reader.readBit();
                reader.readBit();
                reader.readBits(2);
                break;

            // Other types below 36 print a notice to standard output; types from 36 up are passed
            // over without one.
            default:
                if (payloadType < 36) {
                    System.out.println(new StringBuilder().append("Payload type: ").append(payloadType).append(" is not supported").toString());
                }
                break;
        }

        // The returned Placeholder holds no parsed fields, and decodeBlock ignores it.
        return dst;
    }

    /**
     * Align the bitstream to the next byte boundary.
     */
    public static final void alignBits(BitReader rd) {
        // Thin public wrapper over alignToByte.
        rd.alignToByte();
    }

    /**
     * Returns true if more than 8 bits remain, or if the remaining bits are not
     * a single stop bit followed by zero padding.
     */
    public static final boolean hasExtraBits(BitReader reader) {
        // Anything over 8 bits is true without peeking. With 5 bits left, 10000 equals 1 << 4 and
        // gives false, while 10100 gives true.
        int remaining = reader.bitsRemaining();

        if (remaining > 8) {
            return true;
        }

        if (remaining == 0) {
            return false;
        }

        int bits = reader.peekBits(remaining);
        return bits != (1 << (remaining - 1)) ? true : false;
    }

    /**
     * Navigate a VLC binary tree by reading one bit at a time until reaching a leaf.
     * Returns the leaf value (Version, Integer, or other decoded object).
     */
    private static final Object readTreeValue(BitReader reader, TreeNode node) {
        // Each bit picks a child, and a child with a non-null value ends the walk; the start
        // node's own value is never checked, so at least one bit is always read.
        TreeNode child;

        while (true) {
            int bit = reader.readBit();
            child = node.getChild(bit);
            Object leaf = child.value;

            if (leaf != null) {
                return leaf;
            }

            node = child;
        }
    }

    /**
     * Read a luma prediction mode.
     * Reads an unsigned code from the bitstream and maps it through the frame's luma mode table.
     *
     * @param reader the source BitReader
     * @param ctx    the frame context
     * @return the decoded luma mode value
     */
    public static final int readLumaMode(BitReader reader, FrameContext2 ctx) {
        // ctx.info must already hold the slice header set by readSliceHeader. The code indexes the
        // frame's table directly, so a code beyond its length throws
        // ArrayIndexOutOfBoundsException.
        int code = readUnsigned(reader);
        return ctx.info.frame.lumaModes[code];
    }

    /**
     * Read a chroma prediction mode.
     * Reads an unsigned code from the bitstream and maps it through the frame's chroma mode table.
     *
     * @param reader the source BitReader
     * @param ctx    the frame context
     * @return the decoded chroma mode value
     */
    private static final int readChromaMode(BitReader reader, FrameContext2 ctx) {
        // Used for the pattern in the luma paths, where the mapped value packs the luma mask in
        // its low four bits and the chroma mask above them.
        int code = readUnsigned(reader);
        return ctx.info.frame.chromaModes[code];
    }

    /**
     * Read a signed value using zigzag encoding.
     * Unsigned value is split into magnitude and sign:
     * <ul>
     *   <li>If odd: positive value (code + 1) &gt;&gt; 1</li>
     *   <li>If even: negative value -(code &gt;&gt; 1)</li>
     * </ul>
     *
     * @param reader the source BitReader
     * @return the signed value
     */
    public static int readSignedValue(BitReader reader) {
        int unsigned = readUnsigned(reader);
        // Codes 0, 1, 2, 3 and 4 give 0, 1, -1, 2 and -2.
        int result = (unsigned >> 1) + (unsigned & 0x01);
        int sign = ((unsigned & 0x01) << 1) - 1;

        return result * sign;
    }

    /**
     * Read a boolean-like value.
     * If param is &gt;= 2, reads an unsigned value; otherwise reads a single bit
     * and returns its complement (1 if bit was 0, 0 if bit was 1).
     *
     * @param reader the source BitReader
     * @param param  threshold determining read mode
     * @return the decoded value
     */
    public static int readBitOrFlag(BitReader reader, int param) {
        if (param > 1) {
            return readUnsigned(reader);
        }

        // ~bit is negative, so the & 1 keeps only the inverted low bit.
        return ~reader.readBit() & 0x01;
    }

    /**
     * Decodes an unsigned Exp-Golomb-style integer from the reader: a set first bit means 0,
     * otherwise leading zeros are counted and the corresponding number of bits is read.
     *
     * @param in the BitReader
     * @return the decoded value
     */
    public static int readUnsigned(BitReader in) {
        // Codes in bits: 1 gives 0, 010 gives 1, 011 gives 2, 00100 gives 3, and 00111 gives 6.
        if (in.readBit() != 0) return 0;
        int prefix = 1 + countLeadingZeros(in);
        // countLeadingZeros also eats the closing one bit, so the suffix of prefix bits is read
        // right after it. For 00100, one more zero gives prefix 2, base 3 and suffix 00, which
        // makes 3.
        int base = (1 << prefix) - 1;

        return base + in.readBits(prefix);
    }

    /**
     * Checks that an element count read from the stream is not negative and can be
     * covered by the bits that remain, as every element takes at least one bit.
     *
     * @param reader bit reader
     * @param length element count
     * @return the element count
     */
    private static int checkLength(BitReader reader, int length) {
        // Only one bit per element is assumed, so a length equal to bitsRemaining still passes.
        if (length < 0 || length > reader.bitsRemaining()) {
            throw new IllegalArgumentException("Element count " + length + " exceeds the remaining bitstream");
        }
        return length;
    }

    /**
     * Counts the number of leading zeros in the reader.
     *
     * @param reader bit reader
     * @return number of leading zeros
     */
    private static int countLeadingZeros(BitReader reader) {
        // Also consumes the terminating one bit, so the reader ends just past it.
        int count = 0;
        while (reader.readBit() == 0) {
            count++;
        }
        return count;
    }

    /**
     * Fallback base for scaling lists: six primary rows (ROWS_A three times, then ROWS_B three
     * times) and six secondary rows alternating ROWS_C and ROWS_D. The TableConstants arrays
     * themselves are stored, so every header that falls back to them shares them.
     */
    private static final FrameHeader.ProbTable defaultTable = new FrameHeader.ProbTable(
            new int[][]{
                    TableConstants.ROWS_A,
                    TableConstants.ROWS_A,
                    TableConstants.ROWS_A,
                    TableConstants.ROWS_B,
                    TableConstants.ROWS_B,
                    TableConstants.ROWS_B
            },
            new int[][]{
                    TableConstants.ROWS_C,
                    TableConstants.ROWS_D,
                    TableConstants.ROWS_C,
                    TableConstants.ROWS_D,
                    TableConstants.ROWS_C,
                    TableConstants.ROWS_D
            }
    );

    /**
     * Shared public instances built with -1; every caller gets the same object.
     */
    public static final LevelBlock nullMode = new LevelBlock(-1, null);
    public static final IndexedBlock fallbackState = new IndexedBlock(-1);
}
