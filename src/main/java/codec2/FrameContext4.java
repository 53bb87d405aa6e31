/*
 * Per-frame output and reference state: the working ImageBuffer, plane sets per reference slot,
 * padded dimensions, quantizer-derived values and the loop filter level table. Vp8Decoder fills
 * these before each macroblock pass.
 */
package codec2;

public final class FrameContext4 {
    public ImageBuffer frame = null;
    public byte[][][] refs = new byte[4][][]; // last, golden, alt
    public final int[] yModes = new int[16];
    public final int[] uvModes = new int[16];
    public final int[] segmentProbs = new int[4];
    public final Picture mvContext = new Picture();
    public final int[] mvProbs = new int[361];
    public int width;
    public int height;
    public int stride;
    public int predX;
    public int predY;
    public int predZ;
    public int limitA;
    public int limitB;
    public int limitC;
    public int[][] filterLevels;

    public final void setRef(final int index, final byte[][] planes) {
        // Releases the slot's previous planes before holding the new ones, both through frame, so
        // frame must already be set.
        frame.release(refs[index]);
        frame.hold(refs[index] = planes);
    }
}
