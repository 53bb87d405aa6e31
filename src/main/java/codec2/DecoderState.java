package codec2;

/**
 * FrameDecoder's state across frames: output buffer, channels and the decoder of each layer.
 */
final class DecoderState {
    boolean initialized;
    SpectrumBuffer spectrum;
    ScaleTable scale = new ScaleTable();
    ChannelData channelA;
    ChannelData channelB;
    SingleChannelDecoder singleDecoder;
    ChannelPairDecoder pairDecoder;
    CoupledDecoder coupledDecoder;
}
