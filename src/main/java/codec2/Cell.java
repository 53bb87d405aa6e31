/*
 * Base cell type that answers each bit, level, amplitude, count, flag, nibble and enabled query
 * with 0 or false, so subclasses override only the queries they hold data for. hasSize alone reads
 * state, reporting 1 for any nonzero size.
 */
package codec2;

public class Cell extends Partition
{
	public Cell(final int kind, final int size)
	{
		super(kind, size);
	}

	public int getBit(final int index)
	{
		return 0;
	}

	public int getWideBit(final int row, final int index)
	{
		return 0;
	}

	public int getLevelA(final int index)
	{
		return 0;
	}

	public int getLevelB(final int index)
	{
		return 0;
	}

	public int getFlag()
	{
		return 0;
	}

	public int getCount()
	{
		return 0;
	}

	public int hasSize()
	{
		return this.size == 0?0:1;
	}

	public int getAmplitudeA(final int index, final int component)
	{
		return 0;
	}

	public int getAmplitudeB(final int index, final int component)
	{
		return 0;
	}

	public int getLow()
	{
		return 0;
	}

	public int getHigh()
	{
		return 0;
	}

	public boolean isEnabled()
	{
		return false;
	}
}
