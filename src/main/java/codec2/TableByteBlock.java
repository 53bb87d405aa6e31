package codec2;

/**
 * Table block that adds a byte array and one entry table, whose entries serve as the row; a null
 * table gives the shared zero row.
 */
public class TableByteBlock extends TableBlock
{
	public byte[] data;

	public EntryTable table;

	public TableByteBlock(final int kind, final byte[] data, final int shape, final int size, final EntryTable table,
			final EntryTable[][] tables)
	{
		super(kind, shape, size, tables);
		this.data = data;
		this.table = table;
	}

	@Override
	public final Version[] getRow()
	{
		return this.table == null ? zeroRow : this.table.entries;
	}
}
