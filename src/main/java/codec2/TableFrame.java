/*
 * Frame of type code 1 holding code tables and two FrameInfo2 parts.
 */
package codec2;

public final class TableFrame extends BaseFrame
{
	public final int size;
	public final byte[][] codes;
	public final FrameInfo2 primary;
	public final FrameInfo2 secondary;

	public TableFrame(int size, int subFormat, byte[][] codes, FrameInfo2 primary, FrameInfo2 secondary)
	{
		super(1, size);
		// The size field takes subFormat; the size argument only becomes frameParam.
		this.size = subFormat;
		this.codes = codes;
		this.primary = primary;
		this.secondary = secondary;
	}
}
