/*
 * Integer math helpers for bit widths and index clamping.
 */
package codec2;

public final class MathUtils extends BaseMath
{
	/**
	 * Counts the shifts needed to empty value - 1: 5 gives 3, 8 gives 3, 9 gives 4, 1 gives 0.
	 */
	public static int ceilLog2(int value)
	{
		--value;
		int bits;
		for(bits = 0; value != 0; ++bits)
		{
			value >>= 1;
		}

		return bits;
	}

	// Clamps the value to the range 0..51
	public static final int clampIndex(int value)
	{
		if(value < 0)
		{
			return 0;
		}
		else
		{
			return value > 51?51:value;
		}
	}
}
