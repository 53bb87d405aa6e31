/*
 * Turns a byte chunk into one float channel. Each byte is masked to 0..255, so negative Java bytes
 * still index correctly, and is looked up in ALawTable.decodeTable. The resulting array goes to
 * the listener's onSamples together with the caller's userData and the code fixed at construction.
 */
package codec2;

import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import codec2.MediaSink.Listener;

public final class LumaFloatMapper extends AbstractHandler {
    private final int code;

    public LumaFloatMapper(final int code) {
        super(3941121);
        this.code = code;
    }

    @Override
    protected final void process(
        final Object       userData,
        final ByteArray    byteArray,
        final Listener sink)
        throws Exception {
        final float[] samples = new float[byteArray.length];

        for (int i = 0; i < samples.length; i++) {
            samples[i] = ALawTable.decodeTable[(byteArray.array[byteArray.offset + i] & 0xFF)];
        }
        sink.onSamples(
            userData,
            code,
            new FloatArray[] {
                new FloatArray(samples),
            }
        );
    }
}
