package codec2;

public final class HuffmanTables {
  private static CodeTable mbTypeTableA = ArrayOps.buildCode(TableHolder.MB_TYPE_A);
  
  public static final CodeTable mbTypeTableB = ArrayOps.buildCode(TableHolder.MB_TYPE_B);
  
  private static CodeTable blockTableA = ArrayOps.buildCode(TableHolder.BLOCK_A);
  
  private static CodeTable blockTableB = ArrayOps.buildCode(TableHolder.BLOCK_B);
  
  private static CodeTable blockTableC = ArrayOps.buildCode(TableHolder.BLOCK_C);
  
  private static CodeTable escapeTable = ArrayOps.buildCode(TableHolder.ESCAPE);
  
  public static final CodeTable[] intraTables = buildTables(TableHolder.INTRA);
  
  public static final CodeTable[] interTables = buildTables(TableHolder.INTER);
  
  public static final CodeTable[] dcTables = buildTables(TableHolder.DC);

  
  private static CodeTable[] tableByDelta = new CodeTable[] {
      mbTypeTableA, mbTypeTableB, blockTableA, blockTableA, blockTableB, blockTableB, blockTableC, blockTableC, blockTableC, blockTableC };
  
  static {
    buildTables(TableHolder.ESCAPE_SOURCE);
  }

  
  public static CodeTable selectContextTable(int index, Version[] versions, byte[] mbTypes, byte[] dctypes) {
    int diff = TableHolder.compareVersions(versions[mbTypes[index]], versions[dctypes[index]]);
    return (diff >= 8) ? escapeTable : tableByDelta[diff + 2];
  }
  
  // Builds one binary decoding tree per row; each string is the bit path to the value of its index.
  private static CodeTable[] buildTables(String[][] rows) {
    CodeTable[] tables = new CodeTable[rows.length];
    for (int i = 0; i < tables.length; ) {
      String[] row = rows[i];
      CodeTable root = new CodeTable();
      
      int k = 0;
      while (k < row.length) {
        String str = row[k];
        int code = 0;
        int value = k;
        
        CodeTable table = root;
        
        while (true) { if (str.length() - code == 0) {
            table.value = Integer.valueOf(value);
            k++; break;
          } 
          table = (str.charAt(code) == '0') ? (
            table.zero = ((table.zero == null) ? 
            new CodeTable() : table.zero)) : (
            
            table.one = ((table.one == null) ? 
            new CodeTable() : table.one));
          code++; }
      
      } tables[i] = root;
      
      i++;
    } 
    return tables;
  }
}
