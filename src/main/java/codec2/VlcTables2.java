/*
 * Builds the decoding trees from the MpegTables code lists once, when the class loads, and expands
 * them into flat lookup arrays. Static fields initialise in textual order before the static block,
 * so every tree already exists when the block fills its arrays.
 */
package codec2;

public final class VlcTables2 {
    private static TreeNode mbTypeTable = BaseMath.toCodeTable(MpegTables.mbTypeCodes);
    private static TreeNode cbpTable = BaseMath.toCodeTable(MpegTables.cbpCodes);
    public static final TreeNode motionTable = BaseMath.toCodeTable(MpegTables.motionCodes);
    public static final TreeNode motionCodeTable = BaseMath.toCodeTable(MpegTables.motionCodeValues);
    public static final TreeNode dctTable = BaseMath.toCodeTable(MpegTables.dctCodes);
    public static final TreeNode runLevelTable = BaseMath.toCodeTable(MpegTables.runLevelCodes);
    public static final TreeNode macroblockTable = BaseMath.toCodeTable(MpegTables.macroblockCodes);
    public static final TreeNode blockTable = BaseMath.toCodeTable(MpegTables.blockCodes);
    private static TreeNode dctTableSecond = buildVlc(MpegTables.dctSecondCodes);
    private static TreeNode acTable = buildVlc(MpegTables.acCodes);
    public static final TreeNode[] dctTables;
    public static final TreeNode[] acTables;

    static {
        TreeNode[] mbTypeLookup = new TreeNode[64];
        BaseMath.fillTreeArray(mbTypeTable, mbTypeLookup, 0, 64);

        TreeNode[] cbpLookup = new TreeNode[64];
        BaseMath.fillTreeArray(cbpTable, cbpLookup, 0, 64);

        TreeNode[] motionLookup = new TreeNode[64];
        BaseMath.fillTreeArray(motionTable, motionLookup, 0, 64);

        // The lookup arrays hold 64, 512 or 1024 entries. Only the last two fills keep
        // fillTreeArray's result, in dctTables and acTables.
        TreeNode[] dctLookup = new TreeNode[512];
        BaseMath.fillTreeArray(dctTable, dctLookup, 0, 512);

        TreeNode[] runLevelLookup = new TreeNode[1024];
        BaseMath.fillTreeArray(runLevelTable, runLevelLookup, 0, 1024);

        TreeNode[] dctSecondLookup = new TreeNode[1024];
        dctTables = BaseMath.fillTreeArray(dctTableSecond, dctSecondLookup, 0, 1024);

        TreeNode[] acLookup = new TreeNode[1024];
        acTables = BaseMath.fillTreeArray(acTable, acLookup, 0, 1024);
    }

    /**
     * Turns each signed entry into two codes. Its bit pattern with 's' set to 0 keeps the level,
     * and with 's' set to 1 negates it, so pattern 0110s at level 2 yields 01100 for 2 and 01101
     * for -2. The escape code is inserted last.
     */
    private static TreeNode buildVlc(VlcEntry[] source) {
        TreeNode node = new TreeNode();

        for (int i = 0; i < source.length; i++) {
            VlcEntry vlc = source[i];
            VlcEntry e1 = new VlcEntry(vlc.last, vlc.run, vlc.level, vlc.bits.replace('s', '0'));
            node.insert(e1);

            VlcEntry e2 = new VlcEntry(vlc.last, vlc.run, -vlc.level, vlc.bits.replace('s', '1'));
            node.insert(e2);
        }

        node.insert(MpegTables.escapeCode);

        return node;
    }
}
