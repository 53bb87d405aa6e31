package codec2;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;

/**
 * MPEG audio Layer I. jlayer's Decoder reads the frame body from the reader's bitstream, picks
 * the layer from the header and writes the synthesised samples into the spectrum buffer.
 */
public class SingleChannelDecoder implements Codec.Decoder {
    private final Decoder decoder = new Decoder();
    private FrameReader reader;
    private Header header;

    public void init(final FrameReader reader, final Header header, final ChannelData left, final ChannelData right, final SpectrumBuffer out) {
        this.reader = reader;
        this.header = header;
        this.decoder.setOutputBuffer(out);
    }

    @Override
    public void flush() throws Exception {
        this.decoder.decodeFrame(this.header, this.reader.stream);
    }
}
