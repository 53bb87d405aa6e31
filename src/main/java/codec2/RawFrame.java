/*
 * Frame with type code 6 and parameter 0, holding payload bytes.
 */
package codec2;

public final class RawFrame extends BaseFrame
{
	public final byte[] payload;

	public RawFrame(byte[] payload)
	{
		super(6, 0);
		this.payload = payload;
	}
}
