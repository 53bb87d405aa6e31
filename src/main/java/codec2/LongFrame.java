/*
 * Frame with type code 4, carrying size as its parameter.
 */
package codec2;

public final class LongFrame extends BaseFrame
{
	public LongFrame(int size)
	{
		super(4, size);
	}
}
