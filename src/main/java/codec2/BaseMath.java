package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public class BaseMath {

    // Ogg page lacing: the last element of sizes counts the sizes held before it.
    public static void recordSample(final int[] sizes, final int size) {
        sizes[sizes[sizes.length - 1]++] = size;
    }

    public static void clearSizes(final int[] sizes) {
        sizes[sizes.length - 1] = 0;
    }

    // Other containers: FLV, Y4M
    /**
     * Reads one FLV tag header (type, 24-bit size, timestamp with its extension byte, stream id),
     * hands the tag to the reader with the stream at the tag data, then skips the data and the
     * previous-tag-size field. Returns a positive value while more tags follow.
     */
    public static int readFlvTag(final SeekableInputStream in, final TagReader reader) throws java.io.IOException {
        if (in.available() < 11) {
            return 0;
        }
        final byte[] header = BinaryIo.readBytes(in, 11);
        final int type = header[0] & 0x1F;
        final int size = BinaryIo.readMediumBE(header, 1);
        final long time = ((long) (header[7] & 0xFF) << 24) | BinaryIo.readMediumBE(header, 4);
        final int streamId = BinaryIo.readMediumBE(header, 8);
        final long data = in.position();
        final long end = data + in.available();
        reader.readTag(type, size, time, streamId, in);
        in.seek(Math.min(data + size + 4, end));
        return in.available();
    }


    /** Parses the decimal value of a Y4M tag. */
    public static int toInt(final String value) {
        return Integer.parseInt(value.trim());
    }

    // MPEG-TS
    /** A 90 kHz clock value in milliseconds. */
    public static long toMillis(final long ticks) {
        return ticks / 90;
    }

    /** A PCR/OPCR: the 33-bit 90 kHz base and the 9-bit 27 MHz extension, in 27 MHz ticks. */
    public static long readClockReference(final byte[] data, final int off) {
        final long base = ((long) (data[off] & 0xFF) << 25) | ((data[off + 1] & 0xFF) << 17) | ((data[off + 2] & 0xFF) << 9)
                | ((data[off + 3] & 0xFF) << 1) | ((data[off + 4] & 0xFF) >> 7);
        return base * 300 + (((data[off + 4] & 1) << 8) | (data[off + 5] & 0xFF));
    }

    /** The 33-bit DTS_next_AU of a splice point, with its marker bits. */
    public static long readSpliceTimestamp(final byte[] data, final int off) {
        return ((long) ((data[off] >> 1) & 7) << 30) | ((data[off + 1] & 0xFF) << 22) | (((data[off + 2] & 0xFF) >> 1) << 15)
                | ((data[off + 3] & 0xFF) << 7) | ((data[off + 4] & 0xFF) >> 1);
    }

    // Ogg
    /** The vendor string of a comment header: a little-endian length, then UTF-8 bytes. */
    public static String readIdentification(final byte[] data, final int off) {
        final int length = BinaryIo.readIntLE(data, off);
        return BinaryIo.decodeUtf8(data, off + 4, Math.max(0, Math.min(length, data.length - off - 4)));
    }

    // ADTS AAC writer
    /**
     * Writes ADTS AAC: raw AAC frames get a 7-byte header built from the track's AudioSpecificConfig;
     * frames that already start with an ADTS header are written as they are.
     */
    public static com.quanoria.uv.media.core.IMediaWriter createWriter(final String id, final java.io.OutputStream out) throws java.io.IOException {
        return new CodecFilterMediaWriter(id, com.quanoria.uv.media.core.MediaContainer.AAC, 3210752, out) {
            private final byte[] header = new byte[7];

            @Override
            public final com.quanoria.uv.media.core.IMedia.ITrackSample writeTrackSample(final com.quanoria.uv.media.core.MediaTrackInfo info,
                    final long timestamp, final com.quanoria.io.ByteArray payload) throws java.io.IOException {
                if (!this.matchesCodec(info)) {
                    return null;
                }
                final boolean adts = payload.length > 1 && (payload.array[payload.offset] & 0xFF) == 0xFF
                        && (payload.array[payload.offset + 1] & 0xF6) == 0xF0;
                if (!adts && info.codecConfig != null && info.codecConfig.length >= 2) {
                    final byte[] asc = info.codecConfig;
                    final int objectType = (asc[0] & 0xFF) >> 3;
                    final int rateIndex = ((asc[0] & 7) << 1) | ((asc[1] & 0xFF) >> 7);
                    final int channels = (asc[1] >> 3) & 15;
                    final int length = payload.length + 7;
                    header[0] = (byte) 0xFF;
                    header[1] = (byte) 0xF1; // MPEG-4, layer 0, no CRC
                    header[2] = (byte) (((objectType - 1) << 6) | (rateIndex << 2) | (channels >> 2));
                    header[3] = (byte) (((channels & 3) << 6) | (length >> 11));
                    header[4] = (byte) (length >> 3);
                    header[5] = (byte) (((length & 7) << 5) | 0x1F);
                    header[6] = (byte) 0xFC;
                    this.output.write(header);
                }
                return super.writeTrackSample(info, timestamp, payload);
            }

            @Override
            public final com.quanoria.uv.media.core.IMedia.ITrackSample writeTrackSample(final com.quanoria.uv.media.core.MediaTrackInfo info,
                    final com.quanoria.uv.stream.MediaData data) throws java.io.IOException {
                return writeTrackSample(info, data.timestamp, com.quanoria.uv.stream.MediaDataFactory.getMediaDataPayload(data));
            }
        };
    }

}
