/*
 * Abstract input stream that adds position and seek, plus static helpers that cap a long at
 * Integer.MAX_VALUE and range-check a position. It reports mark support as true.
 */
package codec2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream
extends InputStream
{

public static int clampToInt(long value)
{
// For example, 3,000,000,000 becomes 2147483647.
return (value > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) value;
}

public static void checkPosition(long what, long max)
{
final long last = max - 1;

// Accepts 0 through max - 1. With max 10, positions 0 to 9 pass, and with max 0 every position
// throws.
if (what < 0 || what > last)
   throw new IllegalArgumentException("Argument 'pos'=" + what + " is out of the [0," + last + "] range!");
}

/**
 * Returns the position in bytes.
 *
 * @return current position
 * @throws IOException
 */

public abstract long position() throws IOException;

public abstract void seek(long pos) throws IOException;

public boolean markSupported()
{
return true;
}

}
