/*
 * Scans a BitReader for a 24-bit start-code prefix, which is a peek whose value is 1 (bytes 00 00
 * 01 when byte-aligned), and copies bytes out of the reader. The reader's position is the shared
 * state: each method consumes what it reads. seekStartCode leaves the position just past the
 * prefix.
 */
package codec2;

import bitstream.BitReader;

import java.io.ByteArrayOutputStream;

public final class BitStreamUtil
{
    /**
     * Shared zero-length result, returned whenever nothing was copied.
     */
    public static final byte[] EMPTY = new byte[0];

    /**
     * Aligns to a byte boundary first, then slides one byte at a time; it returns false once fewer
     * than 24 bits remain.
     */
    public static boolean seekStartCode(final BitReader bitReader)
    {
        if (!bitReader.hasMore())
            bitReader.skipFrame();

        int n = bitReader.getBufferSize();
        if (n < 24)
            return false;

        while (true)
        {
            if (bitReader.getOffset(24) == 1)
                break;

            bitReader.setPosition(8);
            if ((n -= 8) < 24)
                return false;
        }
        bitReader.setPosition(24);
        return true;
    }

    public static byte[] readBytesWhileBitSet(final BitReader bitReader)
    {
        ByteArrayOutputStream os = null;
        // Each pass consumes one flag bit before its byte; the closing 0 bit is consumed too.
        while (bitReader.getCount() == 1)
        {
            if (os == null)
                os = new ByteArrayOutputStream(2048);
            os.write(bitReader.getCursor());
        }
        if (os == null)
            return BitStreamUtil.EMPTY;

        return os.toByteArray();
    }

    public static byte[] readBytesUntilStartCode(final BitReader bitReader)
    {
        ByteArrayOutputStream os = null;
        // Bits left when copying starts; once fewer than 24 remain after a byte, the tail is
        // copied without looking for a prefix.
        int remaining = bitReader.getBufferSize();
        while (bitReader.getOffset(24) != 1)
        {
            if (os == null)
                os = new ByteArrayOutputStream(2048);
            os.write(bitReader.getCursor());

            if ((remaining -= 8) < 24)
            {
                while (remaining > 0)
                {
                    os.write(bitReader.getCursor());
                    remaining -= 8;
                }
                break;
            }
        }

        if (os == null)
            return BitStreamUtil.EMPTY;

        return os.toByteArray();
    }
}
