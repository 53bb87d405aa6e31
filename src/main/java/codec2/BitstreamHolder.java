package codec2;

import com.quanoria.io.ByteArray;

/**
 * Holds a byte array of bitstream data.
 */
public final class BitstreamHolder {
    public final ByteArray data;

    public BitstreamHolder(ByteArray data) {
        this.data = data;
    }
}
