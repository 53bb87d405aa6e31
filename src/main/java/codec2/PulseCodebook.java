package codec2;

// Signed vector quantization codebook
public final class PulseCodebook extends CodebookBase
{
	private int vectorSize; // Dimensions per codebook vector
	private int vectorCount; // Number of vectors to decompress per frame
	private int[] codebook; // Codevector values
	private int indexBits; // Number of bits per vector index
	private int hasSign; // 1 if each vector includes a sign bit
	private int[] indices; // Vector indices for current frame
	private int[] signs; // Sign bits for current frame, if present

	/**
	 * scale is the bit width of each vector index.
	 */
	public PulseCodebook(int vectorSize, int vectorCount, int[] codebook, int scale, int hasSign)
	{
		this.vectorSize = vectorSize;
		this.vectorCount = vectorCount;
		this.codebook = codebook;
		this.indexBits = scale;
		this.hasSign = hasSign;

		this.indices = new int[vectorCount];
		this.signs = new int[vectorCount];
	}

	// Read and decompress bit-packed quantization indices.
	@Override
	public final void readCodebook(float[] output, int offset, int size, BitReader2 reader)
	{
		int v, n;
		float sign;
		// All signs and indices are read before any vector is applied. For each vector the sign
		// bit comes before the index.
		for (v = 0; v < this.vectorCount; v++)
		{
			if (this.hasSign != 0) this.signs[v] = reader.readBits(1);
			else
				this.signs[v] = 0;

			this.indices[v] = reader.readBits(this.indexBits); // Read codebook index for next vector
		}
		for (v = 0; v < this.vectorCount; v++)
		{
			sign = 1.0F;
			if (this.signs[v] != 0) sign = -1.0F;

			// Adds into output, so callers must clear it first. Values are scaled by 1/32: a table
			// entry of 16 contributes 0.5, or -0.5 with the sign bit set. Writes vectorCount *
			// vectorSize values from offset.
			for (n = 0; n < this.vectorSize; n++) output[offset + this.vectorSize * v + n] += sign * 0.03125F * (float)this.codebook[this.indices[v] * this.vectorSize + n];
		}
	}
}
