package codec2;

/**
 * The fixed and variable fields of an ADTS frame header (ISO/IEC 14496-3 1.A.2.2) that readers
 * and the AAC decoder use.
 */
public final class AdtsHeader {

    /** The profile: the audio object type minus one (0 Main, 1 LC, 2 SSR). */
    public final int profile;
    public final int sampleRateIndex;
    public final int channelConfig;
    /** The whole frame's length in bytes, header included. */
    public final int frameLength;
    /** The number of raw data blocks minus one. */
    public final int rawBlocks;

    public AdtsHeader(final int profile, final int sampleRateIndex, final int channelConfig, final int frameLength,
            final int rawBlocks) {
        this.profile = profile;
        this.sampleRateIndex = sampleRateIndex;
        this.channelConfig = channelConfig;
        this.frameLength = frameLength;
        this.rawBlocks = rawBlocks;
    }
}
