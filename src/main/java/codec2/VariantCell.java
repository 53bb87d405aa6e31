package codec2;

/**
 * Shaped cell that adds a variant byte and overrides the A-side lookups to use the index directly,
 * so they no longer depend on kind.
 */
public final class VariantCell extends ShapedCell
{
	public final byte variant;

	public VariantCell(final int kind, final int variant, final int[] levels)
	{
		super(kind, levels);
		this.variant = (byte)variant;
	}

	public VariantCell(final int kind, final int count, final int size, final int shape, final int mask, final int wideMask, final int variant, final int[] levels)
	{
		super(kind, count, size, shape, mask, wideMask, levels);
		this.variant = (byte)variant;
	}

	@Override
	public final int getAmplitudeA(final int index, final int component)
	{
		// For example, index 5 reads levels[5].
		int packed = this.levels[index];
		return component == 0 ? MotionVector.magnitudeXOf(packed) : MotionVector.magnitudeYOf(packed);
	}

	@Override
	public final int getLevelA(int index)
	{
		// Reads every fourth element: index 3 reads levels[12].
		return MotionVector.refIndexOf(this.levels[index << 2]) == 0?0:1;
	}
}
