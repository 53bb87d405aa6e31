/*
 * A Block that always passes 0 as its first argument to the parent, and carries a macroblock's
 * code, pattern, index and six coefficient groups.
 */
package codec2;

public final class MacroBlock extends Block {
  public final RunLevelCode2 vlc;
  public final PatternCode pattern;
  public final int blockIndex;
  public final CoeffGroup[] blockInfos;

  public MacroBlock(final int first, final int second, final RunLevelCode2 vlc, final PatternCode pattern, final int blockIndex) {
    // Allocates six empty slots, all null, for the caller to fill.
    this(first, second, vlc, pattern, blockIndex, new CoeffGroup[6]);
  }

  private MacroBlock(final int first, final int second, final RunLevelCode2 vlc, final PatternCode pattern, final int blockIndex, final CoeffGroup[] blockInfos) {
    super(0, first, second);
    this.vlc = vlc;
    this.pattern = pattern;
    this.blockIndex = blockIndex;
    this.blockInfos = blockInfos;
  }
}
