/*
 * Groups static helpers for the codec and container code: codec configurations turned into track
 * info, avcC parameter sets fed to a block parser, objects printed by reflection, RIFF chunk lists
 * searched, AAC ADTS headers and raw data blocks parsed into listener callbacks, half-pel
 * prediction on video planes, and the AC-3 bit-allocation and channel-reconstruction steps. Every
 * AAC and AC-3 parser advances a shared bitstream.BitReader, so its methods must be called in the
 * bitstream's own order. decodeRawBlock dispatches each AAC element to a private parser, and those
 * parsers share readAacStream and readAacCode. The AC-3 allocation outputs chain: PSD from
 * exponents feeds the excitation, excitation and band PSD feed the mask, and mask and PSD feed
 * computeBap. The one mutable static value is the AAC noise seed, which carries over from one
 * noise band to the next.
 */
package codec2;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Static helpers shared across codecs and containers.
 */
public final class ArrayOps {

    /**
     * Private and empty, so the class is only reached through its static methods.
     */
    private ArrayOps() {
    }

    // Codec + config -> track info (containers.md 2.9), and the AVC/HEVC parameter-set printer

    /** Rate and channels from an audio codec's configuration; null without a configuration. */
    public static AudioTrackInfo toAudioTrackInfo(final int codec, final byte[] config) {
        // Without a configuration there is nothing to parse, so the caller gets null rather than a
        // track info full of zeros.
        if (config == null) {
            return null;
        }
        final int info = AudioCodec.readAudioConfig(codec, new ByteArray(config));
        // Splits the packed result: the low 24 bits go in as the first argument and the top eight
        // bits, kept unsigned by >>>, as the second; 0x0200AC44 gives 44100 and 2.
        return new AudioTrackInfo(info & 0xFFFFFF, info >>> 24);
    }

    /** Width and height from a video codec's configuration; null without a configuration. */
    public static VideoTrackInfo toVideoTrackInfo(final int codec, final byte[] config) {
        if (config == null) {
            return null;
        }
        // getFrameSize returns one packed value that getVideoWidth and getVideoHeight take apart,
        // so both must read the result of the same call.
        final int info = VideoCodec.getFrameSize(codec, new ByteArray(config));
        return new VideoTrackInfo(VideoCodec.getVideoWidth(info), VideoCodec.getVideoHeight(info));
    }

    /** The NAL units of an avcC record (SPS, then PPS) through BlockParser2 into the listener. */
    public static void parseAvcConfig(final ByteArray config, final FrameContext ctx, final MediaSink.Listener listener) {
        final byte[] a = config.array;
        // Skips the five fixed avcC bytes (version, profile, compatibility, level, length size) to
        // reach the first count byte; config.offset matters because the ByteArray may start inside
        // a larger array.
        int pos = config.offset + 5;
        for (int list = 0; list < 2; list++) {
            // List 0 is the SPS list, whose count is the low five bits of its byte (the top three
            // are reserved); list 1, the PPS list, uses the whole byte, and its count byte follows
            // the last SPS, which is why pos carries over between the lists.
            final int count = a[pos++] & (list == 0 ? 0x1F : 0xFF);
            for (int i = 0; i < count; i++) {
                // Each unit is preceded by a two-byte size, so a count of zero reads nothing and a
                // size of zero still advances pos by two.
                final int size = BinaryIo.readShortBE(a, pos);
                // The unit's bytes, passed through CodecUtil.removeEmulationBytesCopy, are wrapped
                // in a bit reader and parsed with the caller's ctx and listener, so parameter sets
                // land in the same context later slices use.
                BlockParser2.decodeBlock(CodecUtil.newBitReader(CodecUtil.removeEmulationBytesCopy(new ByteArray(a, pos + 2, size))), ctx, listener);
                // Steps past the size field and the unit; with size 9 at pos 20 the next size is
                // read at 31.
                pos += 2 + size;
            }
        }
    }

    /** n values of the given bit width. */
    public static int[] readTable(final bitstream.BitReader reader, final int n, final int bits) {
        final int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            // Values come out in stream order; n of zero gives an empty array and reads nothing.
            values[i] = reader.readBits(bits);
        }
        return values;
    }

    /** n bytes. */
    public static int[] readTable(final bitstream.BitReader reader, final int n) {
        // Same as the three-argument form with a width of eight bits per value.
        return readTable(reader, n, 8);
    }

    /** The object's class name, then each field as an indented "name=value" line. */
    public static String describe(final Object obj, final String indent) {
        // The header line has no indent of its own because a nested call's text is appended after
        // "name=" on the parent's line.
        final StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append(" {\n");
        // Walks the class and every superclass below Object, so inherited fields print after the
        // object's own class's fields.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                // Static fields belong to the class, not this object, so they are left out.
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // Needed to read private fields by reflection.
                f.setAccessible(true);
                Object v;
                try {
                    v = f.get(obj);
                } catch (final IllegalAccessException e) {
                    // A field that still cannot be read prints the exception itself as its value
                    // instead of aborting the whole description.
                    v = e;
                }
                // Arrays are wrapped so deepToString handles primitive and nested arrays alike,
                // then the wrapper's outer brackets are stripped: int[] {1, 2} becomes "[[1, 2]]"
                // and then "[1, 2]". Objects from this same package are described recursively two
                // spaces deeper; anything else uses its toString.
                final String text = v == null ? "null"
                        : v.getClass().isArray() ? Arrays.deepToString(new Object[] {v}).replaceAll("^\\[|\\]$", "")
                        : v.getClass().getPackage() == ArrayOps.class.getPackage() ? describe(v, indent + "  ")
                        : String.valueOf(v);
                // Each field line is indented two spaces beyond the object's own indent.
                sb.append(indent).append("  ").append(f.getName()).append('=').append(text).append('\n');
            }
        }
        // The closing brace gets the caller's indent so it lines up under the field that holds
        // this object.
        return sb.append(indent).append('}').toString();
    }

    // RIFF (AVI) chunk tree

    /** The children of a LIST or RIFF chunk; empty for a leaf. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Chunk> children(final Chunk chunk) {
        // A leaf gets a fresh empty list each call, so adding to the returned list of a leaf does
        // not change the chunk.
        return chunk.data instanceof java.util.List ? (java.util.List<Chunk>) chunk.data : new java.util.ArrayList<Chunk>();
    }

    /** The first direct child with the given id (list type for lists), or null. */
    public static Chunk findChild(final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            // Only direct children are searched, and the first match in list order wins.
            if (child.chunkId == chunkId) return child;
        }
        return null;
    }

    /** Adds the direct children with the given id to out and returns out. */
    public static java.util.List<Chunk> findChildren(final java.util.List<Chunk> out, final Chunk chunk, final int chunkId) {
        for (final Chunk child : children(chunk)) {
            // Matches are appended in list order after whatever out already holds; nothing is
            // cleared.
            if (child.chunkId == chunkId) out.add(child);
        }
        return out;
    }


    // AAC: ADTS header and raw_data_block (ISO/IEC 14496-3 1.A.2.2, 4.4.2)
    /** Reads an ADTS header and any header CRC, leaving the reader at the first raw block. */
    public static AdtsHeader readAdtsHeader(final bitstream.BitReader reader) {
        // The fields read here total 56 bits (12+3+1+2+4+1+3+4+13+11+2), the seven-byte header,
        // before any CRC.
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
        // A protection_absent bit of 0 means CRC words follow; 16 bits are skipped per raw block,
        // so rawBlocks 0 skips 16 and rawBlocks 3 skips 64.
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
        // The value from getSampleRate is used as the index into the scalefactor-band and
        // predictor tables, so it must be a sampling frequency index, not a rate in hertz.
        final int sfi = out.getSampleRate();
        while (true) {
            // The 3-bit element id picks the parser; ids 0 to 6 are handled below and 7, the END
            // element, falls to the default case.
            final int id = reader.readBits(3);
            switch (id) {
                case 0: {
                    final int tag = reader.readBits(4);
                    // The 4-bit instance tag comes first, then one channel stream with its own
                    // ics_info, since common is null.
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
                    // Parsed exactly like a single channel element; only the wrapper and callback
                    // differ.
                    out.setFilter(new ElementBlock(tag, readAacStream(reader, sfi, null).frame));
                    break;
                }
                case 4: {
                    final int tag = reader.readBits(4);
                    final boolean align = reader.readBit() == 1;
                    // A count of 255 is an escape: a second byte is added, so the largest count is
                    // 255 + 255 = 510 bytes.
                    int count = reader.readBits(8);
                    if (count == 255) {
                        count += reader.readBits(8);
                    }
                    // With the align flag set the payload starts on a byte boundary, so alignment
                    // must come after the count and before the skip.
                    if (align) {
                        reader.alignToByte();
                    }
                    // The payload is skipped, not kept; only the tag reaches setCodec.
                    reader.skipBits(8 * count);
                    out.setCodec(new LongFrame(tag));
                    break;
                }
                case 5: {
                    out.setSettings(readAacProgramConfig(reader));
                    break;
                }
                case 6: {
                    // A 4-bit count of 15 is an escape: the next byte minus one is added, so an
                    // escape byte of 3 gives 15 + 3 - 1 = 17 payload bytes.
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
                    // Aligning after END leaves the reader on a byte boundary for what follows the
                    // block; flushBuffers is the listener's signal that the block is complete.
                    reader.alignToByte();
                    out.flushBuffers();
                    return;
                }
            }
        }
    }

    /** One channel's parse: its frame, band types and band gains ([group * maxSfb + band]). */
    private static final class AacStream {
        /**
         * The channel's parsed frame, including its dequantised spectrum.
         */
        FrameInfo2 frame;
        /**
         * Codebook per band, indexed group * maxSfb + band; readAacPair uses it to find intensity
         * and noise bands.
         */
        int[] types;
        /**
         * Linear gain per band, same indexing; for intensity bands this is the intensity scale
         * rather than a spectral gain.
         */
        float[] gains;
    }

    /**
     * Dequantisation table of |q| to the power 4/3 for q in 0..8191, built once when the class
     * loads.
     */
    private static final float[] AAC_POW43 = new float[8192];
    /**
     * Shared by every call that fills a noise band, so the noise a band gets depends on how many
     * noise values were drawn before it.
     */
    private static int aacNoiseSeed = 0x1f2e3d4c;

    static {
        for (int i = 0; i < AAC_POW43.length; i++) {
            AAC_POW43[i] = (float) Math.pow(i, 4.0 / 3.0);
        }
    }

    private static BlockInfo readAacIcsInfo(final bitstream.BitReader reader, final int sfi) {
        // Fields in order: one reserved bit, a 2-bit window sequence and a 1-bit window shape.
        reader.readBit(); // reserved
        final int sequence = reader.readBits(2);
        final int shape = reader.readBit();
        // Sequence 2 is the eight-short-window case: max_sfb takes only four bits and the 7-bit
        // grouping field follows instead of predictor data.
        if (sequence == 2) {
            final int maxSfb = reader.readBits(4);
            return new BlockInfo(sequence, shape, TableConstants.SWB_OFFSETS_SHORT[sfi], maxSfb, reader.readBits(7));
        }
        // Long windows send max_sfb in six bits.
        final int maxSfb = reader.readBits(6);
        // Main-profile predictors run on every long block, so every band up to the predictor
        // limit gets a flag (0 where the stream sends none); LC allocates no predictors.
        final byte[] used = new byte[TableConstants.PREDICTOR_BANDS[sfi]];
        // With no predictor data the flag array stays all zero and the reset group is -1.
        if (reader.readBit() == 0) {
            return new BlockInfo(sequence, shape, TableConstants.SWB_OFFSETS_LONG[sfi], maxSfb, -1, used);
        }
        // The reset group is sent only when its flag bit is set; -1 stands for no reset.
        final int reset = reader.readBit() == 1 ? reader.readBits(5) : -1;
        // Flags are read for at most the bands the predictor covers at this rate, so bands above
        // that limit consume no bits.
        for (int i = 0; i < Math.min(maxSfb, used.length); i++) {
            used[i] = (byte) reader.readBit();
        }
        return new BlockInfo(sequence, shape, TableConstants.SWB_OFFSETS_LONG[sfi], maxSfb, reset, used);
    }

    private static int readAacCode(final bitstream.BitReader reader, final TreeNode[] table) {
        // The walk starts from table[16] when fewer than four bits remain, so a code at the very
        // end of the data can still be read bit by bit.
        TreeNode node = table[16];
        if (reader.getBufferSize() >= 4) {
            // Peeks four bits as a direct index; an entry holding a value is a code of at most
            // four bits, so only its true length is consumed.
            node = table[reader.peekBits(4)];
            if (node.value != null) {
                // The leaf value is used both as a Code, for its length, and as a ShortTaggedRef,
                // for its decoded symbol, so table leaves must be both.
                reader.skipBits(((Code) node.value).length);
                return ((ShortTaggedRef) node.value).tag;
            }
            // A longer code has used its first four bits to reach this inner node, so they are
            // consumed and the walk continues one bit at a time.
            reader.skipBits(4);
        }
        while (node.value == null) {
            node = node.getChild(reader.readBit());
        }
        return ((ShortTaggedRef) node.value).tag;
    }

    /** individual_channel_stream: common holds the pair's shared ics_info, or null. */
    private static AacStream readAacStream(final bitstream.BitReader reader, final int sfi, final BlockInfo common) {
        // global_gain is read before ics_info, which is why a pair's shared ics_info can be passed
        // in from outside.
        final int globalGain = reader.readBits(8);
        final BlockInfo info = common != null ? common : readAacIcsInfo(reader, sfi);
        final boolean isShort = info.isShort();
        // readAacStream treats codes as the window-group lengths and count as max_sfb, so a long
        // block has one group of length one.
        final int groups = info.codes.length;
        final int maxSfb = info.count;
        final int[] types = new int[groups * maxSfb];

        // section_data
        final int sectionBits = isShort ? 3 : 5;
        // The escape is all ones in the length field: 31 for long windows and 7 for short ones.
        final int escape = (1 << sectionBits) - 1;
        for (int g = 0; g < groups; g++) {
            int k = 0;
            while (k < maxSfb) {
                final int cb = reader.readBits(4);
                int length = 0;
                int increment;
                // Each escape adds its value and another length field follows; long-window
                // increments 31, 31, 4 give a section of 66 bands.
                while ((increment = reader.readBits(sectionBits)) == escape) {
                    length += escape;
                }
                length += increment;
                // A zero-length section would never advance k, so it is rejected instead of
                // looping forever.
                if (length == 0) {
                    throw new IllegalStateException("AAC: empty section");
                }
                for (int i = 0; i < length; i++) {
                    // Every band of the section gets the section's codebook, filling the group's
                    // row left to right.
                    types[g * maxSfb + k++] = cb;
                }
            }
        }

        // scale_factor_data
        final float[] gains = new float[types.length];
        // Three separate running values are kept: scale for ordinary bands, position for intensity
        // bands and noise for noise bands, each coded as differences.
        int scale = globalGain;
        int position = 0;
        // Noise energy is offset from the global gain by 90 before its first difference is added.
        int noise = globalGain - 90;
        boolean firstNoise = true;
        for (int idx = 0; idx < types.length; idx++) {
            final int cb = types[idx];
            // Codebooks 14 and 15 are intensity bands: the gain is 0.5 to the power position/4, so
            // position 4 gives 0.5.
            if (cb == 14 || cb == 15) {
                position += readAacCode(reader, FilterTables.windowsA) - 60;
                gains[idx] = (float) Math.pow(0.5, 0.25 * position);
            } else if (cb == 13) {
                // The first noise band sends a raw 9-bit value centred on 256; later ones use the
                // Huffman-coded difference centred on 60.
                if (firstNoise) {
                    noise += reader.readBits(9) - 256;
                    firstNoise = false;
                } else {
                    noise += readAacCode(reader, FilterTables.windowsA) - 60;
                }
                gains[idx] = (float) Math.pow(2.0, 0.25 * noise);
            } else if (cb != 0) {
                // Ordinary bands accumulate differences on global_gain; the gain is 2 to the power
                // (scale-100)/4, so scale 100 gives 1.0 and 104 gives 2.0. Codebook 0 bands read
                // nothing and keep gain 0.
                scale += readAacCode(reader, FilterTables.windowsA) - 60;
                gains[idx] = (float) Math.pow(2.0, 0.25 * (scale - 100));
            }
        }

        // pulse_data
        FrameInfo2.HeaderInfo pulse = null;
        // Up to four pulses (2-bit count plus one) from a 6-bit start band, each with a 5-bit
        // offset and 4-bit amplitude; they are kept in the frame, not added to the spectrum here.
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
            // Short blocks carry a filter set per each of the eight windows with narrower fields
            // (1-bit count, 4-bit length, 3-bit order); long blocks use one set with 2, 6 and 5
            // bits.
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
                    // The coefficient resolution bit is sent once per window and only when that
                    // window has filters.
                    resolution[w] = (byte) reader.readBit();
                }
                for (int f = 0; f < filters[w]; f++) {
                    lengths[w][f] = (byte) reader.readBits(isShort ? 4 : 6);
                    orders[w][f] = (byte) reader.readBits(isShort ? 3 : 5);
                    coefs[w][f] = new byte[orders[w][f]];
                    if (orders[w][f] != 0) {
                        directions[w][f] = (byte) reader.readBit();
                        compress[w][f] = (byte) reader.readBit();
                        // Coefficient width is 3 bits plus the resolution bit minus the compress
                        // bit, so resolution 1 with no compression gives 4 bits each.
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
        // Only consumed so the following fields line up; the returned marker holds no data.
        if (reader.readBit() == 1) {
            final int maxBand = reader.readBits(2);
            final int sequence = info.layout;
            // Window count follows the sequence: one for sequence 0, eight for sequence 2 and two
            // for the other sequences.
            final int windows = sequence == 0 ? 1 : sequence == 2 ? 8 : 2;
            for (int band = 0; band < maxBand; band++) {
                for (int w = 0; w < windows; w++) {
                    final int adjust = reader.readBits(3);
                    // Location width depends on the sequence and, for sequences 1 and 3, on
                    // whether this is the first window.
                    final int locationBits = sequence == 0 ? 5 : sequence == 2 ? 2 : sequence == 1 ? (w == 0 ? 4 : 2) : (w == 0 ? 4 : 5);
                    for (int a = 0; a < adjust; a++) {
                        // Each adjustment is a 4-bit level plus its location field.
                        reader.readBits(4 + locationBits);
                    }
                }
            }
            gain = new FrameInfo2.MarkerInfo();
        }

        // spectral_data, dequantised; noise bands filled with scaled noise
        final float[] spectrum = new float[1024];
        // Band edges in coefficients within one window, so a band's bins are swb[sfb] up to
        // swb[sfb + 1].
        final int[] swb = info.offsets;
        // Counts windows across groups so each window's spectrum starts 128 coefficients after the
        // previous one.
        int window = 0;
        for (int g = 0; g < groups; g++) {
            final int groupLength = info.codes[g];
            for (int sfb = 0; sfb < maxSfb; sfb++) {
                final int cb = types[g * maxSfb + sfb];
                final float gainValue = gains[g * maxSfb + sfb];
                for (int w = 0; w < groupLength; w++) {
                    // For a long block window stays 0 and the long band offsets span the whole
                    // 1024-coefficient spectrum.
                    final int base = (window + w) * 128;
                    // Noise bands get pseudo-random values scaled so the band's sum of squares
                    // equals the square of its gain.
                    if (cb == 13) {
                        float energy = 0.0f;
                        for (int k = swb[sfb]; k < swb[sfb + 1]; k++) {
                            // One linear congruential step; int multiplication wraps, so the
                            // sequence runs modulo 2 to the 32nd.
                            aacNoiseSeed = aacNoiseSeed * 1664525 + 1013904223;
                            spectrum[base + k] = aacNoiseSeed;
                            energy += (float) aacNoiseSeed * aacNoiseSeed;
                        }
                        final float norm = gainValue / (float) Math.sqrt(energy);
                        for (int k = swb[sfb]; k < swb[sfb + 1]; k++) {
                            spectrum[base + k] *= norm;
                        }
                    }
                    // Zero, noise and intensity codebooks (and 12) carry no spectral codewords, so
                    // nothing is read for them.
                    if (cb == 0 || cb > 11) {
                        continue;
                    }
                    final TreeNode[] table = FilterTables.windowTable[cb];
                    // Codebooks 3, 4 and 7 to 11 code magnitudes only, with a sign bit read after
                    // the codeword for each nonzero value.
                    final boolean unsigned = cb == 3 || cb == 4 || cb > 6;
                    final int[] values = new int[4];
                    for (int k = swb[sfb]; k < swb[sfb + 1]; ) {
                        final int index = readAacCode(reader, table);
                        final int dims;
                        // Codebooks 1 to 4 code four values per codeword as base-3 digits; signed
                        // books subtract one, so index 40 (digits 1,1,1,1) gives four zeros.
                        if (cb <= 4) {
                            dims = 4;
                            final int off = unsigned ? 0 : 1;
                            values[0] = index / 27 - off;
                            values[1] = index / 9 % 3 - off;
                            values[2] = index / 3 % 3 - off;
                            values[3] = index % 3 - off;
                        } else {
                            dims = 2;
                            // Pair codebooks use a base of 9 (signed, -4..4), 8, 13 or 17;
                            // codebook 11 with index 50 gives 2 and 16.
                            final int mod = cb <= 6 ? 9 : cb <= 8 ? 8 : cb <= 10 ? 13 : 17;
                            final int off = cb <= 6 ? 4 : 0;
                            values[0] = index / mod - off;
                            values[1] = index % mod - off;
                        }
                        // Sign bits come after the whole codeword and only for nonzero values, in
                        // value order.
                        if (unsigned) {
                            for (int j = 0; j < dims; j++) {
                                if (values[j] != 0 && reader.readBit() == 1) {
                                    values[j] = -values[j];
                                }
                            }
                        }
                        for (int j = 0; j < dims; j++) {
                            int q = values[j];
                            // In codebook 11 a magnitude of 16 is an escape: n starts at 4 and
                            // grows by one per leading 1 bit, then n bits follow; prefix 10 gives
                            // n 5 and a magnitude of 32 plus five bits.
                            if (cb == 11 && (q == 16 || q == -16)) {
                                int n = 4;
                                while (reader.readBit() == 1) {
                                    n++;
                                }
                                final int magnitude = (1 << n) + reader.readBits(n);
                                q = q < 0 ? -magnitude : magnitude;
                            }
                            // Magnitudes beyond the table are clamped to its last entry, then
                            // scaled by the band gain, with the sign put back afterwards.
                            final float v = AAC_POW43[Math.min(Math.abs(q), AAC_POW43.length - 1)] * gainValue;
                            spectrum[base + k + j] = q < 0 ? -v : v;
                        }
                        k += dims;
                    }
                }
            }
            // Moves to the first window of the next group.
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
        // The common_window bit: when set, both channels share one ics_info and a mid/side mask
        // follows it.
        if (reader.readBit() == 1) {
            common = readAacIcsInfo(reader, sfi);
            msMask = reader.readBits(2);
            msUsed = new byte[common.codes.length][common.count];
            for (int g = 0; g < msUsed.length; g++) {
                for (int sfb = 0; sfb < common.count; sfb++) {
                    // Mask mode 1 reads one flag per band per group, mode 2 sets every flag and
                    // mode 0 clears them.
                    msUsed[g][sfb] = (byte) (msMask == 1 ? reader.readBit() : msMask == 2 ? 1 : 0);
                }
            }
        }
        // Both channels are fully parsed and dequantised before intensity is applied, since the
        // right channel's intensity bands copy the left channel's spectrum.
        final AacStream left = readAacStream(reader, sfi, common);
        final AacStream right = readAacStream(reader, sfi, common);
        if (common != null) {
            // These arrays are the frames' own spectra, so the changes below show up in the
            // returned frames.
            final float[] l = left.frame.fineGain.payload;
            final float[] r = right.frame.fineGain.payload;
            final int maxSfb = common.count;
            final int[] swb = common.offsets;
            // The mask mode as sent is kept because msMask may change to 1 below, while the
            // intensity sign must follow the original mode.
            final int msMode = msMask;
            int window = 0;
            for (int g = 0; g < msUsed.length; g++) {
                for (int sfb = 0; sfb < maxSfb; sfb++) {
                    final int idx = g * maxSfb + sfb;
                    final int typeR = right.types[idx];
                    // For intensity bands the right spectrum is the left spectrum times the
                    // intensity gain, negated for codebook 14 and negated again when mode-1
                    // mid/side flags the band.
                    if (typeR == 14 || typeR == 15) {
                        final float factor = right.gains[idx] * (typeR == 15 ? 1 : -1) * (msMode == 1 && msUsed[g][sfb] == 1 ? -1 : 1);
                        for (int w = 0; w < common.codes[g]; w++) {
                            final int base = (window + w) * 128;
                            for (int k = swb[sfb]; k < swb[sfb + 1]; k++) {
                                r[base + k] = l[base + k] * factor;
                            }
                        }
                    }
                    // Mid/side applies only to bands that carry spectra in both channels, so the
                    // band is cleared after the intensity step has used its flag.
                    if (left.types[idx] >= 13 || typeR >= 13) {
                        // Mid/side applies only to bands that carry spectra in both channels.
                        msUsed[g][sfb] = 0;
                        // Once a band is cleared, all-bands mode can no longer describe the flags,
                        // so the mode drops to per-band 1 and the consumer reads msUsed band by
                        // band.
                        if (msMask == 2) {
                            msMask = 1;
                        }
                    }
                }
                window += common.codes[g];
            }
        }
        // Without a common window msMask is 0 and msUsed is null.
        return new TableFrame(tag, msMask, msUsed, left.frame, right.frame);
    }

    /** coupling_channel_element: parsed so the block continues, and dropped. */
    private static ShortFrame readAacCoupling(final bitstream.BitReader reader, final int sfi) {
        final int tag = reader.readBits(4);
        final boolean independent = reader.readBit() == 1;
        final int coupled = reader.readBits(3);
        int gainLists = 0;
        // Each coupled element adds one gain list; a channel pair with both left and right flags
        // set adds a second.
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
                // A single channel target sends only its 4-bit tag.
                reader.readBits(4);
            }
        }
        // Four bits: domain, gain sign and a 2-bit gain scale.
        reader.readBits(4); // domain, gain sign, gain scale
        // The coupling channel's own stream comes before the gain lists, because the list sizes
        // depend on its band codebooks.
        final AacStream stream = readAacStream(reader, sfi, null);
        for (int c = 1; c < gainLists; c++) {
            // An independently switched element, or one with the common-gain flag set, sends a
            // single codeword per list; otherwise one codeword per band with a nonzero codebook.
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
        // Only the tag survives; the coupling data is not applied.
        return new ShortFrame(tag);
    }

    /** program_config_element: read past. */
    private static EndBlock readAacProgramConfig(final bitstream.BitReader reader) {
        final int tag = reader.readBits(4);
        // Six bits: a 2-bit object type and a 4-bit sampling frequency index.
        reader.readBits(6); // object type, sampling frequency index
        final int front = reader.readBits(4);
        final int side = reader.readBits(4);
        final int back = reader.readBits(4);
        final int lfe = reader.readBits(2);
        final int data = reader.readBits(3);
        final int coupling = reader.readBits(4);
        // Three optional mixdown fields: two of four bits and a final one of three.
        for (int i = 0; i < 3; i++) {
            if (reader.readBit() == 1) {
                reader.readBits(i == 2 ? 3 : 4);
            }
        }
        // Front, side and back elements take 5 bits each, LFE and data elements 4, coupling
        // elements 5; with 2 front, 1 side, 1 back, 1 LFE, 0 data and 0 coupling this skips 24
        // bits.
        reader.skipBits(5 * (front + side + back) + 4 * (lfe + data) + 5 * coupling);
        // The comment field starts on a byte boundary, so alignment comes before its 8-bit length.
        reader.alignToByte();
        reader.skipBits(8 * reader.readBits(8));
        return new EndBlock(tag);
    }

    // H.263, Sorenson Spark and MPEG-2: half-pel block prediction (planes from BaseMath.allocPlanes)
    public static void copyPlanes(byte[][] src, byte[][] dst) {
        // Copies each plane by the source plane's length, so every destination plane must be at
        // least as long.
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    public static void copyBlock(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int size) {
        // Rows of size bytes each, with separate strides so source and destination can be planes
        // of different widths.
        for (int row = 0; row < size; row++) {
            System.arraycopy(src, srcOff + row * srcStride, dst, dstOff + row * dstStride, size);
        }
    }

    // One half-pel step: fx or fy (0 or 1) picks the neighbour averaged with each sample.
    public static void interpolateBlock(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride, int fx, int fy, int size) {
        // fx moves one sample right and fy one row down; with both set the diagonal sample is
        // averaged with each sample, and with neither each sample is averaged with itself, a plain
        // copy.
        int step = fx + fy * srcStride;
        for (int row = 0; row < size; row++) {
            int s = srcOff + row * srcStride;
            int d = dstOff + row * dstStride;
            for (int col = 0; col < size; col++) {
                // Rounds halves up: 10 and 13 give 12. The source must hold one sample past the
                // block in the chosen direction.
                dst[d + col] = (byte) (((src[s + col] & 255) + (src[s + col + step] & 255) + 1) >> 1);
            }
        }
    }

    public static void copyBlock16(byte[] src, int srcOff, int srcStride, byte[] dst, int dstOff, int dstStride) {
        // A 16 by 16 four-sample average, the same work interpolateDiagonal does at 8 by 8.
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
                // Adds the sample, its right, lower and lower-right neighbours plus 2, then
                // divides by four: 1, 2, 2 and 2 give 2. Reads one column and one row past the
                // block.
                dst[d + col] = (byte) (((src[s + col] & 255) + (src[s + col + 1] & 255) + (src[s + col + srcStride] & 255) + (src[s + col + srcStride + 1] & 255) + 2) >> 2);
            }
        }
    }

    // Copies a size x size area at (x, y), clamping coordinates to the plane (width = stride).
    public static void fetchEdgeBlock(int x, int y, byte[] src, int stride, int height, byte[] scratch, int size) {
        for (int row = 0; row < size; row++) {
            // Rows above or below the plane repeat its first or last row.
            int sy = Math.min(Math.max(y + row, 0), height - 1);
            for (int col = 0; col < size; col++) {
                // Columns left or right repeat the edge column; at x = -2 the first two scratch
                // columns both hold column 0. The scratch block is packed with stride size.
                int sx = Math.min(Math.max(x + col, 0), stride - 1);
                scratch[row * size + col] = src[sy * stride + sx];
            }
        }
    }

    public static int clampCoefficient(int value) {
        // Keeps values in the signed 12-bit range -2048 to 2047.
        return value < -2048 ? -2048 : (value > 2047 ? 2047 : value);
    }

    // AC-3 (ATSC A/52): BSI and audio block fields, exponents, bit allocation, rematrixing
    /** dialnorm, compr, langcod and the audio production fields. */
    public static void skipChannelInfo(final bitstream.BitReader reader) {
        // dialnorm is five bits; then compression, language code and production info, each behind
        // a presence bit, of 8, 8 and 7 bits.
        reader.readBits(5);
        skipOptional(reader, 8);
        skipOptional(reader, 8);
        skipOptional(reader, 7);
    }

    /** A presence bit and, when set, bits more. */
    public static void skipOptional(final bitstream.BitReader reader, final int bits) {
        // Reads one presence bit; a zero skips nothing more.
        if (reader.readBit() != 0) {
            reader.skipBits(bits);
        }
    }

    /** Skips count bytes. */
    public static void skipValues(final bitstream.BitReader reader, final int count) {
        reader.skipBits(8 * count);
    }

    /** A presence bit and, when set, the value; otherwise the given value. */
    public static int readOptional(final bitstream.BitReader reader, final int bits, final int otherwise) {
        // The presence bit is always consumed; otherwise is returned when it is 0.
        return reader.readBit() != 0 ? reader.readBits(bits) : otherwise;
    }

    /** count values of bits each, in an array of at least five (one per full-bandwidth channel). */
    public static byte[] readValues(final bitstream.BitReader reader, final int count, final int bits) {
        // With count below five the extra entries stay zero, so callers can index every channel
        // slot.
        final byte[] values = new byte[Math.max(count, 5)];
        for (int i = 0; i < count; i++) {
            values[i] = (byte) reader.readBits(bits);
        }
        return values;
    }

    /** Delta bit allocation segments: offset (5 bits), length (4) and value (3) in 12 bits each. */
    public static short[] readSegments(final bitstream.BitReader reader, final int count) {
        final short[] segments = new short[count];
        for (int i = 0; i < count; i++) {
            // Each segment is kept packed; computeMask unpacks it.
            segments[i] = (short) reader.readBits(12);
        }
        return segments;
    }

    /**
     * Expands a channel's exponent groups (absolute exponent, then groups of three 7-bit coded
     * differences) into out[0..]; a reused strategy (0) leaves out as it is.
     */
    public static void decodeExponents(final byte[] out, final int strategy, final int groups, final byte[] coded) {
        // Strategy 0 means reuse, so the previous block's exponents in out are kept.
        if (strategy == 0) {
            return;
        }
        // The first exponent is stored as sent, and differences then run from it starting at index
        // 1.
        out[0] = coded[0];
        expandExponents(out, 1, coded[0], strategy, groups, coded);
    }

    /** Expands the coupling channel's exponent groups into out from start, the first difference applied to absolute. */
    public static void decodeCouplingExponents(final byte[] out, final int start, final byte absolute, final int strategy,
            final int groups, final byte[] coded) {
        // The coupling channel's absolute value is not stored; it only seeds the first difference.
        expandExponents(out, start, absolute, strategy, groups, coded);
    }

    private static void expandExponents(final byte[] out, final int start, final int absolute, final int strategy,
            final int groups, final byte[] coded) {
        // Each decoded exponent is repeated 1, 2 or 4 times for strategies 1, 2 and 3.
        final int size = 1 << (strategy - 1);
        int previous = absolute;
        int pos = start;
        for (int g = 0; g < groups; g++) {
            final int v = coded[g + 1];
            // A 7-bit group holds three differences in base 5, each offset by 2: 62 gives 0, 0, 0
            // and 124 gives +2, +2, +2.
            final int[] deltas = {v / 25 - 2, v % 25 / 5 - 2, v % 5 - 2};
            for (final int delta : deltas) {
                previous += delta;
                // Writing stops at the end of out, but the running exponent still follows every
                // difference.
                for (int k = 0; k < size && pos < out.length; k++) {
                    out[pos++] = (byte) previous;
                }
            }
        }
    }

    /** The power spectral density of bins [start, end) into psd, integrated per band into bandPsd. */
    public static void computePsd(final short[] psd, final short[] bandPsd, final int start, final int end, final byte[] exponents) {
        for (int bin = start; bin < end; bin++) {
            // Exponent 0 gives 3072 and each step down costs 128, so exponent 24 gives 0.
            psd[bin] = (short) (3072 - (exponents[bin] << 7));
        }
        int bin = start;
        // Starts in the band holding bin start, which may begin below start; the first bin of each
        // band seeds its running sum.
        int band = Ac3Tables.BIN_BAND[start];
        do {
            int v = psd[bin++];
            final int bandEnd = Math.min(Ac3Tables.BAND_START[band + 1], end);
            for (; bin < bandEnd; bin++) {
                final int max = Math.max(v, psd[bin]);
                // The address is half the gap between the two values, rounded down, capped at 255:
                // 100 and 91 give 4.
                final int address = Math.min(max - ((v + psd[bin] + 1) >> 1), 255);
                v = max + Ac3Tables.LOG_ADD[address];
            }
            // Loops until the next band begins at or past end, so a band cut off by end is still
            // written.
            bandPsd[band++] = (short) v;
        } while (end > Ac3Tables.BAND_START[band]);
    }

    /** The excitation of a channel's bands from bin 0 up to end, from the band PSDs. */
    public static void computeExcitation(final short[] excite, final short[] bandPsd, final int end, final int fastGain,
            final int slowGain, final int fastDecay, final int slowDecay, final int fastLeak, final int slowLeak, final boolean lfe) {
        excitation(excite, bandPsd, 0, end, fastGain, slowGain, fastDecay, slowDecay, fastLeak, slowLeak, lfe);
    }

    /** The excitation of the coupling channel's bands, its leaks starting from the given values. */
    public static void computeCouplingExcitation(final short[] excite, final short[] bandPsd, final int start, final int end,
            final int fastGain, final int slowGain, final int fastDecay, final int slowDecay, final int fastLeak, final int slowLeak) {
        excitation(excite, bandPsd, start, end, fastGain, slowGain, fastDecay, slowDecay, fastLeak, slowLeak, false);
    }

    private static int lowComp(final int a, final int b0, final int b1, final int c) {
        // lowComp follows the spec's low-frequency compensation: a rise of exactly 256 between
        // bands resets to c, a fall decays by 64 down to zero, anything else keeps a.
        if (b0 + 256 == b1) {
            return c;
        }
        return b0 > b1 ? Math.max(a - 64, 0) : a;
    }

    private static void excitation(final short[] excite, final short[] bandPsd, final int start, final int end, final int fastGain,
            final int slowGain, final int fastDecay, final int slowDecay, int fastLeak, int slowLeak, final boolean lfe) {
        final int bandStart = Ac3Tables.BIN_BAND[start];
        // end is exclusive, so the last band is the one holding bin end - 1.
        final int bandEnd = Ac3Tables.BIN_BAND[end - 1] + 1;
        int begin;
        // Only a channel starting at band 0 gets the low-frequency compensation path; the coupling
        // channel starts higher and uses the passed-in leaks directly.
        if (bandStart == 0) {
            int lowcomp = lowComp(0, bandPsd[0], bandPsd[1], 384);
            excite[0] = (short) (bandPsd[0] - fastGain - lowcomp);
            lowcomp = lowComp(lowcomp, bandPsd[1], bandPsd[2], 384);
            excite[1] = (short) (bandPsd[1] - fastGain - lowcomp);
            // Bands 0 and 1 use the fast gain and compensation only; begin stays 7 unless a band
            // below 7 is followed by an equal or higher one.
            begin = 7;
            for (int band = 2; band < 7; band++) {
                // For LFE the compensation is not updated at band 6.
                if (!(lfe && band == 6)) {
                    lowcomp = lowComp(lowcomp, bandPsd[band], bandPsd[band + 1], 384);
                }
                fastLeak = bandPsd[band] - fastGain;
                slowLeak = bandPsd[band] - slowGain;
                excite[band] = (short) (fastLeak - lowcomp);
                // Stops the plain path at the first band whose PSD does not exceed the next
                // band's; leaks then decay from here.
                if (!(lfe && band == 6) && bandPsd[band] <= bandPsd[band + 1]) {
                    begin = band + 1;
                    break;
                }
            }
            // Compensation and leak decay together run up to band 22 at most.
            final int end1 = Math.min(bandEnd, 22);
            for (int band = begin; band < end1; band++) {
                if (!(lfe && band == 6)) {
                    // The compensation reset value is 384 below band 7 and 320 below band 20; from
                    // band 20 it falls by 128 per band to zero.
                    if (band < 7) {
                        lowcomp = lowComp(lowcomp, bandPsd[band], bandPsd[band + 1], 384);
                    } else if (band < 20) {
                        lowcomp = lowComp(lowcomp, bandPsd[band], bandPsd[band + 1], 320);
                    } else {
                        lowcomp = Math.max(lowcomp - 128, 0);
                    }
                }
                fastLeak = Math.max(fastLeak - fastDecay, bandPsd[band] - fastGain);
                slowLeak = Math.max(slowLeak - slowDecay, bandPsd[band] - slowGain);
                excite[band] = (short) Math.max(fastLeak - lowcomp, slowLeak);
            }
            // Bands from 22 on use leaks alone; if bandEnd is below 22 the last loop does nothing.
            begin = 22;
        } else {
            begin = bandStart;
        }
        for (int band = begin; band < bandEnd; band++) {
            fastLeak = Math.max(fastLeak - fastDecay, bandPsd[band] - fastGain);
            slowLeak = Math.max(slowLeak - slowDecay, bandPsd[band] - slowGain);
            excite[band] = (short) Math.max(fastLeak, slowLeak);
        }
    }

    /**
     * The masking curve of the bands of bins [start, end) into mask: the excitation raised below
     * the knee, at least the hearing threshold, then moved by any delta segments (mode 0 or 1).
     */
    public static void computeMask(final short[] excite, final short[] mask, final int start, final int end, final int sampleRateCode,
            final int knee, final int deltaMode, final short[] segments, final short[] bandPsd, final int shift) {
        final int bandStart = Ac3Tables.BIN_BAND[start];
        final int bandEnd = Ac3Tables.BIN_BAND[end - 1] + 1;
        for (int band = bandStart; band < bandEnd; band++) {
            int e = excite[band];
            // Below the knee the excitation is raised by a quarter of the gap: knee 600 and PSD
            // 200 add 100.
            final int tmp = knee - bandPsd[band];
            if (tmp > 0) {
                e += tmp >> 2;
            }
            // The mask never falls below the hearing threshold for the band; shift compresses the
            // band index into the table rows.
            mask[band] = (short) Math.max(Ac3Tables.HEARING_THRESHOLD[band >> shift][sampleRateCode], e);
        }
        // Delta modes 0 and 1 both apply the segments; other modes leave the mask as computed.
        if ((deltaMode == 0 || deltaMode == 1) && segments != null) {
            int band = 0;
            for (final short segment : segments) {
                // The 5-bit offset counts from where the previous segment ended, since band has
                // already moved past it.
                band += segment >> 7 & 31;
                final int length = segment >> 3 & 15;
                final int value = segment & 7;
                // Values 0 to 3 lower the mask by 512 down to 128; 4 to 7 raise it by 128 up to
                // 512.
                final int delta = value >= 4 ? (value - 3) * 128 : (value - 4) * 128;
                // Bands past 50 are not touched even when a segment's length reaches beyond.
                for (int i = 0; i < length && band < 50; i++) {
                    mask[band++] += delta;
                }
            }
        }
    }

    /** The bit allocation pointers of bins [start, end). */
    public static void computeBap(final short[] bap, final short[] mask, final int start, final int end, final int snrOffset,
            final int floor, final short[] psd) {
        int bin = start;
        int band = Ac3Tables.BIN_BAND[start];
        int bandEnd;
        do {
            // The low five bits are dropped and bits above 12 cleared before floor is added back;
            // mask 1000, offset 100 and floor 752 give 880.
            final int m = (Math.max(mask[band] - snrOffset - floor, 0) & 0x1fe0) + floor;
            bandEnd = Math.min(Ac3Tables.BAND_START[++band], end);
            for (; bin < bandEnd; bin++) {
                // The pointer index is the PSD above that mask in steps of 32, clamped to 0..63;
                // PSD 3072 against 880 gives 68, clamped to 63.
                bap[bin] = Ac3Tables.BAP[Math.min(Math.max((psd[bin] - m) >> 5, 0), 63)];
            }
        } while (end > bandEnd);
    }

    /** Undoes stereo rematrixing in the flagged bands (flags first band highest, count bands) below end. */
    public static void rematrix(final float[][] coefficients, final int flags, final int count, final int end) {
        // Band edges in bins; band b covers edges[b] up to edges[b + 1] and end, so a count above
        // four reads past the table.
        final int[] edges = {13, 25, 37, 61, 253};
        for (int b = 0; b < count; b++) {
            // Flags are read highest bit first: count 4 with flags 1010 selects bands 0 and 2.
            if ((flags >> (count - 1 - b) & 1) == 0) {
                continue;
            }
            for (int i = edges[b]; i < Math.min(edges[b + 1], end); i++) {
                final float l = coefficients[0][i];
                final float r = coefficients[1][i];
                // Both new values are computed from the old pair, which is why l and r are saved
                // first.
                coefficients[0][i] = l + r;
                coefficients[1][i] = l - r;
            }
        }
    }

    /**
     * Decoupling: the coupling channel's coefficients, held in the first coupled channel's row,
     * times each coupled channel's coordinate for the band (and 8), the second channel of a pair
     * negated in bands with the phase flag.
     */
    public static void decouple(final float[][] coefficients, final AudioBlock block, final int channels, final boolean pair) {
        final int start = block.getCplStart();
        final int end = block.getCplEnd();
        final int subBands = block.getCplBandCount();
        // Sub-bands whose structure bit is set merge with the previous band, so each set bit
        // removes one band.
        final int bands = subBands - Ac3Tables.countBits(block.cplBandStructure);
        int first = -1;
        // The first coupled channel's row holds the coupling channel's coefficients.
        for (int ch = 0; ch < channels && first < 0; ch++) {
            if (Ac3Tables.isCoupled(block.cplChannelMask, ch, channels)) {
                first = ch;
            }
        }
        if (first < 0) {
            return;
        }
        // The coupling coefficients are copied out because the first coupled channel's own row is
        // overwritten below.
        final float[] coupled = java.util.Arrays.copyOfRange(coefficients[first], start, end);
        for (int ch = 0; ch < channels; ch++) {
            if (!Ac3Tables.isCoupled(block.cplChannelMask, ch, channels)) {
                continue;
            }
            int band = 0;
            for (int s = 0; s < subBands; s++) {
                // A structure bit of 0 starts a new band; with four sub-bands and bits 0110,
                // sub-bands 0 to 2 form band 0 and sub-band 3 forms band 1.
                if (s > 0 && (block.cplBandStructure >> (subBands - 1 - s) & 1) == 0) {
                    band++;
                }
                // The coordinate is scaled by 8 here, and the second channel of a pair is negated
                // where its band's phase flag, highest bit first, is set.
                float factor = 8.0f * block.cplCoords[ch][band];
                if (pair && ch == 1 && (block.phaseFlags >> (bands - 1 - band) & 1) != 0) {
                    factor = -factor;
                }
                // Each sub-band covers 12 bins counted from the coupling start.
                for (int i = 12 * s; i < 12 * s + 12; i++) {
                    coefficients[ch][start + i] = coupled[i] * factor;
                }
            }
        }
    }
}
