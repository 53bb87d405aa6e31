package codec2;

/**
 * One output channel of an MPEG audio stream. Its polyphase synthesis filter state is kept by
 * jlayer's Decoder, which the layer decoders run.
 */
public final class ChannelData {
    public ChannelData(final int channel) {
    }
}
