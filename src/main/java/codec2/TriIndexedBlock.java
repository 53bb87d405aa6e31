package codec2;

/**
 * IndexedBlock that adds a third int array called extra.
 */
public final class TriIndexedBlock extends IndexedBlock
{
	public final int[] extra;

	public TriIndexedBlock(final int kind, final int[] extra, final int[] index)
	{
		// The same array is passed as both indexA and indexB, so the two fields share one array.
		super(kind, index, index);
		this.extra = extra;
	}

	public TriIndexedBlock(final int kind, final int kind2, final int size, final int[] extra, final int[] indexA, final int[] indexB)
	{
		super(kind, kind2, size, indexA, indexB);
		this.extra = extra;
	}
}
