/*
 * Cell that adds a flag word and two bit masks; getFlag collapses the flag word to 0 or 1, and the
 * bit queries read single bits from the masks.
 */
package codec2;

public class FlaggedBlock extends Cell
{
	public final int flagBits;

	public final int mask;

	public final int wideMask;

	public FlaggedBlock(final int kind, final int flagBits, final int size, final int mask, final int wideMask)
	{
		super(kind, size);
		this.flagBits = flagBits;
		this.mask = mask;
		this.wideMask = wideMask;
	}

	@Override public final int getFlag()
	{
		return this.flagBits == 0?0:1;
	}

	@Override public final int getBit(int index)
	{
		// A negative index gives 0; for example, mask 0b0110 gives 1 for index 1 and 0 for index
		// 3.
		return index < 0?0:this.mask >> index & 1;
	}

	@Override public final int getWideBit(int row, int index)
	{
		// Each row takes 16 bits of wideMask, so row 1, index 3 reads bit 19.
		return index < 0?0:this.wideMask >> (row << 4) + index & 1;
	}
}
