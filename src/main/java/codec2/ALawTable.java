/*
 * Builds a 256-entry table, once at class load, that maps each A-law byte to a float sample scaled
 * by 1/32768. It undoes the XOR mask, then decodes the segment and the sign.
 */
package codec2;

public final class ALawTable {

	/**
	 * A-Law to Linear conversion
	 */
	public static final float[] decodeTable;

	static {
		/* A-law segment end points */
		final short[] seg_end = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};

		decodeTable = new float[256];
		for (int i = 0; i < 256; i++) {
			byte aval;
			short seg, t;
			aval = (byte)i;
			
			aval ^= 0xD5;
			t = (short) ((aval & 0x0F) << 4);
			seg = (short) ((aval & 0x70) >> 4);
			switch (seg) {
				case 0: {
					t += 8;
				} break;
				case 1: {
					t += 0x108;
				} break;
				default: {
					t += 0x108;
					t <<= seg - 1;
				}
			}
			// A clear bit 7 gives a positive value. Byte 0xD5 becomes aval 0, then t 8, so the
			// entry is 8/32768.
			int pcm_val = (short) (((aval & 0x80) == 0) ? t : -t);		                
			decodeTable[i] =  pcm_val / 32768.0f;

		}
	}
}
