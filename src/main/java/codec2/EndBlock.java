package codec2;

/**
 * Frame element of type 5 without payload.
 */
public final class EndBlock extends BaseFrame {

	public EndBlock(final int pointer) {
		super(5, pointer);
	}

}
