/*
 * Table block that carries two entry tables. Its row is the secondary table's entries, or the
 * shared zero row when secondary is null, while getRowAt is inherited from TableBlock.
 */
package codec2;

public final class DualTableBlock extends TableBlock
{
	public final EntryTable primary;

	public final EntryTable secondary;

	public DualTableBlock(final int kind, final int shape, final int size, final EntryTable primary, final EntryTable secondary, final EntryTable[][] tables)
	{
		super(kind, shape, size, tables);
		this.primary = primary;
		this.secondary = secondary;
	}

	@Override
	public final Version[] getRow()
	{
		return this.secondary == null ? zeroRow : this.secondary.entries;
	}
}
