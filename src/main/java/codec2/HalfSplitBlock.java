/*
 * Split prediction in which sub-block indices 0 to 7 take mvLow and indices 8 to 15 take mvCur.
 */
package codec2;

public final class HalfSplitBlock extends Prediction {
    private final int valueLow;

    public HalfSplitBlock(final int segment, final int ref, final int mvLow, final int mvCur) {
        super(segment, 9, ref, mvCur);
        valueLow = MotionVector.withRef(ref, mvLow);
    }

    @Override
    public final int valueAt(final int index) {
        if (index < 8)
            return valueLow;
        return value;
    }
}
