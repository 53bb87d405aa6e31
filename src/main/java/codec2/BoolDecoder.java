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
        bitValue = (data[offset] & 255) << 8;
        bitValue += (data[offset+1] & 255);
        pos = offset + 2;
        bitCount = 0;
        return this;
    }

    public final int readTree(final int[] tree, final int[] probs) {
        int index = 0;
        while ((index = tree[index + readBoolProb(probs[index >> 1])]) > 0)
            ;
        return -index;
    }

    public final int readBoolProb(final int probability) {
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
                bitCount &= 7;
                bitValue += (data[pos++] & 255) << bitCount;
            }
        }
        return ret;
    }
}
