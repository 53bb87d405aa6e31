package codec2;

/**
 * Masked block that adds an index map and reads its level arrays in two ways. Level queries take a
 * lane number and read every fourth element, while amplitude queries use the index directly and
 * split the packed value into one of two components through MotionVector.
 */
public final class IndexedLaneBlock extends MaskedBlock
{
	public final int[] indexMap;

	public IndexedLaneBlock(int kind, int[] indexMap, int[] levelsA, int[] levelsB)
	{
		super(kind, levelsA, levelsB);
		this.indexMap = indexMap;
	}

	public IndexedLaneBlock(int kind, int count, int size, int flags, int mask, int wideMask, int[] indexMap, int[] levelsA, int[] levelsB)
	{
		super(kind, count, size, flags, mask, wideMask, levelsA, levelsB);
		this.indexMap = indexMap;
	}

	/**
	 * Maps lanes 0 to 3 onto elements 0, 4, 8 and 12; for example, getLevelA(2) reads levelsA[8].
	 * A lane above 3 throws.
	 */
	private final static int[] strides = new int[]{0, 4, 8, 12};

	@Override
	public final int getLevelA(int index)
	{
		// Collapses the value that refIndexOf returns to 0 or 1.
		return MotionVector.refIndexOf(this.levelsA[strides[index]]) == 0?0:1;
	}

	@Override
	public final int getLevelB(int index)
	{
		return MotionVector.refIndexOf(this.levelsB[strides[index]]) == 0?0:1;
	}

	@Override
	public final int getAmplitudeA(int index, int component)
	{
		// Component 0 takes magnitudeXOf, and any other component takes magnitudeYOf.
		int packed = this.levelsA[index];
		return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
	}

	@Override
	public final int getAmplitudeB(int index, int component)
	{
		int packed = this.levelsB[index];
		return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
	}
}
