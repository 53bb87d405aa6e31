/*
 * Static helpers for byte arrays: concat and concat3 return a new array holding their inputs back
 * to back, and totalLength adds up the lengths of ByteArray chunks in a long.
 */
package codec2;

import com.quanoria.io.ByteArray;

/**
 * Joins and measures arrays.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** a followed by b; a may be null. */
    public static byte[] concat(final byte[] a, final byte[] b) {
        // A null first array returns a copy of b; b itself must not be null.
        if (a == null) {
            return b.clone();
        }
        final byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] concat3(final byte[] a, final byte[] b, final byte[] c) {
        return concat(concat(a, b), c);
    }

    public static long totalLength(final ByteArray[] chunks) {
        long n = 0;
        for (final ByteArray chunk : chunks) {
            n += chunk.length;
        }
        return n;
    }

}
