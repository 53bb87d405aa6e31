package codec2;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

import java.io.InputStream;

/**
 * Reads MPEG audio frames (sync, header, CRC and body) from a stream through jlayer's Bitstream.
 */
public final class FrameReader {
    final Bitstream stream;

    public FrameReader(final InputStream in) {
        this.stream = new Bitstream(in);
    }

    /** Reads the next frame; the returned header object is the same for every frame. */
    public Header nextHeader() throws BitstreamException {
        return this.stream.readFrame();
    }

    /** Closes the current frame so that the next header can be read. */
    public void reset() {
        this.stream.closeFrame();
    }
}
