package codec2;

/**
 * Masked block whose amplitude and level lookups map an index onto one of two array elements,
 * using a pattern row chosen by the low bit of kind.
 */
public final class PatternLaneBlock extends MaskedBlock
{
	/**
	 * Row 0 selects element 1 for indexes 8 to 15 (bit 3 of the index), and row 1 selects it for
	 * indexes 4 to 7 and 12 to 15 (bit 2).
	 */
	private final static int[][] maskPattern = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1}};

	/**
	 * Row 0 follows bit 1 of the lane and row 1 follows bit 0, so lane 2 reads element 1 only when
	 * kind is even.
	 */
	private final static int[][] lanePattern = new int[][]{{0, 0, 1, 1}, {0, 1, 0, 1}};

	public PatternLaneBlock(int kind, int[] levelsA, int[] levelsB)
	{
		super(kind, levelsA, levelsB);
	}

	public PatternLaneBlock(int kind, int count, int size, int flags, int mask, int wideMask, int[] levelsA, int[] levelsB)
	{
		super(kind, count, size, flags, mask, wideMask, levelsA, levelsB);
	}

	@Override
	public final int getAmplitudeA(int index, int component)
	{
		// For example, an odd kind with index 5 reads maskPattern[1][5], which is 1, so levelsA[1]
		// is decoded; an index above 15 throws.
		int packed = this.levelsA[maskPattern[this.kind & 1][index]];
		return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
	}

	@Override
	public final int getAmplitudeB(int index, int component)
	{
		int packed = this.levelsB[maskPattern[this.kind & 1][index]];
		return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
	}

	@Override
	public final int getLevelA(int index)
	{
		// Lanes run 0 to 3, and the value that refIndexOf returns is collapsed to 0 or 1.
		return MotionVector.refIndexOf(this.levelsA[lanePattern[this.kind & 1][index]]) == 0 ? 0 : 1;
	}

	@Override
	public final int getLevelB(int index)
	{
		return MotionVector.refIndexOf(this.levelsB[lanePattern[this.kind & 1][index]]) == 0 ? 0 : 1;
	}
}
