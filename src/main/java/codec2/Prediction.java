/*
 * Block carrying one reference-tagged motion vector, with the segment in bits 29 and up and the
 * mode in bits 25 to 28.
 */
package codec2;

public class Prediction extends Block2 {
    public final int value;

    public Prediction(final int segment, final int mode, final int ref, final int value) {
        super((segment << 29) + (mode << 25));
        this.value = MotionVector.withRef(ref, value);
    }

    public int valueAt(final int index) {
        return value;
    }
}
