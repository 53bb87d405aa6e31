/*
 * Groups the decoded parts of one frame: nested holders wrap a float array, a count with two byte
 * arrays, several byte tables, and a field-less marker, and FrameInfo2 bundles one of each with a
 * BlockInfo. Every constructor stores the given references as they are, so callers and these
 * objects share the same arrays.
 */
package codec2;

public final class FrameInfo2
{
	public static final class FloatInfo
	{
		public final float[] payload;

		public FloatInfo(float[] values)
		{
			this.payload = values;
		}
	}

	public static final class HeaderInfo
	{
		public final int count;
		public final byte[] firstData;
		public final byte[] secondData;

		public HeaderInfo(int count, byte[] firstData, byte[] secondData)
		{
			this.count = count;
			this.firstData = firstData;
			this.secondData = secondData;
		}
	}

	public static final class CodebookInfo
	{
		public final byte[] lowCodes;
		public final byte[] highCodes;
		public final byte[][] lowTables;
		public final byte[][] highTables;
		public final byte[][] lowVectors;
		public final byte[][] highVectors;
		/**
		 * Unlike the other tables, stereoTables adds a third dimension.
		 */
		public final byte[][][] stereoTables;

		public CodebookInfo(byte[] lowCodes, byte[] highCodes, byte[][] lowTables, byte[][] highTables, byte[][] lowVectors, byte[][] highVectors, byte[][][] stereoTables)
		{
			this.lowCodes = lowCodes;
			this.highCodes = highCodes;
			this.lowTables = lowTables;
			this.highTables = highTables;
			this.lowVectors = lowVectors;
			this.highVectors = highVectors;
			this.stereoTables = stereoTables;
		}
	}

	public static final class MarkerInfo
	{
	}

	/**
	 * headerInfo holds a BlockInfo, while bandInfo holds the nested HeaderInfo.
	 */
	public final BlockInfo headerInfo;
	public final HeaderInfo bandInfo;
	public final CodebookInfo codebookInfo;
	public final MarkerInfo gainInfo;
	public final FloatInfo fineGain;

	public FrameInfo2(BlockInfo headerInfo, HeaderInfo bandInfo, CodebookInfo codebookInfo, MarkerInfo gainInfo, FloatInfo fineGain)
	{
		this.headerInfo = headerInfo;
		this.bandInfo = bandInfo;
		this.codebookInfo = codebookInfo;
		this.gainInfo = gainInfo;
		this.fineGain = fineGain;
	}
}
