/*
 * TableByteBlock fixed to kind 27 whose _additional reports 1 in place of the base value of 0.
 */
package codec2;

public final class FixedTableByteBlock extends TableByteBlock
{
	public FixedTableByteBlock(final byte[] data, final int shape, final int size, final EntryTable table, final EntryTable[][] tables)
	{
		super(27, data, shape, size, table, tables);
	}

	@Override
	public final byte _additional()
	{
		return 1;
	}
}
