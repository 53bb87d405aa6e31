package codec2;

/**
 * Codec roles that have no interface of their own elsewhere.
 */
public final class Codec {

    private Codec() {
    }

    /** A layer decoder of FrameDecoder: flush decodes the frame whose header was read last. */
    public interface Decoder {
        public void flush() throws Exception;
    }
}
