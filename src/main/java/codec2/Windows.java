/*
 * Builds float window shapes, a sine, a sine of squared sine, and a normalised running sum of
 * Bessel-based weights, and applies one array to another element by element. Each shape builder
 * returns half a window of length >> 1 values, and padAndMix places such halves into a full-length
 * array.
 */
package codec2;

public final class Windows
{
	private static final double[] inverseFactorials;

	static
	{
		// Holds 1/i! for i from 0 to 15; besselI0 reads entries 1 to 15.
		double[] values = new double[16];
		values[0] = 1.0D;
		for(int i = 1; i < 16; ++i)
		{
			values[i] = values[i - 1] / (double)i;
		}

		inverseFactorials = values;
	}

	/**
	 * factors must be at least as long as target; target is changed and returned.
	 */
	public static float[] multiplyInPlace(float[] target, float[] factors)
	{
		for(int i = 0; i < target.length; ++i)
		{
			target[i] *= factors[i];
		}

		return target;
	}

	public static float[] applyWindow(int length, float[] slope)
	{
		// Uses the same slope for both ends.
		return padAndMix(length, slope, slope);
	}

	public static float[] padAndMix(int length, float[] head, float[] tail)
	{
		float[] result = new float[length];
		// For length 16 with head and tail of length 4, headStart is 2 and tailStart is 10, so the
		// head fills slots 2 to 5, FloatArrays.fillOne gets slots 6 to 9, and the tail goes to
		// FloatArrays.reverseCopy at slot 10.
		int headStart = (length >> 2) - (head.length >> 1);
		int tailStart = length - (length >> 2) - (tail.length >> 1);
		System.arraycopy(head, 0, result, headStart, head.length);
		FloatArrays.fillOne(result, headStart + head.length, tailStart - (headStart + head.length));
		FloatArrays.reverseCopy(tail, result, tailStart, tail.length);
		return result;
	}

	public static float[] kaiserWindow(int length, double alpha)
	{
		double[] weights = new double[length >> 1];
		double sum = 0.0D;
		// Dividing by I0(alpha·π) makes the weight 1 where x is 0, at i = length/4.
		double norm = 1.0D / besselI0(alpha * 3.141592653589793D);

		double value;
		for(int i = 0; i < weights.length; ++i)
		{
			// x runs from 1 at i = 0 down toward -1, so the first weight is norm·I0(0), which is
			// norm.
			double x = 1.0D - 4.0D * (double)i / (double)length;
			value = norm * besselI0(alpha * 3.141592653589793D * Math.sqrt(1.0D - x * x));
			weights[i] = value;
			sum += value;
		}

		float[] window = new float[weights.length];
		value = 0.0D;
		for(int i = 0; i < window.length; ++i)
		{
			value += weights[i];
			// The running sum divided by the full sum reaches 1 at the last slot, so each window
			// ends at 1 after the square root.
			window[i] = (float)Math.sqrt(value / sum);
		}

		return window;
	}

	public static float[] sineWindow(int length)
	{
		float[] window = new float[length >> 1];
		double step = 3.141592653589793D / (double)(length << 1);

		for(int i = 0; i < window.length; ++i)
		{
			// window[i] is sin(π(2i+1)/(2·length)); for length 8, window[0] is sin(π/16).
			window[i] = (float)Math.sin(step * (double)((i << 1) + 1));
		}

		return window;
	}

	public static float[] vorbisWindow(int windowLength)
	{
		float[] window = new float[windowLength >> 1];
		double angle = Math.PI / (double)(windowLength << 1);

		for(int i = 0; i < window.length; i++)
		{
			double x = Math.sin(angle * ((double) (i << 1) + 1));
			// Takes the sine of π/2 times the squared sine, so values stay between 0 and 1.
			window[i] = (float) Math.sin(x * (Math.PI / 2.0D) * x);
		}

		return window;
	}

	// Series approximation of the modified Bessel function I0
	private static double besselI0(double x)
	{
		double result = 1.0D;

		for(int i = 1; i < 16; ++i)
		{
			double term;
			// Each term is (x/2)^i/i! before squaring; the sum stops once that value is below 1e-5
			// or after 15 terms.
			if((term = Math.pow(x * 0.5D, (double)i) * inverseFactorials[i]) < 1.0E-5D)
			{
				break;
			}

			result += term * term;
		}

		return result;
	}
}
