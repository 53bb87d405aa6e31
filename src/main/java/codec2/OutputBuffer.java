package codec2;

import java.io.StreamCorruptedException;

/**
 * Decodes one frame through source and appends it to output as 16-bit samples.
 */
public final class OutputBuffer
{
	public int channels = 0;
	public float[] samples;
	public short[] output;
	public int outPos;
	public BitReader2 reader = new BitReader2();
	public SpeechCodec.BitReader source;

	public int frameSize;
	// Decode one frame and append it to the output:
	public final boolean writeSamples(boolean corrupted)
	throws StreamCorruptedException
	{
		// A null reader makes the source conceal the frame; a non-zero status (a terminator) writes nothing.
		if ((corrupted ? this.source.readFloats(null, this.samples) : this.source.readFloats(this.reader, this.samples)) != 0) return false;

		// Stereo is spread in place before clamping, so samples must hold 2 * frameSize values.
		if (this.channels == 2) this.source.fillSamples(this.samples, this.frameSize);

		int index;
		// Clamping first keeps the short casts below from wrapping.
		for (index = 0; index < this.frameSize * this.channels; index++) if (this.samples[index] > 32767.0F) this.samples[index] = 32767.0F;
																					else if (this.samples[index] < -32768.0F) this.samples[index] = -32768.0F;

		for (index = 0; index < this.frameSize * this.channels; index++)
		{
			// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3. outPos is never wrapped,
			// so output must have room.
			this.output[this.outPos] = this.samples[index] > 0.0F ? (short)(int)(this.samples[index] + 0.5D) : (short)(int)(this.samples[index] - 0.5D);
			this.outPos++;
		}
		return true;
	}
}
