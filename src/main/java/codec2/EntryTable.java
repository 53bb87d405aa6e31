package codec2;

/**
 * Pairs a row of Version entries with a three-level int table array, either supplied directly or
 * allocated with tableCount empty slots.
 */
public final class EntryTable
{
	public Version[] entries;

	public int[][][] tables;

	public EntryTable(final Version[] entries, final int tableCount)
	{
		this.entries = entries;
		this.tables = new int[tableCount][][];
	}

	public EntryTable(final Version[] entries, final int[][][] tables)
	{
		this.entries = entries;
		this.tables = tables;
	}
}
