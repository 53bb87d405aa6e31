/*
 * Cell that keeps a count, a flags word, two bit masks and two int arrays. The three-argument
 * constructor sets count, flags, size and both masks to 0. Subclasses read the arrays; this class
 * serves the mask, count and nibble queries.
 */
package codec2;

public class MaskedBlock extends Cell
{
	public final int count;

	private int flags;

	public final int mask;

	public final int wideMask;

	public final int[] levelsA;

	public final int[] levelsB;

	public MaskedBlock(final int kind)
	{
		this(kind, null, null);
	}

	public MaskedBlock(final int kind, final int[] levelsA, final int[] levelsB)
	{
		super(kind, 0);
		this.count = 0;
		this.flags = 0;
		this.mask = 0;
		this.wideMask = 0;
		this.levelsA = levelsA;
		this.levelsB = levelsB;
	}

	public MaskedBlock(final int kind, final int count, final int size, final int flags, final int mask, final int wideMask, final int[] levelsA, final int[] levelsB)
	{
		super(kind, size);
		this.count = count;
		this.flags = flags;
		this.mask = mask;
		this.wideMask = wideMask;
		this.levelsA = levelsA;
		this.levelsB = levelsB;
	}

	@Override
	public final boolean supports(int index)
	{
		// Tests the same bit that getBit reads, so mask 0b101 supports indexes 0 and 2.
		return (this.mask >> index & 1) != 0;
	}

	@Override
	public final int getBit(int index)
	{
		return index < 0?0:this.mask >> index & 1;
	}

	@Override
	public final int getWideBit(int row, int index)
	{
		// Each row takes 16 bits of wideMask: row 2, index 1 reads bit 33 mod 32, since Java uses
		// only the low five bits of an int shift count.
		return index < 0?0:this.wideMask >> (row << 4) + index & 1;
	}

	@Override
	public final int getCount()
	{
		return this.count;
	}

	@Override
	public final int getLow()
	{
		// flags is an int, so getHigh returns every bit above the low nibble: flags 0x123 gives
		// low 3 and high 0x12.
		return this.flags & 15;
	}

	@Override
	public final int getHigh()
	{
		return this.flags >> 4;
	}
}
