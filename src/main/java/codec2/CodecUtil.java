package codec2;

import com.quanoria.io.ByteArray;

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
                    final int size = ((a[i] & 0xFF) << 24) | ((a[i + 1] & 0xFF) << 16) | ((a[i + 2] & 0xFF) << 8) | (a[i + 3] & 0xFF);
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

    // Theora: the identification header's signature after its packet type byte.
    public static final byte[] THEORA_HEADER = { 't', 'h', 'e', 'o', 'r', 'a' };

}
