/*
 * Reads bits from a byte range least-significant bit first, for callers such as BitStreamUtil that
 * go through the BitReader interface. bytePos, bitPos and currentByte form the cursor: currentByte
 * caches data[bytePos], or 0 past the array, and every consuming method reloads it whenever
 * bytePos moves. getOffset only peeks; getCount, getTrackOffset, getCursor, skipFrame and
 * setPosition advance the cursor.
 */
package codec2;

import bitstream.BitReader;

public final class LsbBitReader implements BitReader
{
    private final byte[] data;
    private final int    offset;
    private final int    end;

    /**
     * Absolute index into data, not relative to offset; bitPos counts the bits already consumed
     * from this byte, 0..7.
     */
    private int  bytePos;
    private byte bitPos;
    private byte currentByte;

    public LsbBitReader(final byte[] data, final int offset, final int length)
    {
        this.data   = data;
        this.offset = offset;
        // Number of readable bytes, clipped so the range stays inside the array.
        this.end    = Math.min(length, data.length - offset);

        this.bytePos  = this.offset;
        this.bitPos   = 0;
        this.currentByte = (bytePos < this.data.length ? this.data[bytePos] : 0);
    }

    @Override
    public final int getBufferSize()
    {
        // Remaining bits. Example: offset 4, length 10, bytePos 6 and bitPos 3 give (14 - 6) * 8 -
        // 3 = 61.
        return ((end + offset - bytePos) << 3) - bitPos;
    }

    @Override
    public final boolean hasMore()
    {
        // True only at a byte boundary; BitStreamUtil realigns with skipFrame when this is false.
        return bitPos == 0;
    }

    // Peeks at the next bits without moving the position.
    @Override
    public final int getOffset(int bits)
    {
        // Counts bitPos from the top of the byte and packs whole bytes big-endian; when
        // byte-aligned, a 24-bit peek over bytes 00 00 01 returns 1.
        byte     bytePointer = this.bitPos;
        int      arrayCounter   = this.bytePos;
        int      returnValue;
        int      value = 0;
        int      bitMask;

        for (; bits > 8; bits -= 8, arrayCounter++)
        {
            value = (value << 8) + (((bytePointer == 0) ? this.data[arrayCounter]
                : (((this.data[arrayCounter] & (1 << 8 - bytePointer) - 1) << (int) bytePointer) + (this.data[arrayCounter + 1] >> 8 - bytePointer & (1 << bytePointer) - 1))) & 0xFF);
        }

        value <<= bits;

        if ((bitMask = 8 - (bytePointer + bits)) == 0)
        {
            value += (this.data[arrayCounter] & (1 << bits) - 1);
        }
        else if (bitMask > 0)
        {
            value += (this.data[arrayCounter] >> bitMask & (1 << bits) - 1);
        }
        else
        {
            value += (((this.data[arrayCounter] & (1 << 8 - bytePointer) - 1) << -bitMask) + (this.data[arrayCounter + 1] >> bitMask + 8 & (1 << -bitMask) - 1));
        }

        returnValue = value;

        return returnValue;
    }

    @Override
    public final void skipFrame()
    {
        // No-op when aligned; otherwise drops the rest of the current byte.
        if (bitPos == 0)
            return;

        bitPos = 0;
        bytePos++;
        if (bytePos < data.length)
            currentByte = data[bytePos];
    }

    @Override
    public final int getCount()
    {
        int returnValue;

        // Takes bit bitPos counted from the low end, so byte 0x05 yields 1, 0, 1, 0, 0, 0, 0, 0.
        returnValue = this.currentByte >> this.bitPos & 1;
        if (++this.bitPos > 7)
        {
            this.bitPos = 0;
            this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
        }
        return returnValue;
    }

    @Override
    public final int getTrackOffset(final int bitCount)
    {
        // Bits fill the result from its low end, with each whole byte placed 8 * byteIndex bits
        // higher. Example: aligned, 12 bits from AB CD give 0xAB + (0xD << 8) = 0xDAB and leave
        // bitPos at 4.
        int value = 0;
        int byteIndex = 0;
        int bits = bitCount;
        while (bits > 8) {
            int part;
            if (this.bitPos == 0) {
                part = (this.currentByte & 255);
                this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
            }
            else {
                part = (this.currentByte >> this.bitPos & (1 << 8 - this.bitPos) - 1);
                this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
                part += ((this.currentByte & (1 << this.bitPos) - 1) << 8 - this.bitPos);
            }
            value += part << (byteIndex << 3);
            byteIndex++;
            bits -= 8;
        }
        final int shift = 8 - (this.bitPos + bits);
        int result;
        if (shift == 0) {
            result = value + ((this.currentByte >> this.bitPos & (1 << bits) - 1) << (byteIndex << 3));
            this.bitPos = 0;
            this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
        }
        else if (shift >= 0) {
            result = value + ((this.currentByte >> this.bitPos & (1 << bits) - 1) << (byteIndex << 3));
            this.bitPos += (byte)bits;
        }
        else {
            // The read crosses a byte: the top 8 - bitPos bits of this byte form the low part, and
            // the low -shift bits of the next byte go above them.
            result = value + ((this.currentByte >> this.bitPos & (1 << 8 - this.bitPos) - 1) << (byteIndex << 3));
            final int lowBits = 8 - this.bitPos;
            this.bitPos = (byte)((this.bitPos + bits) & 0x7);
            this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
            result += ((this.currentByte & (1 << -shift) - 1) << (byteIndex << 3) + lowBits);
        }
        return result;
    }

    @Override
    public final int getCursor()
    {
        int n;
        if (this.bitPos == 0) {
            n = (this.currentByte & 255);
            this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
        }
        else {
            // Unaligned: the top 8 - bitPos bits of this byte become the low bits and the low
            // bitPos bits of the next byte the high bits.
            n = (this.currentByte >> this.bitPos & (1 << 8 - this.bitPos) - 1);
            this.currentByte = (++this.bytePos < this.data.length ? this.data[this.bytePos] : 0);
            n += ((this.currentByte & (1 << this.bitPos) - 1) << 8 - this.bitPos);
        }
        return n & 0xFF;
    }

    @Override
    public final void setPosition(final int n)
    {
        // Adds the bit part and the byte part separately and carries a bitPos overflow into
        // bytePos. Example: bitPos 6 with n 11 ends at bitPos 1, two bytes on.
        this.bitPos += (n & 0x7);
        this.bytePos += n >> 3;
        if (this.bitPos > 7) {
            this.bitPos -= 8;
            ++this.bytePos;
        }
        this.currentByte = this.bytePos < this.data.length ? this.data[this.bytePos] : 0;
    }
}
