/*
 * Turns three byte planes into opaque ARGB pixels in a frame's array through precomputed tables,
 * in three layouts: convertBlocks shares each chroma sample across a 2x2 pixel block, convertPairs
 * across two horizontal neighbours, and convertPerPixel gives one to each pixel. Each table is
 * indexed by the unsigned byte. The Y entry is added to a red, a green and a blue term unpacked
 * from the U and V entries, and each sum passes through clampByte before it is packed.
 */
package codec2;

/**
 * Converts YUV planes to 32-bit ARGB pixels using limited- or full-range lookup tables.
 */
public final class YuvConverter {
	
	/**
	 * Allocates two int planes of width times height entries each.
	 */
	public static int[][] newPlanes(int inType, int pixelWidth, int pixelHeight) {
		 int[][] data = new int[2][];
		 for (int i = 0; i < 2; i++) {
			 data[i] = new int[pixelWidth * pixelHeight];
		 }
		 return data;
	}
	
	public static VideoFrame3 convertLimited(VideoFrame3 dest, byte[][] in) { return convertBlocks(dest, in, limitedRangeTables); }
	
	public static VideoFrame3 convertFull(VideoFrame3 dest, byte[][] in) { return convertBlocks(dest, in, fullRangeTables); }
	
	public static void convertLimitedPairs(VideoFrame3 dest, byte[][] in) { convertPairs(dest, in, limitedRangeTables); }
	
	public static void convertFullPairs(VideoFrame3 dest, byte[][] in) { convertPairs(dest, in, fullRangeTables); }
	
	public static void convertLimitedPerPixel(VideoFrame3 dest, byte[][] in) { convertPerPixel(dest, in, limitedRangeTables); }
	
	public static void convertFullPerPixel(VideoFrame3 dest, byte[][] in) { convertPerPixel(dest, in, fullRangeTables); }
	
	private static int readUInt8(byte[] data, int index) {
		return data[index] & 0xff;
	}
	
	private static VideoFrame3 convertBlocks(VideoFrame3 dest, byte[][] in, int[][] tables) {
		final int[] out = dest.pixels, yTable = tables[0], uTable = tables[1], vTable = tables[2];
		final byte[] inY = in[0], inU = in[1], inV = in[2];
		// yL0 and yL1 walk two adjacent luma rows, and D is the chroma sample count, a quarter of
		// the pixels. For a 4x4 frame, D is 4 and colorLen is 2, and the first pass fills rows 0
		// and 1. yL1 then sits at 8, the start of row 2, so moving yL0 to it and yL1 one row
		// further skips the row already written.
		int cbCryPixelOff = 0, yL0 = 0, yL1 = dest.width, colorLen = (dest.width >> 1), D = (dest.width * dest.height >> 2);
		for ( ; cbCryPixelOff < D; ) {
			for(int ci = 0; ci < colorLen; ) {
				final int cbCry0 = uTable[readUInt8(inU,cbCryPixelOff)], cbCry1 = vTable[readUInt8(inV,cbCryPixelOff)];
				// Green takes the low halves of both chroma entries as signed shorts; red comes
				// from V's high half and blue from U's.
				final int cbRy = cbCry1 >> 16, cgy = (short)cbCry0 + (short)cbCry1, cby = cbCry0 >> 16;
				
                // Convert YUV 4:2:0 to ARGB color
				
				int y = yTable[readUInt8(inY,yL0++)];
				out[yL0-1] = 0xff000000 + (BaseMath.clampByte(y+cbRy) << 16) + (BaseMath.clampByte(y + cgy) << 8) + BaseMath.clampByte(y + cby);
					
				y = yTable[readUInt8(inY,yL0++)];
				out[yL0-1] = 0xff000000 + (BaseMath.clampByte(y+cbRy) << 16) + (BaseMath.clampByte(y + cgy) << 8) + BaseMath.clampByte(y + cby);
					
				y = yTable[readUInt8(inY,yL1++)];
				out[yL1-1] = 0xff000000 + (BaseMath.clampByte(y+cbRy) << 16) + (BaseMath.clampByte(y + cgy) << 8) + BaseMath.clampByte(y + cby);
					
				y = yTable[readUInt8(inY,yL1++)];
				out[yL1-1] = 0xff000000 + (BaseMath.clampByte(y+cbRy) << 16) + (BaseMath.clampByte(y + cgy) << 8) + BaseMath.clampByte(y + cby);
				
				ci++;
				cbCryPixelOff++;
			}
			yL0 = yL1;
			yL1 += dest.width;
		}
		
		return dest;							
	}
	
	private static void convertPairs(VideoFrame3 dest, byte[][] in, int[][] tables) {
		final int[] out = dest.pixels, yTable = tables[0], uTable = tables[1], vTable = tables[2];
		final byte[] inY = in[0], inU = in[1], inV = in[2];;
		// There is one chroma sample per two pixels, so colorLen is half the pixel count and
		// pixelOff advances twice per sample.
		int pixelOff = 0, cbCryOff = 0, colorLen = (dest.width * dest.height) / 2;
		for ( ; cbCryOff < colorLen; cbCryOff++) {						
			// Two neighbouring pixels share each chroma sample:
			
			final int cbCry0 = uTable[readUInt8(inU,cbCryOff)], cbCry1 = vTable[readUInt8(inV,cbCryOff)];
			final int cbCry2 = cbCry1 >> 16, cbCry3 = (short)cbCry0 + (short)cbCry1, cbCry4 = cbCry0 >> 16;
					
			int k = yTable[readUInt8(inY,pixelOff++)];
			out[pixelOff - 1] = 0xff000000 + (BaseMath.clampByte(k + cbCry2) << 16) + (BaseMath.clampByte(k + cbCry3) << 8) + BaseMath.clampByte(k + cbCry4);
			
			k = yTable[readUInt8(inY,pixelOff++)];
			out[pixelOff - 1] = 0xff000000 + (BaseMath.clampByte(k + cbCry2) << 16) + (BaseMath.clampByte(k + cbCry3) << 8) + BaseMath.clampByte(k + cbCry4);
		}
	}
	
	private static void convertPerPixel(VideoFrame3 dest, byte[][] in, int[][] tables) {
		int[] out = dest.pixels;
		final int[] yTable = tables[0], uTable = tables[1], vTable = tables[2];
		final byte[] inY = in[0], inU = in[1], inV = in[2];
		// The chroma planes here are full size and are indexed with the same p as luma.
		for (int p = 0, colorLen = dest.width * dest.height; p < colorLen; p++) {			
			// Convert all 3 components to RGB 1 pixel at a time:
			
			final int cbCry0 = uTable[readUInt8(inU,p)], cbCry1 = vTable[readUInt8(inV,p)];
			final int cbCry2 = cbCry1 >> 16, cbCry3 = (short)cbCry0 + (short)cbCry1, cbCry4 = cbCry0 >> 16;
					
			int k = yTable[readUInt8(inY,p)];
			out[p] = 0xff000000 + (BaseMath.clampByte(k + cbCry2) << 16) + (BaseMath.clampByte(k + cbCry3) << 8) + BaseMath.clampByte(k + cbCry4);
		}
	}
	
	private static final int[][] limitedRangeTables = new int[3][256];
	
	private static final int[][] fullRangeTables = new int[3][256];
	
	// Chroma entries pack two 16-bit terms: the high half feeds red or blue, the low half feeds green.
	static {
		// Y is stretched so that 16 maps to 0 and 235 maps to floor(1.164 * 219 + 0.5) = 255; the
		// chroma terms are centred on 128.
		final double dk1 = 1.164, dk2a = 1.596, dk2b = 0.813, dk3a = -0.392, dk3b = 2.017;
		
		for (int i = 0; i < 256; i++) {
			limitedRangeTables[0][i] = (int)Math.floor(dk1 * (i - 16) + 0.5);
			// At chroma 128 both halves are 0, so gray input adds nothing. Masking the low half to
			// 16 bits stops a negative value borrowing from the high half.
			// U (plane 1) feeds blue and V (plane 2) feeds red.
			limitedRangeTables[2][i] = ((short)Math.floor(dk2a * (i - 128) + 0.5) << 16)
					                     + (0xffff & (short)Math.floor(-dk2b * (i - 128) + 0.5));
			// For U at 255, the blue term is floor(2.017 * 127 + 0.5) = 256 and the green term is
			// floor(-0.392 * 127 + 0.5) = -50, stored as (256 << 16) + 65486; >> 16 recovers 256
			// and (short) recovers -50.
			limitedRangeTables[1][i] = ((short)Math.floor(dk3b * (i - 128) + 0.5) << 16) 
									     + (0xffff & (short)Math.floor(dk3a * (i - 128) + 0.5));
		}
		
		// The full-range tables keep luma as it is, so i maps to i, and they use the same packing
		// with their own coefficients.
		final double d1 = 1, d2a = 1.4, d2b = 0.711, d3a = -0.343, d3b = 1.765;
		
		for (int i = 0; i < 256; i++) {
			fullRangeTables[0][i] = (int)Math.floor(d1 * i + 0.5); 
			fullRangeTables[2][i] = ((short)Math.floor(d2a * (i - 128) + 0.5) << 16) 
					                  + (0xffff & (short)Math.floor(-d2b * (i - 128) + 0.5));
			fullRangeTables[1][i] = ((short)Math.floor(d3b * (i - 128) + 0.5) << 16) 
									  + (0xffff & (short)Math.floor(d3a * (i - 128) + 0.5));
		}
	}
}
