/*
 * A bit-string code pairing a run length with a flag array.
 */
package codec2;

public final class RunLevelCode2 extends Code {
  public final int runLength;
  public final int[] signBits;

  public RunLevelCode2(int runLength, int[] signBits, String bits) {
    super(bits);
    this.runLength = runLength;
    this.signBits = signBits;
  }
}
