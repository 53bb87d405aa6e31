package codec2;

/**
 * An H.263 group-of-blocks header met before the macroblock row y: GQUANT replaces the
 * quantiser, and the row above is no longer a predictor.
 */
public final class GobHeader extends Block {
  public final int quant;

  public GobHeader(int y, int quant) {
    super(2, 0, y);
    this.quant = quant;
  }
}
