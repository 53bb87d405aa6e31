package codec2;

/**
 * Frame element of type 0 carrying the data of one channel.
 */
public final class SingleBlock extends BaseFrame {

	public final FrameInfo2 payload;

	public SingleBlock(final int pointer, final FrameInfo2 info) {
		super(0, pointer);
		this.payload = info;
	}

}
