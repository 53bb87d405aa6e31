package codec2;

import java.io.IOException;

/**
 * Input stream that allows reading only a subset/slice of the original data;
 * intended to be used with a SeekableInputStream base.
 */
public final class SliceInputStream
extends SeekableInputStream
{

// properties for completely resettable slices

private final long baseLength;

// states

private final SeekableInputStream base;
private final long                length;
private       long                remaining;

/**
 * Returns the (most) base stream wrapped in one or more SliceInputStream
 * instances.
 *
 * @param is input stream
 * @return base stream
 */

public static SeekableInputStream unwrap(SeekableInputStream is)
{
// Follows base links until it reaches a stream that is not a slice.
while (is instanceof SliceInputStream)
      is = ((SliceInputStream) is).base;

return is;
}

/**
 * Returns the position of the innermost base stream.
 *
 * @param is wrapped input stream
 * @return position of the base stream
 */

public static long lengthOf(SeekableInputStream is) throws IOException
{
return unwrap(is).position();
}

/**
 * Construct an instance.
 *
 * @param base        source input stream
 * @param maxBytes    maximum available bytes to decode
 */

public SliceInputStream(SeekableInputStream base, long maxBytes) throws IOException
{
super();

this.base       = base;
// The base position when the slice is made; slice positions 0..length-1 are offsets from it.
this.baseLength = this.base.position();
// The slice never extends past what the base reported as available at construction.
this.length     = Math.min(maxBytes, this.base.available());
this.remaining  = this.length;
}

public final int available() throws IOException
{
return clampToInt(remaining);
}

public final int read() throws IOException
{
if (remaining == 0)
   return -1;

remaining--;

return base.read();
}

public final int read(byte[] data, int offset, int length) throws IOException
{
if (remaining == 0 && length > 0)
   return -1;

// The cast cannot overflow, because the count is the smaller of an int length and remaining.
int r = base.read(data, offset, (int) ((remaining >= length) ? length : remaining));

remaining -= r;

return r;
}

public final long skip(long n) throws IOException
{
long r = Math.min(n, remaining);

if (r <= 0l)
   return 0l;

r = base.skip(r);

remaining -= r;

return r;
}

public final long position() throws IOException
{
return base.position() - baseLength;
}

public final void seek(long pos) throws IOException
{
// Valid targets are 0..length-1; remaining becomes the number of bytes from pos to the slice end.
checkPosition(pos, length);

base.seek(baseLength + pos);

remaining = length - pos;
}

}
