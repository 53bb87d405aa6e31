package codec2;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus packet decoder (SILK, CELT and hybrid frames): concentus's OpusDecoder.
 */
public final class FrameDecoder3 extends OpusDecoder {
    public final int channels;

    /** An OpusHead may name a rate Opus does not decode at, such as 44100: that decodes at 48000. */
    public FrameDecoder3(final int sampleRate, final int channels) throws OpusException {
        super(sampleRate == 8000 || sampleRate == 12000 || sampleRate == 16000 || sampleRate == 24000 ? sampleRate : 48000, channels);
        this.channels = channels;
    }

    /** Decodes one packet into interleaved samples and answers the samples per channel. */
    public int decode(final byte[] packet, final int offset, final int length, final short[] out) throws OpusException {
        return decode(packet, offset, length, out, 0, out.length / this.channels, false);
    }
}
