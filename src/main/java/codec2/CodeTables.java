/*
 * Builds, once at class load, the prefix-code trees the decoder walks, from code lists held in
 * CodecTables. tableForPictureType selects one of the picture-type trees for each picture. The
 * coefficient trees are put together in the second static block by expanding each run/level entry
 * into a positive code and a negative code. The final lookup arrays are filled from those trees,
 * so they depend on Java running static initializers in source order.
 */
package codec2;

public final class CodeTables {

    public final static TreeNode    intraVlcTable          = BaseMath.buildTree(CodecTables.runCodes);
    private static TreeNode         iPictureVlc            = BaseMath.buildTree(CodecTables.codesA);
    private static TreeNode         pPictureVlc            = BaseMath.buildTree(CodecTables.codesB);
    private static TreeNode         bPictureVlc            = BaseMath.buildTree(CodecTables.codesC);
    private static TreeNode         motionVlcTable         = BaseMath.buildTree(CodecTables.codesI);
    private static TreeNode         dmvVlcTable            = BaseMath.buildTree(CodecTables.signedCodes);

    public final static TreeNode    cbpVlcTable            = BaseMath.buildTree(CodecTables.signCodes);
    public final static TreeNode    mbTypeVlcTable         = BaseMath.buildTree(CodecTables.prefixCodesA);
    public final static TreeNode    blockCodeTable         = BaseMath.buildTree(CodecTables.prefixCodesB);

    static {
        BaseMath.buildTree(CodecTables.codesD);
        BaseMath.buildTree(CodecTables.codesF);
        BaseMath.buildTree(CodecTables.codesG);
        BaseMath.buildTree(CodecTables.codesH);
    }

    /**
     * Maps coding types 1, 2 and 3 to separate trees; any other value, including 0, throws
     * IllegalArgumentException with the value in its message.
     */
    public static TreeNode tableForPictureType(PictureHeader pictureHeader) {
        TreeNode table = null;
        switch (pictureHeader.codingType) {
            case 1:
                table = iPictureVlc;
                break;
            case 2:
                table = pPictureVlc;
                break;
            case 3:
                table = bPictureVlc;
                break;
            default:
                throw new IllegalArgumentException("Unsupported 'picture_coding_type' (" + pictureHeader.codingType + ")");
        }
        return table;
    }

    /**
     * These null initializers run before the static block below fills the fields, because
     * initializers execute in source order; moving them after that block would reset the tables to
     * null.
     */
    private static TreeNode coeffTableA = null;
    private static TreeNode coeffTableB = null;
    private static TreeNode coeffTableC = null;

    static {

        RunLevel[] pairs = CodecTables.pairCodesA;
        TreeNode pairTableB = new TreeNode();
        // Only the first 110 entries of pairCodesA are read, so the array must hold at least that
        // many. Each entry yields two codes: the 's' placeholder becomes 0 for the positive level
        // and 1 for the negated one. For example, an entry written 0010s for run 1, level 2
        // inserts 00100 as (1, 2) and 00101 as (1, -2).
        for (int i = 0; i < 110; ++i) {
            RunLevel pair = pairs[i];
            pairTableB.insert(new RunLevel(pair.run, pair.level, pair.name.replace('s', '0')));
            pairTableB.insert(new RunLevel(pair.run, -pair.level, pair.name.replace('s', '1')));
        }
        // This tree adds its own codes for run 0, level ±1 plus two escape entries; the tree below
        // reuses the same pairs with the shorter 10 and 11 codes and only escapeC.
        pairTableB.insert(new RunLevel(0, 1, "110"));
        pairTableB.insert(new RunLevel(0, -1, "111"));
        pairTableB.insert(CodecTables.escapeA);
        pairTableB.insert(CodecTables.escapeC);

        coeffTableB = pairTableB;

        RunLevel[] pairsB = CodecTables.pairCodesA;
        TreeNode pairTableA = new TreeNode();
        for (int i = 0; i < 110; ++i) {
            RunLevel pair = pairsB[i];
            pairTableA.insert(new RunLevel(pair.run, pair.level, pair.name.replace('s', '0')));
            pairTableA.insert(new RunLevel(pair.run, -pair.level, pair.name.replace('s', '1')));
        }
        pairTableA.insert(new RunLevel(0, 1, "10"));
        pairTableA.insert(new RunLevel(0, -1, "11"));
        pairTableA.insert(CodecTables.escapeC);

        coeffTableA = pairTableA;

        TreeNode pairTableC = new TreeNode();
        RunLevel[] pairsC = CodecTables.pairCodesB;
        // The third tree reads 111 entries from pairCodesB and adds no separate codes for run 0,
        // level ±1.
        for (int i = 0; i < 111; ++i) {
            RunLevel pair = pairsC[i];
            pairTableC.insert(new RunLevel(pair.run, pair.level, pair.name.replace('s', '0')));
            pairTableC.insert(new RunLevel(pair.run, -pair.level, pair.name.replace('s', '1')));
        }
        pairTableC.insert(CodecTables.escapeB);
        pairTableC.insert(CodecTables.escapeC);

        coeffTableC = pairTableC;
    }

    /**
     * These arrays must stay after the static block above; placed earlier, coeffTableA, B and C
     * would still be null when fillTreeArray runs. The motion array has 512 slots and the others
     * 256, and each is filled over its whole range.
     */
    public final static TreeNode[] motionCodeTables = BaseMath.fillTreeArray(motionVlcTable, new TreeNode[512], 0, 512);
    public final static TreeNode[] dcLumaTables     = BaseMath.fillTreeArray(dmvVlcTable, new TreeNode[256], 0, 256);
    public final static TreeNode[] dcChromaTables   = BaseMath.fillTreeArray(coeffTableA, new TreeNode[256], 0, 256);
    public final static TreeNode[] acTables         = BaseMath.fillTreeArray(coeffTableB, new TreeNode[256], 0, 256);
    public final static TreeNode[] escapeTables     = BaseMath.fillTreeArray(coeffTableC, new TreeNode[256], 0, 256);
}
