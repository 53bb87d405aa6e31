package codec2;

/**
 * Frame element of type 3 carrying the data of one channel.
 */
public final class ElementBlock extends BaseFrame {

	public final FrameInfo2 payload;

	public ElementBlock(final int pointer, final FrameInfo2 info) {
		super(3, pointer);
		this.payload = info;
	}

}
