/*
 * Builds the decoding trees once, at class load, from the MpegTables code lists. It also builds a
 * signed coefficient codebook and four flat lookup arrays from those trees. Every field is final
 * and shared, so the trees must not be changed after loading.
 */
package codec2;

public final class CodeTables2 {
  public static final TreeNode cbpTable = BaseMath.buildTree(MpegTables.cbpCodes);
  /**
   * Built from the P-type macroblock code list, not from a motion code list.
   */
  public static final TreeNode mvdTable = BaseMath.buildTree(MpegTables.mbTypeCodesP);
  public static final TreeNode mbTypeTable = BaseMath.buildTree(MpegTables.mbTypeCodesB);
  /**
   * Built from the half-step motion value list.
   */
  public static final TreeNode coeffTable = BaseMath.buildTree(MpegTables.mvdCodes);
  /**
   * Filled in the static block with a positive and a negative variant of each coefficient code,
   * plus the end-of-block code.
   */
  public static final TreeNode coeffCodebook;
  public static final TreeNode[] coeffLookup64;
  public static final TreeNode[] coeffLookup512;
  public static final TreeNode[] coeffLookup1024;
  public static final TreeNode[] coeffLookup1024b;

  static {
    coeffCodebook = new TreeNode();
    CoeffCode[] codes = MpegTables.coeffCodes;

    // Each signed code is added twice: once with a positive and once with a negative level
    for(int index = 0; index < 103; index++) {
      final CoeffCode code = codes[index];
      // Replacing the placeholder gives the concrete strings, e.g. "10s" becomes "100" for level 1
      // and "101" for level -1.
      coeffCodebook.insert(new CoeffCode(code.last, code.run, code.level, code.name.replace('s', '0')));
      coeffCodebook.insert(new CoeffCode(code.last, code.run, -code.level, code.name.replace('s', '1')));
    }

    coeffCodebook.insert(MpegTables.endOfBlock);
    // The array lengths 64, 512 and 1024 cover every index of 6, 9 and 10 bits, and each call
    // fills the whole range from 0 to the length.
    coeffLookup64 = BaseMath.fillTreeArray(cbpTable, new TreeNode[64], 0, 64);
    coeffLookup512 = BaseMath.fillTreeArray(mbTypeTable, new TreeNode[512], 0, 512);
    coeffLookup1024 = BaseMath.fillTreeArray(coeffTable, new TreeNode[1024], 0, 1024);
    coeffLookup1024b = BaseMath.fillTreeArray(coeffCodebook, new TreeNode[1024], 0, 1024);
  }
}
