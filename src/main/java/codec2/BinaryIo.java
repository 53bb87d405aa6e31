package codec2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Helpers for how numeric and string values are represented in binaries. */
public final class BinaryIo
{

static
{
final byte br[] = { 13, 10 };
}

/**
 * Returns some data from an array.
 *
 * @param data   source of the copy
 * @param from   start position
 * @param length number of bytes to copy
 * @return a new array
 */

public static byte[] copyRange(byte[] data, int from, int length)
{
// Throws NegativeArraySizeException for a negative length and IndexOutOfBoundsException when from
// + length runs past data; the source array is never modified.
byte r[] = new byte[length];
System.arraycopy(data, from, r, 0, r.length);
return r;
}

/**
 * Returns some data from a stream.
 *
 * @param from   source of the data
 * @param length number of bytes to return
 * @return a new array
 */

public static byte[] readBytes(InputStream from, int length) throws IOException
{
byte[] r = new byte[length];

// Reads until length bytes or the end of the stream; the tail past the end stays zero.
from.readNBytes(r, 0, length);
return r;
}

/**
 * Returns a 16-bit integer numeric value in big endian format from a byte
 * array.
 *
 * @param data   source of the data
 * @param offset where to start looking in the array for the data
 * @return 16-bit integer
 */

public static int readShortBE(byte[] data, int offset)
{
// Masking with 255 undoes the sign extension of Java bytes, so the result is unsigned, 0..65535;
// bytes 0x12, 0xFF give 0x12FF = 4863.
return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
}

/**
 * Returns a 16-bit integer numeric value in little endian format from a byte
 * array.
 *
 * @param data   source of the data
 * @param offset where to start looking in the array for the data
 * @return 16-bit integer
 */

public static int readShortLE(byte[] data, int offset)
{
// The byte at offset is the low one: bytes 0x34, 0x12 give 0x1234.
return ((data[offset + 1] & 255) << 8) + (data[offset] & 255);
}

/**
 * Returns a 16-bit integer numeric value in big endian format from an
 * input stream.
 *
 * @param from source of the data
 * @return 16-bit integer
 */

public static int readShortBE(InputStream from) throws IOException
{
// Java evaluates operands left to right, so the first byte read is the high one. At end of stream
// read() returns -1, and that value enters the sum as is.
return (from.read() << 8) + from.read();
}

/**
 * Returns a 16-bit integer numeric value in little endian format from an
 * input stream.
 *
 * @param from source of the data
 * @return 16-bit integer
 */

public static int readShortLE(InputStream from) throws IOException
{
// Here the first byte read is the low one.
return from.read() + (from.read() << 8);
}

/**
 * Writes a 16-bit integer numeric value in big endian format to a
 * byte array.
 *
 * @param data   target byte array
 * @param offset where to start writing in the array
 * @param value  16-bit integer value
 * @return number of bytes written
 */

public static int writeShortBE(byte[] data, int offset, int value)
{
// The cast keeps the low 8 bits of each shifted value and drops bits above 15, so 0x12345 writes
// 0x23, 0x45.
data[offset  ] = (byte) (value >> 8);
data[offset+1] = (byte) value;

return 2;
}

/**
 * Writes a 16-bit integer numeric value in little endian format to a
 * byte array.
 *
 * @param data   target byte array
 * @param offset where to start writing in the array
 * @param value  16-bit integer value
 * @return number of bytes written
 */

public static int writeShortLE(byte[] data, int offset, int value)
{
// Low byte first: 0x1234 writes 0x34, 0x12.
data[offset  ] = (byte) value;
data[offset+1] = (byte) (value >> 8);

return 2;
}

/**
 * Writes a 16-bit integer numeric value in little endian format to an
 * output stream.
 *
 * @param to    target output stream
 * @param value 16-bit integer value
 * @return number of bytes written
 */

public static int writeShortLE(OutputStream to, int value) throws IOException
{
// Low byte first, then high byte: 0x1234 writes 0x34, 0x12.
to.write( value       & 255);
to.write((value >> 8) & 255);

return 2;
}

/**
 * Returns a 24-bit integer numeric value in big endian format from a byte
 * array.
 *
 * @param data   source of the data
 * @param offset where to start looking in the array for the data
 * @return 24-bit integer
 */

public static int readMediumBE(byte[] data, int offset)
{
// Three masked bytes give 0..16777215, never a negative value.
return ((data[offset  ] & 255) << 16) +
       ((data[offset+1] & 255) <<  8) +
        (data[offset+2] & 255);
}

/**
 * Returns a 24-bit integer numeric value in big endian format from an
 * input stream.
 *
 * @param from source of the data
 * @return 24-bit integer
 */

public static int readMediumBE(InputStream from) throws IOException
{
// Operands are read left to right, highest byte first.
return (from.read() << 16) + (from.read() << 8) + from.read();
}

/**
 * Writes a 24-bit integer numeric value in big endian format to an
 * output stream.
 *
 * @param to    target output stream
 * @param value 24-bit integer value
 * @return number of bytes written
 */

public static int writeMediumBE(OutputStream to, int value) throws IOException
{
// Only bits 0..23 of value reach the stream.
to.write((value >> 16) & 255);
to.write((value >> 8)  & 255);
to.write( value        & 255);

return 3;
}

/**
 * Writes a 24-bit integer numeric value in big endian format to a
 * byte array.
 *
 * @param data   target byte array
 * @param offset where to start writing in the array
 * @param value  24-bit integer value
 * @return number of bytes written
 */

public static int writeMediumBE(byte[] data, int offset, int value)
{
// Bits above 23 are dropped: 0x1ABCDEF writes 0xAB, 0xCD, 0xEF.
data[offset  ] = (byte) (value >> 16);
data[offset+1] = (byte) (value >> 8);
data[offset+2] = (byte) value;

return 3;
}

/**
 * Returns a 32-bit integer numeric value in big endian format from a
 * byte array.
 *
 * @param data   source of the data
 * @param offset where to start looking in the array for the data
 * @return 32-bit integer
 */

public static int readIntBE(byte[] data, int offset)
{
// A top byte of 0x80 or more sets the sign bit after the shift by 24, so bytes FF FF FF FE read as
// -2.
return (  (data[offset  ] & 255) << 24) +
       (( (data[offset+1] & 255) << 16) +
       (( (data[offset+2] & 255) <<  8) +
         (data[offset+3] & 255)));
}

/**
 * Returns a 32-bit integer numeric value in little endian format from a
 * byte array.
 *
 * @param data   source of the data
 * @param offset where to start looking in the array for the data
 * @return 32-bit integer
 */

public static int readIntLE(byte[] data, int offset)
{
// The least significant byte is at offset; a last byte of 0x80 or more makes the result negative.
return  (data[offset  ] & 255)        +
       ((data[offset+1] & 255) <<  8) +
       ((data[offset+2] & 255) << 16) +
       ((data[offset+3] & 255) << 24);
}

/**
 * Returns a 32-bit integer numeric value in big endian format from an
 * input stream.
 *
 * @param from source of the data
 * @return 32-bit integer
 */

public static int readIntBE(InputStream from) throws IOException
{
// Reads four bytes, most significant first, because operands are evaluated left to right.
return (from.read() << 24) + (from.read() << 16) + (from.read() << 8) + from.read();
}

/**
 * Returns a 32-bit integer numeric value in little endian format from an
 * input stream.
 *
 * @param from source of the data
 * @return 32-bit integer
 */

public static int readIntLE(InputStream from) throws IOException
{
return from.read() + (from.read() << 8) + (from.read() << 16) + (from.read() << 24);
}

/**
 * Writes a 32-bit integer numeric value in big endian format to a
 * byte array.
 *
 * @param data   target byte array
 * @param offset where to start writing in the array
 * @param value  32-bit integer value
 * @return number of bytes written
 */

public static int writeIntBE(byte[] data, int offset, int value)
{
// For value -2 this writes FF FF FF FE.
data[offset  ] = (byte) (value >> 24);
data[offset+1] = (byte) (value >> 16);
data[offset+2] = (byte) (value >> 8);
data[offset+3] = (byte) value;

return 4;
}

/**
 * Writes a 32-bit integer numeric value in little endian format to a
 * byte array.
 *
 * @param data   target byte array
 * @param offset where to start writing in the array
 * @param value  32-bit integer value
 * @return number of bytes written
 */

public static int writeIntLE(byte[] data, int offset, int value)
{
data[offset  ] = (byte)  value;
data[offset+1] = (byte) (value >> 8);
data[offset+2] = (byte) (value >> 16);
data[offset+3] = (byte) (value >> 24);

return 4;
}

/**
 * Writes a 32-bit integer numeric value in big endian format to an
 * output stream.
 *
 * @param to    target output stream
 * @param value 32-bit integer value
 * @return number of bytes written
 */

public static int writeIntBE(OutputStream to, int value) throws IOException
{
// The unsigned shift fills with zeros, so value >>> 24 is already 0..255 and needs no mask.
to.write(value >>> 24);
to.write((value >> 16) & 255);
to.write((value >> 8)  & 255);
to.write( value        & 255);

return 4;
}

/**
 * Writes a 32-bit integer numeric value in little endian format to an
 * output stream.
 *
 * @param to    target output stream
 * @param value 32-bit integer value
 * @return number of bytes written
 */

public static int writeIntLE(OutputStream to, int value) throws IOException
{
to.write( value        & 255);
to.write((value >> 8)  & 255);
to.write((value >> 16) & 255);
// The unsigned shift already yields 0..255.
to.write(value >>> 24);

return 4;
}

/**
 * Reads eight bytes, most significant first. Each read is widened to long before shifting, because
 * an int shift by 56 would use only the low 5 bits of the distance and shift by 24.
 */
public static long readLongBE(InputStream from) throws IOException
{
return (((long) from.read()) << 56) + (((long) from.read()) << 48) +
       (((long) from.read()) << 40) + (((long) from.read()) << 32) +
       (((long) from.read()) << 24) + (((long) from.read()) << 16) +
       (((long) from.read()) <<  8) +   ((long) from.read());
}

public static long readLongLE(InputStream from) throws IOException
{
// Uses the same widening as readLongBE, with the first byte read as the least significant.
return   (long) from.read()         + (((long) from.read()) <<  8)+
       (((long) from.read()) << 16) + (((long) from.read()) << 24) +
       (((long) from.read()) << 32) + (((long) from.read()) << 40) +
       (((long) from.read()) << 48) + (((long) from.read()) << 56);
}

/**
 * Writes a 64-bit integer numeric value in big endian format to a
 * byte array.
 *
 * @param data   target array
 * @param offset start writing at somewhere in the target array
 * @param value  long value to write
 * @return number of bytes written
 */

public static int writeLongBE(byte[] data, int offset, long value)
{
// Writes eight bytes, most significant first: 1L writes 00 00 00 00 00 00 00 01.
data[offset  ] = (byte) (value >> 56);
data[offset+1] = (byte) (value >> 48);
data[offset+2] = (byte) (value >> 40);
data[offset+3] = (byte) (value >> 32);
data[offset+4] = (byte) (value >> 24);
data[offset+5] = (byte) (value >> 16);
data[offset+6] = (byte) (value >> 8);
data[offset+7] = (byte)  value;

return 8;
}

/**
 * Writes a 64-bit integer numeric value in little endian format to a
 * byte array.
 *
 * @param data   target array
 * @param offset start writing at somewhere in the target array
 * @param value  long value to write
 * @return number of bytes written
 */

public static int writeLongLE(byte[] data, int offset, long value)
{
data[offset  ] = (byte)  value;
data[offset+1] = (byte) (value >> 8);
data[offset+2] = (byte) (value >> 16);
data[offset+3] = (byte) (value >> 24);
data[offset+4] = (byte) (value >> 32);
data[offset+5] = (byte) (value >> 40);
data[offset+6] = (byte) (value >> 48);
data[offset+7] = (byte) (value >> 56);

return 8;
}

/**
 * Returns the value of an UTF-8 string from an input stream.
 *
 * @param from      source stream
 * @param maxLength maximum number of bytes to read
 * @return the decoded string
 */

public static String readUtf8(InputStream from, int maxLength) throws IOException
{
// The buffer holds maxLength + 1 chars because a four-byte sequence may start at the last counted
// byte and add a surrogate pair. Math.max keeps a negative limit from failing the allocation.
char[] cs  = new char[Math.max(maxLength, 0) + 1];
int    csi = 0;
int    pos = 0;

// The limit is checked only before each lead byte. A multibyte sequence that starts inside the
// limit is read whole, so up to three bytes past maxLength may be consumed.
while (pos < maxLength)
{
int ch1, ch2;

// End of stream ends the string early and keeps what was decoded.
if ((ch1 = from.read()) < 0)
   break;

// Continuation bytes contribute only their low six bits, and their top bits are not checked. Any
// lead byte not matched below, including 0x80..0xBF and 0xF0..0xFF, takes the four-byte branch.
if (ch1 < 0x80) // 0xxxxxxx
   {pos++;
    cs[csi++] = (char) ch1;
   }
 else
 if (ch1 >= 0xC0 && ch1 <= 0xDF) // 110xxxxx 10xxxxxx
   {pos += 2;
    ch2  = from.read();
    cs[csi++] = (char) (((ch1 & 0x1F) << 6) | (ch2 & 0x3F));
   }
 else
 if (ch1 >= 0xE0 && ch1 <= 0xEF) // 1110xxxx 10xxxxxx 10xxxxxx
   {pos += 3;
    ch2  = from.read();
    int ch3 = from.read();

    cs[csi++] = (char) (((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F));
   }
 else      // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
   {pos += 4;
    // Masking with 0xFF turns an end-of-stream -1 into 0xFF instead of spreading sign bits.
    ch2  = from.read() & 0xFF;

    int ch3 = from.read() & 0xFF;
    int ch4 = from.read() & 0xFF;

    // Values above 0x10FFFF, which lead bytes 0xF5..0xFF can produce, become U+FFFD.
    csi = appendCodePoint(cs, csi, ((ch1 & 0x07) << 18) | ((ch2 & 0x3F) << 12) | ((ch3 & 0x3F) << 6) | (ch4 & 0x3F));
   }
}

return new String(cs, 0, csi);
}

private static int appendCodePoint(char[] cs, int csi, int cp)
{
// toChars writes one char for the BMP and a surrogate pair for supplementary points, so 0x1F600
// becomes two chars; it returns the count written.
if (Character.isValidCodePoint(cp))
   return csi + Character.toChars(cp, cs, csi);

// An invalid code point is replaced by a single U+FFFD.
cs[csi] = '\uFFFD';

return csi + 1;
}

/**
 * Returns the value of an UTF-8 string from an array of bytes.
 *
 * @param from   where to decode the string from
 * @param offset where to start in the array
 * @param length number of bytes to parse
 * @return the decoded string
 */

public static String decodeUtf8(byte[] from, int offset, int length)
{
// Every char consumes at least one byte and a surrogate pair consumes four, so length chars always
// suffice.
char[] cs  = new char[length];
int    csi = 0;
int    pos = 0;

while (pos < length)
{
int ch1 = from[offset + (pos++)] & 0xFF, ch2;

// A sequence whose continuation bytes would run past length ends decoding; the partial sequence is
// dropped and the chars before it are kept.
if (ch1 < 0x80) // 0xxxxxxx
   cs[csi++] = (char) ch1;
 else
 if (ch1 >= 0xC0 && ch1 <= 0xDF) // 110xxxxx 10xxxxxx
   {if (pos + 1 > length)
       break;

    ch2 = from[offset + (pos++)] & 0xFF;

    cs[csi++] = (char) (((ch1 & 0x1F) << 6) | (ch2 & 0x3F));
   }
 else
 if (ch1 >= 0xE0 && ch1 <= 0xEF) // 1110xxxx 10xxxxxx 10xxxxxx
   {if (pos + 2 > length)
       break;

    ch2 = from[offset + (pos++)] & 0xFF;

    int ch3 = from[offset + (pos++)] & 0xFF;

    cs[csi++] = (char) (((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F));
   }
 else      // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
   {if (pos + 3 > length)
       break;

    ch2 = from[offset + (pos++)] & 0xFF;

    int ch3 = from[offset + (pos++)] & 0xFF;
    int ch4 = from[offset + (pos++)] & 0xFF;

    csi = appendCodePoint(cs, csi, ((ch1 & 0x07) << 18) | ((ch2 & 0x3F) << 12) | ((ch3 & 0x3F) << 6) | (ch4 & 0x3F));
   }
}

return new String(cs, 0, csi);
}

/**
 * Returns the number of bytes needed to UTF-8-encode a string.
 * Null-safe implementation.
 *
 * @param x string to encode
 * @return byte count
 */

public static int utf8Length(String x)
{
// A null string counts as zero bytes, the same as writeUtf8 writes for it.
if (x == null)
   return 0;

int r = 0;
char c;
int l = x.length();

// Counts one byte for 0x01..0x7F, two for U+0000 up to 0x7FF, and three otherwise, so "aé€" needs
// 1 + 2 + 3 = 6. Each surrogate counts three, so one supplementary character counts six.
for (int i = 0; i < l; i++)
    r += (((c = x.charAt(i)) > 0x0000) && (c <= 0x007F)) ? 1 :
          ((c > 0x07FF) ? 3 : 2);

return r;
}

/**
 * Converts a string in UTF-8 encoding.
 *
 * @param to     where to put the result
 * @param offset start writing at some position in the first array
 * @param x      value to convert
 * @return number of bytes written
 */

public static int writeUtf8(byte[] to, int offset, String x)
{
// The caller sizes the target; utf8Length gives the byte count for strings without U+0000. Each
// UTF-16 char is encoded on its own, so a surrogate pair becomes two three-byte sequences.
if (x == null)
   return 0;

char c;
int  r = offset, l = x.length();

for (int i = 0; i < l; i++)
    if ((c = x.charAt(i)) >= 0x0000 && c <= 0x007F) // 0xxxxxxx
       to[r++] = (byte) c;
     else
     if (c > 0x07FF) // 1110xxxx 10xxxxxx 10xxxxxx
       {to[r++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
        to[r++] = (byte) (0x80 | ((c >>  6) & 0x3F));
        to[r++] = (byte) (0x80 |   c        & 0x3F);
       }
     else // 110xxxxx 10xxxxxx
       {to[r++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        to[r++] = (byte) (0x80 |   c       & 0x3F);
       }

// r started at offset, so this is the number of bytes written.
return r - offset;
}

}
