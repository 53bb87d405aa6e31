/*
 * Row block fixed to kind 25 and size 0 that keeps two int arrays and returns the shared default
 * row, whose 16 slots all hold one Version with major 16, from both row queries.
 */
package codec2;

public final class ConstRowBlock extends RowBlock
{
	public final int[] primary;

	public final int[] secondary;

	public ConstRowBlock(final int[] primary, final int[] secondary)
	{
		super(25, 0);
		this.primary = primary;
		this.secondary = secondary;
	}

	@Override
	public final Version[] getRow()
	{
		return defaultRow;
	}

	@Override
	public final Version[] getRowAt(int index)
	{
		return defaultRow;
	}
}
