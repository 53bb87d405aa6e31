package codec2;

/**
 * ByteCell fixed to kind 27 that always reports 1 for both _additional and getCount.
 */
public final class SizedByteCell extends ByteCell
{
	public SizedByteCell(final byte[] data, final int flagBits)
	{
		super(27, data, flagBits);
	}

	public SizedByteCell(final byte[] data, final int flagBits, final int params, final int size, final int mask, final int wideMask)
	{
		super(27, data, flagBits, params, size, mask, wideMask);
	}

	@Override
	public final byte _additional()
	{
		return 1;
	}

	@Override
	public final int getCount()
	{
		return 1;
	}
}
