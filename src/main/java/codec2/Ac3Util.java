package codec2;

/**
 * AC-3 sync frame header fields: sample rate code and frame size (ATSC A/52 table 5.18).
 */
public final class Ac3Util {

    private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

    private Ac3Util() {
    }

    /** fscod, the two top bits of the fifth header byte. */
    public static int sampleRateIndex(final byte[] header) {
        return (header[4] >> 6) & 3;
    }

    public static int sampleRate(final int index) {
        return codec.Header[index];
    }

    /** The frame size in bytes, from fscod and frmsizecod. */
    public static int frameSize(final byte[] header) {
        final int code = header[4] & 0x3F;
        final int bitrate = BITRATES[code >> 1];
        switch (sampleRateIndex(header)) {
            case 0:
                return bitrate * 4;
            case 1:
                return (bitrate * 320 / 147 + (code & 1)) * 2;
            default:
                return bitrate * 6;
        }
    }
}
