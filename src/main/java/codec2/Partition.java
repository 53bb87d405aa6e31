/*
 * Root type that stores kind and size as bytes, truncating wider ints, and answers 0 and false by
 * default.
 */
package codec2;

public class Partition
{
	public byte kind;

	public byte size;

	public Partition(final int kind, final int size)
	{
		this.kind = (byte)kind;
		this.size = (byte)size;
	}

	public byte _additional()
	{
		return 0;
	}

	public boolean supports(int index)
	{
		return false;
	}
}
