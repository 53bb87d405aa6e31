/*
 * Builds the decoding trees for MPEG-4 Part 2 macroblock types, cbpy, DC sizes, motion vectors and
 * coefficients when the class initialises. The mcbpc, cbpy and motion vector entries from
 * MpegTables are each cast to their concrete code class and turned into an MPEG-4 entry type.
 * Their bits are rewritten as a 0/1 string by bitString, and the entries are then passed to
 * BaseMath.buildTree. The coefficient tables expand every sign placeholder into two codes, add the
 * shared escape code and flatten the tree into a 1024-slot array. Static fields initialise in
 * textual order, so intraCoeffCodes exists before the static block reads it.
 */
package codec2;

/**
 * The MPEG-4 Part 2 (14496-2) variable-length code tables. The macroblock type, cbpy, motion
 * vector and inter coefficient tables are the H.263 ones in MpegTables under MPEG-4's entry types;
 * coefficient entries are VlcEntry(last, run, signed level) in 1024-entry lookups.
 */
public final class Mpeg4CodeTables {
    /** Table B-16, intra TCOEF; a trailing s is the sign bit. */
    private static final VlcEntry[] intraCoeffCodes = {
        new VlcEntry(0, 0, 1, "10s"), new VlcEntry(0, 0, 3, "1111s"), new VlcEntry(0, 0, 6, "010101s"),
        new VlcEntry(0, 0, 9, "0010111s"), new VlcEntry(0, 0, 10, "00011111s"), new VlcEntry(0, 0, 13, "000100101s"),
        new VlcEntry(0, 0, 14, "000100100s"), new VlcEntry(0, 0, 17, "0000100001s"), new VlcEntry(0, 0, 18, "0000100000s"),
        new VlcEntry(0, 0, 21, "00000000111s"), new VlcEntry(0, 0, 22, "00000000110s"), new VlcEntry(0, 0, 23, "00000100000s"),
        new VlcEntry(0, 0, 2, "110s"), new VlcEntry(0, 1, 2, "010100s"), new VlcEntry(0, 0, 11, "00011110s"),
        new VlcEntry(0, 0, 19, "0000001111s"), new VlcEntry(0, 0, 24, "00000100001s"), new VlcEntry(0, 0, 25, "000001010000s"),
        new VlcEntry(0, 1, 1, "1110s"), new VlcEntry(0, 0, 12, "00011101s"), new VlcEntry(0, 0, 20, "0000001110s"),
        new VlcEntry(0, 0, 26, "000001010001s"), new VlcEntry(0, 0, 4, "01101s"), new VlcEntry(0, 0, 15, "000100011s"),
        new VlcEntry(0, 1, 7, "0000001101s"), new VlcEntry(0, 0, 5, "01100s"), new VlcEntry(0, 4, 2, "000100010s"),
        new VlcEntry(0, 0, 27, "000001010010s"), new VlcEntry(0, 2, 1, "01011s"), new VlcEntry(0, 2, 4, "0000001100s"),
        new VlcEntry(0, 1, 9, "000001010011s"), new VlcEntry(0, 0, 7, "010011s"), new VlcEntry(0, 3, 4, "0000001011s"),
        new VlcEntry(0, 6, 3, "000001010100s"), new VlcEntry(0, 0, 8, "010010s"), new VlcEntry(0, 4, 3, "0000001010s"),
        new VlcEntry(0, 3, 1, "010001s"), new VlcEntry(0, 8, 2, "0000001001s"), new VlcEntry(0, 4, 1, "010000s"),
        new VlcEntry(0, 5, 3, "0000001000s"), new VlcEntry(0, 1, 3, "0010110s"), new VlcEntry(0, 1, 10, "000001010101s"),
        new VlcEntry(0, 2, 2, "0010101s"), new VlcEntry(0, 7, 1, "0010100s"), new VlcEntry(0, 1, 4, "00011100s"),
        new VlcEntry(0, 3, 2, "00011011s"), new VlcEntry(0, 0, 16, "000100001s"), new VlcEntry(0, 1, 5, "000100000s"),
        new VlcEntry(0, 1, 6, "000011111s"), new VlcEntry(0, 2, 3, "000011110s"), new VlcEntry(0, 3, 3, "000011101s"),
        new VlcEntry(0, 5, 2, "000011100s"), new VlcEntry(0, 6, 2, "000011011s"), new VlcEntry(0, 7, 2, "000011010s"),
        new VlcEntry(0, 1, 8, "00000100010s"), new VlcEntry(0, 9, 2, "00000100011s"), new VlcEntry(0, 2, 5, "000001010110s"),
        new VlcEntry(0, 7, 3, "000001010111s"), new VlcEntry(1, 0, 1, "0111s"), new VlcEntry(0, 11, 1, "000011001s"),
        new VlcEntry(1, 0, 6, "00000000101s"), new VlcEntry(1, 1, 1, "001111s"), new VlcEntry(1, 0, 7, "00000000100s"),
        new VlcEntry(1, 2, 1, "001110s"), new VlcEntry(0, 5, 1, "001101s"), new VlcEntry(1, 0, 2, "001100s"),
        new VlcEntry(1, 5, 1, "0010011s"), new VlcEntry(0, 6, 1, "0010010s"), new VlcEntry(1, 3, 1, "0010001s"),
        new VlcEntry(1, 4, 1, "0010000s"), new VlcEntry(1, 9, 1, "00011010s"), new VlcEntry(0, 8, 1, "00011001s"),
        new VlcEntry(0, 9, 1, "00011000s"), new VlcEntry(0, 10, 1, "00010111s"), new VlcEntry(1, 0, 3, "00010110s"),
        new VlcEntry(1, 6, 1, "00010101s"), new VlcEntry(1, 7, 1, "00010100s"), new VlcEntry(1, 8, 1, "00010011s"),
        new VlcEntry(0, 12, 1, "000011000s"), new VlcEntry(1, 0, 4, "000010111s"), new VlcEntry(1, 1, 2, "000010110s"),
        new VlcEntry(1, 10, 1, "000010101s"), new VlcEntry(1, 11, 1, "000010100s"), new VlcEntry(1, 12, 1, "000010011s"),
        new VlcEntry(1, 13, 1, "000010010s"), new VlcEntry(1, 14, 1, "000010001s"), new VlcEntry(0, 13, 1, "0000000111s"),
        new VlcEntry(1, 0, 5, "0000000110s"), new VlcEntry(1, 1, 3, "0000000101s"), new VlcEntry(1, 2, 2, "0000000100s"),
        new VlcEntry(1, 3, 2, "00000100100s"), new VlcEntry(1, 4, 2, "00000100101s"), new VlcEntry(1, 15, 1, "00000100110s"),
        new VlcEntry(1, 16, 1, "00000100111s"), new VlcEntry(0, 14, 1, "000001011000s"), new VlcEntry(1, 0, 8, "000001011001s"),
        new VlcEntry(1, 5, 2, "000001011010s"), new VlcEntry(1, 6, 2, "000001011011s"), new VlcEntry(1, 17, 1, "000001011100s"),
        new VlcEntry(1, 18, 1, "000001011101s"), new VlcEntry(1, 19, 1, "000001011110s"), new VlcEntry(1, 20, 1, "000001011111s")
    };

    /**
     * The mcbpc trees for intra and inter VOPs, built from MpegTables.mbTypeCodesP and
     * mbTypeCodesB through toTypeCodes.
     */
    public static final TreeNode intraMcbpcTable = BaseMath.buildTree(toTypeCodes(MpegTables.mbTypeCodesP));
    public static final TreeNode interMcbpcTable = BaseMath.buildTree(toTypeCodes(MpegTables.mbTypeCodesB));
    public static final TreeNode cbpyTable;
    /**
     * DC size codes for luma: each ByteCode's value is the size of the DC differential that
     * follows, 0 to 12. The codes are prefix-free, so the tree has one leaf per size.
     */
    public static final TreeNode dcLumaTable = BaseMath.buildTree(new Code[] {
        new ByteCode(0, "011"), new ByteCode(1, "11"), new ByteCode(2, "10"), new ByteCode(3, "010"),
        new ByteCode(4, "001"), new ByteCode(5, "0001"), new ByteCode(6, "00001"), new ByteCode(7, "000001"),
        new ByteCode(8, "0000001"), new ByteCode(9, "00000001"), new ByteCode(10, "000000001"),
        new ByteCode(11, "0000000001"), new ByteCode(12, "00000000001")
    });
    /**
     * The chroma DC size table uses different codes for the same 0 to 12 sizes, so luma and chroma
     * blocks must each use their own tree.
     */
    public static final TreeNode dcChromaTable = BaseMath.buildTree(new Code[] {
        new ByteCode(0, "11"), new ByteCode(1, "10"), new ByteCode(2, "01"), new ByteCode(3, "001"),
        new ByteCode(4, "0001"), new ByteCode(5, "00001"), new ByteCode(6, "000001"), new ByteCode(7, "0000001"),
        new ByteCode(8, "00000001"), new ByteCode(9, "000000001"), new ByteCode(10, "0000000001"),
        new ByteCode(11, "00000000001"), new ByteCode(12, "000000000001")
    });
    public static final TreeNode motionVectorTable;
    public static final TreeNode[] intraCoeffTable;
    public static final TreeNode[] interCoeffTable;

    static {
        Code[] cbpy = new Code[MpegTables.cbpCodes.length];
        for (int i = 0; i < cbpy.length; i++) {
            PatternCode code = (PatternCode) MpegTables.cbpCodes[i];
            // Reuses each cbpy code's bits and pattern, but swaps an all-zero pattern for the
            // shared Mpeg4Util.emptyLumaPattern. The cast throws ClassCastException if MpegTables
            // holds any other code class.
            cbpy[i] = new DualTableCode(code.bitCodes, isEmpty(code.valueCodes) ? Mpeg4Util.emptyLumaPattern : code.valueCodes, bitString(code));
        }
        cbpyTable = BaseMath.buildTree(cbpy);

        Code[] vectors = new Code[MpegTables.mvdCodes.length];
        for (int i = 0; i < vectors.length; i++) {
            HalfStepCode code = (HalfStepCode) MpegTables.mvdCodes[i];
            // MpegTables stores vector differences in half steps, so dividing by 2.0 gives whole
            // units: a halfValue of 3 becomes 1.5.
            vectors[i] = new HalfValueCode(code.halfValue / 2.0, bitString(code));
        }
        motionVectorTable = BaseMath.buildTree(vectors);

        VlcEntry[] inter = new VlcEntry[MpegTables.coeffCodes.length];
        // count tracks the filled slots. Entries identical to MpegTables.endOfBlock are dropped,
        // so inter may end with null slots, and only the first count are passed on.
        int count = 0;
        for (CoeffCode code : MpegTables.coeffCodes) {
            if (code != MpegTables.endOfBlock) {
                inter[count++] = new VlcEntry(code.last, code.run, code.level, code.name);
            }
        }
        // Both coefficient trees are flattened into fresh 1024-slot arrays over the full range 0
        // to 1024.
        interCoeffTable = BaseMath.fillTreeArray(buildCoeffTree(inter, count), new TreeNode[1024], 0, 1024);
        intraCoeffTable = BaseMath.fillTreeArray(buildCoeffTree(intraCoeffCodes, intraCoeffCodes.length), new TreeNode[1024], 0, 1024);
    }

    /**
     * Holds only tables, so no instances are made.
     */
    private Mpeg4CodeTables() {
    }

    /**
     * True for an all-zero array, and also for an empty one.
     */
    private static boolean isEmpty(int[] flags) {
        for (int flag : flags) {
            if (flag != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the low length bits of code.bits from the highest down and keeps leading zeros: bits
     * 0b101 with length 4 give "0101". Without them the string would name a different code.
     */
    private static String bitString(Code code) {
        StringBuilder bits = new StringBuilder();
        for (int i = code.length - 1; i >= 0; i--) {
            bits.append((code.bits >> i) & 1);
        }
        return bits.toString();
    }

    // mcbpc: IntArrayCode(macroblock type, chroma coded flags); the escape entry becomes stuffing.
    private static Code[] toTypeCodes(Code[] codes) {
        Code[] result = new Code[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // runLength becomes the macroblock type and signBits the chroma coded flags, with an
            // all-zero array swapped for the shared emptyChromaPattern. The escape entry, found by
            // identity, becomes the stuffing code instead.
            RunLevelCode2 code = (RunLevelCode2) codes[i];
            result[i] = code == MpegTables.escapeMv ? Mpeg4Util.stuffingCode
                : new IntArrayCode(code.runLength, isEmpty(code.signBits) ? Mpeg4Util.emptyChromaPattern : code.signBits, bitString(code));
        }
        return result;
    }

    /**
     * Inserts two leaves per entry, one for each sign: replace turns every 's' in the name into
     * the sign bit, so "10s" with level 1 yields "100" for +1 and "101" for -1. Only the first
     * count entries are read, which skips the null slots.
     */
    private static TreeNode buildCoeffTree(VlcEntry[] codes, int count) {
        TreeNode root = new TreeNode();
        for (int i = 0; i < count; i++) {
            VlcEntry code = codes[i];
            root.insert(new VlcEntry(code.last, code.run, code.level, code.name.replace('s', '0')));
            root.insert(new VlcEntry(code.last, code.run, -code.level, code.name.replace('s', '1')));
        }
        // The escape code goes in once, after all run-level codes.
        root.insert(Mpeg4Util.escapeCode);
        return root;
    }
}
