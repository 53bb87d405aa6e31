/*
 * Pairs a slice index with a list of coefficient codes; the list may be null.
 */
package codec2;

import java.util.List;

public final class CoeffGroup {
  public int sliceIndex = 0;
  public List<CoeffCode> codes = null;

  public CoeffGroup(final int sliceIndex) {
    this(sliceIndex, null);
  }

  /**
   * The sliceIndex field keeps its default of 0 here.
   */
  public CoeffGroup(final List<CoeffCode> codes) {
    this.codes = codes;
  }

  public CoeffGroup(final int sliceIndex, final List<CoeffCode> codes) {
    this.sliceIndex = sliceIndex;
    this.codes = codes;
  }
}
