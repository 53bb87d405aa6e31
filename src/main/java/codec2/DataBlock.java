/*
 * Row block that adds a second kind byte, a tag, one entry table and a two-level grid of entry
 * tables. _additional reports kind2; the row and support queries read the attached tables and fall
 * back to the shared zero row when they are absent.
 */
package codec2;

public class DataBlock extends RowBlock
{
	public byte kind2;

	public byte tag;

	public EntryTable table;

	public EntryTable[][] tables;

	public DataBlock(final int kind)
	{
		super(kind, 0);
		this.kind2 = 0;
	}

	public DataBlock(final int kind, final int kind2, final int size)
	{
		super(kind, size);
		this.kind2 = (byte)kind2;
	}

	public DataBlock(final int kind, final int kind2, final int size, final int tag)
	{
		super(kind, size);
		this.kind2 = (byte)kind2;
		this.tag = (byte)tag;
	}

	@Override
	public final byte _additional()
	{
		return this.kind2;
	}

	@Override
	public final boolean supports(int index)
	{
		// True only when a table is attached and its entry at index has a positive major; index
		// must lie inside the entries array or the lookup throws.
		return this.table != null && this.table.entries[index].major > 0;
	}

	@Override
	public final Version[] getRow()
	{
		return this.table == null ? zeroRow : this.table.entries;
	}

	@Override
	public final Version[] getRowAt(int index)
	{
		// Only row 1 of the grid is read; a null grid or a null row 1 gives the shared zero row
		// instead.
		return this.tables != null && this.tables[1] != null ? this.tables[1][index].entries : zeroRow;
	}
}
