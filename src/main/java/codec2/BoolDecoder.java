/*
 * Binary arithmetic decoder over a byte array. reset loads two bytes into a 16-bit window and sets
 * range to 255. Each decodeBool compares the window against a probability split, narrows the
 * range, then shifts left until range is at least 128, pulling in one fresh byte per eight bits
 * shifted. readBit, readLiteral and readTree are all built on decodeBool, so they share one
 * position in the stream.
 */
package codec2;

public final class BoolDecoder {
    private byte[] data;
    private int range;
    private int bitValue;
    private int pos;
    private int bitCount;
    private static final byte[] normShift;

    static {
        final byte[] shift = new byte[128];
        int s;
        // shift[i] counts the left shifts that bring i to 128 or above, e.g. shift[1] is 7 and
        // shift[64] is 1; index 0 is never looked up because range stays at least 1.
        for (int i = 1; i < 128; ++i)
            for (s = i, shift[i] = 0; s < 128; s <<= 1)
                shift[i]++;
        normShift = shift;
    }

    public BoolDecoder() {
    }

    public BoolDecoder(final byte[] data, final int offset) {
        reset(data, offset);
    }

    public final BoolDecoder reset(final byte[] data, final int offset) {
        this.data = data;
        range = 255;
        bitValue = byteAt(offset) << 8;
        bitValue += byteAt(offset+1);
        pos = offset + 2;
        bitCount = 0;
        return this;
    }

    public final int readTree(final int[] tree, final int[] probs) {
        int index = 0;
        // Positive tree entries are the next node index and non-positive ones are negated leaf
        // values; each node uses two slots, so its probability is probs[index >> 1].
        while ((index = tree[index + readBoolProb(probs[index >> 1])]) > 0)
            ;
        return -index;
    }

    public final int readBoolProb(final int probability) {
        // Maps a probability in 0..255 onto 1..range-1, e.g. range 255 and probability 128 give 1
        // + (254*128 >> 8) = 128.
        return decodeBool(1 + (((range - 1) * probability) >> 8));
    }

    public final int readBit() {
        return decodeBool(1 + ((range - 1) >> 1));
    }

    public final int readLiteral(int bits) {
        int result = 0;
        while (bits-- > 0)
            result = (result << 1) + readBit();
        return result;
    }

    // past the end of the data the stream reads as zeros
    private int byteAt(final int index) {
        return index < data.length ? data[index] & 255 : 0;
    }

    private int decodeBool(final int probability) { // 1 .. 255, bit probability in [1/256, 255/256]
        final int split = probability << 8;
        int ret = 0;
        if (bitValue >= split) {
            range -= probability;
            bitValue -= split;
            ret = 1;
        } else
            range = probability;
        if (range < 128) {
            // renormalize range
            final int shift_ = normShift[range];
            range <<= shift_;
            bitValue <<= shift_;
            bitCount += shift_;
            if (bitCount >= 8) {
                // Once eight or more bits have been shifted out, one new byte is added, shifted
                // left by the leftover count, and bitCount keeps only that leftover.
                bitCount &= 7;
                bitValue += byteAt(pos++) << bitCount;
            }
        }
        return ret;
    }
}
