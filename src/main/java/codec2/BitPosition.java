/*
 * A mutable bit offset, starting at zero, that holders advance in place.
 */
package codec2;

public final class BitPosition {
  public int position = 0;

  public BitPosition() {
  }
}
