/*
 * Per-block cursor state; SliceDecoder.qpPredictor reads qpLeft and qpAbove.
 */
package codec2;

/**
 * Slice state.
 */
public final class SliceState2 {
    public int qpLeft, qpAbove;
    public int cuDepth = 0;

    public int partIdx = 0;

    public int xPos, yPos;
}
