/*
 * Parses the payload of HEVC parameter-set NAL units from a BitReader. parseNal reads the 16-bit
 * NAL header, then for types 32, 33 and 34 fills a VpsInfo, SpsInfo or PpsInfo field by field in
 * bitstream order and hands it, with the layer and temporal ids, to the listener's applyFilter,
 * applyMapping or applyEffect. readUe and readSe decode the Exp-Golomb codes of the
 * variable-length fields, and parseStRpsSet, skipStRefPicSet and skipScalingListData consume
 * nested structures whose values are mostly discarded. The only state is the reader's position, so
 * every read must happen in the exact order the bitstream lays out; one missing or extra bit
 * shifts every later field. Remaining bit counts and some flags are printed to standard output.
 */
package codec2;

public final class ParamSetParser {
    /**
     * matchesAny checks these lists against an entry's 5-bit deltaPoc, and a hit also needs the
     * matching bit of numRefs. nalTypesRef and nalTypesSkip choose how the 43-bit block in
     * parseStRps is read, and nalTypesIntra chooses whether its trailing bit is read or skipped.
     */
    private static final int[] nalTypesIntra = new int[]{1, 2, 3, 4, 5, 9};
    private static final int[] nalTypesSkip = new int[]{5, 9, 10};
    private static final int[] nalTypesRef = new int[]{4, 6, 7, 8};

    /**
     * Parses a VPS, SPS or PPS NAL unit and passes the result to the listener.
     *
     * @return the NAL unit type
     */
    public static int parseNal(bitstream.BitReader inputBitStream, MediaSink.Listener onFrameRcvd) {
        // The 16-bit header is read for every type, so for any other type only these bits are
        // consumed before nalType is returned.
        final int header = inputBitStream.readBits(16);
        // Bit 15 is left out of the mask and bits 14..9 give the type. Example: header 0x4001
        // gives (0x4001 >> 9) & 0x3f = 32, layer id 0 and temporal id 0.
        final int nalType = header >> 9 & 0x3f;
        final int layerId = header >> 3 & 0x3f;
        // The low three bits hold the temporal id plus one, hence the subtraction; a zero field
        // yields -1.
        final int temporalId = (header & 7) - 1;
        switch (nalType) {
            case 32: {
                final VpsInfo vps = new VpsInfo();
                vps.vpsVideoParameterSetId = inputBitStream.readBits(4);
                vps.vpsBaseLayerInternalFlag = inputBitStream.readBit();
                vps.vpsBaseLayerAvailableFlag = inputBitStream.readBit();
                vps.vpsMaxLayersMinus1 = inputBitStream.readBits(6);
                vps.vpsMaxSubLayersMinus1 = inputBitStream.readBits(3);
                vps.vpsTemporalIdNestingFlag = inputBitStream.readBit();
                inputBitStream.skipBits(16);
                // The returned set is not kept; the call only moves the reader past the nested
                // structure, whose size depends on the sub-layer count.
                parseStRpsSet(inputBitStream, vps.vpsMaxSubLayersMinus1);
                final int orderingInfoPresent = inputBitStream.readBit();
                final int[][] orderingInfo = new int[vps.vpsMaxSubLayersMinus1 + 1][3];
                // When the present flag is 0, only the last row (index vpsMaxSubLayersMinus1) is
                // read; otherwise every row from 0 is read. Each row holds three ue values, and
                // the rows are kept only locally.
                for (int i = orderingInfoPresent == 0 ? vps.vpsMaxSubLayersMinus1 : 0; i <= vps.vpsMaxSubLayersMinus1; i++) {
                    final int[] row = orderingInfo[i];
                    for (int k = 0; k < row.length; k++) {
                        row[k] = readUe(inputBitStream);
                    }
                }
                final int maxLayerId = inputBitStream.readBits(6);
                final int numLayerSets = readUe(inputBitStream);
                // For each layer set after the first, one flag per layer id 0..maxLayerId is read
                // and dropped; when numLayerSets is 0 nothing is read.
                for (int i = 1; i <= numLayerSets; i++) {
                    for (int k = 0; k <= maxLayerId; k++) {
                        inputBitStream.readBit();
                    }
                }
                // Parsing stops after these two flags whatever their values; the bitsRemaining
                // print shows how much is left unread.
                final int timingInfoPresent = inputBitStream.readBit();
                final int extensionFlag = inputBitStream.readBit();
                System.out.println("vps_timing_info_present_flag: " + timingInfoPresent);
                System.out.println("vps_extension_flag: " + extensionFlag);
                System.out.println("VPS remaining: " + inputBitStream.bitsRemaining());
                // The layer and temporal ids from the header are passed along with the parsed set.
                onFrameRcvd.applyFilter(layerId, temporalId, vps);
                break;
            }
            case 33: {
                final SpsInfo sps = new SpsInfo();
                sps.spsVideoParameterSetId = inputBitStream.readBits(4);
                sps.spsMaxSubLayersMinus1 = inputBitStream.readBits(3);
                sps.spsTemporalIdNestingFlag = inputBitStream.readBit();
                parseStRpsSet(inputBitStream, sps.spsMaxSubLayersMinus1);
                sps.spsSeqParameterSetId = readUe(inputBitStream);
                sps.chromaFormatIdc = readUe(inputBitStream);
                // The separate-colour-plane bit is present only when chromaFormatIdc is 3;
                // otherwise no bit is read and the field is 0.
                sps.separateColourPlaneFlag = sps.chromaFormatIdc == 3 ? inputBitStream.readBit() : 0;
                sps.picWidthInLumaSamples = readUe(inputBitStream);
                sps.picHeightInLumaSamples = readUe(inputBitStream);
                // Conformance-window flag: when it is 0, all four offsets are zero and nothing
                // more is read.
                if (inputBitStream.readBit() == 0) {
                    sps.confWinLeftOffset = 0;
                    sps.confWinRightOffset = 0;
                    sps.confWinTopOffset = 0;
                    sps.confWinBottomOffset = 0;
                } else {
                    sps.confWinLeftOffset = readUe(inputBitStream);
                    sps.confWinRightOffset = readUe(inputBitStream);
                    sps.confWinTopOffset = readUe(inputBitStream);
                    sps.confWinBottomOffset = readUe(inputBitStream);
                }
                sps.bitDepthLumaMinus8 = readUe(inputBitStream);
                sps.bitDepthChromaMinus8 = readUe(inputBitStream);
                sps.log2MaxPicOrderCntLsbMinus4 = readUe(inputBitStream);
                sps.spsSubLayerOrderingInfoPresentFlag = inputBitStream.readBit();
                // The rows are chosen as in the VPS: flag 0 reads only the last sub-layer's three
                // ue values, and flag 1 reads one triple per sub-layer. All of them are discarded.
                for (int i = sps.spsSubLayerOrderingInfoPresentFlag != 0 ? 0 : sps.spsMaxSubLayersMinus1; i <= sps.spsMaxSubLayersMinus1; i++) {
                    readUe(inputBitStream);
                    readUe(inputBitStream);
                    readUe(inputBitStream);
                }
                sps.log2MinLumaCodingBlockSizeMinus3 = readUe(inputBitStream);
                sps.log2DiffMaxMinLumaCodingBlockSize = readUe(inputBitStream);
                sps.log2MinLumaTransformBlockSizeMinus2 = readUe(inputBitStream);
                sps.log2DiffMaxMinLumaTransformBlockSize = readUe(inputBitStream);
                sps.maxTransformHierarchyDepthInter = readUe(inputBitStream);
                sps.maxTransformHierarchyDepthIntra = readUe(inputBitStream);
                // The && matters here: the second flag is read only when the first is 1, so a
                // first bit of 0 consumes one bit and skips the scaling-list block.
                if (inputBitStream.readBit() != 0 && inputBitStream.readBit() != 0) {
                    skipScalingListData(inputBitStream);
                }
                sps.ampEnabledFlag = inputBitStream.readBit();
                sps.sampleAdaptiveOffsetEnabledFlag = inputBitStream.readBit();
                // When this flag is set, 8 fixed bits, two ue values and one more bit are read
                // past without being stored.
                if (inputBitStream.readBit() != 0) {
                    inputBitStream.skipBits(8);
                    readUe(inputBitStream);
                    readUe(inputBitStream);
                    inputBitStream.skipBits(1);
                }
                sps.numShortTermRefPicSets = readUe(inputBitStream);
                // Each set's count is kept so that a later set coded by prediction can loop over
                // the previous set's count in skipStRefPicSet.
                final int[] numDeltaPocs = new int[sps.numShortTermRefPicSets];
                for (int i = 0; i < numDeltaPocs.length; i++) {
                    numDeltaPocs[i] = skipStRefPicSet(inputBitStream, i, numDeltaPocs);
                }
                sps.longTermRefPicsPresentFlag = inputBitStream.readBit();
                if (sps.longTermRefPicsPresentFlag != 0) {
                    // Each long-term entry takes log2MaxPicOrderCntLsbMinus4 + 4 bits plus one
                    // flag bit. Example: with a minus-4 value of 0 and two entries, 2 * 5 = 10
                    // bits are skipped.
                    for (int i = readUe(inputBitStream); i > 0; i--) {
                        inputBitStream.skipBits(sps.log2MaxPicOrderCntLsbMinus4 + 4 + 1);
                    }
                }
                sps.spsTemporalMvpEnabledFlag = inputBitStream.readBit();
                sps.strongIntraSmoothingEnabledFlag = inputBitStream.readBit();
                System.out.println("SPS remaining: " + inputBitStream.bitsRemaining());
                onFrameRcvd.applyMapping(layerId, temporalId, sps);
                break;
            }
            case 34: {
                final PpsInfo pps = new PpsInfo();
                pps.ppsPicParameterSetId = readUe(inputBitStream);
                pps.ppsSeqParameterSetId = readUe(inputBitStream);
                pps.dependentSliceSegmentsEnabledFlag = inputBitStream.readBit();
                pps.outputFlagPresentFlag = inputBitStream.readBit();
                pps.numExtraSliceHeaderBits = inputBitStream.readBits(3);
                pps.signDataHidingEnabledFlag = inputBitStream.readBit();
                pps.cabacInitPresentFlag = inputBitStream.readBit();
                pps.numRefIdxL0DefaultActiveMinus1 = readUe(inputBitStream);
                pps.numRefIdxL1DefaultActiveMinus1 = readUe(inputBitStream);
                // initQpMinus26 and the Cb and Cr offsets are signed values, so they go through
                // readSe.
                pps.initQpMinus26 = readSe(inputBitStream);
                pps.constrainedIntraPredFlag = inputBitStream.readBit();
                pps.transformSkipEnabledFlag = inputBitStream.readBit();
                pps.cuQpDeltaEnabledFlag = inputBitStream.readBit();
                // diffCuQpDeltaDepth is read only when the flag is set; otherwise it keeps the
                // PpsInfo default.
                if (pps.cuQpDeltaEnabledFlag != 0) {
                    pps.diffCuQpDeltaDepth = readUe(inputBitStream);
                }
                pps.ppsCbQpOffset = readSe(inputBitStream);
                pps.ppsCrQpOffset = readSe(inputBitStream);
                pps.ppsSliceChromaQpOffsetsPresentFlag = inputBitStream.readBit();
                pps.weightedPredFlag = inputBitStream.readBit();
                pps.weightedBipredFlag = inputBitStream.readBit();
                pps.transquantBypassEnabledFlag = inputBitStream.readBit();
                pps.tilesEnabledFlag = inputBitStream.readBit();
                pps.entropyCodingSyncEnabledFlag = inputBitStream.readBit();
                if (pps.tilesEnabledFlag != 0) {
                    System.out.println("ALARMA tiles_enabled_flag");
                    pps.numTileColumnsMinus1 = readUe(inputBitStream);
                    pps.numTileRowsMinus1 = readUe(inputBitStream);
                    pps.uniformSpacingFlag = inputBitStream.readBit();
                    if (pps.uniformSpacingFlag == 0) {
                        // Explicit column widths and row heights are read only when spacing is not
                        // uniform. The arrays hold numTileColumnsMinus1 and numTileRowsMinus1
                        // entries, so a value of 0 gives an empty array and reads nothing.
                        pps.columnWidthMinus1 = new int[pps.numTileColumnsMinus1];
                        for (int i = 0; i < pps.columnWidthMinus1.length; i++) {
                            pps.columnWidthMinus1[i] = readUe(inputBitStream);
                        }
                        pps.rowHeightMinus1 = new int[pps.numTileRowsMinus1];
                        for (int i = 0; i < pps.rowHeightMinus1.length; i++) {
                            pps.rowHeightMinus1[i] = readUe(inputBitStream);
                        }
                    }
                    pps.loopFilterAcrossTilesEnabledFlag = inputBitStream.readBit();
                }
                pps.ppsLoopFilterAcrossSlicesEnabledFlag = inputBitStream.readBit();
                pps.deblockingFilterControlPresentFlag = inputBitStream.readBit();
                if (pps.deblockingFilterControlPresentFlag != 0) {
                    System.out.println("ALARMA deblocking_filter_control_present_flag");
                    pps.deblockingFilterOverrideEnabledFlag = inputBitStream.readBit();
                    pps.ppsDeblockingFilterDisabledFlag = inputBitStream.readBit();
                    // The beta and tc offsets follow only when deblocking is not disabled;
                    // otherwise both keep their defaults.
                    if (pps.ppsDeblockingFilterDisabledFlag == 0) {
                        pps.ppsBetaOffsetDiv2 = readSe(inputBitStream);
                        pps.ppsTcOffsetDiv2 = readSe(inputBitStream);
                    }
                }
                pps.ppsScalingListDataPresentFlag = inputBitStream.readBit();
                if (pps.ppsScalingListDataPresentFlag != 0) {
                    System.out.println("ALARMA pps_scaling_list_data_present_flag");
                    skipScalingListData(inputBitStream);
                }
                pps.listsModificationPresentFlag = inputBitStream.readBit();
                pps.log2ParallelMergeLevelMinus2 = readUe(inputBitStream);
                pps.sliceSegmentHeaderExtensionPresentFlag = inputBitStream.readBit();
                pps.ppsExtensionPresentFlag = inputBitStream.readBit();
                // Four single-bit extension flags and one 4-bit field are stored; no extension
                // payload is read after them.
                if (pps.ppsExtensionPresentFlag != 0) {
                    System.out.println("ALARMA pps_extension_present_flag");
                    pps.ppsRangeExtensionFlag = inputBitStream.readBit();
                    pps.ppsMultilayerExtensionFlag = inputBitStream.readBit();
                    pps.pps3dExtensionFlag = inputBitStream.readBit();
                    pps.ppsSccExtensionFlag = inputBitStream.readBit();
                    pps.ppsExtension4bits = inputBitStream.readBits(4);
                }
                System.out.println("PPS remaining: " + inputBitStream.bitsRemaining());
                onFrameRcvd.applyEffect(layerId, temporalId, pps);
                break;
            }
            default:
                break;
        }
        // nalType is returned for every type, including types that are not parsed here.
        return nalType;
    }

    /**
     * Reads the general entry and one entry per sub-layer.
     */
    private static StRpsSet parseStRpsSet(bitstream.BitReader reader, int count) {
        // The general entry is always parsed with both parts present, but the StRps it fills is
        // thrown away; only the per-sub-layer entries go into set.entries, whose length is count.
        final StRpsSet set = new StRpsSet();
        parseStRps(new StRpsSet.StRps(), reader, true, true);
        set.entries = new StRpsSet.StRps[count];
        if (count > 0) {
            // The flags come as count two-bit pairs followed by padding up to eight pairs, so 16
            // bits are consumed whatever the count. Example: count 2 reads 4 flag bits and skips 2
            // * 6 = 12. With count 0 neither flags nor padding are read.
            final int flags = reader.readBits(2 * count);
            reader.skipBits(2 * (8 - count));
            for (int i = 0; i < count; i++) {
                // The first pair sits in the highest bits; for count 3 and i 0 the shift is 4.
                // Within a pair, the high bit marks the profile part as present and the low bit
                // the level part.
                final int pair = flags >> 2 * (count - 1 - i) & 3;
                final boolean profilePresent = (pair >> 1 & 1) != 0;
                final boolean levelPresent = (pair & 1) != 0;
                System.out.println("===> " + i + "   " + profilePresent + " " + levelPresent);
                set.entries[i] = parseStRps(new StRpsSet.StRps(), reader, profilePresent, levelPresent);
            }
        }
        return set;
    }

    private static StRpsSet.StRps parseStRps(StRpsSet.StRps entry, bitstream.BitReader reader, boolean profilePresent,
                                             boolean levelPresent) {
        // used records whether the profile part was present; when it is false, deltaPoc and
        // numRefs keep their -1 defaults.
        entry.used = profilePresent;
        if (entry.used) {
            // 2 + 1 bits are read and dropped before the 5-bit value that is stored in deltaPoc.
            reader.readBits(2);
            reader.readBit();
            entry.deltaPoc = reader.readBits(5);
            // numRefs joins 24 bits, shifted left by 8, with the following byte into one 32-bit
            // value whose bits matchesAny tests.
            entry.numRefs = (reader.readBits(24) << 8) + reader.readByte();
            reader.readBit();
            reader.readBit();
            reader.readBit();
            reader.readBit();
            // Both branches consume 43 bits after the four flags: either skipBits(43), or nine
            // single bits plus either 1 + 33 or 34.
            final boolean isSkip = matchesAny(entry.deltaPoc, entry.numRefs, nalTypesSkip);
            if (!matchesAny(entry.deltaPoc, entry.numRefs, nalTypesRef) && !isSkip) {
                reader.skipBits(43);
            } else {
                reader.readBit();
                reader.readBit();
                reader.readBit();
                reader.readBit();
                reader.readBit();
                reader.readBit();
                reader.readBit();
                reader.readBit();
                reader.readBit();
                if (isSkip) {
                    reader.readBit();
                    reader.skipBits(33);
                } else {
                    reader.skipBits(34);
                }
            }
            // One more bit is consumed either way; the list check only decides between readBit and
            // skipBits.
            if (matchesAny(entry.deltaPoc, entry.numRefs, nalTypesIntra)) {
                reader.readBit();
            } else {
                reader.skipBits(1);
            }
        }
        // The level part is one byte that is read and dropped. It is all that is read when
        // profilePresent is false and levelPresent is true.
        if (levelPresent) {
            reader.readByte();
        }
        return entry;
    }

    /** scaling_list_data(), read past. */
    private static void skipScalingListData(bitstream.BitReader reader) {
        // Four size ids are walked. Size id 3 steps matrixId by 3, giving matrices 0 and 3, so 6 +
        // 6 + 6 + 2 = 20 matrices are visited.
        for (int sizeId = 0; sizeId < 4; sizeId++) {
            for (int matrixId = 0; matrixId < 6; matrixId += sizeId == 3 ? 3 : 1) {
                // A 0 flag means a single ue value stands in place of the coefficient list.
                if (reader.readBit() == 0) {
                    readUe(reader);
                } else {
                    // The coefficient count is 16 for size 0 and capped at 64 above it: 1 << 6 =
                    // 64 for size 1, and 1 << 8 = 256 is clipped to 64 for sizes 2 and 3.
                    final int coefs = Math.min(64, 1 << (4 + (sizeId << 1)));
                    if (sizeId > 1) {
                        // Sizes 2 and 3 carry one extra signed value ahead of the coefficient
                        // list.
                        readSe(reader);
                    }
                    for (int i = 0; i < coefs; i++) {
                        readSe(reader);
                    }
                }
            }
        }
    }

    /** st_ref_pic_set(idx) of an SPS, read past; returns its NumDeltaPocs. */
    private static int skipStRefPicSet(bitstream.BitReader reader, int idx, int[] numDeltaPocs) {
        // Set 0 never reads the prediction flag, because && stops at idx; a later set with the
        // flag set is coded against the previous set's count.
        if (idx != 0 && reader.readBit() != 0) {
            reader.skipBits(1);
            readUe(reader);
            int count = 0;
            // The loop runs numDeltaPocs[idx - 1] + 1 times. Each entry has one flag, plus a
            // second flag only when the first is 0, and it counts when either flag is 1. Example:
            // a previous count of 2 and bits 1, 0 0, 0 1 give three entries and a result of 2.
            for (int j = 0; j <= numDeltaPocs[idx - 1]; j++) {
                if (reader.readBit() != 0 || reader.readBit() != 0) {
                    count++;
                }
            }
            return count;
        }
        // Explicit form: the counts of negative and positive entries come first, then one ue value
        // and one flag bit per entry. Example: counts 2 and 1 read three pairs and return 3.
        final int negative = readUe(reader);
        final int positive = readUe(reader);
        for (int i = 0; i < negative + positive; i++) {
            readUe(reader);
            reader.skipBits(1);
        }
        return negative + positive;
    }

    /**
     * True if value is in the list and the flag bit at that value is set.
     */
    private static boolean matchesAny(int value, int flags, int[] list) {
        // Example: value 4 with flags 0x10 (bit 4 set) matches nalTypesRef; the same value with
        // bit 4 clear returns false even though 4 is in the list.
        for (int i = 0; i < list.length; i++) {
            final int item = list[i];
            if (value == item && (flags >> item & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the unsigned code to a signed value, with odd codes positive and even codes negative,
     * so codes 0, 1, 2, 3, 4 become 0, 1, -1, 2, -2.
     */
    private static int readSe(bitstream.BitReader reader) {
        final int code = readUe(reader);
        return ((code >> 1) + (code & 1)) * (((code & 1) << 1) - 1);
    }

    /**
     * Exp-Golomb decoding: a leading 1 means 0. Otherwise the first 0 plus every further 0 before
     * the terminating 1 sets length, and that many bits follow as an offset. Example: bits 0 1 1
     * give length 1 and (1 << 1) - 1 + 1 = 2; bits 0 0 1 0 1 give length 2 and 3 + 1 = 4.
     */
    private static int readUe(bitstream.BitReader reader) {
        if (reader.readBit() != 0) {
            return 0;
        }
        int zeros = 0;
        while (reader.readBit() == 0) {
            zeros++;
        }
        final int length = 1 + zeros;
        return (1 << length) - 1 + reader.readBits(length);
    }
}
