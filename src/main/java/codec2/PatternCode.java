/*
 * A bit-string code with two 4-element flag arrays; in cbpCodes the second is always the
 * complement of the first.
 */
package codec2;

public final class PatternCode extends Code {
  public final int[] bitCodes;
  public final int[] valueCodes;

  public PatternCode(int[] bitCodes, int[] valueCodes, String bits) {
    super(bits);
    this.bitCodes = bitCodes;
    this.valueCodes = valueCodes;
  }
}
