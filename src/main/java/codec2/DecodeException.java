package codec2;

import javazoom.jl.decoder.DecoderException;

/**
 * A decoding error with one of jlayer's DecoderErrors codes (513: unsupported layer).
 */
public final class DecodeException extends DecoderException {

    public DecodeException(final int code) {
        super(code, null);
    }
}
