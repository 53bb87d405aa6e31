package codec2;

/**
 * Equaliser settings of the 32 MPEG audio sub-bands, in the log2 scale jlayer's Equalizer uses.
 */
public final class ScaleTable {
    public final float[] values = new float[32];

    /** The linear gain of a band setting. */
    public static float toFloat(final float value) {
        return (float) Math.pow(2.0, value);
    }
}
