package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public final class BitReader {

    private BitReader() {
    }

    /** The name of an audio codec id, or null for any other id. */
    public static String getCodecName(final int codec) {
        switch (codec) {
            case 3210752: return "AAC";
            case 11712: return "AC3";
            case 3207552: return "MP3";
            case 3940899: return "OPUS";
            case 3941120: return "PCM";
            case 3941121: return "PCMA";
            case 3941140: return "PCMU";
            case 4780311: return "SPEEX";
            case 4780312: return "VORBIS";
            default: return null;
        }
    }

    // Ogg Speex and Vorbis headers.
    /** The signature of the Vorbis header packets, after their packet type byte. */
    public static final byte[] VP8_MAGIC = { 'v', 'o', 'r', 'b', 'i', 's' };

    /** The rate and channels of an Ogg audio header. */
    public static final class AudioConfig {
        public final int sampleRate;
        public final int channels;

        public AudioConfig(final int sampleRate, final int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        /** The Speex mode (0 narrowband, 1 wideband, 2 ultra-wideband), set by parseConfig. */
        public int mode;
    }

    /**
     * A Speex header without its 8-byte signature, from offset on: the rate is the word at 28
     * and the channel count the word at 40 (little-endian).
     */
    public static AudioConfig parseAudioConfig(final byte[] config, final int offset) {
        return new AudioConfig(BinaryIo.readIntLE(config, offset + 28), BinaryIo.readIntLE(config, offset + 40));
    }

    /** The rate and channels of a Vorbis identification header, from its version field at offset on. */
    public static final class H265Writer {
        public final int sampleRate;
        public final int channels;

        public H265Writer(final int sampleRate, final int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    public static H265Writer parseH265(final byte[] config, final int offset) {
        return new H265Writer(BinaryIo.readIntLE(config, offset + 5), config[offset + 4] & 0xFF);
    }

    /** The index in data[offset, offset+length) where the Vorbis signature starts, or -1. */
    public static int findStartCode(final byte[] data, final int offset, final int length) {
        return ByteArrays.indexOf(VP8_MAGIC, data, offset, length);
    }

    // Opus (OpusHead and OpusTags packets) and Speex headers.
    public static final byte[] HEADER_TAG = { 'O', 'p', 'u', 's', 'H', 'e', 'a', 'd' };
    public static final byte[] DATA_TAG = { 'O', 'p', 'u', 's', 'T', 'a', 'g', 's' };

    /** The channel count (bits 24 and up) and input sample rate (low 24 bits) of an OpusHead packet. */
    public static int readHeader(final com.quanoria.io.ByteArray head) {
        final int channels = head.array[head.offset + 9] & 0xFF;
        return (channels << 24) | (BinaryIo.readIntLE(head.array, head.offset + 12) & 0xFFFFFF);
    }

    public static int channelsOf(final int header) {
        return header >>> 24;
    }

    public static int sampleRateOf(final int header) {
        return header & 0xFFFFFF;
    }

    /** A Speex header without its 8-byte signature, with its mode (the word at 32). */
    public static AudioConfig parseConfig(final byte[] config, final int offset) {
        final AudioConfig result = parseAudioConfig(config, offset);
        result.mode = BinaryIo.readIntLE(config, offset + 32);
        return result;
    }

}
