package codec2;

/**
 * Row block that adds a shape byte and a two-level grid of entry tables, from which getRowAt
 * reads.
 */
public class TableBlock extends RowBlock
{
	public byte shape;

	public EntryTable[][] tables;

	public TableBlock(final int kind, final int shape, final int size, final EntryTable[][] tables)
	{
		super(kind, size);
		this.shape = (byte)shape;
		this.tables = tables;
	}

	@Override
	public final Version[] getRowAt(int index)
	{
		// Only row 1 of the grid is read, and index must lie inside it; a null grid or a null row
		// 1 gives the shared zero row.
		return this.tables != null && this.tables[1] != null ? this.tables[1][index].entries : zeroRow;
	}
}
