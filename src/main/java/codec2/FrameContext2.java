/*
 * Collects the state that block, level and link lookups share: a header, an array of partitions,
 * two three-level int arrays, and threshold and sentinel fields. Level lookups read
 * info.vop.levelTable and report values below threshold as -1. Link lookups read
 * info.vop.linkTable unless the index equals sentinel, and getBlock maps a negative index to null.
 */
package codec2;

public final class FrameContext2
{
	public MacroblockHeader info;

	public int blockCount;

	public boolean hasPadding;

	public Partition[] blocks;

	public int[][][] levelsA;

	public int[][][] levelsB;

	public final boolean isModeZero()
	{
		return this.info.mode == 0;
	}

	public final boolean isFlagZero()
	{
		return this.info.flag == 0;
	}

	public final Partition getBlock(int index)
	{
		return index < 0?null:this.blocks[index];
	}

	public int threshold;
	public int sentinel;
	/**
	 * The table is indexed row first, so getLevel(2, 1) reads levelTable[1][2]; with threshold 5,
	 * a stored 3 comes back as -1.
	 */
	public final int getLevel(int index, int row)
	{
		int level;
		return (level = this.info.vop.levelTable[row][index]) < this.threshold?-1:level;
	}

	// Levels below the threshold are reported as -1; without a threshold the shared row is returned
	public final int[] getLevels(int[] out, int row)
	{
		int[] levels = this.info.vop.levelTable[row];
		if(this.threshold == 0)
		{
			return levels;
		}
		else
		{
			// Only the first four entries are copied, so out needs at least four slots; when
			// threshold is 0 the table row itself is returned, and any write to it changes the
			// table.
			out[0] = levels[0] < this.threshold?-1:levels[0];
			out[1] = levels[1] < this.threshold?-1:levels[1];
			out[2] = levels[2] < this.threshold?-1:levels[2];
			out[3] = levels[3] < this.threshold?-1:levels[3];
			return out;
		}
	}

	/**
	 * With sentinel 7, getLink(7) gives -1 without touching linkTable; any other index must lie
	 * inside linkTable.
	 */
	public final int getLink(int index)
	{
		return index == this.sentinel?-1:this.info.vop.linkTable[index];
	}
}
