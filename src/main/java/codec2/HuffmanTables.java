/*
 * Builds binary decoding trees from string tables once, when the class loads. The trees are handed
 * out either as fixed per-kind arrays or through selectContextTable, which picks one tree from the
 * gap that TableHolder.compareVersions reports between two entries of a versions array.
 */
package codec2;

public final class HuffmanTables {
  private static TreeNode mbTypeTableA = BaseMath.buildTree(TableHolder.MB_TYPE_A);
  
  public static final TreeNode mbTypeTableB = BaseMath.buildTree(TableHolder.MB_TYPE_B);
  
  private static TreeNode blockTableA = BaseMath.buildTree(TableHolder.BLOCK_A);
  
  private static TreeNode blockTableB = BaseMath.buildTree(TableHolder.BLOCK_B);
  
  private static TreeNode blockTableC = BaseMath.buildTree(TableHolder.BLOCK_C);
  
  private static TreeNode escapeTable = BaseMath.buildTree(TableHolder.ESCAPE);
  
  public static final TreeNode[] intraTables = buildTables(TableHolder.INTRA);
  
  public static final TreeNode[] interTables = buildTables(TableHolder.INTER);
  
  public static final TreeNode[] dcTables = buildTables(TableHolder.DC);

  
  private static TreeNode[] tableByDelta = new TreeNode[] {
      mbTypeTableA, mbTypeTableB, blockTableA, blockTableA, blockTableB, blockTableB, blockTableC, blockTableC, blockTableC, blockTableC };
  
  static {
    buildTables(TableHolder.ESCAPE_SOURCE);
  }

  
  public static TreeNode selectContextTable(int index, Version[] versions, byte[] mbTypes, byte[] dctypes) {
    int diff = TableHolder.compareVersions(versions[mbTypes[index]], versions[dctypes[index]]);
    // A diff from -2 to 7 indexes tableByDelta after the +2 shift: -2 gives mbTypeTableA, 0 gives
    // blockTableA and 4 gives blockTableC. A diff of 8 or more gives escapeTable.
    return (diff >= 8) ? escapeTable : tableByDelta[diff + 2];
  }
  
  // Builds one binary decoding tree per row; each string is the bit path to the value of its index.
  private static TreeNode[] buildTables(String[][] rows) {
    // The result has one tree per row of the input, built in the same order as the rows.
    TreeNode[] tables = new TreeNode[rows.length];
    for (int i = 0; i < tables.length; ) {
      String[] row = rows[i];
      TreeNode root = new TreeNode();
      
      int k = 0;
      while (k < row.length) {
        String str = row[k];
        int code = 0;
        int value = k;
        
        TreeNode table = root;
        
        // A '0' steps to the zero child and any other character steps to the one child; nodes are
        // created on demand, so codes that share a prefix share nodes. Example: row
        // {"0","10","11"} stores 0 at zero, 1 at one.zero and 2 at one.one. A repeated string
        // overwrites the earlier value, and an empty string stores its value at the root.
        while (true) { if (str.length() - code == 0) {
            table.value = Integer.valueOf(value);
            k++; break;
          } 
          table = (str.charAt(code) == '0') ? (
            table.zero = ((table.zero == null) ? 
            new TreeNode() : table.zero)) : (
            
            table.one = ((table.one == null) ? 
            new TreeNode() : table.one));
          code++; }
      
      } tables[i] = root;
      
      i++;
    } 
    return tables;
  }
}
