package codec2;

/**
 * Mutable pair of int coordinates with public fields and no behaviour.
 */
public final class Point2
{
	public int x;

	public int y;
}
