/*
 * Sets up and runs the per-channel back end of a frequency-domain decoder. configure must run
 * first: it picks the frame length, transforms, window set, filter-band limits and per-channel
 * arrays. applyStereo or the decode methods then route each channel to decodeChannel. That method
 * either overlap-adds eight short transforms or runs pulses, backward prediction, band filtering
 * and one long transform into that channel's spectrum row. Channels keep their previous window
 * shape in flags and their predictor states across calls until configure reallocates them.
 */
package codec2;

/**
 * Turns decoded spectral data into time-domain data: applies stereo
 * processing, the predictor, pulse and filter tools, the inverse
 * transform and windowing.
 */
public final class SpectrumDecoder {

	/**
	 * Equals 1/32768, the size of one step of a signed 16-bit sample.
	 */
	public static final float PCM16_SCALE = (float)Math.pow(2, -15);

	/** Currently loaded configuration. */
	private int mode = -1;
	public int tableIndex = -1;
	public int bandIndex = -1;
	public int scale = -1;

	private int frameLength = 0;
	
	/** Inverse transforms and window arrays, rebuilt when the frame length changes. */
	private Mdct imdct = null, imdctShort = null;
	private float[][] windows = null, overlap = null;
	private float[] buffer = null;
	private byte[] codebook = null;
	public float[][] cosTable = null, spectrum = null;
	/** Window shape of the previous block per channel, -1 if none. */
	private byte[] flags = null;
	/** Predictor state per channel. */
	private PredictorState[][] predictors = null;
	public boolean stateChanged = false;

	public final void configure(int mode, int id, int band, int scale) {
		boolean override = false;
		if(this.mode != mode) {
			// A positive scale gives 960 << 1 = 1920; otherwise 1024 << 1 = 2048. The parameter is
			// tested, not the field.
			int flen = ((scale > 0) ? 960 : 1024) << 1;
			if(this.frameLength != flen) {
				this.frameLength = flen;
				this.imdct = ScratchBufferPool.obtainBuffer(this.frameLength);
				// The short transform is an eighth as long (256 for 2048), and each short block
				// reads frameLength >> 4 = 128 coefficients into buffer.
				this.imdctShort = ScratchBufferPool.obtainBuffer(this.frameLength >> 3);
				// Only 2048 reuses the prebuilt window set; any other length builds a new one.
				this.windows = ((this.frameLength == 2048) ? Tables.windows : Tables.buildWindows(this.frameLength));
				this.overlap = new float[8][this.frameLength >> 3];
				this.buffer = new float[this.frameLength >> 4];
				FilterTables.createSymmetricCoeffs();
				this.cosTable = FilterTables.createAsymmetricCoeffs();
			}
			this.mode = mode;
			override = true;
		}
		// a value above 15 is a sample rate, not a table index
		if(id > 15) {
			this.scale = id;
			id = TableConstants.sampleRateIndex(id);
		}
		// A mode change forces a reload even for the same id, because the codebook row depends on
		// the mode, which is clamped to 2.
		if(this.tableIndex != id || override) {
			this.codebook = TableConstants.MAX_TNS_BANDS[id][(this.mode > 2) ? 2 : this.mode];
			// Overwrites any sample rate stored just above with the table's rate for this index.
			this.scale = TableConstants.SAMPLE_RATES[id];
			this.tableIndex = id;
		}
		if(this.bandIndex != band) {
			this.bandIndex = band;
			override = true;
		}
		if(override) {
			this.spectrum = new float[TableConstants.CHANNEL_COUNTS[band]][this.frameLength];
			this.flags = new byte[this.spectrum.length];
			// Predictor states are created only when mode is not 1; mode 1 gets zero-length
			// arrays, so the long-block prediction loop does nothing.
			int bands = this.mode != 1 ? 1 : 0;
			int seed = bands != 0 ? TableConstants.PREDICTOR_COUNTS[this.tableIndex] : 0;
			PredictorState[][] state = new PredictorState[this.spectrum.length][];
			for(int i = 0; i < state.length; i++) {
				state[i] = new PredictorState[seed];
				for(int j = 0; j < state[i].length; j++) {
					state[i][j] = new PredictorState();
				}
			}
			this.predictors = state;
			// -1 marks "no previous block"; decodeChannel then uses the current shape.
			ByteArrays.fill(this.flags, 0, flags.length, (byte)-1);
		}
	}
	public static void flush(RawFrame frame) {
		byte[] data = frame.payload;
		if(data.length == 0) return;
		// Reads four bits and discards them; an empty payload returns at once.
		BitReader.forBytes(data, 0, data.length).readBits(4);
	}
	public final void decodeSingleChannel(int pos, SingleBlock frame) {
		decodeChannel(pos, frame.payload);
	}
	public final void decodeChannelPair(int pos, ElementBlock frame) {
		decodeChannel(pos, frame.payload);
	}
	public final void applyStereo(int pos, TableFrame frame) {
		// Joint processing runs only when both channels share the same BlockInfo instance.
		if(frame.primary.headerInfo == frame.secondary.headerInfo) {
			switch(frame.size) {
				case 0x01: { // sum/difference on flagged bands
					BlockInfo lb = frame.primary.headerInfo;
					int n = 0;
					// n is the start of the current window group. Each window holds frameLength >>
					// 4 coefficients, so with 2048 a group of c = 2 touches a flagged band at
					// start and start + 128, and n then advances 256.
					for(int m = 0; m < lb.codes.length; m++) {
						byte c = lb.codes[m];
						byte[] src = frame.codes[m];
						for(int q = 0; q < lb.count; q++) {
							if(src[q] != 0) {
								int width = lb.offsets[q + 1] - lb.offsets[q];
								int start = n + lb.offsets[q];
								for(int g = 0; g < c; g++) {
									float[] left = frame.primary.fineGain.payload;
									float[] right = frame.secondary.fineGain.payload;
									int end = start + width;
									for(int k = start; k < end; k++) {
										float a = left[k];
										float b = right[k];
										left[k] = a + b;
										right[k] = a - b;
									}
									start += this.frameLength >> 4;
								}
							}
						}
						n += c * (this.frameLength >> 4);
					}
					break;
				}
				case 0x02: { // sum/difference on the whole spectrum
					float[] arr1 = frame.primary.fineGain.payload;
					float[] arr2 = frame.secondary.fineGain.payload;
					for(int j = 0; j < arr1.length; j++) {
						float a = arr1[j];
						float b = arr2[j];
						arr1[j] = a + b;
						arr2[j] = a - b;
					}
					break;
				}
				default:
					break;
			}
		}
		decodeChannel(pos, frame.primary);
		decodeChannel(pos + 1, frame.secondary);
	}
	private float[] decodeChannel(int channel, FrameInfo2 packet) {
		// An out-of-range channel returns before the try, so its flags entry is left as it was.
		if(channel < 0 || channel >= spectrum.length || channel >= flags.length || channel >= predictors.length) {
			return null;
		}
		try {
			// shape of the previous block, or of this one if there is none
			byte ll = flags[channel];
			float[] spec = spectrum[channel];
			ll = (ll < 0) ? packet.headerInfo.shape : ll;
			PredictorState[] ws = this.predictors[channel];

			// A short block discards all predictor history for the channel.
			if(packet.headerInfo.isShort()) {
				for(int i = 0, size = ws.length; i < size; i++) {
					ws[i].reset();
				}
				if(packet.codebookInfo != null) {
					float[] prediction = packet.fineGain.payload;
					int bandIdx = packet.headerInfo.count;
					final int bandLimit = Math.min(bandIdx, this.codebook[packet.headerInfo.layout]);
					Tables.applyPrediction(prediction, packet.codebookInfo, packet.headerInfo.offsets, bandLimit);
				}
				// transform and window each of the eight short blocks
				System.arraycopy(packet.fineGain.payload, 0, buffer, 0, buffer.length);
				// The first short window is picked from 8 + 2·shape + previous shape, e.g. shape 1
				// after shape 0 gives 10. The other seven use 8 or 11, which apply the same shape
				// on both sides.
				Windows.multiplyInPlace(this.imdctShort.transform(overlap[0], buffer), windows[8 + (2 * packet.headerInfo.shape) + ll]);
				float[] ll0 = windows[8 + (3 * packet.headerInfo.shape)];
				for(int k = 0; k < 7; k++) {
					System.arraycopy(packet.fineGain.payload, (k + 1) * buffer.length, buffer, 0, buffer.length);
					Windows.multiplyInPlace(this.imdctShort.transform(overlap[k + 1], buffer), ll0);
				}
				// overlap-add the short blocks into the frame
				FloatArrays.reset(spec);
				// For 2048 this is (2048 − 256) / 4 = 448. Block k is 256 long and starts at 448 +
				// 128k, so the last one ends at 1600.
				final int len0 = (frameLength - (frameLength >> 3)) >> 2;
				for(int k = 0; k < overlap.length; k++) {
					float[] oll = overlap[k];
					int block_index = (len0 + (k * (oll.length >> 1)));
					for(int u = 0; u < oll.length; u++) {
						spec[block_index++] += oll[u];
					}
				}
				// Scales by 8 divided by the number of coded coefficients.
				FloatArrays.multiply(spec, 8.0f / packet.fineGain.payload.length);
				if(packet.gainInfo != null) {
					// Sets the flag but never clears it here; callers must reset it.
					stateChanged = true;
				}
			} else {
				final float[] special = packet.fineGain.payload;
				if(packet.bandInfo != null) {
					Tables.applyPulse(special, packet.bandInfo, packet.headerInfo.offsets);
				}
				byte[] blockGroup = packet.headerInfo.data;
				if(blockGroup != null) {
					for(int groupId = 0; groupId < blockGroup.length && groupId + 1 < packet.headerInfo.offsets.length; groupId++) {
						boolean predict = blockGroup[groupId] > 0;
						int start = Math.max(packet.headerInfo.offsets[groupId], 0);
						// Coefficients above the predictor count are never predicted.
						int end = Math.min(packet.headerInfo.offsets[groupId + 1], Math.min(ws.length, special.length));
						for(int k = start; k < end; k++) {
							PredictorState state = ws[k];
							float value = special[k];
							float r0 = state.value;
							float r1 = state.prev;
							float cor0 = state.sum;
							float cor1 = state.diff;
							float var0 = state.energy;
							float var1 = state.energyPrev;
							// Rounded and truncated to 16-bit floats as 14496-3 4.6.7 requires.
							float k1 = var0 > 1.0f ? cor0 * round16(0.953125f / var0, 0x7fff) : 0.0f;
							// Order-2 estimate k1·r0 + k2·r1, where each k is the correlation over
							// the energy times 0.953125. A weak energy of at most 1 gives a zero
							// coefficient.
							float estimate = round16(k1 * r0 + (var1 > 1.0f ? cor1 * round16(0.953125f / var1, 0x7fff) : 0.0f) * r1, 0x8000);
							if(predict) {
								value += estimate;
							}
							// The state update runs whether or not the band is predicted, so
							// history keeps adapting.
							float e0 = value;
							float e1 = value - k1 * r0;
							state.value = round16(0.953125f * e0, 0);
							state.prev = round16(0.953125f * (r0 - k1 * e0), 0);
							state.sum = round16(0.90625f * cor0 + r0 * e0, 0);
							state.diff = round16(0.90625f * cor1 + r1 * e1, 0);
							state.energy = round16(0.90625f * var0 + 0.5f * (r0 * r0 + e0 * e0), 0);
							state.energyPrev = round16(0.90625f * var1 + 0.5f * (r1 * r1 + e1 * e1), 0);
							special[k] = value;
						}
					}
				}
				if(packet.headerInfo.index > 0) {
					// Resets every 30th predictor from index − 1, e.g. index 2 resets 1, 31, 61
					// and so on.
					for(int i = packet.headerInfo.index - 1; i < ws.length; i += 30) {
						ws[i].reset();
					}
				}
				if(packet.codebookInfo != null) {
					Tables.applyPrediction(special, packet.codebookInfo, packet.headerInfo.offsets, Math.min(packet.headerInfo.count, this.codebook[packet.headerInfo.layout]));
				}
				final float[] spec0 = packet.fineGain.payload;
				this.imdct.transform(spec, spec0);
				FloatArrays.multiply(spec, 1.0f / spec0.length);
				// Window index is layout·4 + shape·2 + previous shape, e.g. 1, 1, 0 gives 6.
				Windows.multiplyInPlace(spec, windows[(packet.headerInfo.layout << 2) + (packet.headerInfo.shape << 1) + ll]);
				if(packet.gainInfo != null) {
					stateChanged = true;
				}
			}
			return spec;
		} finally {
			// Records the shape even if decoding throws, so the next block's transition window
			// stays consistent.
			flags[channel] = packet.headerInfo.shape;
		}
	}
	/** Keeps a float's upper 16 bits after adding bias (0x7fff also adds the 17th bit: round to even). */
	private static float round16(float value, int bias) {
		int bits = Float.floatToRawIntBits(value);
		// 0x7fff plus bit 16 rounds half to even, 0x8000 rounds half away from zero in magnitude,
		// and 0 simply truncates. The mask keeps sign, exponent and seven mantissa bits.
		bits += bias == 0x7fff ? 0x7fff + ((bits >> 16) & 1) : bias;
		return Float.intBitsToFloat(bits & 0xffff0000);
	}
	public static BaseFrame findNonNull(BaseFrame[] buffer, int index) {
		// Returns the first non-null entry at or after index. It returns null when there is none
		// or when index is past the end.
		for(int i = index; i < buffer.length; i++) {
			BaseFrame frame = buffer[i];
			if(frame != null) {
				return frame;
			}
		}
		return null;
	}

}
