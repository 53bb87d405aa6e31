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

}
