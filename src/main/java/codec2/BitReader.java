package codec2;

import com.quanoria.io.ByteArray;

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

    // Audio header readers: each gives (channels << 24) | sample rate

    /** Whether a codec id is an audio id: positive with a top byte of 0. */
    public static boolean isAudioCodec(final int codec) {
        return codec > 0 && codec >>> 24 == 0;
    }

    /** An AC-3 sync frame header (0B 77, CRC, fscod, bsid, bsmod, acmod, ..., lfeon). */
    public static int getAc3Info(final byte[] in) {
        return getAc3Info(new ByteArray(in));
    }

    public static int getAc3Info(final ByteArray in) {
        final bitstream.BitReader r = CodecUtil.newBitReader(in);
        r.skipBits(32);
        final int fscod = r.readBits(2);
        r.skipBits(6 + 5 + 3);                     // frmsizecod, bsid, bsmod
        final int acmod = r.readBits(3);
        if ((acmod & 1) != 0 && acmod != 1) {
            r.skipBits(2);                         // cmixlev
        }
        if ((acmod & 4) != 0) {
            r.skipBits(2);                         // surmixlev
        }
        if (acmod == 2) {
            r.skipBits(2);                         // dsurmod
        }
        final int channels = codec.CHANNEL_COUNTS[acmod] + r.readBit();
        return channels << 24 | (fscod < 3 ? codec.Header[fscod] : 0);
    }

    /** G.711 and G.726: 8000 Hz; a one-byte FLV sound header gives the channel count. */
    public static int getDefaultInfo(final byte[] in) {
        return getDefaultInfo(new ByteArray(in));
    }

    public static int getDefaultInfo(final ByteArray in) {
        return (in.length == 1 ? (in.array[in.offset] & 1) + 1 : 1) << 24 | 8000;
    }

    /** An MPEG audio frame header. */
    public static int getMp3Info(final byte[] in) {
        return getMp3Info(new ByteArray(in));
    }

    public static int getMp3Info(final ByteArray in) {
        final int b1 = in.array[in.offset + 1] & 0xFF, b2 = in.array[in.offset + 2] & 0xFF;
        final int version = (b1 >> 3) & 3;         // 0: MPEG 2.5, 2: MPEG 2, 3: MPEG 1
        final int index = (b2 >> 2) & 3;
        final int rate = index == 3 ? 0 : new int[] {44100, 48000, 32000}[index] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        return (((in.array[in.offset + 3] >> 6) & 3) == 3 ? 1 : 2) << 24 | rate;
    }

    /**
     * An AAC AudioSpecificConfig; with adts, an ADTS header is read as well. With explicit SBR the
     * output rate is given, and parametric stereo gives two channels.
     */
    public static int getMp4aInfo(final byte[] in, final boolean adts) {
        return getMp4aInfo(new ByteArray(in), adts);
    }

    public static int getMp4aInfo(final ByteArray in, final boolean adts) {
        final bitstream.BitReader r = CodecUtil.newBitReader(in);
        if (adts && in.length > 1 && (in.array[in.offset] & 0xFF) == 0xFF && (in.array[in.offset + 1] & 0xF0) == 0xF0) {
            r.skipBits(18);                        // syncword, ID, layer, protection, profile
            final int rate = TableConstants.SAMPLE_RATES[r.readBits(4)];
            r.skipBits(1);
            final int config = r.readBits(3);
            return (config == 7 ? 8 : config) << 24 | rate;
        }
        int type = readAudioObjectType(r);
        int rate = readAacRate(r);
        int channels = r.readBits(4);
        if (type == 5 || type == 29) {
            rate = readAacRate(r);
            if (type == 29 && channels == 1) {
                channels = 2;
            }
        }
        return (channels == 7 ? 8 : channels) << 24 | rate;
    }

    private static int readAudioObjectType(final bitstream.BitReader r) {
        final int type = r.readBits(5);
        return type == 31 ? 32 + r.readBits(6) : type;
    }

    private static int readAacRate(final bitstream.BitReader r) {
        final int index = r.readBits(4);
        return index == 15 ? r.readBits(24) : index < TableConstants.SAMPLE_RATES.length ? TableConstants.SAMPLE_RATES[index] : 0;
    }

    /** An OpusHead header: the channel count, at the 48000 Hz that Opus always decodes to. */
    public static int getOpusInfo(final byte[] in) {
        return getOpusInfo(new ByteArray(in));
    }

    public static int getOpusInfo(final ByteArray in) {
        return (in.array[in.offset + 9] & 0xFF) << 24 | 48000;
    }

    /** A Vorbis identification header, alone or first among Xiph-laced or joined headers. */
    public static int getVorbisInfo(final byte[] in) {
        return getVorbisInfo(new ByteArray(in));
    }

    public static int getVorbisInfo(final ByteArray in) {
        final int at = findStartCode(in.array, in.offset, in.length);
        if (at < 0) {
            return 0;
        }
        final H265Writer header = parseH265(in.array, at + 6);
        return header.channels << 24 | header.sampleRate;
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
    public static boolean isMpegAudioHeader(final int header) {
        return (header & 0xFFE00000) == 0xFFE00000 && ((header >> 17) & 3) != 0
                && ((header >> 12) & 15) != 15 && ((header >> 10) & 3) != 3;
    }

    /** Whether a 32-bit word starts an ID3 tag: "ID3" (version 2) or "TAG" (version 1). */
    public static boolean isId3Header(final int header) {
        return (header & 0xFFFFFF00) == 0x49443300 || (header & 0xFFFFFF00) == 0x54414700;
    }

    /** Whether a 32-bit word starts an ADTS header: 12-bit sync and layer 0. */
    public static boolean isAdtsHeader(final int header) {
        return (header & 0xFFF60000) == 0xFFF00000;
    }

    // MSB-first readers of a packet (AAC, AC-3, MPEG-2 video)
    public static bitstream.BitReader forBytes(final byte[] data, final int offset, final int length) {
        return new MsbBitReader(data, offset, length);
    }

    public static bitstream.BitReader forArray(final com.quanoria.io.ByteArray data) {
        return new MsbBitReader(data);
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

    /**
     * A Speex header without its 8-byte signature, with its mode (the word at 32). A config whose
     * header size (the word at 24) is not 80 is no header but FLV's first packet: FLV's Speex is
     * 16 kHz mono wideband.
     */
    public static AudioConfig parseConfig(final byte[] config, final int offset) {
        if (config.length < offset + 28 || BinaryIo.readIntLE(config, offset + 24) != 80) {
            final AudioConfig wideband = new AudioConfig(16000, 1);
            wideband.mode = 1;
            return wideband;
        }
        final AudioConfig result = parseAudioConfig(config, offset);
        result.mode = BinaryIo.readIntLE(config, offset + 32);
        return result;
    }

}
