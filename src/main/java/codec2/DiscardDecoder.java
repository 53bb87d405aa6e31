/*
 * Turns each sample's raw bytes into PCM with BaseMath.convertBytes16LEToPcm, using the rate and
 * channel count fixed at construction, and passes the samples to the listener's onSamples.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class DiscardDecoder extends AbstractHandler
{
    private final int rate, channels;

    /** 16-bit little-endian samples at the track's rate, channels interleaved. */
    public DiscardDecoder(final int rate, final int channels)
    {
        super(0x3c2300);
        this.rate = rate;
        this.channels = channels;
    }

    @Override
    public final void write(final Object userData, final ByteArray data, final Listener listener) {
        listener.onSamples(userData, rate, BaseMath.convertBytes16LEToPcm(data.array, data.offset, data.length, channels));
    }
}
