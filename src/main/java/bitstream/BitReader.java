package bitstream;

/**
 * A reader of a packet's bits. MsbBitReader and LsbBitReader implement the first eight methods
 * under their short names; decoders call the named forms below.
 */
public interface BitReader
{
	/** The bits left to read. */
	public int getBufferSize();

	/** Whether the position is on a byte boundary. */
	public boolean hasMore();

	/** The next bits, without moving the position. */
	public int getOffset(int bits);

	/** Moves to the next byte boundary. */
	public void skipFrame();

	/** One bit. */
	public int getCount();

	/** The next bits, first bit highest. */
	public int getTrackOffset(int bits);

	/** The next eight bits. */
	public int getCursor();

	/** Skips bits. */
	public void setPosition(int bits);

	public default int readBit() { return getCount(); }

	public default int readBits(int bits) { return getTrackOffset(bits); }

	public default int peekBits(int bits) { return getOffset(bits); }

	public default void skipBits(int bits) { setPosition(bits); }

	public default int readByte() { return getCursor(); }

	public default void alignToByte() { skipFrame(); }

	public default int bitsRemaining() { return getBufferSize(); }

	/** Moves to the next byte boundary and on until the next 0x000001 start-code prefix (or the end). */
	public default void nextStartCode() {
		alignToByte();
		while (getBufferSize() >= 24 && peekBits(24) != 1) {
			skipBits(8);
		}
	}
}
