/*
 * Masked block that wraps one A value and one B value in single-element arrays and ignores the
 * index in each lookup. A stored value of -67108864 gives 0 for both amplitude and level; any
 * other value is split through MotionVector.
 */
package codec2;

public final class SingleLaneBlock extends MaskedBlock
{
	public SingleLaneBlock(int kind, int levelA, int levelB)
	{
		super(kind, new int[]{levelA}, new int[]{levelB});
	}

	public SingleLaneBlock(int kind, int count, int size, int flags, int mask, int wideMask, int levelA, int levelB)
	{
		super(kind, count, size, flags, mask, wideMask, new int[]{levelA}, new int[]{levelB});
	}

	@Override
	public final int getAmplitudeA(int index, int component)
	{
		// The comparison comes first, so the stored -67108864 never reaches MotionVector.
		if(this.levelsA[0] == -67108864)
		{
			return 0;
		}
		else
		{
			return component == 0 ? MotionVector.magnitudeXOf(this.levelsA[0]) : MotionVector.magnitudeYOf(this.levelsA[0]);
		}
	}

	@Override
	public final int getAmplitudeB(int index, int component)
	{
		if(this.levelsB[0] == -67108864)
		{
			return 0;
		}
		else
		{
			return component == 0 ? MotionVector.magnitudeXOf(this.levelsB[0]) : MotionVector.magnitudeYOf(this.levelsB[0]);
		}
	}

	@Override
	public final int getLevelA(int index)
	{
		if(this.levelsA[0] == -67108864)
		{
			return 0;
		}
		else
		{
			// Collapses the value that refIndexOf returns to 0 or 1.
			return MotionVector.refIndexOf(this.levelsA[0]) == 0?0:1;
		}
	}

	@Override
	public final int getLevelB(int index)
	{
		if(this.levelsB[0] == -67108864)
		{
			return 0;
		}
		else
		{
			return MotionVector.refIndexOf(this.levelsB[0]) == 0?0:1;
		}
	}
}
