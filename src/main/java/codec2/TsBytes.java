package codec2;

/**
 * Byte readers of AC-3 sync frames.
 */
public final class TsBytes {

    private TsBytes() {
    }

    /** The big-endian 16-bit word at offset. */
    public static int readShort(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }
}
