package codec2;

/**
 * Reads the frame rate of a Theora identification header.
 */
public final class AvcConfigBuilder {

    private AvcConfigBuilder() {
    }

    /** A pair of numbers: the frame rate's numerator as width, its denominator as height. */
    public static final class Size {
        public final int width;
        public final int height;

        public Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** FRN and FRD, the big-endian words at bytes 22 and 26 of the identification header. */
    public static Size parseVideoSize(final byte[] header) {
        return new Size(BinaryIo.readIntBE(header, 22), BinaryIo.readIntBE(header, 26));
    }

}
