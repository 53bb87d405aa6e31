/*
 * Reads bits from a byte range most-significant bit first through the BitReader interface. It
 * keeps the same bytePos, bitPos and currentByte cursor as LsbBitReader, but every byte access
 * goes through at(), so reads past offset + end see zero. Multi-bit reads are big-endian: the
 * first bit read ends up highest in the result.
 */
package codec2;

import com.quanoria.io.ByteArray;

import bitstream.BitReader;

public final class MsbBitReader implements BitReader
{
    private final byte[] data;
    private final int    offset;
    private final int    end;

    private int      bytePos;
    private byte     bitPos;
    private byte     currentByte;

    public MsbBitReader(final byte[] data, final int offset, final int length)
    {
        this.data   = data;
        this.offset = offset;
        // Clipped so offset + end, the bound at() uses, never passes the array end.
        this.end    = Math.min(length, data.length - offset);

        this.bytePos = this.offset;
        this.bitPos = 0;
        this.currentByte = at(bytePos);
    }

    public MsbBitReader(final ByteArray array)
    {
        this(array.array, array.offset, array.length);
    }

    @Override
    public final int getBufferSize()
    {
        // Bits left before offset + end. Example: offset 0, length 4, bytePos 1 and bitPos 2 give
        // 3 * 8 - 2 = 22.
        return ((end + offset - bytePos) << 3) - bitPos;
    }

    @Override
    public final boolean hasMore()
    {
        return bitPos == 0;
    }

    // Peeks at the next bits without moving the position.
    @Override
    public final int getOffset(int bits)
    {
        // At bitPos 0, a 24-bit peek over bytes 00 00 01 gathers 00 and 00 in the loop, then the
        // last byte adds 1.
        byte     bytePointer = this.bitPos;
        int      arrayCounter   = this.bytePos;
        int      returnValue;
        int      value = 0;
        int      bitMask;

        for (; bits > 8; bits -= 8, arrayCounter++) {
            value = (value << 8) + (((bytePointer == 0) ? at(arrayCounter)
                : (((at(arrayCounter) & (1 << 8 - bytePointer) - 1) << (int) bytePointer) + (at(arrayCounter + 1) >> 8 - bytePointer & (1 << bytePointer) - 1))) & 0xFF);
        }

        value <<= bits;

        if ((bitMask = 8 - (bytePointer + bits)) == 0) {
            value += (at(arrayCounter) & (1 << bits) - 1);
        } else if (bitMask > 0) {
            value += (at(arrayCounter) >> bitMask & (1 << bits) - 1);
        } else {
            value += (((at(arrayCounter) & (1 << 8 - bytePointer) - 1) << -bitMask) + (at(arrayCounter + 1) >> bitMask + 8 & (1 << -bitMask) - 1));
        }

        returnValue = value;

        return returnValue;
    }

    @Override
    public final void skipFrame()
    {
        if (bitPos == 0)
            return;

        bitPos = 0;
        bytePos++;
        currentByte = at(bytePos);
    }

    @Override
    public final int getCount()
    {
        int returnValue;

        // The pre-increment selects bit 7 first, so byte 0xA0 yields 1, 0, 1, 0, 0, 0, 0, 0.
        returnValue = this.currentByte >> 8 - ++this.bitPos & 1;
        if (this.bitPos > 7)
        {
            this.bitPos = 0;
            this.currentByte = at(++this.bytePos);
        }

        return returnValue;
    }

    @Override
    public final int getTrackOffset(final int bitCount)
    {
        // Each whole 8 bits shifts the result left before adding. Example: aligned, 12 bits from
        // AB CD give (0xAB << 4) plus the top nibble C, which is 0xABC, and leave bitPos at 4.
        int value = 0;
        int bits = bitCount;
        while (bits > 8) {
            value <<= 8;
            bits -= 8;
            if (this.bitPos == 0) {
                value += (this.currentByte & 255);
                this.currentByte = at(++this.bytePos);
            }
            else {
                value += (this.currentByte & (1 << 8 - this.bitPos) - 1) << this.bitPos;
                this.currentByte = at(++this.bytePos);
                value += (this.currentByte >> 8 - this.bitPos & (1 << this.bitPos) - 1);
            }
        }
        value <<= bits;
        final int shift = 8 - (this.bitPos + bits);
        int result;
        if (shift == 0) {
            result = value + (this.currentByte & (1 << bits) - 1);
            this.bitPos = 0;
            this.currentByte = at(++this.bytePos);
        }
        else if (shift >= 0) {
            result = value + (this.currentByte >> shift & (1 << bits) - 1);
            this.bitPos += (byte)bits;
        }
        else {
            // Crossing a byte: the low 8 - bitPos bits of this byte sit above the top -shift bits
            // of the next byte.
            result = value + ((this.currentByte & (1 << 8 - this.bitPos) - 1) << -shift);
            this.bitPos = (byte)((this.bitPos + bits) & 0x7);
            this.currentByte = at(++this.bytePos);
            result+=(this.currentByte >> shift + 8 & (1 << -shift) - 1);
        }
        return result;
    }

    @Override
    public final int getCursor()
    {
        int n;
        if (this.bitPos == 0) {
            n = (this.currentByte & 255);
            this.currentByte = at(++this.bytePos);
        }
        else {
            // Unaligned: the low 8 - bitPos bits of this byte become the high bits and the top
            // bitPos bits of the next byte the low bits.
            n = (this.currentByte & (1 << 8 - this.bitPos) - 1) << this.bitPos;
            this.currentByte = at(++this.bytePos);
            n += (this.currentByte & 255) >> 8 - this.bitPos & 255;
        }
        return n & 0xFF;
    }

    @Override
    public final void setPosition(final int n)
    {
        // Same carry as in LsbBitReader: bitPos 6 plus 11 bits ends at bitPos 1, two bytes on.
        this.bitPos += (n & 0x7);
        this.bytePos += n >> 3;
        if (this.bitPos > 7) {
            this.bitPos -= 8;
            ++this.bytePos;
        }
        this.currentByte = at(this.bytePos);
    }

    // Bytes past the end read as zero.
    private byte at(final int index)
    {
        return index < offset + end ? data[index] : 0;
    }
}
