/*
 * Packs motion vectors into single ints in the bit layout documented on the class, and stamps such
 * ints into block tables. The packers store x and y each as a sign bit plus a magnitude, the
 * accessors undo that, and addPacked sums two packed vectors. The fill methods write a value over
 * rows of an int array spaced rowWidth apart. MotionVector objects hold plain short components,
 * separate from the packed form.
 */
package codec2;

/**
 * Motion vector. The packed int form holds the reference index in bits 26-31,
 * the sign of x in bit 25, |x| in bits 13-24, the sign of y in bit 12 and |y| in bits 0-11.
 */
public final class MotionVector {
    public short mvX;
    public short mvY;
    private short refIdx;

    /**
     * Built by the public constructor, so its refIdx is 0, not the private constructor's -1.
     */
    public static final MotionVector ZERO;

    static {
        new MotionVector();
        ZERO = new MotionVector(0, 0);
        MotionVector[] motionVectors = new MotionVector[512];
        for (int i = 0; i < motionVectors.length; i++) {
            motionVectors[i] = ZERO;
        }
    }

    /**
     * x and y are narrowed to short, so values outside that range wrap.
     */
    public MotionVector(int x, int y) {
        refIdx = 0;
        mvX = (short) x;
        mvY = (short) y;
    }

    /**
     * refIdx plays no part.
     */
    public final boolean isZero() {
        return mvX == 0 && mvY == 0;
    }

    private MotionVector() {
        refIdx = -1;
        mvX = 0;
        mvY = 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MV[").append((int) refIdx).append("][").append(mvX).append(",").append(mvY).append("]");
        return sb.toString();
    }

    /**
     * The mask keeps both magnitude fields and drops both sign bits and the reference index, so
     * zero magnitudes count as empty whatever the signs or reference.
     */
    public static final boolean isEmptyPacked(int motion) {
        return (33550335 & motion) == 0;
    }

    /**
     * Only the low 26 bits are compared, so the reference index is ignored but the sign bits
     * count. A zero magnitude with its sign bit set differs from plain zero.
     */
    public static final boolean samePacked(int packed1, int packed2) {
        return (packed1 & 67108863) == (packed2 & 67108863);
    }

    /**
     * Example: rowWidth 8, x 4, y 0 gives start 1. Each of four rows gets left, left, right,
     * right, and the rows begin at 1, 9, 17 and 25.
     */
    public static final void fillQuadRows(int[] out, int rowWidth, int x, int y, int left, int right) {
        int start = ((y * rowWidth) + x) >> 2;
        out[start] = left;
        out[start + 1] = left;
        out[start + 2] = right;
        out[start + 3] = right;
        int next = start + rowWidth;
        out[next] = left;
        out[next + 1] = left;
        out[next + 2] = right;
        out[next + 3] = right;
        int next2 = next + rowWidth;
        out[next2] = left;
        out[next2 + 1] = left;
        out[next2 + 2] = right;
        out[next2 + 3] = right;
        int next3 = next2 + rowWidth;
        out[next3] = left;
        out[next3 + 1] = left;
        out[next3 + 2] = right;
        out[next3 + 3] = right;
    }

    /**
     * The arithmetic shift spreads the top bit, and the mask of 63 strips it off, so indices 32 to
     * 63 come back intact.
     */
    public static final int refIndexOf(int packed) {
        return (packed >> 26) & 63;
    }

    public static final int signedXOf(int packed) {
        // Multiplies the magnitude by 1 - 2*sign, so a magnitude of 5 with bit 25 set gives -5.
        return (((packed >> 13) & 4095) * (1 - (((packed >> 25) & 1) << 1))) + 0;
    }

    public static final int magnitudeXOf(int packed) {
        return (packed >> 13) & 4095;
    }

    /**
     * The first two rows get top and the last two get bottom, each four entries wide.
     */
    public static final void fillHalfRows(int[] out, int rowWidth, int x, int y, int top, int bottom) {
        int start = ((y * rowWidth) + x) >> 2;
        out[start] = top;
        out[start + 1] = top;
        out[start + 2] = top;
        out[start + 3] = top;
        int next = start + rowWidth;
        out[next] = top;
        out[next + 1] = top;
        out[next + 2] = top;
        out[next + 3] = top;
        int next2 = next + rowWidth;
        out[next2] = bottom;
        out[next2 + 1] = bottom;
        out[next2 + 2] = bottom;
        out[next2 + 3] = bottom;
        int next3 = next2 + rowWidth;
        out[next3] = bottom;
        out[next3 + 1] = bottom;
        out[next3 + 2] = bottom;
        out[next3 + 3] = bottom;
    }

    /**
     * A null input gives null.
     */
    public static final int[] copyArray(int[] input) {
        if (input == null) {
            return null;
        }
        int[] copy = new int[input.length];
        System.arraycopy(input, 0, copy, 0, copy.length);
        return copy;
    }

    public static final void fillBlock4x4(int[] out, int rowWidth, int x, int y, int value) {
        int start = ((y * rowWidth) + x) >> 2;
        out[start] = value;
        out[start + 1] = value;
        out[start + 2] = value;
        out[start + 3] = value;
        int next = start + rowWidth;
        out[next] = value;
        out[next + 1] = value;
        out[next + 2] = value;
        out[next + 3] = value;
        int next2 = next + rowWidth;
        out[next2] = value;
        out[next2 + 1] = value;
        out[next2 + 2] = value;
        out[next2 + 3] = value;
        int next3 = next2 + rowWidth;
        out[next3] = value;
        out[next3 + 1] = value;
        out[next3 + 2] = value;
        out[next3 + 3] = value;
    }

    /**
     * Covers a 2 by 2 patch instead of 4 by 4.
     */
    public static final void fillPair(int[] out, int rowWidth, int x, int y, int value) {
        int start = ((y * rowWidth) + x) >> 2;
        out[start] = value;
        out[start + 1] = value;
        int next = start + rowWidth;
        out[next] = value;
        out[next + 1] = value;
    }

    public static final int magnitudeYOf(int packed) {
        return packed & 4095;
    }

    /**
     * Replaces the reference field; bits of refIdx above 63 are shifted out of the int.
     */
    public static final int withRef(int refIdx, int packed) {
        return (refIdx << 26) + (packed & 67108863);
    }

    public static final int signedYOf(int packed) {
        return ((packed & 4095) * (1 - (((packed >> 12) & 1) << 1))) + 0;
    }

    /**
     * Each entry gets a full reference field and zero vector fields, so refIndexOf returns 63 and
     * both magnitudes read 0.
     */
    public static final int[] fillUnavailable(int[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = -67108864;
        }
        return out;
    }

    /**
     * Packs with reference index 0. Magnitudes above 4095 are not masked and spill into the sign
     * and neighbouring fields.
     */
    public static final int packVector(int x, int y) {
        int packed = 0;
        if (x >= 0) {
            packed = 0 + (x << 13);
        } else {
            packed = 0 + (((-x) << 13) + 33554432);
        }
        if (y >= 0) {
            return packed + y;
        }
        return packed + ((-y) + 4096);
    }

    /**
     * Example: packMotion(2, -5, 3) is (2<<26) + (5<<13) + (1<<25) + 3 = 167813123, and the
     * accessors give back 2, -5 and 3.
     */
    public static final int packMotion(int refIdx, int x, int y) {
        int packed = 0 + (refIdx << 26);
        if (x >= 0) {
            packed += x << 13;
        } else {
            packed += ((-x) << 13) + 33554432;
        }
        if (y >= 0) {
            return packed + y;
        }
        return packed + ((-y) + 4096);
    }

    public static final int[] clearArray(int[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = 0;
        }
        return out;
    }

    /**
     * Keeps the reference field of packed1, adds the signed x and y of both, and repacks. Example:
     * x values 5 and -7 give magnitude 2 with the x sign bit set.
     */
    public static final int addPacked(int packed1, int packed2) {
        int refIdx = packed1 & -67108864;
        int x = (((packed1 >> 13) & 4095) * (1 - (((packed1 >> 25) & 1) << 1))) + 0 + (((packed2 >> 13) & 4095) * (1 - (((packed2 >> 25) & 1) << 1)));
        int y = ((packed1 & 4095) * (1 - (((packed1 >> 12) & 1) << 1))) + 0 + ((packed2 & 4095) * (1 - (((packed2 >> 12) & 1) << 1)));
        int packed = refIdx + 0;
        if (x >= 0) {
            packed += x << 13;
        } else {
            packed += ((-x) << 13) + 33554432;
        }
        if (y >= 0) {
            return packed + y;
        }
        return packed + ((-y) + 4096);
    }
}
