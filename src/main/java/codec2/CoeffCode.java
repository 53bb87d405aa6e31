/*
 * One coefficient table entry: a last flag, a run and a signed level, with its bit string passed
 * to the NamedCode parent.
 */
package codec2;

public final class CoeffCode extends NamedCode {
  public final int last;
  public final int run;
  public final int level;

  /**
   * Gives an empty bit string; usable as a lookup key because equality ignores the string.
   */
  public CoeffCode(final int last, final int run, final int level) {
    super("");
    this.last = last;
    this.run = run;
    this.level = level;
  }

  public CoeffCode(final int last, final int run, final int level, final String bits) {
    super(bits);
    this.last = last;
    this.run = run;
    this.level = level;
  }

  /**
   * Equality uses last, run and level only, so the positive and negative variants differ but equal
   * triples match whatever their bits.
   */
  @Override
  public final boolean equals(final Object obj) {
    if(obj == this) {
      return true;
    } else if(obj == null) {
      return false;
    } else if(!(obj instanceof CoeffCode)) {
      return false;
    } else {
      final CoeffCode other = (CoeffCode)obj;
      if(this.last != other.last) {
        return false;
      } else if(this.run != other.run) {
        return false;
      } else {
        return this.level == other.level;
      }
    }
  }

  @Override
  public final int hashCode() {
    // Example: last 1, level 2, run 3 gives 16777216 + 131072 + 3 = 16908291.
    return (this.last << 24) + (this.level << 16) + this.run;
  }
}
