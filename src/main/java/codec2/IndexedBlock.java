/*
 * DataBlock that also keeps two int index arrays set at construction. The one-argument constructor
 * leaves both arrays null and kind2 and size at 0.
 */
package codec2;

public class IndexedBlock extends DataBlock
{
	public final int[] indexA;

	public final int[] indexB;

	public IndexedBlock(final int kind)
	{
		this(kind, null, null);
	}

	public IndexedBlock(final int kind, final int[] indexA, final int[] indexB)
	{
		super(kind);
		this.indexA = indexA;
		this.indexB = indexB;
	}

	public IndexedBlock(final int kind, final int kind2, final int size, final int[] indexA, final int[] indexB)
	{
		super(kind, kind2, size);
		this.indexA = indexA;
		this.indexB = indexB;
	}
}
