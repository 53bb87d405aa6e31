package codec2;

/**
 * Identification headers of the Ogg audio streams: Vorbis, Opus and Speex.
 */
public final class codec {

    private codec() {
    }

    // Ogg: Vorbis, Opus and Speex identification headers
    /** The Vorbis identification header, read after the packet type and the "vorbis" signature. */
    public static final class Header {
        /** audio_sample_rate, the granule rate. */
        public final int timescale;

        public Header(final int timescale) {
            this.timescale = timescale;
        }
    }

    /** Reads a Vorbis identification header from off: version, channels, then the rate. */
    public static Header readHeader(final byte[] data, final int off) {
        return new Header(BinaryIo.readIntLE(data, off + 5));
    }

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
}
