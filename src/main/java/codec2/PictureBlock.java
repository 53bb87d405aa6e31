/*
 * A Block that passes 1 as its first argument to the parent. It holds a code, a block count,
 * per-slice groups and value ranges, plus a writable userData slot.
 */
package codec2;

public final class PictureBlock extends Block {
  public final RunLevelCode2 vlcCode;
  public final int blockCount;
  public final CoeffGroup[] sliceInfos;
  public final ValueRange range;
  public final ValueRange[] ranges;
  /**
   * The only mutable field; it starts null and is not touched by either constructor.
   */
  public Object userData = null;

  /**
   * Marks the optional parts absent: the references are null and blockCount is -1.
   */
  public PictureBlock(final int first, final int second) {
    super(1, first, second);
    this.vlcCode = null;
    this.blockCount = -1;
    this.sliceInfos = null;
    this.range = null;
    this.ranges = null;
  }

  public PictureBlock(final int first, final int second, final RunLevelCode2 vlcCode, final int blockCount, final CoeffGroup[] sliceInfos, final ValueRange range, final ValueRange[] ranges) {
    super(1, first, second);
    this.vlcCode = vlcCode;
    this.blockCount = blockCount;
    this.sliceInfos = sliceInfos;
    this.range = range;
    this.ranges = ranges;
  }
}
