package codec2;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus packet decoder (SILK, CELT and hybrid frames): concentus's OpusDecoder.
 */
public final class FrameDecoder3 extends OpusDecoder {
    public final int channels;

    public FrameDecoder3(final int sampleRate, final int channels) throws OpusException {
        super(sampleRate, channels);
        this.channels = channels;
    }

    /** Decodes one packet into interleaved samples and answers the samples per channel. */
    public int decode(final byte[] packet, final int offset, final int length, final short[] out) throws OpusException {
        return decode(packet, offset, length, out, 0, out.length / this.channels, false);
    }
}
