/*
 * Cell that keeps a count, a shape byte, 16-bit and 32-bit masks and an int array of levels.
 * Amplitude and level lookups pick an array element from the index by a layout chosen by kind. The
 * B-side lookups are not overridden and stay 0 from Cell.
 */
package codec2;

public class ShapedCell extends Cell
{
	public final byte count;

	private byte shape;

	public final short mask;

	public final int wideMask;

	public final int[] levels;

	public ShapedCell(final int kind, final int[] levels)
	{
		super(kind, 0);
		this.count = 0;
		this.shape = 0;
		this.mask = 0;
		this.wideMask = 0;
		this.levels = levels;
	}

	public ShapedCell(final int kind, final int count, final int size, final int shape, final int mask, final int wideMask, final int[] levels)
	{
		super(kind, size);
		this.count = (byte)count;
		this.shape = (byte)shape;
		// Only the low 16 bits of mask are kept.
		this.mask = (short)mask;
		this.wideMask = wideMask;
		this.levels = levels;
	}

	@Override
	public final byte _additional()
	{
		// Reports the count byte.
		return this.count;
	}

	@Override
	public final boolean supports(int index)
	{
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
		return this.shape & 15;
	}

	@Override
	public final int getHigh()
	{
		// shape is a signed byte, so a value above 127 gives a negative high nibble.
		return this.shape >> 4;
	}

	@Override
	public int getAmplitudeA(final int index, final int component)
	{
		// kind 0 always reads levels[0]; kind 1 reads levels[0] for indexes 0 to 7 and levels[1]
		// for 8 to 63; kind 2 follows bit 2 of the index, so index 4 reads levels[1] and index 8
		// reads levels[0]; any other kind gives 0.
		switch(this.kind)
		{
			case 0:
				int packed = this.levels[0];
				return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
			case 1:
				packed = this.levels[(index >> 3 & 7) == 0 ? 0 : 1];
				return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
			case 2:
				packed = this.levels[index >> 2 & 1];
				return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
		}
		return 0;
	}

	@Override
	public int getLevelA(int index)
	{
		// kind 1 follows bit 1 and kind 2 follows bit 0 of the index, so index 2 reads levels[1]
		// under kind 1 and levels[0] under kind 2; other kinds give 0.
		switch(this.kind)
		{
			case 0:
				return MotionVector.refIndexOf(this.levels[0]) == 0?0:1;
			case 1:
				return MotionVector.refIndexOf(this.levels[index >> 1 & 1]) == 0?0:1;
			case 2:
				return MotionVector.refIndexOf(this.levels[index & 1]) == 0?0:1;
		}
		return 0;
	}
}
