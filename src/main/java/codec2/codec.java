package codec2;

/**
 * Codec headers and tables named by the lowercase codec class.
 */
public final class codec {

    private codec() {
    }

    // Vorbis identification header
    /** Reads a Vorbis identification header from its version field at offset on. */
    public static Header readHeader(final byte[] data, final int offset) {
        return new Header(data, offset);
    }

    /**
     * A Vorbis identification header: blockCount is the channel count, channels and timescale
     * the sample rate, blockSize0/1 the short and long block sizes.
     */
    public static final class Header {
        public final int blockCount;
        public final int channels;
        public final int timescale;
        public final int blockSize0;
        public final int blockSize1;
        /** log2 of the long block size. */
        public final int logBlockSize;

        public Header(final byte[] data, final int offset) {
            this.blockCount = data[offset + 4] & 0xFF;
            this.channels = BinaryIo.readIntLE(data, offset + 5);
            this.timescale = this.channels;
            this.blockSize0 = 1 << (data[offset + 21] & 0x0F);
            this.blockSize1 = 1 << ((data[offset + 21] >> 4) & 0x0F);
            this.logBlockSize = (data[offset + 21] >> 4) & 0x0F;
        }
    }

    // Ogg: Opus and Speex identification headers
    /** The Opus identification header, read after the "OpusHead" signature. */
    public static final class RecordHeader {
        /** pre_skip, in 48 kHz samples. */
        public final int granuleOffset;

        public RecordHeader(final int granuleOffset) {
            this.granuleOffset = granuleOffset;
        }
    }

    /** Reads an Opus header from off: version, channel count, then the pre-skip. */
    public static RecordHeader readRecordHeader(final byte[] data, final int off) {
        return new RecordHeader(BinaryIo.readShortLE(data, off + 2));
    }

    /** The Speex header, read after the "Speex   " signature. */
    public static final class ConfigHeader {
        public final int sampleRate;

        public ConfigHeader(final int sampleRate) {
            this.sampleRate = sampleRate;
        }
    }

    /** Reads a Speex header from off: version string and id, header size, then the rate. */
    public static ConfigHeader readConfigHeader(final byte[] data, final int off) {
        return new ConfigHeader(BinaryIo.readIntLE(data, off + 28));
    }

    // AC-3
    /** Sample rates by fscod. */
    public static final int[] Header = {48000, 44100, 32000};

    /** Full-bandwidth channels by acmod (A/52 Table 5.8). */
    public static final int[] CHANNEL_COUNTS = {2, 1, 2, 3, 3, 4, 4, 5};
}
