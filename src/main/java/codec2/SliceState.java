/*
 * Mutable holder for a quantizer scale, a count and two predictor arrays.
 */
package codec2;

public final class SliceState {

    public int   quantizerScale;
    public int   mbCount;
    public int[] predictorsA;
    public int[] predictorsB;

}
