package codec2;

/**
 * DataBlock that adds one int array of levels; the constructors differ only in which DataBlock
 * fields they set.
 */
public final class LevelBlock extends DataBlock
{
	public int[] levels;

	public LevelBlock(final int kind, final int[] levels)
	{
		super(kind);
		this.levels = levels;
	}

	public LevelBlock(final int kind, final int kind2, final int size, final int[] levels)
	{
		super(kind, kind2, size);
		this.levels = levels;
	}

	public LevelBlock(final int kind, final int kind2, final int size, final int tag, final int[] levels)
	{
		super(kind, kind2, size, tag);
		this.levels = levels;
	}
}
