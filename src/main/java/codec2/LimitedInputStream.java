package codec2;

import java.io.IOException;
import java.io.InputStream;

/** Simple wrapper that only allows a specific section of the stream to be read. */
public final class LimitedInputStream extends InputStream
{

// states

private final InputStream from;
/**
 * Bytes this wrapper will still pass through; reads and skips lower it.
 */
private       int         available;

/**
 * Construct an instance.
 *
 * @param from     source input stream
 * @param maxBytes maximum available bytes to decode
 */

public LimitedInputStream(InputStream from, int maxBytes)
{
super();

if (maxBytes < 0)
   throw new IllegalArgumentException("Argument 'available'=" + maxBytes + " is negative!");

this.from      = from;
this.available = maxBytes;
}

public final int available() throws IOException
{
return Math.min(available, from.available());
}

public final int read() throws IOException
{
// This goes through available(), so -1 also comes back when the wrapped stream reports nothing
// available before the limit is reached.
if (available() == 0)
   return -1;

available--;

return from.read();
}

public final int read(byte[] data, int offset, int length) throws IOException
{
if (available == 0 && length > 0)
   return -1;

// The request is cut to the remaining limit.
int r = from.read(data, offset, (available >= length) ? length : available);

available -= r;

return r;
}

public final long skip(long n) throws IOException
{
long r = Math.min(n, available);

if (r <= 0)
   return 0;

r = from.skip(r);

available -= r;

return r;
}

}
