package codec2;

import javazoom.jl.decoder.Header;

/**
 * MPEG audio Layer III, decoded by jlayer's Decoder, which keeps the bit reservoir across frames.
 */
public final class CoupledDecoder extends SingleChannelDecoder {

    public CoupledDecoder(final FrameReader reader, final Header header, final ChannelData left, final ChannelData right, final SpectrumBuffer out) {
        init(reader, header, left, right, out);
    }
}
