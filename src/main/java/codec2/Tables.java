package codec2;

/**
 * Spectral tools.
 *
 * <p>
 * Provides pulse application ({@link #applyPulse}) which scales
 * single spectral coefficients, all-pole filtering of spectral bands
 * ({@link #applyPrediction}), and construction of the 16 window
 * combinations ({@link #buildWindows}) from Kaiser and sine windows.
 * </p>
 */
public final class Tables {

	/** Window combinations for a frame length of 2048. */
	public static final float[][] windows = buildWindows(2048);

	/**
	 * Applies the pulses: scales the coefficient at each pulse position
	 * by {@code 2^(±0.25 * amplitude)}, the sign following the coefficient.
	 *
	 * @param spectrum frequency-domain coefficient array
	 * @param info pulse info: start band, position steps and amplitudes
	 * @param offsets band boundary table
	 * @return the modified spectrum array
	 */
	public static float[] applyPulse(final float[] spectrum, final FrameInfo2.HeaderInfo info, final int[] offsets) {
		if (info.count < 0 || info.count >= offsets.length) {
			return spectrum;
		}
		int index = offsets[info.count];
		final int pulses = Math.min(info.secondData.length, info.firstData.length);
		for (int i = 0;  i < pulses;  i++) {
			index += info.firstData[i];
			if (index < 0 || index >= spectrum.length) {
				break;
			}
			final float p = (spectrum[index] > 0.0f) ? 1.0f : -1.0f;
			spectrum[index] *= Math.pow(2.0, (0.25 * p) * info.secondData[i]);
		}
		return spectrum;
	}

	/**
	 * Applies the all-pole filters described by {@code info} to ranges
	 * of bands of the spectrum, running forwards or backwards depending
	 * on the direction flag of each filter.
	 *
	 * <p>
	 * Filters of order zero are skipped; the order is limited to 20.
	 * The filter state starts from zero for each range.
	 * </p>
	 *
	 * @param spectrum frequency-domain coefficient array
	 * @param info filter info per window
	 * @param offsets band boundary table
	 * @param limit maximum band index
	 * @return the modified spectrum array
	 */
	public static float[] applyPrediction(final float[] spectrum, final FrameInfo2.CodebookInfo info, final int[] offsets, final int limit) {
		for (int i = 0;  i < info.lowCodes.length;  i++) {
			int b = offsets.length - 1;
			final byte count = info.lowCodes[i];
			for (int j = 0;  j < count;  j++) {
				final int e = b;
				b = Math.max(b - info.lowTables[i][j], 0);
				final int ordinal = Math.min(info.highTables[i][j], 20);
				if (ordinal == 0) {
					continue;
				}
				// Short windows lie one after another, each as long as the last offset.
				final int start = offsets[Math.min(b, limit)] + i * offsets[offsets.length - 1];
				final int end = offsets[Math.min(e, limit)] + i * offsets[offsets.length - 1];
				final int length = end - start;
				if (length > 0) {
					final float[] ltp = getCovarianceFilter(info.highCodes[i], info.highVectors[i][j], info.stereoTables[i][j], ordinal);
					if (info.lowVectors[i][j] > 0) {
						filterInPlace(spectrum, end - 1, length, ordinal, -1, ltp);
					} else {
						filterInPlace(spectrum, start, length, ordinal, 1, ltp);
					}
				}
			}
		}
		return spectrum;
	}

	/**
	 * Sine lookup tables of 16 entries for the filter coefficients,
	 * indexed by two selectors.
	 * Used by {@link #applyPrediction} via {@link #getCovarianceFilter}.
	 */
	private static final float[][][] sinTables;

	static {
		final float[][][] t = new float[2][2][16];
		for (int i = 0;  i < 2;  i++) {
			final double scale0 = ((1 << (i + 2)) - 0.5) / (Math.PI / 2.0);
			final double scale1 = ((1 << (i + 2)) + 0.5) / (Math.PI / 2.0);
			for (int j = 0;  j < 2;  j++) {
				final int mask = 1 << ((i - j) + 2);
				final int complement = ~((1 << ((i - j) + 3)) - 1);
				for (int k = 0;  k < 16;  k++) {
					// sign-extend the coded value
					final int index = ((k & mask) != 0) ? (k | complement) : k;
					final double scale = (index >= 0) ? scale0 : scale1;
					t[i][j][k] = (float) Math.sin(index / scale);
				}
			}
		}
		sinTables = t;
	}

	/**
	 * Builds the 16 window combinations:
	 *   0-3:   full-length windows from the long sine and Kaiser windows
	 *   4-7:   full-length windows mixing long and short windows
	 *   8-11:  short windows of length {@code size / 8}
	 *   12-15: full-length windows mixing short and long windows
	 */
	public static float[][] buildWindows(final int size) {
		final float[][] window = new float[16][];

		final int half = size / 8;

		float[] ka, sa, kb, sb;
		ka = (size == 2048) ? TableConstants.KAISER_LONG : ((size == 256) ? TableConstants.KAISER_SHORT : Windows.kaiserWindow(size, 4.0));
		kb = (size == 2048) ? TableConstants.KAISER_SHORT : Windows.kaiserWindow(half, 6.0);
		sa = (size == 2048) ? TableConstants.SINE_LONG : ((size == 256) ? TableConstants.SINE_SHORT : Windows.sineWindow(size));
		sb = (size == 2048) ? TableConstants.SINE_SHORT : Windows.sineWindow(half);

		window[0] = Windows.applyWindow(size, sa); //sin, sin
		window[1] = Windows.padAndMix(size, ka, sa); //kai, sin
		window[2] = Windows.padAndMix(size, sa, ka); //sin, kai
		window[3] = Windows.applyWindow(size, ka); //kai, kai

		window[4] = Windows.padAndMix(size, sa, sb); //sin, short sin
		window[5] = Windows.padAndMix(size, ka, sb); //kai, short sin
		window[6] = Windows.padAndMix(size, sa, kb); //sin, short kai
		window[7] = Windows.padAndMix(size, ka, kb); //kai, short kai

		window[8] = Windows.applyWindow(half, sb); //sin, sin
		window[9] = Windows.padAndMix(half, kb, sb); //kai, sin
		window[10] = Windows.padAndMix(half, sb, kb); //sin, kai
		window[11] = Windows.applyWindow(half, kb); //kai, kai

		window[12] = Windows.padAndMix(size, sb, sa); //short sin, sin
		window[13] = Windows.padAndMix(size, kb, sa); //short kai, sin
		window[14] = Windows.padAndMix(size, sb, ka); //short sin, kai
		window[15] = Windows.padAndMix(size, kb, ka); //short kai, kai

		return window;
	}

	/**
	 * Converts the coded reflection coefficients into the coefficients
	 * of an all-pole filter.
	 *
	 * @param resolution first table selector
	 * @param compress second table selector
	 * @param coefs coded coefficients, indices into the selected table
	 * @param order filter order
	 * @return filter coefficient array sized {@code order + 1}
	 */
	private static float[] getCovarianceFilter(final int resolution, final int compress, final byte[] coefs, final int order) {
		final float[] ntf = sinTables[resolution][compress];
		final float[] work = new float[order + 1];
		final float[] temp = new float[work.length];
		work[0] = 1.0f;
		for (int i = 1;  i <= order;  i++) {
			final float refl = ntf[coefs[i - 1]];
			for (int j = 1;  j < i;  j++) {
				temp[j] = work[j] + (refl * work[i - j]);
			}
			for (int j = 1;  j < i;  j++) {
				work[j] = temp[j];
			}
			work[i] = refl;
		}
		return work;
	}

	/**
	 * Applies an all-pole filter in place to a range of the spectrum.
	 *
	 * @param work	spectrum, filtered in place
	 * @param in	index of the first coefficient to process
	 * @param left	number of coefficients to process
	 * @param order	filter order
	 * @param data	step between coefficients: 1 forwards, -1 backwards
	 * @param buffer	filter coefficients, {@code order + 1} entries
	 */
	private static void filterInPlace(final float[] work, int in, final int left, final int order, final int data, final float[] buffer) {
		final float[] kernel = buffer;
		final float[] state = new float[order];
		for (int i = 0;  i < left;  i++) {
			float t = 0.0f;
			for (int j = 0;  j < state.length;  j++) {
				t += kernel[1 + j] * state[j];
			}
			for (int j = state.length - 1;  j > 0;  j--) {
				state[j] = state[j - 1];
			}
			state[0] = (work[in] -= t);
			in += data;
		}
	}

}
