/*
 * Pairs two HalfStepCode bounds as given, with no check of their order or nullness.
 */
package codec2;

public final class ValueRange {
  public final HalfStepCode minValue;
  public final HalfStepCode maxValue;

  public ValueRange(HalfStepCode minValue, HalfStepCode maxValue) {
    super();
    this.minValue = minValue;
    this.maxValue = maxValue;
  }
}
