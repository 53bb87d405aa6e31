package codec2;

/**
 * MPEG audio Layer II, decoded like Layer I by jlayer's Decoder.
 */
public final class ChannelPairDecoder extends SingleChannelDecoder {
}
