package codec2;

/**
 * Flagged block whose nibble queries read fixed entries of TableConstants.byteTables, chosen by
 * kind at construction.
 */
public final class RawTableBlock extends FlaggedBlock
{
	private final byte[] rawTable;

	public RawTableBlock(int kind, int flagBits, int size, int mask, int wideMask)
	{
		super(kind, flagBits, size, mask, wideMask);
		// kind must be a valid index into byteTables, or construction throws.
		this.rawTable = TableConstants.byteTables[kind];
	}

	@Override
	public final int getLow()
	{
		// getLow reads element 2 and getHigh reads element 1 of the selected table.
		return this.rawTable[2];
	}

	@Override
	public final int getHigh()
	{
		return this.rawTable[1];
	}

	@Override
	public final boolean isEnabled()
	{
		return true;
	}
}
