package codec2;

import com.quanoria.io.ByteArray;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared across codecs and containers.
 */
public final class CodecUtil {

    private CodecUtil() {
    }

    /** The name of a video codec id, or null for any other id. */
    public static String getCodecName(final int codec) {
        switch (codec) {
            case 18837174: return "H262";
            case 18837175: return "H263";
            case 18837176: return "H264";
            case 18837177: return "H265";
            case 19984816: return "MJPEG";
            case 19984821: return "MPEG1";
            case 19984824: return "MPEG4";
            case 19993284: return "MRLE";
            case 21041860: return "QRLE";
            case 21582005: return "FSV1";
            case 21582006: return "FSV2";
            case 21720759: return "FLV1";
            case 21786894: return "THEORA";
            case 21831810: return "TSCC";
            case 22347528: return "VP8";
            case 22347529: return "VP9";
            case 26843545: return "YCBCR";
            default: return null;
        }
    }

    /**
     * Whether a sample starts a picture that decodes on its own. Audio samples and codecs whose
     * every picture is whole count as key frames.
     */
    public static boolean isKeyFrame(final int codec, final ByteArray data) {
        final byte[] a = data.array;
        final int off = data.offset, end = data.offset + data.length;
        switch (codec) {
            case 18837176:   // H.264, length-prefixed NAL units: an IDR slice
            case 18837177: { // H.265: an IRAP picture
                for (int i = off; i + 4 < end; ) {
                    final int size = BinaryIo.readIntBE(a, i);
                    final int type = codec == 18837176 ? a[i + 4] & 0x1F : (a[i + 4] >> 1) & 0x3F;
                    if (codec == 18837176 ? type == 5 : type >= 16 && type <= 23) {
                        return true;
                    }
                    if (size <= 0) {
                        break;
                    }
                    i += 4 + size;
                }
                return false;
            }
            case 22347528:   // VP8: frame tag bit 0 clear
                return data.length > 0 && (a[off] & 1) == 0;
            case 22347529:   // VP9: profile bits, then show_existing_frame and frame_type clear
                if (data.length == 0) {
                    return false;
                }
                final int profile = ((a[off] >> 5) & 1) | ((a[off] >> 3) & 2);
                final int shift = profile == 3 ? 1 : 0;
                return ((a[off] >> (3 - shift)) & 1) == 0 && ((a[off] >> (2 - shift)) & 1) == 0;
            case 19984824:   // MPEG-4 Part 2: an I-VOP
            case 18837174: { // MPEG-2: an I-picture
                for (int i = off; i + 5 < end; i++) {
                    if (a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 1) {
                        if (codec == 19984824 && (a[i + 3] & 0xFF) == 0xB6) {
                            return ((a[i + 4] >> 6) & 3) == 0;
                        }
                        if (codec == 18837174 && a[i + 3] == 0) {
                            return ((a[i + 5] >> 3) & 7) == 1;
                        }
                    }
                }
                return false;
            }
            case 18837175:   // H.263: PTYPE's coding type bit after PSC, TR and the fixed bits
                return data.length > 4 && (a[off + 4] & 0x02) == 0;
            case 21720759:   // Sorenson Spark: picture type 0
                return data.length > 4 && getSparkPictureType(a, off) == 0;
            default:
                return true;
        }
    }

    /** The two picture-type bits of a Sorenson Spark picture header. */
    private static int getSparkPictureType(final byte[] a, final int off) {
        // PSC 17, version 5, temporal reference 8, source format 3, then the size fields.
        final int format = ((a[off + 3] & 0x03) << 1) | ((a[off + 4] >> 7) & 1);
        final int sizeBits = format == 0 ? 16 : format == 1 ? 32 : 0;
        final int bit = 33 + sizeBits;
        final int word = ((a[off + bit / 8] & 0xFF) << 8) | (off + bit / 8 + 1 < a.length ? a[off + bit / 8 + 1] & 0xFF : 0);
        return (word >> (14 - bit % 8)) & 3;
    }

    // AVC/HEVC configs, NAL units and picture sizes (codec-header helpers)

    /** Whether a codec id is a video id: its top byte is 1. */
    public static boolean hasLeadingOne(final int codec) {
        return codec >>> 24 == 1;
    }

    /** 1 for a key frame, 2 for any other. */
    public static int getFrameKind(final int codec, final ByteArray frame) {
        return isKeyFrame(codec, frame) ? 1 : 2;
    }

    /** first_mb_in_slice of an H.264 slice header, from the bytes after the NAL header. */
    public static int getFrameSizeFromBytes(final ByteArray slice) {
        return readUe(newBitReader(slice));
    }

    /** A reader of the bits; the bytes are copied with spare room, as the reader reads ahead. */
    public static bitstream.BitReader newBitReader(final ByteArray data) {
        final byte[] a = new byte[data.length + 8];
        System.arraycopy(data.array, data.offset, a, 0, data.length);
        return new MsbBitReader(a, 0, data.length);
    }

    /** The NAL unit without its emulation-prevention bytes (00 00 03 becomes 00 00). */
    public static ByteArray removeEmulationBytesCopy(final ByteArray nal) {
        final byte[] out = new byte[nal.length + 8];
        int n = 0, zeros = 0;
        for (int i = nal.offset, end = nal.offset + nal.length; i < end; i++) {
            final byte b = nal.array[i];
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            out[n++] = b;
        }
        return new ByteArray(out, 0, n);
    }

    /**
     * The NAL units of length-prefixed data (4-byte sizes that chain exactly to the end) or, failing
     * that, of Annex B data (start codes).
     */
    public static ByteArray[] splitNalUnits(final ByteArray data) {
        final ByteArray[] units = splitLengthPrefixed(data, true);
        return units != null ? units : splitAnnexB(data);
    }

    /**
     * The NAL units behind 4-byte sizes. When the sizes do not chain to the end, strict gives null
     * and otherwise the units before the break.
     */
    private static ByteArray[] splitLengthPrefixed(final ByteArray data, final boolean strict) {
        final List<ByteArray> units = new ArrayList<>();
        final byte[] a = data.array;
        final int end = data.offset + data.length;
        int i = data.offset;
        while (i + 4 <= end) {
            final int size = BinaryIo.readIntBE(a, i);
            if (size <= 0 || size > end - i - 4) {
                break;
            }
            units.add(new ByteArray(a, i + 4, size));
            i += 4 + size;
        }
        return i == end || !strict ? units.toArray(new ByteArray[0]) : null;
    }

    /** The NAL units behind 3- or 4-byte start codes, without trailing zero bytes. */
    private static ByteArray[] splitAnnexB(final ByteArray data) {
        final List<ByteArray> units = new ArrayList<>();
        final byte[] a = data.array;
        final int end = data.offset + data.length;
        int start = -1;
        for (int i = data.offset; i < end; ) {
            final int sc = startCodeAt(a, i, end);
            if (sc == 0) {
                i++;
                continue;
            }
            if (start >= 0) {
                units.add(new ByteArray(a, start, trimZeros(a, start, i) - start));
            }
            start = i += sc;
        }
        if (start >= 0 && start < end) {
            units.add(new ByteArray(a, start, trimZeros(a, start, end) - start));
        }
        return units.toArray(new ByteArray[0]);
    }

    /** Length of the start code (3 or 4) at i, or 0. */
    private static int startCodeAt(final byte[] a, final int i, final int end) {
        if (i + 3 <= end && a[i] == 0 && a[i + 1] == 0) {
            if (a[i + 2] == 1) {
                return 3;
            }
            if (i + 4 <= end && a[i + 2] == 0 && a[i + 3] == 1) {
                return 4;
            }
        }
        return 0;
    }

    private static int trimZeros(final byte[] a, final int start, int end) {
        while (end > start && a[end - 1] == 0) {
            end--;
        }
        return end;
    }

    /** The first H.264 NAL unit of the given type (nal_unit_type, low 5 bits), or null. */
    private static ByteArray findNal(final ByteArray nals, final int type, final boolean hevc) {
        for (final ByteArray nal : splitNalUnits(nals)) {
            if (nal.length > 0 && (hevc ? (nal.array[nal.offset] >> 1) & 0x3F : nal.array[nal.offset] & 0x1F) == type) {
                return nal;
            }
        }
        return null;
    }

    public static ByteArray getFirstSps(final byte[] nals) {
        return getFirstSps(new ByteArray(nals));
    }

    public static ByteArray getFirstSps(final ByteArray nals) {
        return findNal(nals, 7, false);
    }

    public static ByteArray getFirstPps(final byte[] nals) {
        return getFirstPps(new ByteArray(nals));
    }

    public static ByteArray getFirstPps(final ByteArray nals) {
        return findNal(nals, 8, false);
    }

    public static ByteArray getVps(final byte[] nals) {
        return getVps(new ByteArray(nals));
    }

    public static ByteArray getVps(final ByteArray nals) {
        return findNal(nals, 32, true);
    }

    public static ByteArray getSps(final byte[] nals) {
        return getSps(new ByteArray(nals));
    }

    public static ByteArray getSps(final ByteArray nals) {
        return findNal(nals, 33, true);
    }

    public static ByteArray getPps(final byte[] nals) {
        return getPps(new ByteArray(nals));
    }

    public static ByteArray getPps(final ByteArray nals) {
        return findNal(nals, 34, true);
    }

    /** The SPS and PPS NAL units of the data, in their order, each behind 00 00 00 01. */
    public static byte[] extractSps(final byte[] nals) {
        return concatNalUnits(new ByteArray(nals));
    }

    public static byte[] concatNalUnits(final ByteArray nals) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final ByteArray nal : splitNalUnits(nals)) {
            final int type = nal.length > 0 ? nal.array[nal.offset] & 0x1F : 0;
            if (type == 7 || type == 8) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(1);
                out.write(nal.array, nal.offset, nal.length);
            }
        }
        return out.toByteArray();
    }

    /** Length-prefixed NAL units to Annex B: each 4-byte size becomes 00 00 00 01. */
    public static ByteArray scanNalUnits(final ByteArray data) {
        return joinNalUnits(splitLengthPrefixed(data, false), true);
    }

    /** Annex B NAL units to length-prefixed ones with 4-byte sizes. */
    public static ByteArray convertAnnexB(final ByteArray data) {
        return joinNalUnits(splitAnnexB(data), false);
    }

    private static ByteArray joinNalUnits(final ByteArray[] units, final boolean startCodes) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final ByteArray nal : units) {
            final int n = startCodes ? 1 : nal.length;
            out.write(n >>> 24);
            out.write(n >>> 16);
            out.write(n >>> 8);
            out.write(n);
            out.write(nal.array, nal.offset, nal.length);
        }
        return new ByteArray(out.toByteArray());
    }

    /** An avcC record (4-byte NAL sizes) holding one SPS and one PPS. */
    public static byte[] buildAvcConfig(final ByteArray sps, final ByteArray pps) {
        return buildAvcConfig(new ByteArray[] {sps}, new ByteArray[] {pps});
    }

    public static byte[] buildAvcConfig(final ByteArray[] spss, final ByteArray[] ppss) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArray sps = spss[0];
        out.write(1);
        out.write(sps.array, sps.offset + 1, 3);   // profile, constraint flags, level
        out.write(0xFF);                           // lengthSizeMinusOne = 3
        out.write(0xE0 | spss.length);
        for (final ByteArray s : spss) {
            writeSized(out, s);
        }
        out.write(ppss.length);
        for (final ByteArray p : ppss) {
            writeSized(out, p);
        }
        return out.toByteArray();
    }

    private static void writeSized(final ByteArrayOutputStream out, final ByteArray nal) {
        out.write(nal.length >> 8);
        out.write(nal.length);
        out.write(nal.array, nal.offset, nal.length);
    }

    /** An hvcC record (4-byte NAL sizes) holding one VPS, SPS and PPS. */
    public static byte[] buildHevcConfig(final byte[] vps, final byte[] sps, final byte[] pps) {
        final byte[] rbsp = ByteArrays.toBytes(removeEmulationBytesCopy(new ByteArray(sps)));
        final int[] fields = new int[4];
        parseHevcSps(rbsp, fields, new int[4]);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(rbsp, 3, 12);                    // general profile, compatibility, constraints, level
        out.write(0xF0);                           // min_spatial_segmentation_idc = 0
        out.write(0);
        out.write(0xFC);                           // parallelismType = 0
        out.write(0xFC | fields[0]);               // chroma_format_idc
        out.write(0xF8 | fields[1]);               // bit_depth_luma_minus8
        out.write(0xF8 | fields[2]);               // bit_depth_chroma_minus8
        out.write(0);                              // avgFrameRate
        out.write(0);
        out.write((fields[3] + 1) << 3 | ((rbsp[2] & 1) << 2) | 3);
        out.write(3);
        final byte[][] units = {vps, sps, pps};
        for (int i = 0; i < 3; i++) {
            out.write(0x80 | (32 + i));
            out.write(0);
            out.write(1);
            writeSized(out, new ByteArray(units[i]));
        }
        return out.toByteArray();
    }

    /** An hvcC record's NAL arrays, by NAL unit type in stored order. */
    public static final class HevcConfig {
        public final Map<Integer, byte[][]> nalUnits = new LinkedHashMap<>();
    }

    public static HevcConfig parseHevcConfig(final ByteArray conf) {
        final HevcConfig config = new HevcConfig();
        final byte[] a = conf.array;
        int pos = conf.offset + 22;
        final int arrays = a[pos++] & 0xFF;
        for (int i = 0; i < arrays; i++) {
            final int type = a[pos] & 0x3F;
            final byte[][] units = new byte[BinaryIo.readShortBE(a, pos + 1)][];
            pos += 3;
            for (int j = 0; j < units.length; j++) {
                final int size = BinaryIo.readShortBE(a, pos);
                units[j] = Arrays.copyOfRange(a, pos + 2, pos + 2 + size);
                pos += 2 + size;
            }
            config.nalUnits.put(type, units);
        }
        return config;
    }

    /**
     * The cropped picture size of an H.264 SPS NAL unit as width << 16 | height. crop receives the
     * left, right, top and bottom crop in pixels.
     */
    public static int parseSpsDimensions(final byte[] sps, final int[] crop) {
        return parseSpsDimensions(new ByteArray(sps), crop);
    }

    public static int parseSpsDimensions(final ByteArray sps, final int[] crop) {
        final bitstream.BitReader r = newBitReader(removeEmulationBytesCopy(sps));
        if ((sps.array[sps.offset] & 0x9F) == 7) {
            r.skipBits(8);                         // the NAL header
        }
        final int profile = r.readBits(8);
        r.skipBits(16);                            // constraint flags, level
        readUe(r);                                 // seq_parameter_set_id
        int chroma = 1, separate = 0;
        switch (profile) {
            case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118:
            case 128: case 138: case 139: case 134: case 135:
                chroma = readUe(r);
                if (chroma == 3) {
                    separate = r.readBit();
                }
                readUe(r);                         // bit depths
                readUe(r);
                r.skipBits(1);                     // qpprime_y_zero_transform_bypass_flag
                if (r.readBit() == 1) {
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                        if (r.readBit() == 1) {
                            for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                                next = (last + readSe(r) + 256) % 256;
                                last = next == 0 ? last : next;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        readUe(r);                                 // log2_max_frame_num_minus4
        final int pocType = readUe(r);
        if (pocType == 0) {
            readUe(r);
        } else if (pocType == 1) {
            r.skipBits(1);
            readSe(r);
            readSe(r);
            for (int i = readUe(r); i > 0; i--) {
                readSe(r);
            }
        }
        readUe(r);                                 // max_num_ref_frames
        r.skipBits(1);                             // gaps_in_frame_num_value_allowed_flag
        final int width = (readUe(r) + 1) * 16;
        final int frameMbsOnly;
        final int mapUnits = readUe(r) + 1;
        frameMbsOnly = r.readBit();
        final int height = (2 - frameMbsOnly) * mapUnits * 16;
        if (frameMbsOnly == 0) {
            r.skipBits(1);                         // mb_adaptive_frame_field_flag
        }
        r.skipBits(1);                             // direct_8x8_inference_flag
        if (r.readBit() == 1) {
            final int arrayType = separate == 1 ? 0 : chroma;
            final int unitX = arrayType == 1 || arrayType == 2 ? 2 : 1;
            final int unitY = (arrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
            for (int i = 0; i < 4; i++) {
                crop[i] = readUe(r) * (i < 2 ? unitX : unitY);
            }
        }
        return (width - crop[0] - crop[1]) << 16 | (height - crop[2] - crop[3]);
    }

    /**
     * The cropped picture size of an H.265 SPS NAL unit as width << 16 | height. crop receives the
     * conformance window (left, right, top, bottom) in pixels.
     */
    public static int parseHevcSpsSize(final byte[] sps, final int[] crop) {
        return parseHevcSpsSize(new ByteArray(sps), crop);
    }

    public static int parseHevcSpsSize(final ByteArray sps, final int[] crop) {
        return parseHevcSps(ByteArrays.toBytes(removeEmulationBytesCopy(sps)), new int[4], crop);
    }

    /**
     * Reads an H.265 SPS (NAL header included, no emulation bytes) up to the conformance window.
     * fields receives chroma_format_idc, the two bit depths minus 8 and sps_max_sub_layers_minus1.
     */
    private static int parseHevcSps(final byte[] rbsp, final int[] fields, final int[] crop) {
        final bitstream.BitReader r = newBitReader(new ByteArray(rbsp));
        r.skipBits(16 + 4);                        // NAL header, sps_video_parameter_set_id
        final int subLayers = r.readBits(3);
        r.skipBits(1 + 88 + 8);                    // nesting flag, general profile and level
        final int[] present = new int[subLayers];
        for (int i = 0; i < subLayers; i++) {
            present[i] = r.readBits(2);
        }
        if (subLayers > 0) {
            r.skipBits(2 * (8 - subLayers));
        }
        for (int i = 0; i < subLayers; i++) {
            r.skipBits(((present[i] >> 1) * 88) + ((present[i] & 1) * 8));
        }
        readUe(r);                                 // sps_seq_parameter_set_id
        final int chroma = readUe(r);
        if (chroma == 3) {
            r.skipBits(1);                         // separate_colour_plane_flag
        }
        final int width = readUe(r);
        final int height = readUe(r);
        if (r.readBit() == 1) {
            final int unitX = chroma == 1 || chroma == 2 ? 2 : 1;
            final int unitY = chroma == 1 ? 2 : 1;
            for (int i = 0; i < 4; i++) {
                crop[i] = readUe(r) * (i < 2 ? unitX : unitY);
            }
        }
        fields[0] = chroma;
        fields[1] = readUe(r);
        fields[2] = readUe(r);
        fields[3] = subLayers;
        return (width - crop[0] - crop[1]) << 16 | (height - crop[2] - crop[3]);
    }

    /** An unsigned Exp-Golomb code. */
    private static int readUe(final bitstream.BitReader r) {
        int zeros = 0;
        while (r.readBit() == 0 && zeros < 32) {
            zeros++;
        }
        return zeros == 0 ? 0 : (1 << zeros) - 1 + r.readBits(zeros);
    }

    /** A signed Exp-Golomb code. */
    private static int readSe(final bitstream.BitReader r) {
        final int v = readUe(r);
        return (v & 1) != 0 ? (v + 1) >> 1 : -(v >> 1);
    }

    /**
     * The picture size of a Sorenson Spark picture header as width << 16 | height. The header is
     * taken from its second byte on, as FlvDemuxer stores it as the track's configuration.
     */
    public static int parseSize(final byte[] header) {
        return parseSize(new ByteArray(header));
    }

    public static int parseSize(final ByteArray header) {
        final bitstream.BitReader r = newBitReader(header);
        r.skipBits(17 - 8 + 5 + 8);                // the rest of the PSC, version, temporal reference
        final int format = r.readBits(3);
        switch (format) {
            case 0: case 1: {
                final int bits = format == 0 ? 8 : 16;
                final int width = r.readBits(bits);
                return width << 16 | r.readBits(bits);
            }
            case 2: return 352 << 16 | 288;
            case 3: return 176 << 16 | 144;
            case 4: return 128 << 16 | 96;
            case 5: return 320 << 16 | 240;
            case 6: return 160 << 16 | 120;
            default: return 0;
        }
    }

    /** The size of a VP8 key frame as width << 16 | height (scaling bits dropped), else 0. */
    public static int getDimensions(final byte[] frame) {
        return getDimensionsFromBytes(new ByteArray(frame));
    }

    public static int getDimensionsFromBytes(final ByteArray frame) {
        final byte[] a = frame.array;
        final int o = frame.offset;
        if (frame.length < 10 || (a[o] & 1) != 0) {
            return 0;
        }
        final int width = BinaryIo.readShortLE(a, o + 6) & 0x3FFF;
        return width << 16 | (BinaryIo.readShortLE(a, o + 8) & 0x3FFF);
    }

    /** The size of a VP9 key frame as width << 16 | height, else 0. */
    public static int getVp9Size(final byte[] frame) {
        return parseVp9Size(new ByteArray(frame));
    }

    public static int parseVp9Size(final ByteArray frame) {
        final bitstream.BitReader r = newBitReader(frame);
        r.skipBits(2);                             // frame_marker
        final int profile = r.readBit() | r.readBit() << 1;
        if (profile == 3) {
            r.skipBits(1);
        }
        if (r.readBit() == 1 || r.readBit() == 1) {
            return 0;                              // show_existing_frame, or not a key frame
        }
        r.skipBits(2 + 24);                        // show_frame, error_resilient_mode, sync code
        if (profile >= 2) {
            r.skipBits(1);                         // ten_or_twelve_bit
        }
        if (r.readBits(3) != 7) {                  // color_space other than sRGB
            r.skipBits(profile == 1 || profile == 3 ? 4 : 1);
        } else if (profile == 1 || profile == 3) {
            r.skipBits(1);
        }
        final int width = r.readBits(16) + 1;
        return width << 16 | (r.readBits(16) + 1);
    }
    // Theora: the identification header's signature after its packet type byte.
    public static final byte[] THEORA_HEADER = { 't', 'h', 'e', 'o', 'r', 'a' };

}
