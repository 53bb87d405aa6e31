package codec2;

/**
 * Cell fixed to kind 25 and size 0 that keeps two int arrays, reports 1 for every bit index and 0
 * for hasSize.
 */
public final class PrimarySecondaryCell extends Cell
{
	public final int[] primary;

	public final int[] secondary;

	public PrimarySecondaryCell(final int[] primary, final int[] secondary)
	{
		super(25, 0);
		this.primary = primary;
		this.secondary = secondary;
	}

	@Override
	public final int getBit(int index)
	{
		return 1;
	}

	@Override
	public final int hasSize()
	{
		return 0;
	}
}
