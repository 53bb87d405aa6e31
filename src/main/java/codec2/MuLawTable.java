package codec2;

public final class MuLawTable {

	/**
	 * Mu-Law to Linear conversion
	 */

	public static final float[] decodeTable;

	static {
		decodeTable = new float[256];

		for (int i = 0; i < 256; i++) {
			int number = (byte) i;

			int sign, exponent, mantisa, sample;

			number = (~number) & 0xFF;				/* 1's complement of input value */
			sign = (number & 0x80);					/* extract sign bit */
			exponent = (number >> 4) & 0x07;		/* extract exponent */
			mantisa = (number & 0x0F) | 0x10;		/* extract mantisa */
			sample = (mantisa << 1) + 1;
			sample = sample << (exponent + 2);		/* scale by the exponent */
			sample = sample - 0x84;					/* subtract MuLaw bias */
			int pcm_val = sign == 0 ?  sample : - sample;

			decodeTable[i] =  pcm_val / 32768.0f;
		}
	}
}
