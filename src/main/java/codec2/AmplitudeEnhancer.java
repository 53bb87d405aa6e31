package codec2;

// Spreads a mono signal into interleaved stereo with smoothed per-channel gains.
public final class AmplitudeEnhancer
{
	public static final float[] gainTable = new float[] {0.25F, 0.315F, 0.397F, 0.5F};
	float ratio = 1F; // Left to right energy ratio
	float normalizer = 0.5F; // Divisor applied to the input energy
	private float leftGain = 1.0F; // Intensity of stereo output in the left  channel
	private float rightGain = 1.0F; // Intensity of stereo output in the right channel

	/**
	* Spreads a mono signal in place into interleaved stereo samples.
	* @param channels The sample buffer; it must hold 2 * channelLength values.
	* @param channelLength The number of mono input samples
	*/
	public final void spread(float[] channels, int channelLength)
	{
		int i;
		float sum = 0F;
		for (i = channelLength - 1; i >= 0; i--) sum += channels[i] * channels[i];

		float scaled = sum / this.normalizer;
		// With ratio 1 and normalizer 0.5, each channel's target is the input energy, so both
		// scales come out near 1. Silent input gives 0, and the gains decay toward it.
		float leftScale = scaled * this.ratio / (1F + this.ratio);
		float rightScale = scaled - leftScale;
		leftScale = (float)Math.sqrt(leftScale / (sum + 0.01F));
		rightScale = (float)Math.sqrt(rightScale / (sum + 0.01F));
		// Runs backwards because the output is twice as long. Writing 2i and 2i + 1 only touches
		// slots whose input was already read.
		for (i = channelLength - 1; i >= 0; i--) // Mixdown
		{
			sum = channels[i];
			// Moves 2% toward the target per sample; after 40 samples about 45% of the gap
			// remains.
			this.leftGain = 0.98F * this.leftGain + 0.02F * leftScale; // Smoothed left  channel mixdown coefficient
			this.rightGain = 0.98F * this.rightGain + 0.02F * rightScale; // Smoothed right channel mixdown coefficient

			channels[2 * i] = this.leftGain * sum;
			channels[2 * i + 1] = this.rightGain * sum;
		}
	} // spread()
} // AmplitudeEnhancer
