/*
 * A code whose value is stored doubled as an int, e.g. -15.5 becomes -31.
 */
package codec2;

public final class HalfStepCode extends Code {
  public final int halfValue;

  public HalfStepCode(double value, String bits) {
    super(bits);
    halfValue = (int)(value * 2.0D);
  }
}
