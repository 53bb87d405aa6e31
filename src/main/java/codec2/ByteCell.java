/*
 * Holds a byte array and a packed parameter byte whose low and high nibbles are read back through
 * getLow and getHigh; flag and mask bit queries come from FlaggedBlock.
 */
package codec2;

public class ByteCell extends FlaggedBlock
{
	public byte[] data;

	private byte params;

	public ByteCell(final int kind, final byte[] data, final int flagBits)
	{
		super(kind, flagBits, 0, 0, 0);
		this.data = data;
		this.params = 0;
	}

	public ByteCell(final int kind, final byte[] data, final int flagBits, final int params, final int size, final int mask, final int wideMask)
	{
		super(kind, flagBits, size, mask, wideMask);
		this.data = data;
		this.params = (byte)params;
	}

	@Override
	public byte _additional()
	{
		// Only kind 27 reports 1 here; every other kind reports 0.
		return (byte)(this.kind == 27?1:0);
	}

	@Override
	public final int getLow()
	{
		return this.params & 15;
	}

	@Override
	public final int getHigh()
	{
		// params is a signed byte, so a value above 127 gives a negative result: 0xF3 is stored as
		// -13, and -13 >> 4 is -1.
		return this.params >> 4;
	}
}
