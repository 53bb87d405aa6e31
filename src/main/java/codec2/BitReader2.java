package codec2;

import org.xiph.speex.Bits;

/**
 * The bits of one Speex packet, read first bit highest. It is jspeex's Bits with the position kept
 * in fields the in-tree decoders read, so jspeex's quantisers and narrowband decoder read it too.
 */
public final class BitReader2 extends Bits {
    public byte[] data;
    public int bytePos;
    public int bitPos;

    public int readBits(final int bits) {
        return unpack(bits);
    }

    @Override
    public int unpack(final int bits) {
        int value = 0;
        for (int i = 0; i < bits; i++) {
            value = (value << 1) | ((this.data[this.bytePos] >> (7 - this.bitPos)) & 1);
            if (++this.bitPos == 8) {
                this.bitPos = 0;
                this.bytePos++;
            }
        }
        return value;
    }

    @Override
    public int peek() {
        return (this.data[this.bytePos] >> (7 - this.bitPos)) & 1;
    }

    @Override
    public void advance(final int bits) {
        this.bitPos += bits;
        this.bytePos += this.bitPos >> 3;
        this.bitPos &= 7;
    }
}
