/*
 * Split prediction over a 4x4 grid of sub-block indices: 0, 1, 4 and 5 take mvLow; 2, 3, 6 and 7
 * take mvMid; 8, 9, 12 and 13 take mvHigh; 10, 11, 14 and 15 take mvCur.
 */
package codec2;

public final class SplitBlock extends Prediction {
    private final int valueLow;
    private final int valueMid;
    private final int valueHigh;

    public SplitBlock(final int segment, final int ref, final int mvLow, final int mvMid, final int mvHigh, final int mvCur) {
        super(segment, 9, ref, mvCur);
        valueLow = MotionVector.withRef(ref, mvLow);
        valueMid = MotionVector.withRef(ref, mvMid);
        valueHigh = MotionVector.withRef(ref, mvHigh);
    }

    @Override
    public final int valueAt(final int index) {
        switch (index) {
        case 0:
        case 1:
        case 4:
        case 5:
            return valueLow;
        case 2:
        case 3:
        case 6:
        case 7:
            return valueMid;
        case 8:
        case 9:
        case 12:
        case 13:
            return valueHigh;
        case 10:
        case 11:
        case 14:
        case 15:
            return value;
        // Any index outside 0 to 15 yields 0.
        default:
        }
        return 0;
    }
}
