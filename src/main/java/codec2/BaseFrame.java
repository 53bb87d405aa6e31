/*
 * Holds a frame's type code and parameter, each cast to a byte.
 */
package codec2;

public abstract class BaseFrame
{
	public final byte frameType;
	public final byte frameParam;

	public BaseFrame(int frameType, int frameParam)
	{
		this.frameType = (byte)frameType;
		this.frameParam = (byte)frameParam;
	}
}
