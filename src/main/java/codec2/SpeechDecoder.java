package codec2;

import java.io.StreamCorruptedException;

// Speech decoder with narrowband and wideband setups
public final class SpeechDecoder extends SpeechCodecBase implements SpeechCodec.BitReader
{
	// The following variables hold the state of the decoder:
	private SpeechCodec.BitReader frameSource; // Inner decoder supplying the per-subframe data
	private AmplitudeEnhancer enhancer = new AmplitudeEnhancer(); // Spreads the decoded signal into stereo
	private boolean smoothing = true; // If true, applies the perceptual weighting filters
	private float[] scratch; // Temporary working buffer during speech signal reconstruction

	// Prepare for decoding a narrowband frame:
	@Override
	public final void initNarrowband()
	{
		// Narrowband takes its per-subframe data from a LinearPredictor. Wideband nests a
		// narrowband SpeechDecoder instead, so decoding recurses one level.
		this.frameSource = new LinearPredictor();
		((LinearPredictor)this.frameSource).init();
		// Passes this decoder's weighting setting down so both layers filter alike.
		this.frameSource.setMuted(this.smoothing);
		super.initNarrowband();
		this.configure(160, 40, 8, 640, 0.7F);
	}

	// Prepare for decoding a wideband frame:
	@Override
	public final void initWideband()
	{
		this.frameSource = new SpeechDecoder();
		((SpeechDecoder)this.frameSource).initNarrowband();
		this.frameSource.setMuted(this.smoothing);
		super.initWideband();
		// These are twice the narrowband frame, subframe and output lengths; the gain scale drops
		// from 0.7 to 0.5.
		this.configure(320, 80, 8, 1280, 0.5F);
	}

	// Configure all working arrays for the current frame size:
	@Override
	public final void configure(int frameLength, int subframeSize, int order, int outLength, float gainScale)
	{
		super.configure(frameLength, subframeSize, order, outLength, gainScale);
		this.bufferOffset = 0;
		// Holds a single second-codebook vector, so one subframe of space is enough.
		this.scratch = new float[subframeSize];
	}

	/**
	 * Returns 0 on success, or the inner decoder's non-zero status unchanged. A null bitReader
	 * runs concealment instead of reading bits.
	 */
	public final int readFloats(BitReader2 bitReader, float[] samples)
	throws StreamCorruptedException
	{
		// Note: bitReader may be null - this represents a lost frame.

		int status;
		// The inner decoder must read first. It shares the bit reader, so its bits come before
		// this layer's, and it fills bitBuffer for the band filter.
		if ((status = this.frameSource.readFloats(bitReader, this.bitBuffer)) != 0) return status;
		boolean silence = this.frameSource.isEnded();

		int p, d, off;
		// Handle a lost frame:
		if (bitReader == null)
		{
			this.concealFrame(samples, silence);
			return 0;
		}
		// Read out the mode (if present):
		if (((bitReader.data[(bitReader.bytePos)] & 255) >> (7 - bitReader.bitPos) & 1) != 0)
		{
			// The next bit was only peeked; consume it, then read a 3-bit mode in 0..7.
			bitReader.readBits(1);
			this.mode = bitReader.readBits(3);
		}
		else
		{
			// Without the flag bit the mode is 0.
			this.mode = 0;
		}
		for (d = 0; d < this.frameLength; d++) this.excitation[d] = 0.0F; // Clear out the excitation buffer just in case.

		// The mode has no parameters: only the filter memory is played out.
		if (this.modes[this.mode] == null)
		{
			// A silent inner frame with an empty mode is handled as a silent lost frame.
			if (silence)
			{
				this.concealFrame(samples, true);
				return 0;
			}

			// Set the excitation buffer to 0
			for (d = 0; d < this.frameLength; d++) this.excitation[d] = 0.0F;
			// Makes the next frame with parameters copy its LSPs into prevParams instead of
			// interpolating from stale ones.
			this.firstFrame = 1;

			// Filter the excitation through the all-pole LPC filter
			VectorMath.allPoleFilter(this.excitation, this.bufferOffset, this.lpc, this.synth, 0, this.frameLength, this.order, this.workspace);

			// Filter the inner decoder's signal
			this.bandFilter.apply(this.bitBuffer, this.coeffA, this.outA, this.outLength, this.stateA);

			// Filter the synthesized signal
			this.bandFilter.apply(this.synth, this.coeffB, this.outB, this.outLength, this.stateB);

			// Combine both filtered signals
			for (d = 0; d < this.outLength; d++) samples[d] = 2.0F * (this.outA[d] - this.outB[d]);
			return 0;
		}
		else
		{
			// Fetch the per-subframe data of the inner decoder
			float[] env = this.frameSource.getLeftSamples();
			float[] pitch = this.frameSource.getRightSamples();
			float[] noise = this.frameSource.getCenterSamples();

			// Read in the quantized LSP parameters:
			this.modes[this.mode].lspQuantizer.unquantize(this.currentParams, this.order, bitReader);

			// If the initial iteration, fill out the previous frame's parameters.
			if (this.firstFrame != 0) for (p = 0; p < this.order; p++) this.prevParams[p] = this.currentParams[p];

			// Process each and every sub-frame in a cycle:
			for (int i = 0; i < this.subframes; i++)
			{
				float normVar = 0.0F; // Sum of squares of the pitch excitation
				float energy = 0.0F; // Response of the LPC filter at the Nyquist frequency
				off = this.subframeSize * i;
				// Interpolation weight. With 4 subframes it is 0.25, 0.5, 0.75, 1.0, so the last
				// subframe uses the current parameters exactly.
				float fraction = (float)(1 + i) / (float)this.subframes;

				// Interpolate between LPC filter parameter vectors:
				for (p = 0; p < this.order; p++) this.lsp[p] = (1.0F - fraction) * this.prevParams[p] + fraction * this.currentParams[p];

				// Condition the interpolated LSPs with a 0.05 margin before conversion.
				Normalizer.stabilize(this.lsp, this.order, 0.05F);
				// The LSPs are angles; the converter takes their cosines.
				for (p = 0; p < this.order; p++) this.lsp[p] = (float)Math.cos(this.lsp[p]);
				this.lspConverter.convert(this.lsp, this.lpc, this.order);

				// If using the weighting filters:
				if (this.smoothing)
				{
					// Extract the weighting factors of the current mode:
					float highFactor = this.modes[this.mode].weightHigh;
					float lowFactor = this.modes[this.mode].weightLow;
					float weightFactor = highFactor - lowFactor;
					// Determine the weighting filters' coefficients:
					VectorMath.bandwidthExpand(highFactor, this.lpc, this.weightA, this.order);
					VectorMath.bandwidthExpand(lowFactor, this.lpc, this.weightB, this.order);
					VectorMath.bandwidthExpand(weightFactor, this.lpc, this.weightC, this.order);
				}
				// Sum the LPC coefficients, with alternating signs and plain
				float sign = 1.0F;
				this.energySum[i] = 0.0F;
				// The bound is inclusive and covers lpc[0..order]. The alternating sum evaluates
				// the filter polynomial at z = -1, the plain sum at z = 1.
				for (p = 0; p <= this.order; p++)
				{
					energy += sign * this.lpc[p];
					sign = -sign;
					this.energySum[i] += this.lpc[p];
				}
				// Gain normalization factor:
				float envelopeGain = 1.0F / (Math.abs(env[i]) + 0.01F);
				// The 0.01 terms keep both divisions finite when energy or env[i] is 0. With
				// energy = 1 and env[i] = 1 the factor is about 1.0.
				float gainNorm = Math.abs(1.0F / (Math.abs(energy) + 0.01F) + 0.01F) / (0.01F + Math.abs(envelopeGain));

				// readCodebook adds into its output, so the subframe must be cleared first.
				for (p = off; p < off + this.subframeSize; p++) this.excitation[p] = 0.0F;

				// If no codebook is used:
				if (this.modes[this.mode].codebook == null)
				{
					// The 5-bit index runs 0..31. Index 10 gives a gain of 1.0 and 18 gives about
					// 2.72, before dividing by gainNorm.
					float gain = (float)Math.exp((bitReader.readBits(5) - 10.0D) / 8.0D) / gainNorm;
					for (p = off; p < off + this.subframeSize; p++) this.excitation[p] = this.gainScale * gain * noise[p];
				}
				else
				{
					int gainIndex = bitReader.readBits(4); // Read quantized gain

					for (p = off; p < off + this.subframeSize; p++) normVar += pitch[p] * pitch[p];
					// Index 0 gives e^-2 ≈ 0.135 and 15 gives about 7.8, scaled by pitch energy.
					// The +1 keeps the square root at least 1.
					float gain = (float)Math.exp(0.27027026F * gainIndex - 2.0F) * (float)Math.sqrt(normVar + 1.0F) / gainNorm;
					// The gain bits come before the codebook bits, and this read order must match
					// the stream.
					this.modes[this.mode].codebook.readCodebook(this.excitation, off, this.subframeSize, bitReader);
					// Rescale by excitation gain
					for (p = off; p < off + this.subframeSize; p++) this.excitation[p] *= gain;

					// Mix in a second codebook vector at reduced gain:
					if (this.modes[this.mode].hasNoise != 0)
					{
						// Cleared for the same reason: readCodebook accumulates.
						for (p = 0; p < this.subframeSize; p++) this.scratch[p] = 0.0F;
						this.modes[this.mode].codebook.readCodebook(this.scratch, 0, this.subframeSize, bitReader);
						for (p = 0; p < this.subframeSize; p++)
						{
							// The second vector gets 40% of the main gain.
							this.scratch[p] *= gain * 0.4F;
						}

						for (p = 0; p < this.subframeSize; p++) this.excitation[off + p] += this.scratch[p];
					}
				}

				// Copy the excitation for filtering:
				for (p = off; p < off + this.subframeSize; p++) this.synth[p] = this.excitation[p];

				// Apply the filters:
				if (this.smoothing)
				{
					// Both stages use workspace as filter memory, so their order must stay.
					VectorMath.filterSegment(this.synth, off, this.weightB, this.weightA, this.subframeSize, this.order, this.workspace, this.order);
					VectorMath.filterSegment(this.synth, off, this.weightC, this.lpc, this.subframeSize, this.order, this.workspace, 0);
				}
				else
				{
					// Clear the filter memory when no smoothing is used:
					for (p = 0; p < this.order; p++)
						this.workspace[this.order + p] = 0.0F;

					// Filters synth in place.
					VectorMath.allPoleFilter(this.synth, off, this.lpc, this.synth, off, this.subframeSize, this.order, this.workspace);
				}
			}
			// Filter the inner decoder's signal
			this.bandFilter.apply(this.bitBuffer, this.coeffA, this.outA, this.outLength, this.stateA);

			// Filter the synthesized signal
			this.bandFilter.apply(this.synth, this.coeffB, this.outB, this.outLength, this.stateB);

			// Compute the difference signal and remember the LPC filter parameters:
			for (d = 0; d < this.outLength; d++) samples[d] = 2.0F * (this.outA[d] - this.outB[d]);

			// Keeps this frame's LSPs as the start point for the next frame's interpolation.
			for (p = 0; p < this.order; p++) this.prevParams[p] = this.currentParams[p];
			this.firstFrame = 0;
			return 0;
		}
	}
	/**
	 * Conceals a lost or silent frame from the stored state and always returns 0. A silent frame
	 * runs with mode 1 temporarily, restored at the end.
	 */
	private int concealFrame(float[] samples, boolean silence)
	{
		float highFactor, lowFactor, weightFactor;
		int savedMode = 0;
		if (silence)
		{
			savedMode = this.mode;
			this.mode = 1;
		}
		else
		{
			// Widens the stored LPC bandwidth in place, so each consecutive lost frame widens it
			// further.
			VectorMath.bandwidthExpand(0.99F, this.lpc, this.lpc, this.order);
		}
		this.firstFrame = 1;

		// These arrays are reallocated on every call, with order + 1 coefficients each.
		this.weightA = new float[this.order + 1];
		this.weightB = new float[this.order + 1];
		this.weightC = new float[this.order + 1];

		if (this.smoothing)
		{
			if (this.modes[this.mode] != null)
			{
				highFactor = this.modes[this.mode].weightHigh;
				lowFactor = this.modes[this.mode].weightLow;
			}
			else
			{
				// These are fallback factors for a mode with no parameters; the third filter's
				// factor is then 0.
				highFactor = 0.7F;
				lowFactor = 0.7F;
			}
			weightFactor = highFactor - lowFactor;
			VectorMath.bandwidthExpand(highFactor, this.lpc, this.weightA, this.order);
			VectorMath.bandwidthExpand(lowFactor, this.lpc, this.weightB, this.order);
			VectorMath.bandwidthExpand(weightFactor, this.lpc, this.weightC, this.order);
		}

		// Tone-down the excitation gradually
		if (!silence)
		{
			// Each consecutive lost frame scales the excitation by 0.9, so after three frames it
			// is at 0.729 of its level.
			for (int i = 0; i < this.frameLength; i++) this.excitation[this.bufferOffset + i] = (float)((double)this.excitation[this.bufferOffset + i] * 0.9D);
		}

		// Copy the excitation for filtering:
		for (int i = 0; i < this.frameLength; i++) this.synth[i] = this.excitation[this.bufferOffset + i];

		// Apply the filters:
		if (this.smoothing)
		{
			VectorMath.filterFrame(this.synth, this.weightB, this.weightA, this.synth, this.frameLength, this.order, this.workspace, this.order);
			VectorMath.filterFrame(this.synth, this.weightC, this.lpc, this.synth, this.frameLength, this.order, this.workspace, 0);
		}
		else
		{
			for (int k = 0; k < this.order; k++) this.workspace[this.order + k] = 0.0F;
			VectorMath.allPoleFilter(this.synth, 0, this.lpc, this.synth, 0, this.frameLength, this.order, this.workspace);

		}
		// Filter the inner decoder's signal
		this.bandFilter.apply(this.bitBuffer, this.coeffA, this.outA, this.outLength, this.stateA);
		// Filter the synthesized signal
		this.bandFilter.apply(this.synth, this.coeffB, this.outB, this.outLength, this.stateB);
		// Compute the difference signal
		for (int j = 0; j < this.outLength; j++) samples[j] = 2.0F * (this.outA[j] - this.outB[j]);
		// Restores the mode switched at the top.
		if (silence) this.mode = savedMode;
		return 0;
	}

	/**
	 * Spreads in place, so samples must hold 2 * sampleCount values. The in-band stereo
	 * parameters arrive in the narrowband layer, so the innermost decoder spreads the signal.
	 */
	public final void fillSamples(float[] samples, int sampleCount)
	{
		this.frameSource.fillSamples(samples, sampleCount);
	}

	/**
	 * True enables the weighting filters for this layer. The inner decoder gets the flag only
	 * once, at init.
	 */
	public final void setMuted(boolean muted)
	{
		this.smoothing = muted;
	}
}
