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


    // FLV (MP3 tag header)
    /** The 4-byte MPEG audio frame header at the start of the payload, big-endian. */
    public static int unpack(final com.quanoria.io.ByteArray payload) {
        return payload.length < 4 ? 0 : BinaryIo.readIntBE(payload.array, payload.offset);
    }

    /** The channel count of an MPEG audio frame header: 1 for single channel mode, else 2. */
    public static int readObjectType(final int header) {
        return ((header >> 6) & 3) == 3 ? 1 : 2;
    }

    // MP3 and ADTS headers (detection, ID3Parser)
    /** Whether a 32-bit word is an MPEG audio frame header: sync, a layer, a bitrate and a rate. */
    public static boolean isReservedHeader(final int header) {
        return (header & 0xFFE00000) == 0xFFE00000 && ((header >> 17) & 3) != 0
                && ((header >> 12) & 15) != 15 && ((header >> 10) & 3) != 3;
    }

    /** Whether a 32-bit word starts an ID3 tag: "ID3" (version 2) or "TAG" (version 1). */
    public static boolean isInvalidHeader(final int header) {
        return (header & 0xFFFFFF00) == 0x49443300 || (header & 0xFFFFFF00) == 0x54414700;
    }

    /** Whether a 32-bit word starts an ADTS header: 12-bit sync and layer 0. */
    public static boolean isAdtsHeader(final int header) {
        return (header & 0xFFF60000) == 0xFFF00000;
    }

}
