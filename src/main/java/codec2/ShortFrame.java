/*
 * Frame with type code 2, carrying size as its parameter.
 */
package codec2;

public final class ShortFrame extends BaseFrame
{
	public ShortFrame(int size)
	{
		super(2, size);
	}
}
