package codec2;

import com.quanoria.io.ByteArray;

import java.util.Arrays;

/**
 * Static helpers for byte arrays and ByteArray views.
 */
public final class ByteArrays {

    public static final ByteArray EMPTY = new ByteArray(new byte[0]);

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteArrays() {
    }

    /** The view's bytes, as a new array. */
    public static byte[] toBytes(final ByteArray data) {
        return Arrays.copyOfRange(data.array, data.offset, data.offset + data.length);
    }

    public static String toHex(final byte[] data) {
        return toHex(new ByteArray(data));
    }

    /** Two lowercase hex digits a byte, no separators. */
    public static String toHex(final ByteArray data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = data.offset, end = data.offset + data.length; i < end; i++) {
            sb.append(HEX[(data.array[i] >> 4) & 15]).append(HEX[data.array[i] & 15]);
        }
        return sb.toString();
    }

    /** The first n bytes of data, as a new array. */
    public static byte[] copyHead(final byte[] data, final int n) {
        return Arrays.copyOf(data, n);
    }

    /** A copy of a frame header. */
    public static byte[] copyHeader(final byte[] header) {
        return header.clone();
    }

    /** Copies src into dst at offset and returns the number of bytes copied. */
    public static int copyInto(final byte[] dst, final int offset, final ByteArray src) {
        System.arraycopy(src.array, src.offset, dst, offset, src.length);
        return src.length;
    }

    public static int copyInto(final byte[] dst, final int offset, final byte[] src) {
        return copyInto(dst, offset, new ByteArray(src));
    }

    /** Whether buf holds pattern at offset. */
    public static boolean startsWithAt(final byte[] buf, final int offset, final byte[] pattern) {
        if (offset < 0 || offset + pattern.length > buf.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (buf[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /** The first index in data[offset, offset+length) where pattern starts, or -1. */
    public static int indexOf(final byte[] pattern, final byte[] data, final int offset, final int length) {
        for (int i = offset, last = Math.min(offset + length, data.length) - pattern.length; i <= last; i++) {
            if (startsWithAt(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    public static void fill(final byte[] data, final int offset, final int length, final byte value) {
        Arrays.fill(data, offset, offset + length, value);
    }

}
