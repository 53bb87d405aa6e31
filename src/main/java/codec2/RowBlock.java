/*
 * Base row block whose row queries return one of two shared 16-slot Version arrays.
 */
package codec2;

public class RowBlock extends Partition
{
	/**
	 * Each slot in both arrays holds the same Version instance, and a write into either array is
	 * seen by every block that returns it.
	 */
	protected static final Version[] zeroRow = fill(Version.ZERO);

	protected static final Version[] defaultRow = fill(new Version(16));

	private static Version[] fill(Version value)
	{
		Version[] rows = new Version[16];
		for(int i = 0; i < 16; ++i)
			rows[i] = value;
		return rows;
	}

	public RowBlock(final int kind, final int size)
	{
		super(kind, size);
	}

	public Version[] getRow()
	{
		return zeroRow;
	}

	public Version[] getRowAt(int index)
	{
		return zeroRow;
	}
}
