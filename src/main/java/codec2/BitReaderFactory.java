package codec2;

import com.quanoria.io.ByteArray;

/**
 * Opens an MSB-first bit reader over a packet.
 */
public final class BitReaderFactory {
    private BitReaderFactory() {
    }

    public static bitstream.BitReader newBitReader(ByteArray data) {
        return new MsbBitReader(data);
    }
}
