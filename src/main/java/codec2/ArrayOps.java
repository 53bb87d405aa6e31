package codec2;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoTrackInfo;

/**
 * Static helpers shared across codecs and containers.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    // Codec + config -> track info (containers.md 2.9), and the AVC/HEVC parameter-set printer

    /** Rate and channels from an audio codec's configuration; null without a configuration. */
    public static AudioTrackInfo toAudioTrackInfo(final int codec, final byte[] config) {
        if (config == null) {
            return null;
        }
        final int info = AudioCodec.readAudioConfig(codec, new ByteArray(config));
        return new AudioTrackInfo(info & 0xFFFFFF, info >>> 24);
    }

    /** Width and height from a video codec's configuration; null without a configuration. */
    public static VideoTrackInfo toVideoTrackInfo(final int codec, final byte[] config) {
        if (config == null) {
            return null;
        }
        final int info = VideoCodec.getFrameSize(codec, new ByteArray(config));
        return new VideoTrackInfo(VideoCodec.getVideoWidth(info), VideoCodec.getVideoHeight(info));
    }

    // RIFF (AVI) chunk tree

    /** The children of a LIST or RIFF chunk; empty for a leaf. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Chunk> children(final Chunk chunk) {
        return chunk.data instanceof java.util.List ? (java.util.List<Chunk>) chunk.data : new java.util.ArrayList<Chunk>();
    }

    /** The first direct child with the given id (list type for lists), or null. */
    public static Chunk findChild(final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            if (child.chunkId == chunkId) return child;
        }
        return null;
    }

    /** Adds the direct children with the given id to out and returns out. */
    public static java.util.List<Chunk> findChildren(final java.util.List<Chunk> out, final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            if (child.chunkId == chunkId) out.add(child);
        }
        return out;
    }


    // AAC: ADTS header and raw_data_block (ISO/IEC 14496-3 1.A.2.2, 4.4.2)
    /** Reads an ADTS header and any header CRC, leaving the reader at the first raw block. */
    public static AdtsHeader readAdtsHeader(final bitstream.BitReader reader) {
        reader.readBits(12); // syncword
        reader.readBits(3); // id, layer
        final int protectionAbsent = reader.readBit();
        final int profile = reader.readBits(2);
        final int sampleRateIndex = reader.readBits(4);
        reader.readBit(); // private bit
        final int channelConfig = reader.readBits(3);
        reader.readBits(4); // original, home, copyright bits
        final int frameLength = reader.readBits(13);
        reader.readBits(11); // buffer fullness
        final int rawBlocks = reader.readBits(2);
        if (protectionAbsent == 0) {
            reader.skipBits(16 * (rawBlocks + 1));
        }
        return new AdtsHeader(profile, sampleRateIndex, channelConfig, frameLength, rawBlocks);
    }

    /**
     * Parses one raw_data_block and hands each element to out: SCE to setFormat, CPE to setOptions,
     * CCE to setLayout, LFE to setFilter, DSE to setCodec, PCE to setSettings, FIL to setMetadata;
     * END calls flushBuffers. Spectra come out dequantised, with noise and intensity bands filled.
     */
    public static void decodeRawBlock(final bitstream.BitReader reader, final MediaSink.Listener out) {
        final int sfi = out.getSampleRate();
        while (true) {
            final int id = reader.readBits(3);
            switch (id) {
                case 0: {
                    final int tag = reader.readBits(4);
                    out.setFormat(new SingleBlock(tag, readAacStream(reader, sfi, null).frame));
                    break;
                }
                case 1: {
                    out.setOptions(readAacPair(reader, sfi));
                    break;
                }
                case 2: {
                    out.setLayout(readAacCoupling(reader, sfi));
                    break;
                }
                case 3: {
                    final int tag = reader.readBits(4);
                    out.setFilter(new ElementBlock(tag, readAacStream(reader, sfi, null).frame));
                    break;
                }
                case 4: {
                    final int tag = reader.readBits(4);
                    final boolean align = reader.readBit() == 1;
                    int count = reader.readBits(8);
                    if (count == 255) {
                        count += reader.readBits(8);
                    }
                    if (align) {
                        reader.alignToByte();
                    }
                    reader.skipBits(8 * count);
                    out.setCodec(new LongFrame(tag));
                    break;
                }
                case 5: {
                    out.setSettings(readAacProgramConfig(reader));
                    break;
                }
                case 6: {
                    int count = reader.readBits(4);
                    if (count == 15) {
                        count += reader.readBits(8) - 1;
                    }
                    final byte[] payload = new byte[count];
                    for (int i = 0; i < count; i++) {
                        payload[i] = (byte) reader.readBits(8);
                    }
                    out.setMetadata(new RawFrame(payload));
                    break;
                }
                default: {
                    reader.alignToByte();
                    out.flushBuffers();
                    return;
                }
            }
        }
    }

    /** One channel's parse: its frame, band types and band gains ([group * maxSfb + band]). */
    private static final class AacStream {
        FrameInfo2 frame;
        int[] types;
        float[] gains;
    }

    private static final float[] AAC_POW43 = new float[8192];
    private static int aacNoiseSeed = 0x1f2e3d4c;

    static {
        for (int i = 0; i < AAC_POW43.length; i++) {
            AAC_POW43[i] = (float) Math.pow(i, 4.0 / 3.0);
        }
    }

    private static BlockInfo readAacIcsInfo(final bitstream.BitReader reader, final int sfi) {
        reader.readBit(); // reserved
        final int sequence = reader.readBits(2);
        final int shape = reader.readBit();
        if (sequence == 2) {
            final int maxSfb = reader.readBits(4);
            return new BlockInfo(sequence, shape, TableConstants.SWB_OFFSETS_SHORT[sfi], maxSfb, reader.readBits(7));
        }
        final int maxSfb = reader.readBits(6);
        if (reader.readBit() == 0) {
            return new BlockInfo(sequence, shape, TableConstants.SWB_OFFSETS_LONG[sfi], maxSfb);
        }
        final int reset = reader.readBit() == 1 ? reader.readBits(5) : -1;
        final byte[] used = new byte[Math.min(maxSfb, TableConstants.PREDICTOR_BANDS[sfi])];
        for (int i = 0; i < used.length; i++) {
            used[i] = (byte) reader.readBit();
        }
        return new BlockInfo(sequence, shape, TableConstants.SWB_OFFSETS_LONG[sfi], maxSfb, reset, used);
    }

    private static int readAacCode(final bitstream.BitReader reader, final TreeNode[] table) {
        TreeNode node = table[16];
        if (reader.getBufferSize() >= 4) {
            node = table[reader.peekBits(4)];
            if (node.value != null) {
                reader.skipBits(((Code) node.value).length);
                return ((ShortTaggedRef) node.value).tag;
            }
            reader.skipBits(4);
        }
        while (node.value == null) {
            node = node.getChild(reader.readBit());
        }
        return ((ShortTaggedRef) node.value).tag;
    }

    /** individual_channel_stream: common holds the pair's shared ics_info, or null. */
    private static AacStream readAacStream(final bitstream.BitReader reader, final int sfi, final BlockInfo common) {
        final int globalGain = reader.readBits(8);
        final BlockInfo info = common != null ? common : readAacIcsInfo(reader, sfi);
        final boolean isShort = info.isShort();
        final int groups = info.codes.length;
        final int maxSfb = info.count;
        final int[] types = new int[groups * maxSfb];

        // section_data
        final int sectionBits = isShort ? 3 : 5;
        final int escape = (1 << sectionBits) - 1;
        for (int g = 0; g < groups; g++) {
            int k = 0;
            while (k < maxSfb) {
                final int cb = reader.readBits(4);
                int length = 0;
                int increment;
                while ((increment = reader.readBits(sectionBits)) == escape) {
                    length += escape;
                }
                length += increment;
                if (length == 0) {
                    throw new IllegalStateException("AAC: empty section");
                }
                for (int i = 0; i < length; i++) {
                    types[g * maxSfb + k++] = cb;
                }
            }
        }

        // scale_factor_data
        final float[] gains = new float[types.length];
        int scale = globalGain;
        int position = 0;
        int noise = globalGain - 90;
        boolean firstNoise = true;
        for (int idx = 0; idx < types.length; idx++) {
            final int cb = types[idx];
            if (cb == 14 || cb == 15) {
                position += readAacCode(reader, FilterTables.windowsA) - 60;
                gains[idx] = (float) Math.pow(0.5, 0.25 * position);
            } else if (cb == 13) {
                if (firstNoise) {
                    noise += reader.readBits(9) - 256;
                    firstNoise = false;
                } else {
                    noise += readAacCode(reader, FilterTables.windowsA) - 60;
                }
                gains[idx] = (float) Math.pow(2.0, 0.25 * noise);
            } else if (cb != 0) {
                scale += readAacCode(reader, FilterTables.windowsA) - 60;
                gains[idx] = (float) Math.pow(2.0, 0.25 * (scale - 100));
            }
        }

        // pulse_data
        FrameInfo2.HeaderInfo pulse = null;
        if (reader.readBit() == 1) {
            final int count = reader.readBits(2) + 1;
            final int start = reader.readBits(6);
            final byte[] offsets = new byte[count];
            final byte[] amplitudes = new byte[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = (byte) reader.readBits(5);
                amplitudes[i] = (byte) reader.readBits(4);
            }
            pulse = new FrameInfo2.HeaderInfo(start, offsets, amplitudes);
        }

        // tns_data
        FrameInfo2.CodebookInfo tns = null;
        if (reader.readBit() == 1) {
            final int windows = isShort ? 8 : 1;
            final byte[] filters = new byte[windows];
            final byte[] resolution = new byte[windows];
            final byte[][] lengths = new byte[windows][];
            final byte[][] orders = new byte[windows][];
            final byte[][] directions = new byte[windows][];
            final byte[][] compress = new byte[windows][];
            final byte[][][] coefs = new byte[windows][][];
            for (int w = 0; w < windows; w++) {
                filters[w] = (byte) reader.readBits(isShort ? 1 : 2);
                lengths[w] = new byte[filters[w]];
                orders[w] = new byte[filters[w]];
                directions[w] = new byte[filters[w]];
                compress[w] = new byte[filters[w]];
                coefs[w] = new byte[filters[w]][];
                if (filters[w] != 0) {
                    resolution[w] = (byte) reader.readBit();
                }
                for (int f = 0; f < filters[w]; f++) {
                    lengths[w][f] = (byte) reader.readBits(isShort ? 4 : 6);
                    orders[w][f] = (byte) reader.readBits(isShort ? 3 : 5);
                    coefs[w][f] = new byte[orders[w][f]];
                    if (orders[w][f] != 0) {
                        directions[w][f] = (byte) reader.readBit();
                        compress[w][f] = (byte) reader.readBit();
                        final int bits = resolution[w] + 3 - compress[w][f];
                        for (int i = 0; i < orders[w][f]; i++) {
                            coefs[w][f][i] = (byte) reader.readBits(bits);
                        }
                    }
                }
            }
            tns = new FrameInfo2.CodebookInfo(filters, resolution, lengths, orders, directions, compress, coefs);
        }

        // gain_control_data (SSR): read past; the decoder mutes such frames
        FrameInfo2.MarkerInfo gain = null;
        if (reader.readBit() == 1) {
            final int maxBand = reader.readBits(2);
            final int sequence = info.layout;
            final int windows = sequence == 0 ? 1 : sequence == 2 ? 8 : 2;
            for (int band = 0; band < maxBand; band++) {
                for (int w = 0; w < windows; w++) {
                    final int adjust = reader.readBits(3);
                    final int locationBits = sequence == 0 ? 5 : sequence == 2 ? 2 : sequence == 1 ? (w == 0 ? 4 : 2) : (w == 0 ? 4 : 5);
                    for (int a = 0; a < adjust; a++) {
                        reader.readBits(4 + locationBits);
                    }
                }
            }
            gain = new FrameInfo2.MarkerInfo();
        }

        // spectral_data, dequantised; noise bands filled with scaled noise
        final float[] spectrum = new float[1024];
        final int[] swb = info.offsets;
        int window = 0;
        for (int g = 0; g < groups; g++) {
            final int groupLength = info.codes[g];
            for (int sfb = 0; sfb < maxSfb; sfb++) {
                final int cb = types[g * maxSfb + sfb];
                final float gainValue = gains[g * maxSfb + sfb];
                for (int w = 0; w < groupLength; w++) {
                    final int base = (window + w) * 128;
                    if (cb == 13) {
                        float energy = 0.0f;
                        for (int k = swb[sfb]; k < swb[sfb + 1]; k++) {
                            aacNoiseSeed = aacNoiseSeed * 1664525 + 1013904223;
                            spectrum[base + k] = aacNoiseSeed;
                            energy += (float) aacNoiseSeed * aacNoiseSeed;
                        }
                        final float norm = gainValue / (float) Math.sqrt(energy);
                        for (int k = swb[sfb]; k < swb[sfb + 1]; k++) {
                            spectrum[base + k] *= norm;
                        }
                    }
                    if (cb == 0 || cb > 11) {
                        continue;
                    }
                    final TreeNode[] table = FilterTables.windowTable[cb];
                    final boolean unsigned = cb == 3 || cb == 4 || cb > 6;
                    final int[] values = new int[4];
                    for (int k = swb[sfb]; k < swb[sfb + 1]; ) {
                        final int index = readAacCode(reader, table);
                        final int dims;
                        if (cb <= 4) {
                            dims = 4;
                            final int off = unsigned ? 0 : 1;
                            values[0] = index / 27 - off;
                            values[1] = index / 9 % 3 - off;
                            values[2] = index / 3 % 3 - off;
                            values[3] = index % 3 - off;
                        } else {
                            dims = 2;
                            final int mod = cb <= 6 ? 9 : cb <= 8 ? 8 : cb <= 10 ? 13 : 17;
                            final int off = cb <= 6 ? 4 : 0;
                            values[0] = index / mod - off;
                            values[1] = index % mod - off;
                        }
                        if (unsigned) {
                            for (int j = 0; j < dims; j++) {
                                if (values[j] != 0 && reader.readBit() == 1) {
                                    values[j] = -values[j];
                                }
                            }
                        }
                        for (int j = 0; j < dims; j++) {
                            int q = values[j];
                            if (cb == 11 && (q == 16 || q == -16)) {
                                int n = 4;
                                while (reader.readBit() == 1) {
                                    n++;
                                }
                                final int magnitude = (1 << n) + reader.readBits(n);
                                q = q < 0 ? -magnitude : magnitude;
                            }
                            final float v = AAC_POW43[Math.min(Math.abs(q), AAC_POW43.length - 1)] * gainValue;
                            spectrum[base + k + j] = q < 0 ? -v : v;
                        }
                        k += dims;
                    }
                }
            }
            window += groupLength;
        }

        final AacStream stream = new AacStream();
        stream.frame = new FrameInfo2(info, pulse, tns, gain, new FrameInfo2.FloatInfo(spectrum));
        stream.types = types;
        stream.gains = gains;
        return stream;
    }

    /** channel_pair_element, with intensity stereo applied to the right channel. */
    private static TableFrame readAacPair(final bitstream.BitReader reader, final int sfi) {
        final int tag = reader.readBits(4);
        BlockInfo common = null;
        int msMask = 0;
        byte[][] msUsed = null;
        if (reader.readBit() == 1) {
            common = readAacIcsInfo(reader, sfi);
            msMask = reader.readBits(2);
            msUsed = new byte[common.codes.length][common.count];
            for (int g = 0; g < msUsed.length; g++) {
                for (int sfb = 0; sfb < common.count; sfb++) {
                    msUsed[g][sfb] = (byte) (msMask == 1 ? reader.readBit() : msMask == 2 ? 1 : 0);
                }
            }
        }
        final AacStream left = readAacStream(reader, sfi, common);
        final AacStream right = readAacStream(reader, sfi, common);
        if (common != null) {
            final float[] l = left.frame.fineGain.payload;
            final float[] r = right.frame.fineGain.payload;
            final int maxSfb = common.count;
            final int[] swb = common.offsets;
            int window = 0;
            for (int g = 0; g < msUsed.length; g++) {
                for (int sfb = 0; sfb < maxSfb; sfb++) {
                    final int idx = g * maxSfb + sfb;
                    final int typeR = right.types[idx];
                    if (typeR == 14 || typeR == 15) {
                        final float factor = right.gains[idx] * (typeR == 15 ? 1 : -1) * (msMask == 1 && msUsed[g][sfb] == 1 ? -1 : 1);
                        for (int w = 0; w < common.codes[g]; w++) {
                            final int base = (window + w) * 128;
                            for (int k = swb[sfb]; k < swb[sfb + 1]; k++) {
                                r[base + k] = l[base + k] * factor;
                            }
                        }
                    }
                    if (left.types[idx] >= 13 || typeR >= 13) {
                        // Mid/side applies only to bands that carry spectra in both channels.
                        msUsed[g][sfb] = 0;
                        if (msMask == 2) {
                            msMask = 1;
                        }
                    }
                }
                window += common.codes[g];
            }
        }
        return new TableFrame(tag, msMask, msUsed, left.frame, right.frame);
    }

    /** coupling_channel_element: parsed so the block continues, and dropped. */
    private static ShortFrame readAacCoupling(final bitstream.BitReader reader, final int sfi) {
        final int tag = reader.readBits(4);
        final boolean independent = reader.readBit() == 1;
        final int coupled = reader.readBits(3);
        int gainLists = 0;
        for (int c = 0; c <= coupled; c++) {
            gainLists++;
            if (reader.readBit() == 1) {
                reader.readBits(4);
                final int left = reader.readBit();
                final int right = reader.readBit();
                if (left == 1 && right == 1) {
                    gainLists++;
                }
            } else {
                reader.readBits(4);
            }
        }
        reader.readBits(4); // domain, gain sign, gain scale
        final AacStream stream = readAacStream(reader, sfi, null);
        for (int c = 1; c < gainLists; c++) {
            if (independent || reader.readBit() == 1) {
                readAacCode(reader, FilterTables.windowsA);
            } else {
                for (final int type : stream.types) {
                    if (type != 0) {
                        readAacCode(reader, FilterTables.windowsA);
                    }
                }
            }
        }
        return new ShortFrame(tag);
    }

    /** program_config_element: read past. */
    private static EndBlock readAacProgramConfig(final bitstream.BitReader reader) {
        final int tag = reader.readBits(4);
        reader.readBits(6); // object type, sampling frequency index
        final int front = reader.readBits(4);
        final int side = reader.readBits(4);
        final int back = reader.readBits(4);
        final int lfe = reader.readBits(2);
        final int data = reader.readBits(3);
        final int coupling = reader.readBits(4);
        for (int i = 0; i < 3; i++) {
            if (reader.readBit() == 1) {
                reader.readBits(i == 2 ? 3 : 4);
            }
        }
        reader.skipBits(5 * (front + side + back) + 4 * (lfe + data) + 5 * coupling);
        reader.alignToByte();
        reader.skipBits(8 * reader.readBits(8));
        return new EndBlock(tag);
    }

    // H.263, Sorenson Spark and MPEG-2: picture planes and half-pel block prediction
    public static byte[][][] allocPlanes(int count, int width, int height) {
        byte[][][] frames = new byte[count][][];
        for (int i = 0; i < count; i++) {
            frames[i] = new byte[][]{new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
        }
        return frames;
    }

    public static void copyPlanes(byte[][] src, byte[][] dst) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    public static void copyBlock(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int size) {
        for (int row = 0; row < size; row++) {
            System.arraycopy(src, srcOff + row * srcStride, dst, dstOff + row * dstStride, size);
        }
    }

    // One half-pel step: fx or fy (0 or 1) picks the neighbour averaged with each sample.
    public static void interpolateBlock(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int fx, int fy, int size) {
        int step = fx + fy * srcStride;
        for (int row = 0; row < size; row++) {
            int s = srcOff + row * srcStride;
            int d = dstOff + row * dstStride;
            for (int col = 0; col < size; col++) {
                dst[d + col] = (byte) (((src[s + col] & 255) + (src[s + col + step] & 255) + 1) >> 1);
            }
        }
    }

    public static void copyBlock16(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride) {
        averageFour(src, srcOff, srcStride, dst, dstOff, dstStride, 16);
    }

    public static void interpolateDiagonal(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride) {
        averageFour(src, srcOff, srcStride, dst, dstOff, dstStride, 8);
    }

    private static void averageFour(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int size) {
        for (int row = 0; row < size; row++) {
            int s = srcOff + row * srcStride;
            int d = dstOff + row * dstStride;
            for (int col = 0; col < size; col++) {
                dst[d + col] = (byte) (((src[s + col] & 255) + (src[s + col + 1] & 255) + (src[s + col + srcStride] & 255) + (src[s + col + srcStride + 1] & 255) + 2) >> 2);
            }
        }
    }

    // Copies a size x size area at (x, y), clamping coordinates to the plane (width = stride).
    public static void fetchEdgeBlock(int x, int y, byte[] src, int stride, int height, byte[] scratch, int size) {
        for (int row = 0; row < size; row++) {
            int sy = Math.min(Math.max(y + row, 0), height - 1);
            for (int col = 0; col < size; col++) {
                int sx = Math.min(Math.max(x + col, 0), stride - 1);
                scratch[row * size + col] = src[sy * stride + sx];
            }
        }
    }

    public static int clampCoefficient(int value) {
        return value < -2048 ? -2048 : (value > 2047 ? 2047 : value);
    }
}
